package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

// The start as a person goes through it: Welcome, Login, the main screen, against the stand-in.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class LoginFlowTest {

    @Test
    public void startReachesMainThroughLogin() {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(null);

        Activity main = host.signInToMain("13800000001", "secret1");

        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        assertNotNull("login request", Host.lastRequest("GET", "/base/aas/auth.json"));
        assertTrue("groups of the reply shown", host.awaitText("Class 3A"));
    }

    @Test
    public void loginWithAStoredSessionGoesOnToMainAndKeepsTheUser() {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);

        // Login opened again while the session is stored goes on to a new main screen
        Activity login = host.open(Login.createIntent(main));
        // on a machine where su runs, Login first warns of a rooted device; OK goes on
        host.answerDialog(true);
        assertTrue("main after Login: " + host.top(), host.waitUntil(() -> login.isFinishing()
                && host.top() != main && host.mainClass().isInstance(host.top())));
        // the signed-in user is kept: the me tab shows her, not the sign-in
        host.pressTab("me");
        assertTrue("me tab; in front: " + host.top(), host.awaitText("Lin Wei"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        Host.useReplies(Host.replies("start"), Host.replies("wrong-password"));
        Host host = new Host(null);
        Login login = host.toLogin();
        int before = host.started().size();

        host.signIn("13800000001", "wrong");

        assertTrue("login request", host.awaitRequest("GET", "/base/aas/auth.json"));
        assertTrue("error of the reply shown", host.awaitText("Wrong account or password"));
        assertSame(login, host.top());
        assertFalse(login.isFinishing());
        List<Activity> after = host.started().subList(before, host.started().size());
        for (Activity a : after) {
            assertFalse("opened " + a, host.mainClass().isInstance(a));
        }
    }
}
