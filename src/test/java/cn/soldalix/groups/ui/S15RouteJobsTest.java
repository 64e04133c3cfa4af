package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.ClassGroupMemberFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.PersonSpaceFragment;
import cn.soldalix.groups.ui.fragment.SelectPrivateMembersFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import app.appraisal.TeacherAppraisalStatisticsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// Issue 17, the factories' pass: screens reached from the home tab get their values under the keys they read
// (replies: start, ac-classes, s14ac-members, s15route).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S15RouteJobsTest {

    @Test
    public void aTeamMemberOpensInTheClass() {
        Host host = signIn();
        // Class 3A's "Class teams" app, a team tapped: its members, under the class (parent_id)
        host.openGroupApp("Class 3A", "Class teams");
        assertTrue(host.waitUntil(() -> host.find(R.id.list) instanceof ListView
                && ((ListView) host.find(R.id.list)).getCount() > ((ListView) host.find(R.id.list)).getHeaderViewsCount()));
        ListView teams = (ListView) host.find(R.id.list);
        int first = teams.getHeaderViewsCount();
        teams.performItemClick(teams.getAdapter().getView(first, null, teams), first, first);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ClassGroupMemberFragment));
        assertTrue(host.awaitRequest("GET", "/base/group/user/T301.json"));
        AdapterView<?> grid = (AdapterView<?>) host.find(R.id.grid);
        assertTrue("the team's member shows", host.waitUntil(() -> grid.getCount() > 0 && host.shows("Lin Ke")));
        // the member tapped: the member's card in the class, asked by the class's number
        Host.clearJournal();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof PersonInfoFragment));
        assertTrue(host.awaitRequest("GET", "/base/group/query/user/G101/9002.json"));
    }

    @Test
    public void myPostsOpenMySpaceInTheClass() {
        Host host = signIn();
        // Class 3A's "My posts" app (10013): the signed-in member's own messages in the class
        host.openGroupApp("Class 3A", "My posts");
        assertTrue(host.waitUntil(() -> screen(host) instanceof PersonSpaceFragment));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        String body = Host.lastRequest("POST", "/rest/message/query.json").get("body").getAsString();
        assertTrue(body, body.contains("\"userId\":9001") && body.contains("\"groupNumber\":\"G101\""));
    }

    @Test
    public void aTermAppraisalShowsMyRecord() {
        Host host = signIn();
        // Class 3A tapped on the home tab, its term appraisal card (1178, by term) tapped
        ListView cards = openGroup(host, "6801");
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6801"), 0);
        // its statistics ask for the signed-in teacher's record in the appraisal
        assertTrue(host.waitUntil(() -> screen(host) instanceof TeacherAppraisalStatisticsFragment));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/history/detail/6801"));
        assertEquals("userId=9001", Host.lastRequest("GET", "/rest/teacher/history/detail/6801").get("query").getAsString());
    }

    @Test
    public void aSchoolsClassOpensItsCards() {
        Host.useReplies(Host.replies("start"), Host.replies("s4ez"), Host.replies("s14ez"), Host.replies("s15route-school"));
        Host host = new Host(new File("target/s15route"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // North School's class cards (1131, a school manager): the school's classes, one tapped
        host.openGroupApp("North School", "Class cards");
        assertTrue(host.awaitRequest("GET", "/base/school/group/G201.json"));
        assertTrue(host.awaitText("Class 3A"));
        Host.clearJournal();
        host.tapRow("Class 3A");
        // the class's cards, asked for by the class (the group id)
        assertTrue(host.awaitRequest("GET", "/terminal/vcard/detail/G101"));
    }

    @Test
    public void aNoticesMentionPicksAmongItsMembers() {
        Host host = signIn();
        // Class 3A's notice (1006, mentions among its receivers) tapped; "@" typed in its reply box
        ListView cards = openGroup(host, "6802");
        cards.performItemClick(null, cardAt(cards, "6802"), 0);
        assertNotNull(host.await(ViewOfficalAccountMessage.class));
        assertTrue(host.awaitText("Sports day on Friday"));
        host.type((EditText) host.find(R.id.footer_panel_stub).findViewById(R.id.text), "@");
        // the members of the message to mention, in the class
        assertTrue(host.waitUntil(() -> screen(host) instanceof SelectPrivateMembersFragment));
        assertEquals("6802", ((Fragment) screen(host)).getArguments().getString("msg_id"));
        assertTrue(host.awaitText(host.top().getString(R.string.select_message_at_member_title)));
    }

    /** Class 3A tapped on the home tab: its card list once the card came. */
    private static ListView openGroup(Host host, String msgId) {
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, msgId) >= 0));
        return cards;
    }

    private static int cardAt(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    /** Signed in with Class 3A, its members (the user a class manager) and its apps. */
    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("ac-classes"), Host.replies("s14ac-members"),
                Host.replies("s15route"));
        Host host = new Host(new File("target/s15route"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Object screen(Host host) {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }
}
