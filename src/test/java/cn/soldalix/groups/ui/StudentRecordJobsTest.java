package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.fragment.EditIdCardFragment;
import cn.soldalix.groups.ui.fragment.EditInterestFragment;
import cn.soldalix.groups.ui.fragment.EditStudentNumberFragment;
import cn.soldalix.groups.ui.fragment.EditTargetFragment;
import cn.soldalix.groups.ui.fragment.MeetingRoomUserFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.SettingsFragment;
import cn.soldalix.groups.ui.fragment.StudentRecordFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Date;

// Jobs as a signed-in teacher of Class 3A (replies: start, then student-record and student-record-categories): signing out from
// the me tab; a student's interests picked from her record, her ID card number refused until well formed, then sent;
// her student number edited from her card.
//
// Jobs as a signed-in teacher of Class 3A (replies: start, then student-record-courses): her courses from the
// class's course app, one picked; a student's registration number typed on her record (replies: start, student-record, student-record-categories):
// only letters and digits go in, then sent; a course group's teaching time set by its manager from its info
// (student-record-course-added); a parent of Class 3A (class-rating-evaluation-and-members) exchanges her points for a prize from the evaluation app.
//
// Jobs as a signed-in teacher of Class 3A (replies: start, then student-record): a student's record opened
// from her card (members app → card → record) and her goal edited there; a meeting room's bookings, from the meeting
// form's room row (the school's rooms in the chosen times → a booked room); the classrooms recording online lessons,
// from the online lessons app's publish button, one tapped for its recording days (replies: start, online-lessons-timetable).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class StudentRecordJobsTest {
    private Host host;

    @Test
    public void signedOutFromTheMeTab() {
        Host.useReplies(Host.replies("start"), Host.replies("student-record-categories"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.answerDialog(false);
        host.pressTab("me");
        final int before = host.started().size();
        host.click(fragment(host.top(), SettingsFragment.class).getView().findViewById(R.id.logout));
        assertTrue(host.answerDialog(true));
        // the guest main screen and Login are started together (the host opens them last first): Login stays open
        assertTrue("Login opens", host.waitUntil(() -> host.started().subList(before, host.started().size()).stream()
                .anyMatch(a -> a instanceof Login && !a.isFinishing())));
        assertTrue("as a guest", UserInfo.getInstance().pending);
        assertFalse("the login cleared", ContentQueries.LoginAccount.hasAutoLoginSession(host.top()));
    }

    @Test
    public void studentInterestsPickedFromHerRecord() {
        Host.useReplies(Host.replies("start"), Host.replies("student-record"), Host.replies("student-record-categories"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // her record, as a teacher opens it (her card's record row, as StudentRecordJobsTest follows it)
        host.open(NormalActivity.createStudentRecordIntent(host.top(), "9201", "Xiao Ming", "", "1"));
        assertTrue(host.awaitRequest("GET", "/base/user/9201.json"));
        final Activity record = host.top();
        host.click(R.id.interest_specialty_layout);
        assertTrue(host.waitUntil(() -> fragment(host.top(), EditInterestFragment.class) != null));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue("the hobbies listed", host.awaitText("Chess"));
        View chess = Host.findText(host.top().getWindow().getDecorView(), "Chess");
        while (!(chess.getParent() instanceof AdapterView)) {
            chess = (View) chess.getParent();
        }
        AdapterView<?> grid = (AdapterView<?>) chess.getParent();
        int at = grid.getPositionForView(chess);
        grid.performItemClick(chess, at, grid.getItemIdAtPosition(at));
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("9201") && body.contains("7802") && !body.contains("7801"));
        assertTrue("the form closes once saved", host.waitUntil(() -> host.top() == record));
    }

    @Test
    public void studentIdCardRefusedUntilWellFormedThenSent() {
        Host.useReplies(Host.replies("start"), Host.replies("student-record"), Host.replies("student-record-categories"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.open(NormalActivity.createStudentRecordIntent(host.top(), "9201", "Xiao Ming", "", "1"));
        assertTrue(host.awaitRequest("GET", "/base/user/9201.json"));
        final Activity record = host.top();
        host.click(R.id.student_id_card_layout);
        assertTrue(host.waitUntil(() -> fragment(host.top(), EditIdCardFragment.class) != null));
        EditText field = ((CountEditTextView) host.find(R.id.edit)).getEditText();
        Host.clearJournal();
        host.type(field, "1101051949");
        host.click(R.id.title_right_img_btn);
        assertTrue("refused with its prompt", host.shows(host.top().getString(R.string.student_id_card_error)));
        assertNull("nothing sent", Host.lastRequest("POST", "/base/user/add.json"));
        host.type(field, "11010519491231002X");
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("9201") && body.contains("11010519491231002X"));
        assertTrue("the form closes once saved", host.waitUntil(() -> host.top() == record));
    }

    @Test
    public void studentNumberEditedFromHerCard() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("student-record"), Host.replies("student-record-categories"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.answerDialog(false);
        // the class's members app, her row, her card's student number row
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("10001");
        app.setName("Members");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        host.settle(500);
        AbsListView list = (AbsListView) host.find(R.id.list);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof GroupRelationInfo
                    && "Xiao Ming".equals(((GroupRelationInfo) list.getItemAtPosition(i)).getName())) {
                row = i;
            }
        }
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        assertTrue(host.waitUntil(() -> fragment(host.top(), PersonInfoFragment.class) != null));
        final Activity card = host.top();
        assertTrue(host.awaitText("320102201500123"));
        host.click(R.id.student_number_layout);
        assertTrue(host.waitUntil(() -> fragment(host.top(), EditStudentNumberFragment.class) != null));
        EditText number = (EditText) host.find(R.id.value);
        assertEquals("the number after its fixed part", "01500123", number.getText().toString());
        host.type(number, "01500999");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/group/user.json"));
        String body = Host.lastRequest("POST", "/base/group/user.json").get("body").getAsString();
        assertTrue(body, body.contains("m_student_no") && body.contains("320102201500999") && body.contains("9201"));
        assertTrue("back on her card", host.waitUntil(() -> host.top() == card));
        // a student with no number yet: the typed number is saved as it is
        host.open(NormalActivity.createEditInfoIntent(card, "9201", "G101", "9002", "", "4", "2", EditStudentNumberFragment.class));
        host.type((EditText) host.find(R.id.value), "01500777");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/group/user.json"));
        assertTrue(Host.lastRequest("POST", "/base/group/user.json").get("body").getAsString().contains("\"01500777\""));
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    @Test
    public void teachersCoursesListedFromTheCourseAppAndOnePicked() {
        Host.useReplies(Host.replies("start"), Host.replies("student-record-courses"), Host.replies("class-apps-meetings-courses-and-notices"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.answerDialog(false);
        host.openGroupApp("Class 3A", "Courses");
        assertTrue("her courses asked for", host.awaitRequest("GET", "/rest/course/query/school/9001.json"));
        assertEquals("userType=2&range=3",
                Host.lastRequest("GET", "/rest/course/query/school/9001.json").get("query").getAsString());
        assertTrue(host.awaitText("Geometry"));
        final Activity courses = host.top();
        ListView list = (ListView) host.find(R.id.list);
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        assertTrue("the picked course goes back", host.waitUntil(() -> courses.isFinishing()));
    }

    @Test
    public void studentRegistrationTakesLettersAndDigitsThenSent() {
        Host.useReplies(Host.replies("start"), Host.replies("student-record"), Host.replies("student-record-categories"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // her record, as a teacher opens it from her card (StudentRecordJobsTest)
        host.open(NormalActivity.createStudentRecordIntent(host.top(), "9201", "Xiao Ming", "", "1"));
        assertTrue(host.awaitRequest("GET", "/base/user/9201.json"));
        final Activity record = host.top();
        host.click(R.id.registration_layout);
        assertTrue(host.waitUntil(() -> host.top() != record && host.find(R.id.edit) != null));
        EditText field = ((CountEditTextView) host.find(R.id.edit)).getEditText();
        host.type(field, "3201-05");
        assertEquals("a dash keeps the text out", "", field.getText().toString());
        host.type(field, "320105A");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("9201") && body.contains("320105A"));
        assertTrue("the form closes once saved", host.waitUntil(() -> host.top() == record));
    }

    @Test
    public void courseGroupsTeachingTimeSetFromItsInfo() {
        Host.useReplies(Host.replies("start"), Host.replies("student-record-course-added"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        final Activity info = host.open(NormalActivity.newGroupInfoIntent(host.top(), "301", "C301"));
        assertTrue(host.waitUntil(() -> host.find(R.id.teaching_time_view) != null
                && host.find(R.id.teaching_time_view).isShown()));
        host.click(R.id.teaching_time_view);
        assertTrue(host.waitUntil(() -> host.top() != info && host.find(R.id.edit) != null));
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Mon 8:00");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/business/course/add.json"));
        String body = Host.lastRequest("POST", "/business/course/add.json").get("body").getAsString();
        assertTrue(body, body.contains("Mon 8:00") && body.contains("C301"));
        assertTrue("the info shows it", host.waitUntil(() -> host.top() == info) && host.awaitText("Mon 8:00"));
    }

    @Test
    public void prizeExchangedForPointsFromTheEvaluationApp() {
        Host.useReplies(Host.replies("start"), Host.replies("class-rating-evaluation-and-members"), Host.replies("student-record-courses"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("__EVALUATE");
        app.setName("Evaluation");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertTrue(host.awaitRequest("GET", "/rest/evaluation/summary/G101.json"));
        final ViewGroup pages = (ViewGroup) host.find(R.id.root_view);
        assertTrue(host.waitUntil(() -> pages.getChildCount() > 0));
        host.click(pages.getChildAt(0).findViewById(R.id.evaluate_covert));
        assertTrue(host.awaitRequest("GET", "/business/prize/list/G101/9001"));
        assertTrue(host.awaitText("Pencil"));
        final Activity prizes = host.top();
        View pencil = Host.findText(prizes.getWindow().getDecorView(), "Pencil");
        while (!(pencil.getParent() instanceof AdapterView)) {
            pencil = (View) pencil.getParent();
        }
        AdapterView<?> grid = (AdapterView<?>) pencil.getParent();
        int at = grid.getPositionForView(pencil);
        grid.performItemClick(pencil, at, grid.getItemIdAtPosition(at));
        Host.clearJournal();
        host.click(R.id.confirm);
        assertTrue("exchanged", host.awaitRequest("POST", "/business/prize/exchange.json"));
        String body = Host.lastRequest("POST", "/business/prize/exchange.json").get("body").getAsString();
        assertTrue(body, body.contains("71") && body.contains("G101") && body.contains("9001"));
        assertTrue("her exchanges open", host.waitUntil(() -> host.top() != prizes));
        assertTrue(host.awaitRequest("GET", "/business/prize/exchange/records/G101/9001"));
    }

    @Test
    public void studentGoalEditedFromHerRecord() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("student-record"));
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
        Host.useReplies(Host.replies("start"), Host.replies("student-record"), Host.replies("class-apps-meetings-courses-and-notices"));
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
        assertTrue("no \"Please wait\" once the bookings came", host.waitUntil(() -> host.showingDialog() == null));
        host.snapshot("bookings");
    }

    @Test
    public void classroomsWithOnlineLessonsListed() {
        Host.useReplies(Host.replies("start"), Host.replies("online-lessons-timetable"), Host.replies("class-apps-reports-files-lessons-and-deploy"));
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
