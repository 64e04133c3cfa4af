package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import app.pushdetail.PushMessageDetailFragment;

import cn.soldalix.architecture.reports.AttendanceDetailReportsFragment;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// Issue 17: the message tap table hands its screens the group's number (replies: start, s10mch).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S10MchJobsTest {

    private Host host;

    @Test
    public void reportCardsTappedAskTheirGroupByNumber() {
        Host.useReplies(Host.replies("start"), Host.replies("s10mch"));
        host = new Host(new File("target/s10mch"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
        // home tab → Class 3A's row: its page of cards
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(OEMMainActivity.class);
        assertTrue(host.waitUntil(() -> group.findViewById(R.id.list) != null));
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6302") >= 0));
        host.snapshot("group-cards");
        // an attendance detail (123701) opens its sheet for the group by number
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6301"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof AttendanceDetailReportsFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1237/G101"));
        assertEquals("G101", Host.lastRequest("GET", "/report/business/1237/G101").getAsJsonObject("params")
                .get("groupId").getAsString());
        host.snapshot("attendance-detail");
        // a push detail (130701) asks its table in the group by number
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == group));
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6302"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PushMessageDetailFragment));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        assertTrue(host.awaitRequest("GET", "/report/business/1307/G101.json"));
        host.snapshot("push-detail");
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
