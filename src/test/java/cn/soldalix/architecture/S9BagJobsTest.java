package cn.soldalix.architecture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.architecture.crm.plan.ProjectPlanDetailFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Screens whose layouts were several screens' views in one file (replies s9bag over s7plan/s8ad).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S9BagJobsTest {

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

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s7plan"), Host.replies("s8ad"), Host.replies("s9bag"));
        host = new Host(new File("target/s9bag"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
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
}
