package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.ApprovalManagerFragment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The publish form's footer holds its panels (publish_message_panels): the bar's "Apps" button opens the group's
// apps, whose "__manager" entry opens the approval managers.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S14PanelsJobsTest {

    @Test
    public void approvalSetupOpenedFromTheFormsAppsPanel() {
        Host.useReplies(Host.replies("start"), Host.replies("s14panels"));
        Host host = new Host(new File("target/host-screens/s14panels"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", "Approvals");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        host.click(R.id.apps);
        host.tapRow("Approval setup");
        assertTrue(host.waitUntil(() -> host.top() != form && screen(host) instanceof ApprovalManagerFragment));
        assertTrue(host.awaitRequest("GET", "/rest/approve/approveManage.json"));
        assertTrue(host.awaitText("Awaiting review"));
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
