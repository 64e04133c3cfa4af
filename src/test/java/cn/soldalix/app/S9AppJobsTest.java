package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.homework.ReciteMessageFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

// Homework (1002, online image-text 1067) scored by its teacher from the class message detail's
// homework item: its answers listed, one scored by the school's score type; an evaluation (1005)
// summary of a period: a student's history asked for in that period (replies: start, s9app). Students encouraged
// (1005: a medal required, then sent) are reached from the class's apps in S10SendJobsTest.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S9AppJobsTest {

    @Test
    public void homeworkScoredFromTheClassDetail() {
        Host host = signIn();
        Activity main = host.top();
        // home → Class 3A: the class's page stores its cards
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6001", "9001") != null));
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6001", "1186", "9002", "Spring Dawn", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        // the detail's homework item (1002, online image-text) tapped by the teacher who set it
        MessageDetail homework = new MessageDetail();
        homework.setType("1002");
        homework.setMsgType("1002");
        homework.setSubType("1067");
        homework.setMsgId("6201");
        homework.setFromUserId("9001");
        homework.setContent("{\"msgId\":\"6201\",\"content\":\"Write about spring\"}");
        homework.setRemark("{\"isAppraiseable\":1}");
        View item = new View(main);
        item.setId(R.id.action_item);
        item.setTag(homework);
        Host.clearJournal();
        ((View.OnClickListener) screen(host)).onClick(item);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ReciteMessageFragment));
        // the answers to that homework, and the school's score type
        assertTrue(host.awaitRequest("GET", "/business/homework/settings"));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("groupId=G101&type=1002&parentId=6201&queryType=parentId",
                Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString());
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> position(list, "6202") >= 0));
        host.snapshot("homework-answers");
        int p = position(list, "6202");
        list.setSelection(p);
        host.settle(300);
        View row = list.getChildAt(p - list.getFirstVisiblePosition());
        assertNotNull(Host.findText(row, "Spring is warm"));
        host.snapshot("homework-answer-row");
        // the answer's score action (the card's action item, which carries its message)
        View action = new View(host.top());
        action.setId(R.id.action_item);
        action.setTag(list.getAdapter().getItem(p));
        ((View.OnClickListener) screen(host)).onClick(action);
        host.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        host.type((EditText) dialog.findViewById(R.id.edit), "90");
        host.snapshot("homework-score");
        host.click(dialog.findViewById(R.id.ok));
        assertTrue(host.awaitRequest("POST", "/business/homework/score/create.json"));
        assertEquals("{\"items\":[{\"categoryId\":31,\"datas\":[{\"score\":\"90\",\"answerMsgId\":6202,\"userId\":9002}],\"msgId\":6201}]}",
                Host.lastRequest("POST", "/business/homework/score/create.json").get("body").getAsString());
        assertTrue(host.waitUntil(() -> !dialog.isShowing()));
    }

    @Test
    public void evaluationHistoryOfTheSummarysPeriod() {
        Host host = signIn();
        // the evaluation app's summary (1005) of a period: a student's row opens the student's history in it
        host.open(NormalActivity.openSummaryList(host.top(), "101", "G101", "Class 3A", "2", "1005")
                .putExtra("start_time", "2026-09-01").putExtra("end_time", "2026-09-30"));
        assertTrue(host.awaitRequest("GET", "/report/business/1005/G101"));
        ListView rows = ((SpreadSheet) host.find(R.id.summary_spread_sheet)).getLvContent();
        assertTrue(host.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount()));
        Host.clearJournal();
        ((SummaryFragment) screen(host)).onItemSelected(0, rows.getAdapter().getItem(rows.getHeaderViewsCount()));
        assertTrue(host.waitUntil(() -> screen(host) instanceof SearchMessageFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("endDate=2026-09-30&groupId=G101&type=1005&userId=9102&startDate=2026-09-01&queryType=history",
                Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString());
        host.snapshot("evaluation-history-period");
    }

    private static int position(ListView list, String msgId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MessageDetail && msgId.equals(((MessageDetail) item).getMsgId())) {
                return i;
            }
        }
        return -1;
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s9app"));
        Host host = new Host(new File("target/s9app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
