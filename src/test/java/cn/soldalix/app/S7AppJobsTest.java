package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;


import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// Homework (1002): its type row opens the homework type picker, which lists
// the types of the message type; the picked type shows and the homework is sent. Homework score
// types (1002's settings in a school): listed, a new type refused with an empty row, then saved
// for the group number and listed. Teacher appraisal (1178): the parent's children, a child's
// teachers to appraise.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S7AppJobsTest {

    @Test
    public void homeworkType() {
        Host.useReplies(Host.replies("start"), Host.replies("s7app"), Host.replies("s14app"));
        Host host = new Host(new File("target/s7app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // homework (1002, home → Class 3A → Apps → Homework tasks → "+"): the type row opens the homework type picker
        Activity publish = S4AppJobsTest.openPlus(host, "Class 3A", "Homework tasks");
        host.type((EditText) host.find(R.id.text), "Exercises 1 to 5");
        host.click(R.id.course_view);
        LeaveJobsTest.answerPicker(host, publish, new Intent().putExtra("category_id", "7").putExtra("category_name", "Maths"));
        // the type row: the class's homework types asked for and listed, one tapped
        Host.clearJournal();
        host.click(R.id.category_view);
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString().contains("type=1002"));
        assertTrue(host.awaitText("Oral"));
        host.snapshot("homework-types");
        ListView types = (ListView) host.top().findViewById(R.id.list);
        View row = Host.findText(types, "Oral");
        while (row.getParent() != types) {
            row = (View) row.getParent();
        }
        types.performItemClick(row, types.getPositionForView(row), 0);
        host.settle(300);
        assertSame(publish, host.top());
        assertTrue(host.shows("Oral"));
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
                "\"type\":\"1002\"", "\"msgType\":\"1002\"", "\"categoryId\":7");
    }

    @Test
    public void homeworkScoreTypeAdded() {
        Host.useReplies(Host.replies("start"), Host.replies("s7app"), Host.replies("s15app2"));
        Host host = new Host(new File("target/s7app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // the homework app's settings (1002 in the school: home → North School → Apps → Homework → the
        // list's settings tile), its rules row: the score types
        openSettings(host, "North School", "Homework");
        host.click(R.id.app_rule_layout);
        assertTrue(host.awaitRequest("GET", "/business/homework/settings"));
        assertTrue(Host.lastRequest("GET", "/business/homework/settings").get("query").getAsString().contains("groupId=S301"));
        assertTrue(host.awaitText("Stars"));
        Activity types = host.top();
        View add = Host.findText(types.findViewById(R.id.list), context.getString(R.string.add_class));
        while (add.getId() != 0) {
            add = (View) add.getParent();
        }
        host.click(add);
        Activity form = host.top();
        assertNotSame(types, form);
        host.snapshot("homework-score-type-new");
        S4AppJobsTest.send(host);
        assertEquals(context.getString(R.string.leave_reason_hint), ShadowToast.getTextOfLatestToast());
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.root_view);
        String[] names = {"Excellent", "Good", "Fair", "Poor"};
        for (int i = 0; i < names.length; i++) {
            host.type((EditText) rows.getChildAt(i).findViewById(R.id.input_score), names[i]);
        }
        Host.clearJournal();
        S4AppJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/homework/settings/add"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/business/homework/settings/add").get("body").getAsString(),
                "\"groupId\":\"S301\"", "\"name\":\"Excellent\"", "\"name\":\"Poor\"", "\"type\":\"33\"");
        assertTrue("the new score type not handed back", host.waitUntil(() -> form.isFinishing()));
        host.settle(500);
        host.snapshot("homework-score-types-added");
        assertTrue(host.awaitText("ExcellentGoodFairPoor"));
    }

    @Test
    public void teacherAppraisalFromItsMessage() {
        Host.useReplies(Host.replies("start"), Host.replies("s7app"), Host.replies("s15app3-parent"));
        Host host = new Host(new File("target/s7app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a parent (s15app3-parent) taps a teacher appraisal's card (1178) on Class 3A's page: the parent's children
        S13AppJobsTest.tapCard(host, "7801");
        assertTrue(host.awaitRequest("GET", "/business/teacherappraisal/list/childs/7801"));
        assertTrue(host.awaitText("Amy Lin"));
        host.snapshot("appraisal-children");
        // a child tapped: the child's teachers to appraise, asked for by the message
        Host.clearJournal();
        View child = Host.findText(host.top().getWindow().getDecorView(), "Amy Lin");
        while (!(child.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            child = (View) child.getParent();
        }
        host.click(child);
        assertTrue(host.awaitRequest("GET", "/rest/teacher/appraisal/7801"));
        assertEquals("userId=9102", Host.lastRequest("GET", "/rest/teacher/appraisal/7801").get("query").getAsString());
        assertTrue(host.awaitText("Ms Wang"));
        host.snapshot("appraisal-teachers");
        // a teacher tapped: the appraisal's questions for that teacher
        Activity teachers = host.top();
        View teacher = Host.findText(teachers.findViewById(R.id.list), "Ms Wang");
        ListView list = (ListView) teachers.findViewById(R.id.list);
        while (teacher.getParent() != list) {
            teacher = (View) teacher.getParent();
        }
        list.performItemClick(teacher, list.getPositionForView(teacher), 0);
        host.settle(300);
        host.snapshot("appraisal-questions");
        assertNotSame(teachers, host.top());
        assertTrue(host.awaitText("Spring term"));
    }

    /**
     * As a person reaches an app's settings: home → the group → Apps → the app's entry → the
     * list's settings tile; returns once SettingEntryFragment is in front.
     */
    public static void openSettings(Host host, String group, String app) {
        host.openGroupApp(group, app);
        String setting = host.top().getString(R.string.exam_score_grade_set);
        assertTrue("no settings tile on the " + app + " list", host.awaitText(setting));
        View tile = Host.findText(host.top().getWindow().getDecorView(), setting);
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        host.click(tile);
        assertTrue(host.waitUntil(() -> host.top() instanceof FragmentActivity
                && !((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().isEmpty()
                && ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().get(0) instanceof SettingEntryFragment));
    }
}
