package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.architecture.crm.CreateCrmClientFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.LoadingDialog;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// a group page's search entry, the CRM client list's "+"
// (replies: start, group-search-and-client-list-entries).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class GroupSearchAndClientListEntriesJobsTest {

    @Test
    public void aGroupPagesSearchEntryOpensItsAppsSummedUp() {
        Host.useReplies(Host.replies("start"), Host.replies("group-search-and-client-list-entries"));
        Host host = new Host(new File("target/host-screens/group-search-and-client-list-entries"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        Host.clearJournal();
        host.click(group.findViewById(R.id.search_entry_wrapper));
        assertTrue(host.awaitRequest("GET", "/report/business/app/summarys"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/report/business/app/summarys").get("query").getAsString());
        assertTrue(host.awaitText("Homework"));
        assertTrue(host.shows("Notices") && host.shows("Signed"));
        // the "please wait" shown while the apps were asked closes with their reply
        host.settle(600);
        assertFalse(host.showingDialog() instanceof LoadingDialog);
    }

    @Test
    public void theCrmClientListsAddButtonOpensANewClientOfTheGroup() {
        Host.useReplies(Host.replies("start"), Host.replies("group-search-and-client-list-entries"));
        Host host = new Host(new File("target/host-screens/group-search-and-client-list-entries"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the group's client management app (1046) tapped: its clients
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("1046");
        app.setName("Clients");
        app.setIsAdmin(1);
        ToolsMenuNavigator.getInstance(main).handleItemClick(main, app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertTrue(host.awaitRequest("GET", "/rest/crm/query/client/list/G101.json"));
        assertTrue(host.awaitText("Acme School"));
        // its "+": the new client form, under this group
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() instanceof FragmentActivity && ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CreateCrmClientFragment));
        assertEquals("G101", host.top().getIntent().getStringExtra("parent_group_number"));
        assertEquals(101L, host.top().getIntent().getLongExtra("parent_id", 0));
    }
}
