package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.view.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

// The live channel (ChannelMain) of a live message (1048) opened from the home banner (replies: start, live-channel:
// the banner's message 7401, its period running now).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class LiveChannelJobsTest {

    @Test
    public void aLiveMessageFromTheHomeBannerOpensItsChannel() {
        Host.useReplies(Host.replies("start"), Host.replies("live-channel"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        host.pressTab("home");
        assertTrue(host.awaitRequest("GET", "/base/media/list/school/cover"));
        ViewGroup pages = (ViewGroup) ((BannerView<?>) ReflectionHelpers.getField(homeFragment(main), "bannerView")).getChildAt(0);
        assertTrue(host.waitUntil(() -> pages.getChildCount() > 0));
        host.click(pages.getChildAt(0));
        assertNotNull("the message; in front: " + host.top(), host.await(ViewOfficalAccountMessage.class));
        assertTrue(host.waitUntil(() -> host.find(R.id.live_small_icon) != null && host.find(R.id.live_small_icon).isShown()));
        host.click(host.find(R.id.live_small_icon));
        Activity channel = host.await(ChannelMain.class);
        assertNotNull("the channel; in front: " + host.top(), channel);
        assertEquals("7401", channel.getIntent().getStringExtra("msg_id"));
        host.answerPermissions(true);
        // the period runs now: the channel asks the engine stand-in to start, which has no engine
        assertTrue(host.waitUntil(() -> host.shows(channel.getString(R.string.init_live_fail))));
    }

    private static Fragment homeFragment(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseHomeFragment) {
                return f;
            }
        }
        throw new AssertionError("no home tab");
    }
}
