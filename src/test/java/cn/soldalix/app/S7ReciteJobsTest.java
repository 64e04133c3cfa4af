package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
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

import app.recite.RecitationMessageDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerResultFragment;
import cn.soldalix.groups.ui.view.summarysheet.ShortClickLinearLayout;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// A recitation report row opens its recitation (SearchOptions.setMsgId), a mistake book practice its result
// (replies: start, s7recite).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S7ReciteJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s7recite"));
        host = new Host(new File("target/s7recite"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aRecitationReportRowOpensTheRecitation() {
        Activity main = host.top();
        // the recitation app's summary (1186): a poem's row, tapped, opens that recitation's detail
        host.open(NormalActivity.openSummaryList(main, "101", "G101", "Class 3A", "2", "1186"));
        assertTrue(host.awaitRequest("GET", "/report/business/1186/G101"));
        ListView rows = ((SpreadSheet) host.find(R.id.summary_spread_sheet)).getLvContent();
        assertTrue(host.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount()));
        host.snapshot("recitation-report");
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertTrue(holds(row, "Spring Dawn"));
        Host.clearJournal();
        tap(row);
        assertTrue(host.waitUntil(() -> screen() instanceof RecitationMessageDetailFragment));
        // the detail asks for the recitation by its id and shows it
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        String body = Host.lastRequest("POST", "/rest/message/query.json").get("body").getAsString();
        assertTrue(body, body.contains("\"id\":6001"));
        assertTrue(host.awaitText("Recite Spring Dawn"));
        host.snapshot("recitation-detail");
    }

    @Test
    public void aMistakeBookPracticeShowsItsResult() {
        Activity main = host.top();
        // the mistake book's practice: five of one's wrong answers, submitted, open the result the reply holds
        Activity sheet = host.open(NormalActivity.createPraxisIntent(main));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/quiz"));
        host.settle(500);
        host.snapshot("mistake-sheet");
        host.click(R.id.title_right_img_btn);
        // nothing answered: asked whether to submit anyway
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/business/praxis/mistakeAnswer/submit"));
        assertTrue(Host.lastRequest("POST", "/business/praxis/mistakeAnswer/submit").get("body").getAsString()
                .contains("\"praxis\""));
        assertTrue(host.waitUntil(() -> screen() instanceof PraxisMistakeAnswerResultFragment));
        assertTrue(host.awaitText("Mistakes practised"));
        ListView list = (ListView) host.find(R.id.list);
        assertEquals(2, list.getCount());
        assertTrue(sheet.isFinishing());
        host.snapshot("mistake-result");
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

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
