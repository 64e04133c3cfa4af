package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.soldalix.groups.R;
import cn.soldalix.app.S7AppJobsTest;
import cn.soldalix.architecture.approval.ApprovalDefaultHandlerFragment;
import cn.soldalix.architecture.approval.SetDocumentGroupDefaultHandlerFragment;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SortApprovalPersonFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Approval setup of a group that is not a school (ui/fragment A–C): the rules row of an app's settings (home → North
// Office → Apps → the app → the list's settings tile → rules row, reply sets s15app2 and s16ac/approvals) opens the
// app's default approvers by group type: the approval forms' handlers (1001), the document kinds' approvers (1248),
// the approval levels (1287).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S16AcJobsTest {

    @Test
    public void officeAppsDefaultApproversShown() {
        Host.useReplies(Host.replies("start"), Host.replies("s15app2"), Host.replies("s16ac/approvals"));
        Host host = new Host(new java.io.File("target/host-screens/s16ac"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // approval forms, each with its number of default handlers
        openRules(host, "Approval");
        assertTrue(host.waitUntil(() -> screen(host) instanceof ApprovalDefaultHandlerFragment));
        assertTrue(host.awaitRequest("GET", "/business/approve/list/from.json"));
        assertEquals("groupId=O401", Host.lastRequest("GET", "/business/approve/list/from.json").get("query").getAsString());
        assertTrue(host.awaitText("Leave form"));
        assertTrue(host.awaitText(host.top().getString(R.string.approval_item_add_handler_size, 2)));
        // document kinds (under the school), each with its approvers
        openRules(host, "Documents");
        assertTrue(host.waitUntil(() -> screen(host) instanceof SetDocumentGroupDefaultHandlerFragment));
        assertTrue(host.awaitRequest("GET", "/business/document/list/item/301"));
        assertEquals("groupId=O401", Host.lastRequest("GET", "/business/document/list/item/301").get("query").getAsString());
        assertTrue(host.awaitText("Incoming papers"));
        // approval levels: the stored approvers under their level, an empty level after the last
        openRules(host, "Seal use");
        assertTrue(host.waitUntil(() -> screen(host) instanceof SortApprovalPersonFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1287/O401"));
        assertTrue(host.awaitText("Zhou Lan"));
        assertTrue(host.shows("Lin Ke"));
        assertTrue(host.shows(host.top().getString(R.string.leave_rule_approve_index_fmt, 3)));
    }

    private static void openRules(Host host, String app) {
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(200);
        }
        Host.clearJournal();
        S7AppJobsTest.openSettings(host, "North Office", app);
        host.click(R.id.app_rule_layout);
    }

    private static Fragment screen(Host host) {
        if (!(host.top() instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                return f;
            }
        }
        return null;
    }
}
