package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import app.payment.PaymentDetailFragment;
import app.student.assessment.StudentAssessmentWatchResultFragment;

import cn.soldalix.architecture.reports.CommonTableFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.oem.acvtivity.OEMMainActivity;
import cn.soldalix.groups.ui.fragment.PublicClassDetailMessageFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// Issue 17: message taps hand their screens the group's number, id, name and type in their own places
// (replies: start, s11route).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11RouteTapsJobsTest {

    private Host host;

    @Test
    public void cardsTappedOpenTheirScreensWithTheGroupsKeys() {
        Host.useReplies(Host.replies("start"), Host.replies("s11route"));
        host = new Host(new File("target/s11route"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // home tab → Class 3A's row: its page of cards
        ListView cards = groupCards("Class 3A");
        Activity group = host.top();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6404") >= 0));
        host.snapshot("class-cards");
        // a table (1170) asks its report in the group by number
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6401"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof CommonTableFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1170/G101"));
        assertEquals("2026-01-05", Host.lastRequest("GET", "/report/business/1170/G101")
                .getAsJsonObject("params").get("startDate").getAsString());
        host.snapshot("table");
        backTo(group);
        // a payment (1265) opens its payers for the group by number
        cards.performItemClick(null, cardAt(cards, "6403"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PaymentDetailFragment));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        host.snapshot("payment-detail");
        backTo(group);
        // its publisher's form (1192) opens the answers sent to it
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6404"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PublicClassDetailMessageFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        JsonObject asked = Host.lastRequest("GET", "/business/message/query/G101.json").getAsJsonObject("params");
        assertEquals("6404", asked.get("parentId").getAsString());
        assertEquals("1193", asked.get("type").getAsString());
        host.snapshot("form-results");
        backTo(group);
        // a won bid (120601) in the bids' list opens a new client under the group, named after the company
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class,
                AppOperateDetailFragment.class, "Bids", "Class 3A", "101", "1206", "G101", "2", true));
        ListView bids = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> Host.findText(bids, "Bid won") != null));
        View row = Host.findText(bids, "Bid won");
        int at = bids.getPositionForView(row);
        bids.performItemClick(row, at, bids.getItemIdAtPosition(at));
        assertTrue(host.waitUntil(() -> host.top() instanceof CreateGroup));
        host.settle(500);
        assertTrue(host.shows("Acme Supplies"));
        host.snapshot("new-client");
        // its related people are picked among the group's members
        host.click(R.id.related_item);
        Activity picker = host.await(GroupMembers.class);
        assertEquals("101", picker.getIntent().getStringExtra("group_id"));
        assertEquals("G101", picker.getIntent().getStringExtra("group_number"));
        picker.finish();
        host.settle(300);
        host.top().finish();
        host.settle(300);
        host.top().finish();
        group.finish();
        // a school's student assessment (1196) asks its report by the school's number
        ListView school = groupCards("First School");
        assertTrue(host.waitUntil(() -> cardAt(school, "6402") >= 0));
        Host.clearJournal();
        school.performItemClick(null, cardAt(school, "6402"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof StudentAssessmentWatchResultFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1196/G105"));
        assertEquals("G105", Host.lastRequest("GET", "/report/business/1196/G105")
                .getAsJsonObject("params").get("groupId").getAsString());
        // the result sheet shows the report's rows
        SpreadSheet sheet = (SpreadSheet) host.find(R.id.summary_spread_sheet);
        assertTrue(host.waitUntil(() -> sheet.getLvContent() != null && sheet.getLvContent().getAdapter() != null
                && sheet.getLvContent().getAdapter().getCount() > sheet.getLvContent().getHeaderViewsCount()));
        host.snapshot("assessment");
    }

    private ListView groupCards(String name) {
        host.pressTab("home");
        host.tapRow(name);
        Activity group = host.await(OEMMainActivity.class);
        assertTrue(host.waitUntil(() -> group.findViewById(R.id.list) != null));
        return ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
    }

    private void backTo(Activity group) {
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == group));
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
