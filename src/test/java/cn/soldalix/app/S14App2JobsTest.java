package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import app.exam.ExamResultsReportFragment;
import app.homevisit.HomeVisitsAnswerFragment;
import app.worddetail.WordDetailDialog;

import cn.soldalix.architecture.aienglish.word.WordReviewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// A home visit (1260) read on Class 3A's page tapped: its answers by family; the exam results (1123) of a period
// from the app's table of periods; a word of the new article from a student's words card (replies: start, s12app,
// s11appword, s14app5).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S14App2JobsTest {

    @Test
    public void homeVisitAnswersFromItsCard() {
        Host host = signIn();
        // the server's read flag (2: read, not by a parent) is kept with the card
        S13AppJobsTest.tapCard(host, "6301");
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
        assertTrue(host.waitUntil(() -> S12App2JobsTest.asked("reportType=1&endDate=2026-11-30&startDate=2026-11-01")
                && S12App2JobsTest.asked("reportType=2&endDate=2026-11-30&userId=9001&startDate=2026-11-01&queryType=4")));
        assertTrue(host.awaitText("November"));
        host.snapshot("exam-results");
    }

    @Test
    public void aWordOfTheNewArticleFromAWordsCard() {
        Host host = signIn();
        // a student's words card (123301) on Class 3A's page: the word review, its "new article" line, a word tapped
        S13AppJobsTest.tapCard(host, "7601");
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
        Host.useReplies(Host.replies("start"), Host.replies("s12app"), Host.replies("s11appword"), Host.replies("s14app5"));
        Host host = new Host(new File("target/host-screens/s14app2"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
