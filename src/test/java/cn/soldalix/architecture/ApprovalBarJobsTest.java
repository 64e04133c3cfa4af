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

import cn.soldalix.architecture.crm.delivery.ConfirmDeliveryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// The approval bar of a message tapped on a group's page (reached from the home tab) hands its choices to
// the message screen's own handlers: a course swap's approver agrees (1234), a sent goods' executor executes (1104)
// (replies: start, approval-bar).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ApprovalBarJobsTest {

    @Test
    public void courseSwapApproverAgreesFromTheApprovalBar() {
        Host host = openMessage("7701");
        String handle = host.top().getString(R.string.handle);
        assertTrue(host.awaitText(handle));
        Host.clearJournal();
        press(host, Host.findText(host.top().getWindow().getDecorView(), handle));
        String agree = host.top().getString(R.string.mediation_course_agree);
        assertTrue(host.awaitText(agree));
        press(host, Host.findText(host.showingDialog().getWindow().getDecorView(), agree));
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals(7701, sent.get("id").getAsInt());
        assertEquals("1234", sent.get("type").getAsString());
        assertEquals("4", sent.get("msgType").getAsString());
    }

    @Test
    public void sentGoodsExecutorOpensTheDeliveryConfirmation() {
        Host host = openMessage("7702");
        String execute = host.top().getString(R.string.consigner_completed);
        assertTrue(host.awaitText(execute));
        press(host, Host.findText(host.top().getWindow().getDecorView(), execute));
        assertTrue(host.waitUntil(() -> screen(host.top()) instanceof ConfirmDeliveryFragment));
        assertEquals("7702", host.top().getIntent().getStringExtra("msg_id"));
        assertEquals("1104", host.top().getIntent().getStringExtra("message_type"));
    }

    @Test
    public void deliveredGoodsShowWhoConfirmsTheDelivery() {
        Host host = openMessage("7703");
        assertTrue(host.awaitText(host.top().getString(R.string.delivery_confirm_fmt, "Wang Fang")));
    }

    private static Host openMessage(String msgId) {
        Host.useReplies(Host.replies("start"), Host.replies("approval-bar"));
        Host host = new Host(new File("target/approval-bar"));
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
        assertNotNull("message screen; in front: " + host.top(), host.await(ViewOfficalAccountMessage.class));
        return host;
    }

    /** Presses the row that holds the text (the row, not its label, hears the tap). */
    private static void press(Host host, View label) {
        View v = label;
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        host.click(v);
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

    private static Fragment screen(Activity activity) {
        List<Fragment> list = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
