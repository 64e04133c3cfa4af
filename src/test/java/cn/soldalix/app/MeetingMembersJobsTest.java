package cn.soldalix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A meeting's (app 1040) members picked in the member picker by tapping their rows, as a person does.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MeetingMembersJobsTest {

    @Test
    public void aMemberPickedByTappingItsRow() {
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("meeting-members"));
        Host host = new Host(new File("target/host-screens/meeting-members"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A → Apps → Meetings → "+": the form; its members row opens the picker (all picked at first)
        Activity list = host.openGroupApp("Class 3A", "Meetings");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        host.type((EditText) host.find(R.id.meeting_title), "Parents meeting");
        host.click(R.id.member_item);
        assertTrue(host.waitUntil(() -> host.top() instanceof GroupMembers));
        assertTrue(host.awaitText("Amy Wu"));
        tap(host, form.getString(R.string.un_select_all));
        tap(host, "Amy Wu");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.shows(form.getString(R.string.publish_notice_members_fmt, 1)));
        // the rest of the form, then send: the meeting goes out with the tapped member only
        pickTime(host, R.id.start_time_item, 3600 * 1000L);
        pickTime(host, R.id.end_time_item, 2 * 3600 * 1000L);
        host.click(R.id.address_time_item);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "{\"id\":12,\"name\":\"Room 5\"}"));
        host.type(lastText(form.findViewById(R.id.window).getRootView()), "Term plans");
        host.settle(1100); // the form takes one send a second
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertTrue(sent, sent.contains("\"userId\":9102,\"name\":\"Amy Wu\""));
        assertFalse(sent, sent.contains("\"userId\":9101"));
    }

    /** A person's tap (touch down, then up) on the middle of the list row that shows the text. */
    private static void tap(Host host, String text) {
        View row = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle(500);
    }

    /** Opens the row's time picker, sets it this far from now and confirms. */
    private static void pickTime(Host host, int row, long fromNow) {
        host.click(row);
        DateHourPicker picker = (DateHourPicker) host.find(R.id.date_picker);
        picker.setDate(new Date(System.currentTimeMillis() + fromNow));
        host.click(picker.findViewById(R.id.confirm));
    }

    /** The last field with the id "text" under the view (the form's editor). */
    private static EditText lastText(View view) {
        EditText found = view.getId() == R.id.text && view instanceof EditText ? (EditText) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText e = lastText(((ViewGroup) view).getChildAt(i));
            found = e == null ? found : e;
        }
        return found;
    }
}
