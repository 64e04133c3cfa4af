package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment D-O as a signed-in teacher of Class 3A (replies: start, then s13do): her courses from the
// class's course app, one picked; a student's registration number typed on her record (replies: start, s11do, s12do):
// only letters and digits go in, then sent; a course group's teaching time set by its manager from its info
// (s13do-course); a parent of Class 3A (s4do) exchanges her points for a prize from the evaluation app.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S13DoJobsTest {

    private Host host;

    @Test
    public void teachersCoursesListedFromTheCourseAppAndOnePicked() {
        Host.useReplies(Host.replies("start"), Host.replies("s13do"), Host.replies("s14do-3"));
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
        Host.useReplies(Host.replies("start"), Host.replies("s11do"), Host.replies("s12do"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // her record, as a teacher opens it from her card (S12DoJobsTest)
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
        Host.useReplies(Host.replies("start"), Host.replies("s13do-course"));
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
        Host.useReplies(Host.replies("start"), Host.replies("s4do"), Host.replies("s13do"));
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
}
