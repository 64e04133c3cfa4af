package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.exam.ExamResultDetailFragment;
import app.syvilia.CommitReplyFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.VcMessageDetailFragment2;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// The class message detail's card rows (replies: start, card-rows-and-exam-result): a card row's counts and
// date, a reply to it sent from the class message detail, an exam result's card.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class CardRowsAndExamResultJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("card-rows-and-exam-result"));
        host = new Host(new File("target/card-rows-and-exam-result"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aCardRowShowsItsCountsAndAReplyToItIsSentAndCounted() {
        View row = openDetailRow();
        host.snapshot("card-row");
        assertEquals("12", text(row, R.id.view_count));
        assertEquals(host.top().getString(R.string.read_msg_count_fmt, 12), text(row, R.id.vote_title));
        String date = text(row, R.id.time);
        assertFalse(date, date.contains("1970"));
        assertTrue(date, date.contains("12-01"));
        assertEquals("2", text(row, R.id.review_count));
        assertEquals(View.VISIBLE, row.findViewById(R.id.review_count).getVisibility());
        // the row shows who wrote it
        assertNotNull(Host.findText(row, "Lin"));
        // the server has a further page: scrolled to the bottom, the list asks for page 2
        Host.clearJournal();
        ((RecyclerView) host.find(R.id.list)).smoothScrollBy(0, 1);
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("2", Host.lastRequest("GET", "/business/message/query/G101.json").getAsJsonObject("params").get("currentPage").getAsString());
        host.click(row.findViewById(R.id.reply));
        assertTrue(host.waitUntil(() -> screen() instanceof CommitReplyFragment));
        // from now on the server counts the reply in the row's reviews
        Host.useReplies(Host.replies("start"), Host.replies("card-rows-and-exam-result"), Host.replies("card-rows-and-exam-result-exam"));
        host.type((EditText) screen().getView().findViewById(R.id.content), "Thank you");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/reply/add.json"));
        assertEquals("6101", JsonParser.parseString(Host.lastRequest("POST", "/base/reply/add.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("reply").get("parentId").getAsString());
        // the form closes; the detail asks for its replies again (queryType parentId) and shows them
        assertTrue(host.waitUntil(() -> screen() instanceof VcMessageDetailFragment2));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        JsonObject params = Host.lastRequest("GET", "/business/message/query/G101.json").getAsJsonObject("params");
        assertEquals("6001", params.get("parentId").getAsString());
        assertEquals("parentId", params.get("queryType").getAsString());
        host.settle(500);
        assertNotNull(Host.findText(row(), "Well read, Tom"));
        host.snapshot("detail-after-reply");
        // opened again, the row counts the reply
        openDetail();
        assertTrue(host.waitUntil(() -> "3".equals(text(shown(), R.id.review_count))));
        host.snapshot("card-row-replied");
    }

    @Test
    public void anExamResultTappedOpensItsGroupsReport() {
        // home → Class 3A → the exam result's card
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertNotNull(host.await(OEMMainActivity.class));
        Host.clearJournal();
        host.tapRow("Midterm results");
        assertTrue(host.waitUntil(() -> screen() instanceof ExamResultDetailFragment));
        // the exam's results are asked for in the group by its number
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        assertTrue(host.awaitRequest("GET", "/report/business/1123/G101"));
        assertTrue(host.awaitText("Tom Li"));
        host.snapshot("exam-result");
    }

    /** Opens the class message 6001's detail, whose one card row (6101) the server lists. */
    private View openDetailRow() {
        Activity main = host.top();
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6001", "9001") != null));
        openDetail();
        return row();
    }

    private void openDetail() {
        Host.clearJournal();
        host.open(NormalActivity.createMessageDetailIntent(host.top(), "101", "G101", "2", "Class 3A",
                "6001", "1186", "9002", "Spring Dawn", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        RecyclerView list = (RecyclerView) host.find(R.id.list);
        assertTrue(host.waitUntil(() -> list.getAdapter().getItemCount() == 3));
        // the card row shows in the window below the message's header, before any scrolling
        assertTrue(host.waitUntil(() -> shown() != null && shown().getHeight() > 0));
        row();
    }

    /** The card row, scrolled into the window. */
    private View row() {
        ((RecyclerView) host.find(R.id.list)).scrollToPosition(2);
        host.settle(300);
        return shown();
    }

    private View shown() {
        RecyclerView list = (RecyclerView) host.top().findViewById(R.id.list);
        return list == null ? null : list.getLayoutManager().findViewByPosition(2);
    }

    private static String text(View row, int id) {
        TextView view = row == null ? null : (TextView) row.findViewById(id);
        return view == null ? null : String.valueOf(view.getText());
    }

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
