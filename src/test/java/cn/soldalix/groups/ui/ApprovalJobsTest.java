package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.ChatMessage;
import cn.soldalix.groups.ui.fragment.ShowMessageDetailFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A leave (1235) waiting for its approver (replies: start, reading-task-pages, approval): the approver opens it from
// her group's notifications; its message shows her row to agree, and agreeing sends the approval.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ApprovalJobsTest {

    @Test
    public void leaveAgreedFromItsMessage() {
        Host.useReplies(Host.replies("start"), Host.replies("reading-task-pages"), Host.replies("approval"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        host.tapRow("Research office");
        Activity page = host.await(OEMMainActivity.class);
        String notices = page.getString(R.string.main_right_menu_filter_notification);
        assertTrue(host.awaitText(notices));
        View tab = Host.findText(page.getWindow().getDecorView(), notices);
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        final ListView list = page.findViewById(R.id.notify_list_container).findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() > 1 && list.getItemAtPosition(1) instanceof ChatMessage));
        list.setSelection(1);
        host.tapRow("Wu Fan asked for sick leave");
        assertTrue(host.waitUntil(() -> ShowMessageDetailFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitText("Fever since Monday"));
        // the leave's approval rows are bound in the message's card (its approval_stub, inflated to an ApprovalView):
        // the approver's row to start agreeing
        assertTrue("no approval row in the leave's message",
                host.awaitText(host.top().getString(R.string.approval_start_agree)));
        // the row asks agree or not; agreeing updates the leave with the approver's action "4"
        View row = Host.findText(host.top().getWindow().getDecorView(), host.top().getString(R.string.approval_start_agree));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        Host.clearJournal();
        host.click(row);
        assertTrue(host.waitUntil(() -> host.showingDialog() != null));
        View agree = Host.findText(host.showingDialog().getWindow().getDecorView(), host.top().getString(R.string.approval_agree));
        while (!agree.hasOnClickListeners()) {
            agree = (View) agree.getParent();
        }
        host.click(agree);
        assertTrue("no approval sent", host.awaitRequest("POST", "/business/message/update"));
        String body = Host.lastRequest("POST", "/business/message/update").get("body").getAsString();
        assertTrue(body, body.contains("\"msgType\":\"4\""));
        String startAgree = host.top().getString(R.string.approval_start_agree);
        assertTrue("the agreed leave still offers to agree", host.waitUntil(() -> !host.shows(startAgree)));
    }
}
