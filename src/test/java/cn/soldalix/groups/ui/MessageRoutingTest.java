package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import app.pushdetail.PushMessageDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// An app's message list, opened as its app entry opens it, asks the server by the list's search mode
// and shows the messages it sends; a tapped message opens its type's screen (MessageClickHandler's
// table; a won bid with no record yet opens the group creation named by the message's JSON), and a type
// the table doesn't know opens ViewMessage, which fetches a message not stored and shows its card and
// replies; the group's card list routes its taps through the same table (the sender's own remark opens
// its list in the card's group).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class MessageRoutingTest {

    @Test
    public void appListOpensTappedMessagesByType() {
        Host.useReplies(Host.replies("start"), Host.replies("routing-messages"), Host.replies("message-routing-apps"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // home tab → Class 3A → Apps → Pushed reports (1228): the app's message list
        host.openGroupApp("Class 3A", "Pushed reports");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        JsonObject query = Host.lastRequest("GET", "/business/message/query/G101.json");
        assertEquals("type=1228&queryType=type", query.get("query").getAsString());
        assertTrue(host.waitUntil(() -> rowFor(host, "Weekly report pushed") != null));
        assertNotNull(rowFor(host, "A type nobody routes"));

        tapRow(host, "Weekly report pushed");
        assertTrue(host.waitUntil(() -> fragmentOf(host.top()) instanceof PushMessageDetailFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1228/G101.json"));
        assertEquals("5001", Host.lastRequest("GET", "/report/business/1228/G101.json")
                .getAsJsonObject("params").get("msgId").getAsString());
        host.top().finish();
        host.settle(600);

        tapRow(host, "A type nobody routes");
        ViewMessage detail = host.await(ViewMessage.class);
        assertNotNull(detail);
        assertEquals("5002", detail.getIntent().getStringExtra("msg_id"));
        assertEquals("G101", detail.getIntent().getStringExtra("group_number"));
        assertTrue(host.awaitText("A type nobody routes"));

        // A won bid with no client record yet opens the group creation with the company its JSON names.
        host.top().finish();
        host.settle(600);
        tapRow(host, "A bid won");
        CreateGroup create = host.await(CreateGroup.class);
        assertNotNull(create);
        assertEquals("Acme Bidding", create.getIntent().getStringExtra("text"));

        // A message not stored on the device is fetched by its id and shown.
        host.open(ViewMessage.newIntent(context, "101", "G101", "2", "Class 3A", "5009"));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/5009.json"));
        assertTrue(host.awaitText("Fetched from the server"));

        // The group's card list routes its taps through the same table.
        host.open(NormalActivity.newGroupIntent(context, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        ListView cards = ((MessageListFragment) fragmentOf(host.top())).getListView();
        assertTrue(host.waitUntil(() -> positionOf(cards, "5011") >= 0));
        cards.performItemClick(null, positionOf(cards, "5011"), 0);
        assertTrue(host.waitUntil(() -> fragmentOf(host.top()) instanceof PushMessageDetailFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1228/G101.json"));
        assertEquals("5011", Host.lastRequest("GET", "/report/business/1228/G101.json")
                .getAsJsonObject("params").get("msgId").getAsString());

        // A card of a type the table doesn't route opens ViewMessage: its card and its replies.
        host.top().finish();
        host.settle(600);
        ListView group = ((MessageListFragment) fragmentOf(host.top())).getListView();
        group.performItemClick(null, positionOf(group, "5012"), 0);
        assertNotNull(host.await(ViewMessage.class));
        assertTrue(host.awaitText("Card of a type nobody routes"));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/5012.json"));
        assertTrue(host.awaitText("A reply from the stand-in"));

        // The sender's own remark (1075) opens its list in the card's group.
        host.top().finish();
        host.settle(600);
        ListView cards2 = ((MessageListFragment) fragmentOf(host.top())).getListView();
        Host.clearJournal();
        cards2.performItemClick(null, positionOf(cards2, "5013"), 0);
        assertTrue(host.waitUntil(() -> fragmentOf(host.top()) instanceof SearchMessageFragment));
        SearchMessageFragment.SearchOptions so = SearchMessageFragment.SearchOptions.fromJson(
                host.top().getIntent().getStringExtra("options"));
        assertEquals("101", so.getGroupId());
        assertEquals("G101", so.getGroupNumber());
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
    }

    // The position of the card whose message has this id, or -1.
    private static int positionOf(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    private static Fragment fragmentOf(Activity activity) {
        List<Fragment> list = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    // The list row that shows this text, scrolled to as a person does (the search bar above the rows is tall).
    private static View rowFor(Host host, String text) {
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        for (int p = list.getHeaderViewsCount(); p < list.getCount(); p++) {
            list.setSelection(p);
            host.settle(100);
            View row = Host.findText(list, text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    // Taps the list row that shows this text.
    private static void tapRow(Host host, String text) {
        View row = rowFor(host, text);
        assertNotNull("no row shows " + text, row);
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(300);
    }
}
