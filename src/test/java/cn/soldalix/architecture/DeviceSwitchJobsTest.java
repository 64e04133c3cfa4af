package cn.soldalix.architecture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The smart devices' switch page from Class 3A's apps (replies: start, device-switch-jobs).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class DeviceSwitchJobsTest {

    @Test
    public void theClassroomsDevicesShownInTheSwitchList() {
        Host.useReplies(Host.replies("start"), Host.replies("device-switch-jobs"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A → Apps → Smart devices → "+": the classroom's place, then its devices' status
        Activity list = host.openGroupApp("Class 3A", "Smart devices");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no switch page", host.waitUntil(() -> host.top() != list));
        assertTrue(host.awaitRequest("GET", "/terminal/viot/getPlaceId/101"));
        assertTrue(host.awaitRequest("GET", "/terminal/viot/listStatus/31"));
        // each device's row laid out on the page, with its switch
        View page = host.top().getWindow().getDecorView();
        for (String device : new String[] {"Desk lamp", "Board lamp", "All hall lamps"}) {
            assertTrue(device + " shown", host.waitUntil(() -> {
                View name = Host.findText(page, device);
                return name != null && name.isShown() && name.getHeight() > 0
                        && ((View) name.getParent()).findViewById(R.id.chk_is_work_on).isShown();
            }));
        }
        // the hall's all-on switch has no device under it: switching it sends nothing
        Host.clearJournal();
        host.click(((View) Host.findText(page, "All hall lamps").getParent()).findViewById(R.id.chk_is_work_on));
        assertNull(Host.lastRequest("POST", "/terminal/viot/viot/modifyStatus"));
    }
}
