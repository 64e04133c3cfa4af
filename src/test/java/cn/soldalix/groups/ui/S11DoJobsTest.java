package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.EditTargetFragment;
import cn.soldalix.groups.ui.fragment.MeetingRoomUserFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.StudentRecordFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment D-O as a signed-in teacher of Class 3A (replies: start, then s11do): a student's record opened
// from her card (members app → card → record) and her goal edited there; a meeting room's bookings, from the meeting
// form's room row (the school's rooms in the chosen times → a booked room); the classrooms recording online lessons,
// from the online lessons app's publish button, one tapped for its recording days (replies: start, s11do-online).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11DoJobsTest {

    private Host host;

    @Test
    public void studentGoalEditedFromHerRecord() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("s11do"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the class's members (home tab → Class 3A → Apps → Pupils, 10001), a student's card, her record
        host.openGroupApp("Class 3A", "Pupils");
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        tapRow("Xiao Ming");
        assertTrue(screen() instanceof PersonInfoFragment);
        host.snapshot("card");
        host.click(R.id.record_layout);
        assertTrue("her record opens", host.waitUntil(() -> screen() instanceof StudentRecordFragment));
        assertTrue(host.awaitRequest("GET", "/base/user/9201.json"));
        assertTrue("her goal shown", host.awaitText("Read more books"));
        host.snapshot("record");
        final Activity record = host.top();
        host.click(R.id.target_layout);
        assertTrue(host.waitUntil(() -> screen() instanceof EditTargetFragment));
        EditText field = ((CountEditTextView) screen().getView().findViewById(R.id.edit)).getEditText();
        assertEquals("Read more books", field.getText().toString());
        host.type(field, "Run 5 km a week");
        Host.clearJournal();
        host.click(screen().getView().findViewById(R.id.title_right_img_btn));
        assertTrue("sent", host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("9201") && body.contains("Run 5 km a week"));
        assertTrue("the form closes once saved", host.waitUntil(() -> host.top() == record));
    }

    @Test
    public void meetingRoomBookingsShownFromTheMeetingForm() {
        Host.useReplies(Host.replies("start"), Host.replies("s11do"), Host.replies("s14do-3"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the meeting form (1040), its app's list's "+": its times, then its room row lists the school's rooms free then
        Activity list = host.openGroupApp("Class 3A", "Meetings");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() != null && screen().getView() != null));
        pickTime(R.id.start_time_item, 3600 * 1000L);
        pickTime(R.id.end_time_item, 2 * 3600 * 1000L);
        host.click(R.id.address_time_item);
        assertTrue(host.awaitRequest("GET", "/business/meeting/rooms/301.json"));
        assertTrue("the free room listed", host.awaitText("Room 5"));
        assertTrue("the booked room too", host.awaitText("Hall B"));
        host.snapshot("rooms");
        // a booked room shows its bookings
        tapRow("Hall B");
        assertTrue(host.waitUntil(() -> screen() instanceof MeetingRoomUserFragment));
        assertTrue(host.awaitRequest("GET", "/rest/meeting/listRoomReserve/14.json"));
        assertTrue("its booking listed", host.awaitText("Grade 3 teachers"));
        host.snapshot("bookings");
    }

    @Test
    public void classroomsWithOnlineLessonsListed() {
        Host.useReplies(Host.replies("start"), Host.replies("s11do-online"), Host.replies("s14do-2"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the online lessons app (131501) of Class 3A: its publish button lists the school's classrooms recording
        Activity list = host.openGroupApp("Class 3A", "Online lessons");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/business/tourclassroom/newtour/groupList/200/1315"));
        assertTrue("the classroom listed", host.awaitText("Room 204 Physics"));
        // the classroom tapped: its recording days, asked for Class 3A's lessons in its place and category
        View row = Host.findText(host.top().getWindow().getDecorView(), "Room 204 Physics");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertTrue(host.awaitRequest("GET", "/business/tourclassroom/newtour/timetable/days/101/1315"));
        String query = Host.lastRequest("GET", "/business/tourclassroom/newtour/timetable/days/101/1315")
                .get("query").getAsString();
        assertTrue(query, query.contains("placeId=5") && query.contains("categoryId=7"));
        assertTrue("its day listed", host.awaitText("2026-12-17"));
        assertTrue("under the classroom's name", host.shows("Room 204 Physics"));
    }

    private void pickTime(int row, long fromNow) {
        host.click(row);
        DateHourPicker picker = (DateHourPicker) host.find(R.id.date_picker);
        picker.setDate(new Date(System.currentTimeMillis() + fromNow));
        host.click(picker.findViewById(R.id.confirm));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void tapRow(final String name) {
        final int[] found = {-1};
        host.waitUntil(() -> {
            AbsListView list = listIn(host.top().getWindow().getDecorView());
            for (int i = 0; list != null && i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                try {
                    if (item != null && name.equals(item.getClass().getMethod("getName").invoke(item))) {
                        found[0] = i;
                        return true;
                    }
                } catch (ReflectiveOperationException e) {
                    // a row without a name
                }
            }
            return false;
        });
        assertTrue("no row " + name, found[0] >= 0);
        AbsListView list = listIn(host.top().getWindow().getDecorView());
        list.performItemClick(null, found[0], list.getItemIdAtPosition(found[0]));
        host.settle(500);
    }

    private static AbsListView listIn(View v) {
        if (v instanceof AbsListView && v.isShown()) {
            return (AbsListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView found = listIn(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
