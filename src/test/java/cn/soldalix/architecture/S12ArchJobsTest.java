package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.soldalix.architecture.course.ClassCourseTableFragment;
import cn.soldalix.architecture.crm.ClientInfoFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Issue 26's jobs without a test before session 12 (replies s12arch): a class's timetable from the workspace; a
// client tapped in the CRM client list shows that client.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S12ArchJobsTest {

    private Host host;
    private Activity main;

    @Before
    public void signIn() throws Exception {
        // a fresh process: the navigator keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("s12arch"));
        host = new Host(new File("target/s12arch"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    @Test
    public void aClassTimetableFromTheWorkspace() {
        // workspace 10020 in a class (a teacher): the periods, then the first period's table of the class
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("10020");
        app.setName("Timetable");
        ToolsMenuNavigator.getInstance(main).handleItemClick(main, app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertTrue(host.waitUntil(() -> screen() instanceof ClassCourseTableFragment));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/teacher/mediation/periods"));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/class"));
        assertEquals("G101", Host.lastRequest("GET", "/rest/timetable/class").getAsJsonObject("params")
                .get("groupId").getAsString());
        assertTrue(host.awaitText("Week 16"));
        assertTrue(host.shows("Maths"));
    }

    @Test
    public void aClientTappedInTheClientListShowsThatClient() {
        // workspace 1046 (ToolsMenuNavigator): the group's clients; a client tapped opens its info, its own name
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class, null, "Clients",
                "Class 3A", "101", "1046", "G101", "2", false));
        assertTrue(host.awaitRequest("GET", "/rest/crm/query/client/list/G101.json"));
        assertTrue(host.awaitText("Acme School"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Acme School");
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof ClientInfoFragment));
        host.settle(500);
        assertEquals("Acme School", ((TextView) host.top().findViewById(R.id.name).findViewById(R.id.value))
                .getText().toString());
    }

    private Fragment screen() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }
}
