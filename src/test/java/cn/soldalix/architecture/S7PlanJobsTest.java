package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.architecture.crm.plan.PlanDetailFragment;
import cn.soldalix.architecture.crm.plan.ProjectPlanDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;

import com.google.gson.JsonObject;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// Issue 26 leftovers (replies s7plan): project plans (1093) tapped in their app list; a course swap (1234) approved.
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S7PlanJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void plansTappedInTheirList() {
        signIn();
        // app 1093's list in the class (its entry on the class's page, from the home tab): one's own plan opens for
        // editing, another's for viewing
        host.openGroupApp("Class 3A", "Project plans");
        assertTrue(paths(), host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertTrue(paths(), host.waitUntil(() -> rowFor("December plan") != null));
        host.snapshot("plan-list");
        tapRow("December plan");
        assertTrue(paths(), host.waitUntil(() -> screen() instanceof PlanDetailFragment));
        assertTrue(host.awaitText("Smart classrooms"));
        assertEquals("5401", host.top().getIntent().getStringExtra("msg_id"));
        assertEquals("2", ((android.widget.EditText) screen().getView().findViewById(R.id.crm_plan_deploy)).getText().toString());
        host.snapshot("plan-own");
        host.top().finish();
        host.settle(500);
        tapRow("Wu Fan's plan");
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

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s7plan"));
        host = new Host(new File("target/s7plan"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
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
    private void tapRow(String text) {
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
