package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of the start and main screens: a group's apps as the grid its "Apps" tab turns to when pressed again
// (replies: start, routing-groups, s13core: Class 3A's apps "Leave" and "Member list").
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S14CoreJobsTest {

    @Test
    public void theAppsGridOpensAnAppFromItsEntry() {
        Host.useReplies(Host.replies("start"), Host.replies("routing-groups"), Host.replies("s13core"));
        Host host = new Host(null);
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        assertTrue(host.awaitText("Apps"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        assertTrue(host.awaitText("Member list"));
        host.click(tab);
        host.tapRow("Member list");
        assertNotNull("members; in front: " + host.top(), host.await(GroupMembers.class));
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
    }
}
