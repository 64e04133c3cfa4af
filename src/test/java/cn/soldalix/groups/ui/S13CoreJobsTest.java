package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of the start and main screens: a group's members from its apps pane (replies: start, routing-groups,
// s13core: Class 3A's apps with "Member list" (10001), its members).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S13CoreJobsTest {

    @Test
    public void aGroupsMembersAppListsItsMembers() {
        Host.useReplies(Host.replies("start"), Host.replies("routing-groups"), Host.replies("s13core"));
        Host host = new Host(null);
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        tapRow(host, "Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("GET", "/base/group/app/G101.json"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        Host.clearJournal();
        tapRow(host, "Member list");
        assertNotNull("members; in front: " + host.top(), host.await(GroupMembers.class));
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        assertTrue("the class's members listed", host.awaitText("Xiao Ming"));
        assertEquals("Class 3A", host.top().getIntent().getStringExtra("group_name"));
    }

    /** Taps the list row that shows this text. */
    private static void tapRow(Host host, String text) {
        assertTrue(text, host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }
}
