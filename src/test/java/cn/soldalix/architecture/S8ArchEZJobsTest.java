package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.hardware.jumping_rope.JumpinRopeReportsContainerFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of architecture e-z and devices left after session 7, opened as their callers open them (replies s8ez).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S8ArchEZJobsTest {

    private Host host;

    @Test
    public void aJumpRopeMessageOpensItsRankOfTheGroup() {
        Activity main = signIn();
        // a jump-rope message (132901) tapped among the class's cards: the rope report of the class, for that message
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard(host.top(), "5301");
        assertTrue(host.waitUntil(() -> screen() instanceof JumpinRopeReportsContainerFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/templet/G101/1329.json"));
        assertEquals("msgId=5301", Host.lastRequest("GET", "/report/business/templet/G101/1329.json").get("query").getAsString());
        // its rank page asks for the class's skips of that message and lists them
        assertTrue(host.awaitRequest("GET", "/report/business/1329/G101"));
        assertTrue(Host.lastRequest("GET", "/report/business/1329/G101").get("query").getAsString().contains("msgId=5301"));
        assertTrue(host.awaitText("Tom Li"));
        assertTrue(host.shows("320"));
        host.snapshot("jump-rope-rank");
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s8ez"));
        host = new Host(new File("target/host-screens/s8ez"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Host.clearJournal();
        return main;
    }

    private Fragment screen() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the group's card of this message, as its card list hands the tap on. */
    private void tapCard(Activity group, String msgId) {
        ListView cards = ((MessageListFragment) ((FragmentActivity) group).getSupportFragmentManager()
                .getFragments().get(0)).getListView();
        assertTrue(host.waitUntil(() -> cardAt(cards, msgId) >= 0));
        cards.performItemClick(null, cardAt(cards, msgId), 0);
        host.settle(500);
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
}
