package cn.soldalix.groups.ui;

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
import cn.soldalix.groups.ui.fragment.VcMessageDetailFragment2;
import cn.soldalix.groups.ui.fragment.VoiceAnswerFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// Issue 17, leftovers: cards tapped on a group's page (reached from the home tab) open the screens that read their
// keys (replies: start, s13route).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S13RouteJobsTest {

    private Host host;

    @Test
    public void anotherTeachersRemarkIsReadAloud() {
        ListView cards = openGroup();
        cards.performItemClick(null, cardAt(cards, "6701"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof VoiceAnswerFragment));
        assertTrue(host.awaitText("Read the poem aloud"));
    }

    @Test
    public void aLessonOpensItsItems() {
        ListView cards = openGroup();
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6703"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof VcMessageDetailFragment2));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        String query = Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("parentId=6703"));
        assertTrue(host.awaitText("Wang Fang"));
    }

    /** Signed in, the group tapped on the home tab: its card list once the cards came. */
    private ListView openGroup() {
        Host.useReplies(Host.replies("start"), Host.replies("s13route"));
        host = new Host(new File("target/s13route"));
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
        assertTrue(host.waitUntil(() -> cardAt(cards, "6701") >= 0));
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

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
