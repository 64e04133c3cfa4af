package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import app.recite.RecitationMessageDetailFragment;
import app.syvilia.CommitReplyFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.VcMessageDetailFragment2;
import cn.soldalix.groups.ui.view.summarysheet.ShortClickLinearLayout;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// Routing leftovers of issue 17 (replies: start, s8route).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S8RouteJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s8route"));
        host = new Host(new File("target/s8route"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aReplySentFromTheClassDetailShowsThere() {
        Activity main = host.top();
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6001", "9001") != null));
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6001", "1186", "9002", "Spring Dawn", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        RecyclerView list = (RecyclerView) host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getAdapter().getItemCount() == 3));
        list.scrollToPosition(2);
        host.settle(500);
        View row = list.getLayoutManager().findViewByPosition(2);
        host.snapshot("reply-row");
        // the reply row shows who wrote it
        assertNotNull(Host.findText(row, "Lin"));
        host.click(row.findViewById(R.id.reply));
        assertTrue(host.waitUntil(() -> screen() instanceof CommitReplyFragment));
        Host.clearJournal();
        host.type((EditText) screen().getView().findViewById(R.id.content), "Thank you");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/reply/add.json"));
        // the form closes; the detail asks for its replies again (queryType parentId) and shows them
        assertEquals("6101", JsonParser.parseString(Host.lastRequest("POST", "/base/reply/add.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("reply").get("parentId").getAsString());
        assertTrue(host.waitUntil(() -> showing(VcMessageDetailFragment2.class)));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        JsonObject params = Host.lastRequest("GET", "/business/message/query/G101.json").getAsJsonObject("params");
        assertEquals("6001", params.get("parentId").getAsString());
        assertEquals("parentId", params.get("queryType").getAsString());
        RecyclerView again = (RecyclerView) host.top().findViewById(R.id.list);
        again.scrollToPosition(2);
        host.settle(500);
        host.snapshot("detail-after-reply");
        assertNotNull(Host.findText(again.getLayoutManager().findViewByPosition(2), "Well read, Tom"));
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

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
