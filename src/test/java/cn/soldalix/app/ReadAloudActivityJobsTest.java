package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import app.approval.ApprovalDetailFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// One's own read-aloud activity (1208, activity type 2) tapped on the class's page: the approval's detail, the
// message search of its options (replies: start, read-aloud-activity).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ReadAloudActivityJobsTest {

    @Test
    public void ownActivityOpensItsApprovalDetail() {
        Host.useReplies(Host.replies("start"), Host.replies("read-aloud-activity"));
        Host host = new Host(new File("target/host-screens/read-aloud-activity"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        tapCard(host, "7210");
        assertTrue(host.waitUntil(() -> screen(host) instanceof ApprovalDetailFragment));
        // what was done on it, asked by its id in the class
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("groupId=G101&parentId=7210&queryType=parentId",
                Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString());
        // the app's loader keeps only top-level rows for 1208 (MessageListLoader2): the activity as answered
        ListView detail = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> Host.findText(detail, "Summer days are long, read twice") != null));
        host.snapshot("approval-detail");
    }

    /** From the main screen: the home tab, Class 3A's row, then its page's card of this message. */
    static void tapCard(Host host, String msgId) {
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(OEMMainActivity.class);
        assertTrue("no group page", group != null && host.waitUntil(() -> group.findViewById(R.id.list) != null));
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue("no card " + msgId, host.waitUntil(() -> cardAt(cards, msgId) >= 0));
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, msgId), 0);
    }

    private static int cardAt(ListView cards, String msgId) {
        for (int p = 0; p < cards.getCount(); p++) {
            Object item = cards.getItemAtPosition(p);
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
