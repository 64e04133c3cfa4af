package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import app.recite.RecitationMessageDetailFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.summarysheet.ShortClickLinearLayout;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// A recitation report row (replies: start, recitation-report-row). (A reply sent from the class message detail: CardRowsAndExamResultJobsTest.)
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class RecitationReportRowJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("recitation-report-row"));
        host = new Host(new File("target/recitation-report-row"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aRecitationReportRowOpensTheRecitation() {
        Activity main = host.top();
        // the recitation app's summary (1186): a poem's row, tapped, opens that recitation's detail
        host.open(NormalActivity.openSummaryList(main, "101", "G101", "Class 3A", "2", "1186"));
        assertTrue(host.awaitRequest("GET", "/report/business/1186/G101"));
        // the sheet rebuilds its list when the report binds, so the list is looked up afresh each time
        SpreadSheet sheet = (SpreadSheet) host.find(R.id.summary_spread_sheet);
        assertTrue(host.waitUntil(() -> firstRow(sheet) != null));
        host.snapshot("recitation-report");
        View row = firstRow(sheet);
        assertTrue(holds(row, "Spring Dawn"));
        Host.clearJournal();
        tap(row);
        assertTrue(host.waitUntil(() -> showing(RecitationMessageDetailFragment.class)));
        // the detail asks for the recitation by the row's message id and shows it
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        String body = Host.lastRequest("POST", "/rest/message/query.json").get("body").getAsString();
        assertTrue(body, body.contains("\"id\":6001"));
        assertTrue(host.awaitText("Recite Spring Dawn"));
        host.snapshot("recitation-detail");
    }

    /** The report's first data row, drawn as the list shows it, or null before the report binds. */
    private static View firstRow(SpreadSheet sheet) {
        ListView rows = sheet.getLvContent();
        if (rows == null || rows.getAdapter() == null || rows.getAdapter().getCount() <= rows.getHeaderViewsCount()) {
            return null;
        }
        return rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
    }

    /** A short tap on the report row's clickable part. */
    private void tap(View view) {
        View row = clickable(view);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle(300);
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

    private static boolean holds(View v, String text) {
        if (v instanceof android.widget.TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private boolean showing(Class<?> cls) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return true;
            }
        }
        return false;
    }
}
