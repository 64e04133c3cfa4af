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

import app.homework.HomeworkSummaryPageFragment;
import app.payment.PaymentSituationFragment;

import cn.soldalix.architecture.attendance.KindergartenAttendanceFragment;
import cn.soldalix.architecture.relay.CommitRelayFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerFragment;
import cn.soldalix.groups.ui.fragment.SignInHistoryFragment;
import cn.soldalix.groups.ui.fragment.ViewMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// Issue 17: cards of the common types tapped on a group's page (reached from the home tab) open their type's
// screen with the keys it reads (replies: start, s12msg).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12MsgJobsTest {

    private Host host;

    @Test
    public void homeworkOpensItsSummary() {
        ListView cards = openGroup();
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6601"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof HomeworkSummaryPageFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1002/G101.json"));
        assertEquals("msgId=6601", Host.lastRequest("GET", "/report/business/tab/1002/G101.json").get("query").getAsString());
        assertTrue(host.awaitText("Handed in"));
    }

    @Test
    public void noticeShowsItsText() {
        ListView cards = openGroup();
        cards.performItemClick(null, cardAt(cards, "6602"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof ViewMessageFragment));
        assertTrue(host.awaitText("Sports day on Friday"));
    }

    @Test
    public void paymentOpensWhoHasPaid() {
        ListView cards = openGroup();
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6604"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PaymentSituationFragment));
        assertTrue(host.awaitRequest("POST", "/business/appPay/getUnPaidNum"));
        String body = Host.lastRequest("POST", "/business/appPay/getUnPaidNum").get("body").getAsString();
        assertEquals("6604", JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("appPayUser")
                .get("msgId").getAsString());
    }

    @Test
    public void attendanceCardsOpenTheirDay() {
        ListView cards = openGroup();
        Activity group = host.top();
        cards.performItemClick(null, cardAt(cards, "6605"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof SignInHistoryFragment));
        assertTrue(host.awaitText("North Gate"));
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == group));
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6609"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof KindergartenAttendanceFragment));
        assertTrue(host.awaitRequest("GET", "/thirdparty/leYaAttendance/student/list/G101"));
        assertEquals("sdate=2026-01-05", Host.lastRequest("GET", "/thirdparty/leYaAttendance/student/list/G101")
                .get("query").getAsString());
        assertTrue(host.awaitText("Tom Li"));
    }

    @Test
    public void questionnaireOpensItsForm() {
        ListView cards = openGroup();
        cards.performItemClick(null, cardAt(cards, "6606"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof QuestionnaireAnswerFragment));
        assertTrue(host.awaitText("Best day?"));
    }

    @Test
    public void relayJoinedWithAnAnswer() {
        ListView cards = openGroup();
        cards.performItemClick(null, cardAt(cards, "6607"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof CommitRelayFragment));
        host.settle(300);
        host.type((EditText) host.find(R.id.text), "I will");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = JsonParser.parseString(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("6607", sent.get("parentId").getAsString());
        assertEquals("G101", sent.get("groupId").getAsString());
        assertEquals("I will", sent.get("content").getAsString());
    }

    /** Signed in, the group tapped on the home tab: its card list once the cards came. */
    private ListView openGroup() {
        Host.useReplies(Host.replies("start"), Host.replies("s12msg"));
        host = new Host(new File("target/s12msg"));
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
        assertTrue(host.waitUntil(() -> cardAt(cards, "6609") >= 0));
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
