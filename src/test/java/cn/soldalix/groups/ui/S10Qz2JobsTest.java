package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SummaryHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of the screens Q–Z left after s10qz: a summary's history of a period (from the exam results app), whose rows open the
// history of their own week; a supervisor's score form for a school's item and its score rules.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S10Qz2JobsTest {

    @Test
    public void summaryHistoryAndItsWeek() {
        Host.useReplies(Host.replies("start"), Host.replies("s10qz2"));
        Host host = signIn();
        // the exam results app's table of periods (home → Class 3A → Apps → Exam results, 1123): a period
        // forwarding to "history" opens its history of the period
        host.openGroupApp("Class 3A", "Exam results");
        assertTrue(host.awaitRequest("GET", "/report/business/history/1123/G101"));
        Activity table = host.top();
        Host.clearJournal();
        host.tapRow("September");
        assertTrue(host.waitUntil(() -> host.top() != table));
        Activity history = host.top();
        assertEquals(SummaryHistoryFragment.class.getName(), history.getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/report/business/history/1123/G101"));
        assertEquals("endDate=2026-09-30&startDate=2026-09-01", query(host));
        assertTrue(host.awaitText("Week 1"));
        assertTrue(host.shows("3 done"));
        assertTrue(host.shows("September"));
        host.snapshot("s10qz2-history");
        // its week row (typed "history" too) opens that week's history under the week's name
        Host.clearJournal();
        tapListRow(host, "Week 1");
        assertTrue(host.waitUntil(() -> host.top() != history));
        assertEquals(SummaryHistoryFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/report/business/history/1123/G101"));
        assertEquals("endDate=2026-09-07&startDate=2026-09-01", query(host));
        assertTrue(host.awaitText("Week 1"));
    }

    @Test
    public void supervisorScoreFormAndItsRules() {
        Host.useReplies(Host.replies("start"), Host.replies("s10qz2"));
        Host host = signIn();
        // a supervisor's item row opens its score form (home tab → Class 3A → Apps → Inspections (1160) → "+" → the
        // schools → North School's items → Hygiene): score out of 10 for the school's item 31; no score or one over
        // 10 refused
        Activity list = host.openGroupApp("Class 3A", "Inspections");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitText("North School"));
        tapListRow(host, "North School");
        assertTrue(host.awaitRequest("GET", "/business/supervisor/list/item/result/501/200"));
        assertTrue(host.awaitText("Hygiene"));
        Activity items = host.top();
        host.click(clickable(Host.findText(items.getWindow().getDecorView(), "Hygiene")));
        assertTrue(host.waitUntil(() -> host.top() != items));
        Activity form = host.top();
        // its title bar holds the item's name and the send button; the publish bar's own buttons
        // for faces, mentions, tags, records, files and range are hidden
        assertTrue(host.shows("Hygiene"));
        assertTrue(form.findViewById(R.id.title_right_img_btn).isShown());
        assertTrue(!form.findViewById(R.id.face).isShown() && !form.findViewById(R.id.visual_range).isShown());
        EditText score = (EditText) form.findViewById(R.id.number);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows(form.getString(R.string.add_evaluate_input_score)));
        host.type(score, "11");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows(form.getString(R.string.add_evaluate_input_right_score)));
        assertNull(Host.lastRequest("POST", "/business/message/add"));
        host.snapshot("s10qz2-supervisor");
    }

    // the query's pairs in their order by name (the logic sends them from a hash map)
    private static String query(Host host) {
        String[] pairs = Host.lastRequest("GET", "/report/business/history/1123/G101").get("query").getAsString().split("&");
        java.util.Arrays.sort(pairs);
        return String.join("&", pairs);
    }

    private static void tapListRow(Host host, String text) {
        final Object[] hit = new Object[2];
        assertTrue(text, host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), text, hit)));
        AbsListView list = (AbsListView) hit[0];
        int position = (Integer) hit[1];
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(300);
    }

    private static boolean findRow(View root, String text, Object[] hit) {
        if (root instanceof AbsListView && ((AbsListView) root).getAdapter() != null) {
            AbsListView list = (AbsListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (holds(list.getAdapter().getView(i, null, list), text)) {
                    hit[0] = list;
                    hit[1] = i;
                    return true;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (findRow(((ViewGroup) root).getChildAt(i), text, hit)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean holds(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View clickable(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static Host signIn() {
        Host host = new Host(new java.io.File("target/s10qz2"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
