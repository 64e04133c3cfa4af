package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

// The guest tour (Login's tour button): a group picked in the visitor's left menu is shown (replies: start,
// s14live-tour: the visitor's sign-in, the open groups).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S14Live2JobsTest {

    @Test
    public void aGroupPickedInTheToursLeftMenuIsShown() {
        Host.useReplies(Host.replies("start"), Host.replies("s14live-tour"));
        Host host = new Host(null);
        host.toLogin();
        host.settle(300);
        host.answerDialog(true);
        assertTrue(host.waitUntil(() -> host.find(R.id.tour) != null));
        host.click(R.id.tour);
        assertTrue(host.waitUntil(() -> host.top() instanceof OVStart));
        assertTrue(host.awaitRequest("GET", "/rest/open/group/list"));
        host.click(R.id.title_left_img_btn);
        // the drawer slides in as it is drawn, which Robolectric doesn't: it is laid open at once
        ((DrawerLayout) host.find(R.id.drawer_layout)).openDrawer((View) host.find(R.id.left_menu), false);
        host.tapRow("Open Class 1");
        // the group is switched to: its apps are asked for, its name is the title
        assertTrue(host.awaitRequest("GET", "/base/group/app/G201.json"));
        assertEquals("Open Class 1", ((TextView) ReflectionHelpers.getField(host.top(), "titleText")).getText().toString());
    }
}
