package cn.soldalix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.exam.ExamResultsReportFragment;
import app.student.assessment.StudentAssessmentWatchResultFragment;
import app.syvilia.SyviLiaDetailFragment;

import cn.soldalix.architecture.comm.click.MessageClickHandler;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.groups.ui.view.summarysheet.ShortClickLinearLayout;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// The exam app's summary (1123): a period's row opens the period's exam results in report tabs (replies: start,
// s12app); a school's student assessment card (1196) opens its result sheet, a sports record's card (124401) its
// detail with replies (start, s12app2).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12App2JobsTest {

    @Test
    public void examResultsOfAPeriodFromTheSummary() {
        Host.useReplies(Host.replies("start"), Host.replies("s12app"));
        Host host = new Host(new File("target/host-screens/s12app2"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.open(NormalActivity.openSummaryList(host.top(), "101", "G101", "Class 3A", "2", "1123"));
        assertTrue(host.awaitRequest("GET", "/report/business/1123/G101"));
        SpreadSheet sheet = (SpreadSheet) host.find(R.id.summary_spread_sheet);
        assertTrue(host.waitUntil(() -> firstRow(sheet) != null));
        Host.clearJournal();
        View row = clickable(firstRow(sheet));
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(host.waitUntil(() -> screen(host) instanceof ExamResultsReportFragment));
        // its rank page and its list page each ask the class's exam report for the period
        assertTrue(host.waitUntil(() -> asked("reportType=1&endDate=2026-11-30&startDate=2026-11-01")
                && asked("reportType=2&endDate=2026-11-30&userId=9001&startDate=2026-11-01&queryType=4")));
        assertTrue(host.awaitText("November"));
        host.snapshot("exam-results");
    }

    @Test
    public void aStudentsAssessmentResultFromTheSchoolsCard() {
        Host.useReplies(Host.replies("start"), Host.replies("s12app2"));
        Host host = new Host(new File("target/host-screens/s12app2"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // a school's student assessment card (1196) tapped: its result sheet, asked by the school's number
        host.open(NormalActivity.newGroupIntent(main, "105", "G105", "First School", "5"));
        ListView school = ((MessageListFragment) screen(host)).getListView();
        assertTrue(host.waitUntil(() -> cardAt(school, "6402") >= 0));
        school.performItemClick(null, cardAt(school, "6402"), 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof StudentAssessmentWatchResultFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1196/G105"));
        SpreadSheet sheet = (SpreadSheet) host.find(R.id.summary_spread_sheet);
        assertTrue(host.waitUntil(() -> firstRow(sheet) != null && holds(firstRow(sheet), "Excellent")));
        host.snapshot("assessment-result");
    }

    @Test
    public void aSportsRecordsDetailWithItsReplies() {
        Host.useReplies(Host.replies("start"), Host.replies("s12app2"));
        Host host = new Host(new File("target/host-screens/s12app2"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // a sports record's card (124401) tapped: the record, fetched by its id, with its replies
        MessageDetail card = new MessageDetail();
        card.setType("124401");
        card.setMsgId("7501");
        View v = new View(main);
        v.setTag(card);
        MessageClickHandler.getInstance().handleClick(null, main, v, "9001", "2", "101", "G101", "Class 3A",
                "2", false, false, false, null, 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof SyviLiaDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7501.json"));
        assertTrue(host.awaitText("Ran 3 km before class"));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/7501.json"));
        assertTrue(host.awaitText("4200 steps, 25 minutes"));
        host.snapshot("sports-record");
    }

    private static boolean holds(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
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

    private static boolean asked(String query) {
        for (com.google.gson.JsonObject r : Host.journal()) {
            if ("/report/business/1123/G101".equals(r.get("path").getAsString()) && query.equals(r.get("query").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The report's first data row, drawn as the list shows it, or null before the report binds. */
    private static View firstRow(SpreadSheet sheet) {
        ListView rows = sheet.getLvContent();
        if (rows == null || rows.getAdapter() == null || rows.getAdapter().getCount() <= rows.getHeaderViewsCount()) {
            return null;
        }
        return rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
    }

    private static View clickable(View v) {
        if (v instanceof ShortClickLinearLayout) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
