package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.architecture.relay.CommitRelayFragment;
import cn.soldalix.architecture.relay.RelayDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

// Relays (1257) tapped on their group's page (replies: start, relay): a plain one (msgType "1") not yet joined opens
// its form, whose sent line goes under it and opens its detail; one joined opens its detail, which asks for the relay
// once even when that reply fails, and no more than twice when that reply says the relay was withdrawn (relay-withdrawn).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class RelayJobsTest {

    @Test
    public void plainRelayOpensItsFormThenItsDetail() {
        Host.useReplies(Host.replies("start"), Host.replies("relay"));
        Host host = new Host(null);
        ListView cards = groupCards(host);
        Activity group = host.top();

        cards.performItemClick(null, cardAt(cards, "6711"), 0);
        assertTrue("not the plain relay's form: " + screen(host), host.waitUntil(() -> screen(host) instanceof CommitRelayFragment));
        // the line sent goes under the relay, whose detail then opens and asks for it
        host.type((EditText) host.find(R.id.text), "Count me in");
        Host.clearJournal();
        host.click(host.find(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("Count me in", sent.get("content").getAsString());
        assertEquals(6711L, sent.get("parentId").getAsLong());
        assertTrue("not the relay's detail: " + screen(host), host.waitUntil(() -> screen(host) instanceof RelayDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/6711.json"));
        while (host.top() != group) {
            host.top().finish();
            host.settle(100);
        }

        // one already joined opens its detail, which asks for the relay once though the reply fails
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6713"), 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof RelayDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/6713.json"));
        host.settle(2000);
        assertEquals("the relay asked more than once", 1, detailQueries());
    }

    @Test
    public void withdrawnRelayDetailAsksForItAtMostTwice() {
        // the reply to the relay's detail says its sender withdrew it (status "d"): nothing the header reads is stored
        Host.useReplies(Host.replies("start"), Host.replies("relay"), Host.replies("relay-withdrawn"));
        Host host = new Host(null);
        ListView cards = groupCards(host);
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6713"), 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof RelayDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/6713.json"));
        host.settle(2000);
        int n = detailQueries();
        assertTrue("the withdrawn relay asked " + n + " times", n <= 2);
    }

    /** Signs in and opens the group page of Class 3A, whose cards hold the relays. */
    private static ListView groupCards(Host host) {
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
        assertTrue(host.waitUntil(() -> group.findViewById(R.id.list) != null));
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6711") >= 0 && cardAt(cards, "6713") >= 0));
        return cards;
    }

    private static int detailQueries() {
        int n = 0;
        for (JsonObject e : Host.journal()) {
            if ("GET".equals(e.get("method").getAsString())
                    && "/business/message/query/detail/6713.json".equals(e.get("path").getAsString())) {
                n++;
            }
        }
        return n;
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
