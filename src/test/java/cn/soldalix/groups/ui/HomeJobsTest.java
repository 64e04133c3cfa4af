package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.MediaResp2;
import cn.soldalix.groups.ui.fragment.ClassTreeCreateClassFragment;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.view.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

// The home tab of the main screen: the banner asked for and shown, the group rows, and the
// placeholder rows of a user with no groups.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class HomeJobsTest {

    @Test
    public void homeShowsTheBannerAndTheGroups() {
        Host.useReplies(Host.replies("start"), Host.replies("home"));
        Host host = signIn();
        host.pressTab("home");
        assertTrue("banner asked for", host.awaitRequest("GET", "/base/media/list/school/cover"));
        List<MediaResp2.MediaItem> banner = banner(host);
        assertEquals(2, banner.size());
        assertEquals("F1", banner.get(0).fileId);
        assertTrue(host.awaitText("Class 3A"));
        assertTrue("unread state of the rows", host.awaitText("Do not has newest mess"));
    }

    @Test
    public void noGroupsShowsPlaceholdersThatOpenTheirScreens() {
        Host.useReplies(Host.replies("start"), Host.replies("home-no-groups"));
        Host host = signIn();
        host.pressTab("home");
        assertTrue(host.awaitRequest("GET", "/base/media/list/school/cover"));
        // no banner from the server: the default one
        List<MediaResp2.MediaItem> banner = banner(host);
        assertEquals(1, banner.size());
        assertEquals(R.drawable.bg_ly_default_banner, banner.get(0).loacalFileId);
        assertTrue(host.awaitText("Join class"));
        // the row of that text: its nearest parent holding a window
        View row = Host.findText(host.top().getWindow().getDecorView(), "Join class");
        while (row.findViewById(R.id.window) == null) {
            row = (View) row.getParent();
        }
        // the tap target is the row a person sees (its name, description and cover)
        assertTrue(row.findViewById(R.id.window).getHeight() >= row.findViewById(R.id.avatar).getHeight());
        host.click(row.findViewById(R.id.window));
        Activity opened = host.top();
        assertEquals(ClassTreeCreateClassFragment.class.getName(),
                opened.getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
    }

    private static Host signIn() {
        Host host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    /** What the home fragment's banner holds. */
    @SuppressWarnings("unchecked")
    private static List<MediaResp2.MediaItem> banner(Host host) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseHomeFragment) {
                try {
                    Field field = CourseHomeFragment.class.getDeclaredField("bannerView");
                    field.setAccessible(true);
                    return ((BannerView<MediaResp2.MediaItem>) field.get(f)).getData();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new AssertionError("no home fragment");
    }
}
