package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.architecture.clock.ClockDetailFragment;
import cn.soldalix.architecture.crm.plan.PlanDetailFragment;
import cn.soldalix.architecture.crm.plan.ProjectPlanDetailFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

// A plan's detail and a clock-in detail, each showing only its own screen's views (replies project-plans-details over project-plans and goods-on-loan-and-plans).
//
// Plans and course swaps (replies project-plans): project plans (1093) tapped in their app list; a course swap (1234) approved.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ProjectPlansJobsTest {
    private Host host;
    private Activity main;

    @Test
    public void aPlansDetailShowsItsProjectRows() {
        signIn();
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class,
                AppOperateDetailFragment.class, "Project plans", "Class 3A", "101", "1093", "G101", "2", true));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        tapRow("Wu Fan's plan");
        assertTrue(host.waitUntil(() -> screen() instanceof ProjectPlanDetailFragment));
        assertTrue(host.awaitText("Deploys"));
        assertTrue(host.awaitRequest("GET", "/business/crm/project/list.json"));
        // the plan's project under its table, below its rows
        assertTrue(host.awaitText("Reading rooms"));
        assertTrue(host.shows("Signed"));
        int[] row = new int[2];
        int[] project = new int[2];
        Host.findText(screen().getView(), "Visits").getLocationOnScreen(row);
        Host.findText(screen().getView(), "Reading rooms").getLocationOnScreen(project);
        assertTrue(row[1] + " above " + project[1], row[1] < project[1]);
        host.snapshot("plan-projects");
    }

    @Test
    public void aClockInDetailOpensWithOneBarAndItsChart() {
        signIn(Host.replies("project-plans-details"));
        // the class tapped on the main screen, then one's own clock-in task (1255) among its cards
        // (MessageClickHandler)
        assertTrue(host.awaitText("Class 3A"));
        View group = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(group.getParent() instanceof RecyclerView)) {
            group = (View) group.getParent();
        }
        host.click(group);
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "5601") >= 0));
        cards.performItemClick(null, cardAt(cards, "5601"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof ClockDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/5601"));
        host.settle(1000);
        host.snapshot("clock-detail");
        View root = screen().getView();
        assertEquals(1, count(root, R.id.title_bar));
        assertEquals(1, count(root, R.id.create_btn));
        // no second action bar: the screen inflates its own from the stub only where it asks for one
        assertTrue(count(root, R.id.action_bar) <= 1);
        // the chart and its counts under the calendar, inside the window
        View chart = root.findViewById(R.id.pie_chart);
        assertNotNull(chart);
        assertTrue(chart.isShown());
        int[] at = new int[2];
        chart.getLocationOnScreen(at);
        assertTrue("chart at " + at[1], at[1] > 0 && at[1] < root.getRootView().getHeight());
    }

    private void signIn(File... sets) {
        File[] all = new File[sets.length + 3];
        all[0] = Host.replies("start");
        all[1] = Host.replies("project-plans");
        all[2] = Host.replies("goods-on-loan-and-plans");
        System.arraycopy(sets, 0, all, 3, sets.length);
        Host.useReplies(all);
        host = new Host(new File("target/project-plans-details"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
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

    /** How many views in this tree have this id. */
    private static int count(View root, int id) {
        int n = root.getId() == id ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += count(((ViewGroup) root).getChildAt(i), id);
            }
        }
        return n;
    }

    /** Taps the message list's row showing this text, scrolled to as a person does. */
    private void tapRow(String text) {
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> list.getCount() > list.getHeaderViewsCount()));
        View row = null;
        for (int p = list.getHeaderViewsCount(); row == null && p < list.getCount(); p++) {
            list.setSelection(p);
            host.settle(100);
            row = Host.findText(list, text);
        }
        assertNotNull("no row shows " + text, row);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int at = list.getPositionForView(row);
        list.performItemClick(row, at, list.getItemIdAtPosition(at));
        host.settle(500);
    }

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void plansTappedInTheirList() {
        signInForPlans();
        // app 1093's list in the class (its entry on the class's page, from the home tab): one's own plan opens for
        // editing, another's for viewing
        host.openGroupApp("Class 3A", "Project plans");
        assertTrue(paths(), host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertTrue(paths(), host.waitUntil(() -> rowFor("December plan") != null));
        host.snapshot("plan-list");
        tapRowForPlans("December plan");
        assertTrue(paths(), host.waitUntil(() -> screen() instanceof PlanDetailFragment));
        assertTrue(host.awaitText("Smart classrooms"));
        assertEquals("5401", host.top().getIntent().getStringExtra("msg_id"));
        assertEquals("2", ((android.widget.EditText) screen().getView().findViewById(R.id.crm_plan_deploy)).getText().toString());
        host.snapshot("plan-own");
        host.top().finish();
        host.settle(500);
        tapRowForPlans("Wu Fan's plan");
        assertTrue(paths(), host.waitUntil(() -> screen() instanceof ProjectPlanDetailFragment));
        assertTrue(paths(), host.awaitRequest("GET", "/report/business/1046/G101.json"));
        JsonObject detail = Host.lastRequest("GET", "/report/business/1046/G101.json");
        assertTrue(detail.toString(), detail.toString().contains("5402"));
        host.snapshot("plan-other");
    }

    private static String paths() {
        StringBuilder b = new StringBuilder();
        for (JsonObject j : Host.journal()) b.append(j.get("method").getAsString()).append(j.get("path").getAsString()).append(' ');
        return b.toString();
    }

    private void signInForPlans() {
        Host.useReplies(Host.replies("start"), Host.replies("project-plans"));
        host = new Host(new File("target/project-plans"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }


    /** The list row that shows this text, scrolled to as a person does (the bar above the rows is tall). */
    private View rowFor(String text) {
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        for (int p = list.getHeaderViewsCount(); p < list.getCount(); p++) {
            list.setSelection(p);
            host.settle(100);
            View row = Host.findText(list, text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** Taps the message list's row showing this text as a person does. */
    private void tapRowForPlans(String text) {
        View v = rowFor(text);
        assertNotNull("no row shows " + text, v);
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        host.settle(500);
    }
}
