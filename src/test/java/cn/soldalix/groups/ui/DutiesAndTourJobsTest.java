package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.ui.fragment.SchoolDutyTableFragment;
import cn.soldalix.groups.ui.fragment.SelectTeacherInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

// Signed in (replies: start, then duties-and-tour): a teacher record's duty row opens her duties; an area's
// duty table keeps its saved table when the server then fails (duties-and-tour-failed-duty-table);
// the login's tour opens the visitors' start.
//
// The guest tour (Login's tour button): a group picked in the visitor's left menu is shown (replies: start,
// duties-and-tour-visitor: the visitor's sign-in, the open groups).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class DutiesAndTourJobsTest {
    @Test
    public void teacherRecordDutyRowListsHerDuties() {
        Host.useReplies(Host.replies("start"), Host.replies("duties-and-tour"));
        Host host = new Host(new java.io.File("target/host-screens/duties-and-tour"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
        // the teacher archive's record, as its menu opens it for the teacher herself; its duty row tapped
        AppPrefs.saveTeacherInfo(host.top(), "9001", "Lin Wei", "user_self");
        Activity record = host.open(NormalActivity.newTeacherRecordIntent(host.top()));
        Host.clearJournal();
        host.click(R.id.item_duty);
        assertTrue("the duty list opens", host.waitUntil(() -> host.top() != record && ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SelectTeacherInfoFragment));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/duty/9001"));
        assertEquals("refId=0", Host.lastRequest("GET", "/rest/teacher/duty/9001").get("query").getAsString());
        assertTrue(host.awaitText("Tutor"));
    }

    @Test
    public void aDutyTableKeepsItsSavedTableWhenTheServerFails() {
        Host.useReplies(Host.replies("start"), Host.replies("duties-and-tour"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        Intent table = NormalActivity.createIntent(main, SchoolDutyTableFragment.class)
                .putExtra("group_name", "School").putExtra("area_id", "A1");
        host.open(table).finish();
        assertTrue(host.awaitRequest("GET", "/rest/schoolduty/table/A1.json"));
        // opened again while the server fails: its reason shown over the table saved the first time
        Host.useReplies(Host.replies("start"), Host.replies("duties-and-tour-failed-duty-table"));
        host.open(table);
        assertTrue(host.awaitRequest("GET", "/rest/schoolduty/table/A1.json"));
        assertTrue(host.awaitText("Duty table not available"));
        assertTrue("the saved table stays", host.shows("Mr Chen"));
    }

    @Test
    public void loginTourOpensTheVisitorsStart() {
        Host.useReplies(Host.replies("start"), Host.replies("duties-and-tour"));
        Host host = new Host(new java.io.File("target/host-screens/duties-and-tour"));
        host.toLogin();
        host.settle(300);
        host.answerDialog(true);
        assertTrue(host.waitUntil(() -> host.find(R.id.tour) != null));
        Activity login = host.top();
        host.click(R.id.tour);
        assertTrue("the tour opens", host.waitUntil(() -> host.top() instanceof OVStart));
        assertTrue("the login closes", login.isFinishing());
    }

    @Test
    public void aGroupPickedInTheToursLeftMenuIsShown() {
        Host.useReplies(Host.replies("start"), Host.replies("duties-and-tour-visitor"));
        Host host = new Host(null);
        host.toLogin();
        host.settle(300);
        host.answerDialog(true);
        assertTrue(host.waitUntil(() -> host.find(R.id.tour) != null));
        host.click(R.id.tour);
        assertTrue(host.waitUntil(() -> host.top() instanceof OVStart));
        assertTrue(host.awaitRequest("GET", "/rest/open/group/list"));
        host.click(R.id.title_left_img_btn);
        // the drawer slides in as it is drawn, which Robolectric doesn't: it is laid open at once
        ((DrawerLayout) host.find(R.id.drawer_layout)).openDrawer(host.find(R.id.left_menu), false);
        host.tapRow("Open Class 1");
        // the group is switched to: its apps are asked for, its name is the title
        assertTrue(host.awaitRequest("GET", "/base/group/app/G201.json"));
        assertEquals("Open Class 1", ((TextView) ReflectionHelpers.getField(host.top(), "titleText")).getText().toString());
    }
}
