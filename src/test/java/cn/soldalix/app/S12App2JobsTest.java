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

import app.exam.ExamResultsReportFragment;
import app.syvilia.SyviLiaDetailFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.summarysheet.ShortClickLinearLayout;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// The exam app's summary (1123): a period's row opens the period's exam results in report tabs (replies: start,
// s12app); a sports record's card (124401) opens its detail with replies (start, s12app2).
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
    public void aSportsRecordsDetailWithItsReplies() {
        Host.useReplies(Host.replies("start"), Host.replies("s12app2"));
        Host host = new Host(new File("target/host-screens/s12app2"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // a sports record's card (124401) tapped on the class's page (from the home tab): the record, stored with the class's cards, with its replies
        S13AppJobsTest.tapCard(host, "7501");
        assertTrue(host.waitUntil(() -> screen(host) instanceof SyviLiaDetailFragment));
        assertTrue(host.awaitText("Ran 3 km before class"));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/7501.json"));
        assertTrue(host.awaitText("4200 steps, 25 minutes"));
        host.snapshot("sports-record");
    }

    static boolean asked(String query) {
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
