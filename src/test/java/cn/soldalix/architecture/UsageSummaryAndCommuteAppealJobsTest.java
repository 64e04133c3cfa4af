package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.architecture.attendance.TeacherAppealFragment;
import cn.soldalix.architecture.crm.GroupListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Workspace summaries and cards (replies usage-summary-and-commute-appeal): the workspace's usage summary (10000) of a class, a commute appeal card
// (123703) tapped on the class's page.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class UsageSummaryAndCommuteAppealJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void aClassesUsageSummaryFromTheWorkspace() {
        signIn();
        // workspace 10000 ("vitality indices") on the page of a class whose school is known: the class's usage history
        host.openGroupApp("Class 3A", "Vitality");
        assertTrue(host.waitUntil(() -> screen() instanceof GroupListFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/history/10000/G101"));
        assertTrue(host.awaitText("Messages this week"));
        assertTrue(host.shows("Active members") && host.shows("42 this week"));
    }

    @Test
    public void aCommuteAppealCardOpensItsTables() {
        signIn();
        // the class tapped on the home tab; its commute card (123703) opens that day's tables
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6701") >= 0));
        cards.performItemClick(null, cardAt(cards, "6701"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof TeacherAppealFragment));
        assertTrue(host.awaitRequest("GET", "/business/workAttendance/notify/getWorkAttendanceNotifyExt"));
        assertEquals("attendanceType=5&schoolId=200", Host.lastRequest("GET",
                "/business/workAttendance/notify/getWorkAttendanceNotifyExt").get("query").getAsString());
        assertTrue(host.awaitRequest("GET", "/report/business/templet/G101/123703.json"));
        assertTrue(host.awaitText("Late arrivals"));
        assertTrue(host.shows("Early leavers"));
    }

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("usage-summary-and-commute-appeal"));
        host = new Host(new File("target/usage-summary-and-commute-appeal"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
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

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
