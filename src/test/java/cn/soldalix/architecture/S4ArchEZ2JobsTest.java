package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.MessageListFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of architecture e-z opened as their callers open them, against the stand-in (replies s4ez2).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S4ArchEZ2JobsTest {

    private Host host;

    @Test
    public void reportMessageOpensItsGroupsReport() {
        Activity main = signIn();
        // a week report message (128801) tapped in the group's cards: the report of the group it came from
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard(host.top(), "5101");
        Intent report = host.top().getIntent();
        assertEquals(CommonReportsContainerFragment.class.getName(), report.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("G101", report.getStringExtra("group_number"));
        assertEquals("101", report.getStringExtra("group_id"));
        assertEquals("Class 3A", report.getStringExtra("group_name"));
        assertEquals("2", report.getStringExtra("group_type"));
        assertTrue(host.awaitRequest("GET", "/report/business/templet/G101/1288.json"));
        assertTrue(Host.lastRequest("GET", "/report/business/templet/G101/1288.json").get("query").getAsString()
                .contains("mode=1"));
        // the report's tabs: the templets the stand-in answered
        final RecyclerView tabs = (RecyclerView) host.top().findViewById(R.id.switch_list);
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 2;
            }
        }));
        assertEquals("Hygiene rank", ((TabListData.TabItem.TempletInfo) ((BaseQuickAdapter<?, ?>) tabs.getAdapter()).getItem(1)).name);
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s4ez2"));
        host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        return main;
    }

    private void tapCard(Activity group, final String msgId) {
        final ListView cards = ((MessageListFragment) ((FragmentActivity) group).getSupportFragmentManager()
                .getFragments().get(0)).getListView();
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return cardAt(cards, msgId) >= 0;
            }
        }));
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
