package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.ViewMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// A leave (1235) waiting for its approver (replies: start, leave-card): the approver taps its card on her group's
// page; its message shows her row to agree, and agreeing sends the approval (also for a leave whose message type
// takes the row's custom action).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class LeaveCardJobsTest {

    @Test
    public void leaveAgreedFromItsCard() {
        Host host = openCard("7501", "Family wedding on Friday");
        host.click(startAgreeRow(host));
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

    // A leave whose message type (123501) takes ApprovalView's custom action: the row agrees at once.
    @Test
    public void customActionLeaveAgreedFromItsCard() {
        Host host = openCard("7502", "Dentist on Monday");
        host.click(startAgreeRow(host));
        assertTrue("no approval sent", host.awaitRequest("POST", "/business/message/update"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals(7502, sent.get("id").getAsInt());
        assertEquals("1235", sent.get("type").getAsString());
        assertEquals("4", sent.get("msgType").getAsString());
    }

    /** Signs in, taps the leave's card on its group's page (reached from the home tab), awaits its message. */
    private static Host openCard(String msgId, String content) {
        Host.useReplies(Host.replies("start"), Host.replies("leave-card"));
        Host host = new Host(new File("target/leave-card"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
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
        assertTrue(host.waitUntil(() -> cardAt(cards, msgId) >= 0));
        cards.performItemClick(null, cardAt(cards, msgId), 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ViewMessageFragment));
        assertTrue(host.awaitText(content));
        return host;
    }

    /** The approver's row to agree (the row, not its label, hears the tap); the journal is cleared for its request. */
    private static View startAgreeRow(Host host) {
        String startAgree = host.top().getString(R.string.approval_start_agree);
        assertTrue("no approval row in the leave's message", host.awaitText(startAgree));
        View start = Host.findText(host.top().getWindow().getDecorView(), startAgree);
        while (!start.hasOnClickListeners()) {
            start = (View) start.getParent();
        }
        Host.clearJournal();
        return start;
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

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
