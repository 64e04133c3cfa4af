package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The main screen's tabs after signing in: each shows its list from the stand-in's replies
// (src/test/resources/replies/start).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MainTabsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"));
        host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void homeShowsTheGroups() {
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        assertTrue(host.awaitText("Class 3B"));
    }

    @Test
    public void discoverShowsCourseCategoriesAndCourses() {
        host.pressTab("dis");
        assertTrue("category tags", host.awaitText("Maths"));
        assertTrue("courses of the category", host.awaitText("Algebra I"));
    }

    @Test
    public void messagesShowTheGroupsToTalkIn() {
        host.pressTab("mes");
        assertTrue(host.awaitText("Class 3A"));
    }

    @Test
    public void meShowsTheSignedInUser() {
        host.pressTab("me");
        assertTrue(host.awaitText("Lin Wei"));
    }
}
