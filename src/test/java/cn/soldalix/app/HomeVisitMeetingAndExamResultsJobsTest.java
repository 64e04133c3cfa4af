package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.aienglish.word.WordReviewFragment;
import cn.soldalix.architecture.comm.click.MessageClickHandler;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.PublishMessage;

import app.exam.ExamResultsReportFragment;
import app.homevisit.HomeVisitsAnswerFragment;
import app.worddetail.WordDetailDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

// A home visit (1260) published from its app's "+", a meeting's detail (1040) switched between its report tabs, and
// a fee's (1265) payers seen and the unpaid reminded by its publisher (replies: start, home-visit-meeting-and-exam-results).
//
// A home visit (1260) read on Class 3A's page tapped: its answers by family; the exam results (1123) of a period
// from the app's table of periods; a word of the new article from a student's words card (replies: start, app-settings-and-tasks,
// home-visit-meeting-and-exam-results-words, home-visit-meeting-and-exam-results-exam-apps).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class HomeVisitMeetingAndExamResultsJobsTest {
    @Test
    public void homeVisitAndMeetingTabs() {
        Host.useReplies(Host.replies("start"), Host.replies("home-visit-meeting-and-exam-results"));
        Host host = new Host(new File("target/app-settings-and-tasks-categories"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // the home visit form opens with its rows on screen, its date picker shown only on the date row's tap
        Activity form = host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A",
                "2", "1260"));
        assertTrue(host.awaitText(context.getString(R.string.term_count_fmt, 2)));
        assertEquals(View.GONE, form.findViewById(R.id.date_picker).getVisibility());
        host.snapshot("app-settings-and-tasks-categories-visit");
        host.click(R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.please_select_fmt, context.getString(R.string.home_visit_taget)),
                ShadowToast.getTextOfLatestToast());
        host.click(R.id.home_visit_taget);
        assertTrue(host.awaitText("Amy Sun"));
        View amy = Host.findText(host.top().getWindow().getDecorView(), "Amy Sun");
        while (!amy.isClickable()) {
            amy = (View) amy.getParent();
        }
        host.click(amy);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        host.click(R.id.home_visit_date);
        assertEquals(View.VISIBLE, form.findViewById(R.id.date_picker).getVisibility());
        host.snapshot("app-settings-and-tasks-categories-visit-date");
        host.click(R.id.confirm);
        assertEquals(View.GONE, form.findViewById(R.id.date_picker).getVisibility());
        host.type((android.widget.EditText) form.findViewById(R.id.text), "Visit on Saturday");
        Host.clearJournal();
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
                "\"type\":\"1260\"", "\"isPrivate\":\"1\"", "\"userId\":9202", "\"extension\":\"");
        assertTrue(host.waitUntil(() -> form.isFinishing()));

        // a meeting's card (1040), its detail action: both report tabs in the switcher, each asking its report
        MessageDetail meeting = new MessageDetail();
        meeting.setType("1040");
        meeting.setMsgId("6301");
        View action = new View(host.top());
        action.setTag(meeting);
        action.setTag(R.id.action2, Boolean.TRUE);
        Host.clearJournal();
        MessageClickHandler.getInstance().handleClick(null, host.top(), action, "9001", "2", "101", "G101", "Class 3A",
                "2", false, true, true, null, 0);
        assertTrue(host.awaitText("Absent"));
        Activity detail = host.top();
        RecyclerView tabs = (RecyclerView) detail.findViewById(R.id.switch_list);
        assertEquals(2, tabs.getChildCount());
        assertTrue(host.waitUntil(() -> Host.journal().toString().contains("queryType=2")));
        host.snapshot("app-settings-and-tasks-categories-meeting");
        host.click(Host.findText(detail.getWindow().getDecorView(), "Absent"));
        assertEquals(1, ((android.support.v4.view.ViewPager) detail.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(Host.findText(detail.getWindow().getDecorView(), "Absent").isSelected());
        detail.finish();
        host.settle(300);

        // a fee's card (1265) tapped by the teacher who published it (msgType 1): who paid in the class, then the
        // unpaid reminded from the title's menu
        MessageDetail fee = new MessageDetail();
        fee.setType("1265");
        fee.setMsgId("6501");
        fee.setMsgType("1");
        View card = new View(host.top());
        card.setTag(fee);
        Host.clearJournal();
        MessageClickHandler.getInstance().handleClick(null, host.top(), card, "9001", "2", "101", "G101", "Class 3A",
                "2", false, true, true, null, 0);
        assertTrue(host.awaitRequest("POST", "/business/appPay/getUnPaidNum"));
        assertTrue(host.awaitRequest("GET", "/report/business/1265/G101"));
        assertEquals("msgId=6501&noTempletReport=1", Host.lastRequest("GET", "/report/business/1265/G101").get("query")
                .getAsString());
        assertTrue(host.awaitText("Amy Sun"));
        host.snapshot("app-settings-and-tasks-categories-fee");
        host.click(R.id.title_right_btn);
        View unpaid = Host.findText(host.showingDialog().getWindow().getDecorView(),
                context.getString(R.string.not_payment_count_fmt, "1"));
        while (!unpaid.hasOnClickListeners()) {
            unpaid = (View) unpaid.getParent();
        }
        Host.clearJournal();
        host.click(unpaid);
        assertTrue(host.awaitRequest("POST", "/business/appPay/sendUnPaidMsg"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/appPay/sendUnPaidMsg").get("body").getAsString(),
                "\"msgId\":\"6501\"");
        assertTrue(host.waitUntil(() -> context.getString(R.string.call_for_payment_success)
                .equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void homeVisitAnswersFromItsCard() {
        Host host = signIn();
        // the server's read flag (2: read, not by a parent) is kept with the card
        ReadAloudActivityJobsTest.tapCard(host, "6301");
        assertTrue(host.waitUntil(() -> screen(host) instanceof HomeVisitsAnswerFragment));
        assertTrue(host.awaitRequest("GET", "/business/homevisit/query/detail/6301"));
        assertTrue(host.awaitText("Tom Lin"));
        host.snapshot("home-visit-answers");
    }

    @Test
    public void examResultsOfAPeriodFromTheAppsTable() {
        Host host = signIn();
        host.openGroupApp("Class 3A", "Exam results");
        assertTrue(host.awaitRequest("GET", "/report/business/history/1123/G101"));
        Host.clearJournal();
        host.tapRow("November");
        assertTrue(host.waitUntil(() -> screen(host) instanceof ExamResultsReportFragment));
        // its rank page and its list page each ask the class's exam report for the period
        assertTrue(host.waitUntil(() -> CampusCardAndSportsJobsTest.asked("reportType=1&endDate=2026-11-30&startDate=2026-11-01")
                && CampusCardAndSportsJobsTest.asked("reportType=2&endDate=2026-11-30&userId=9001&startDate=2026-11-01&queryType=4")));
        assertTrue(host.awaitText("November"));
        host.snapshot("exam-results");
    }

    @Test
    public void aWordOfTheNewArticleFromAWordsCard() {
        Host host = signIn();
        // a student's words card (123301) on Class 3A's page: the word review, its "new article" line, a word tapped
        ReadAloudActivityJobsTest.tapCard(host, "7601");
        assertTrue(host.waitUntil(() -> screen(host) instanceof WordReviewFragment));
        host.click(R.id.bottom_hint);
        assertTrue(host.awaitRequest("GET", "/business/aienglish/article/new"));
        assertTrue(host.awaitText("runs to the sea"));
        TextView text = Host.findText(host.top().getWindow().getDecorView(), "runs to the sea");
        Spanned spans = (Spanned) text.getText();
        for (ClickableSpan s : spans.getSpans(0, spans.length(), ClickableSpan.class)) {
            if ("river".equals(spans.subSequence(spans.getSpanStart(s), spans.getSpanEnd(s)).toString())) {
                s.onClick(text);
            }
        }
        assertTrue(host.awaitRequest("GET", "/business/aienglish/word/detail"));
        assertEquals("word=river&studentId=9002", Host.lastRequest("GET", "/business/aienglish/word/detail").get("query").getAsString());
        assertTrue(host.waitUntil(() -> host.showingDialog() instanceof WordDetailDialog));
        assertTrue(host.awaitText("n. a large natural stream of water"));
        assertTrue(host.shows("[ri-ver]"));
        host.snapshot("word");
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("app-settings-and-tasks"), Host.replies("home-visit-meeting-and-exam-results-words"), Host.replies("home-visit-meeting-and-exam-results-exam-apps"));
        Host host = new Host(new File("target/host-screens/class-apps-recitation-and-dorm-rating"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
