package cn.soldalix.groups.host;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app in Robolectric against the backend stand-in and saves a PNG of each
 * screen that comes up. Run only when asked (surefire leaves it out of a plain test run):
 * <pre>
 * mvn -B test -Dtest=AppHost [-Dhost.replies=DIR] [-Dhost.out=DIR] [-Dhost.account=NAME -Dhost.password=PWD]
 * </pre>
 * host.replies: the stand-in's reply folder (default: the test resources' replies/start);
 * host.out: where the PNGs and the stand-in's journal go (default target/host-screens).
 * Launches Welcome as the launcher does, agrees to the agreement pages, allows the permissions and
 * follows the app to the screen it opens; with an account given and a login reply
 * (GET/base/aas/auth.json) in the folder it then signs in through Login as a person does and
 * follows to the main screen MGApp picks, showing the groups of the stand-in's replies.
 */
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() {
        File out = new File(System.getProperty("host.out", "target/host-screens"));
        String given = System.getProperty("host.replies");
        File replies = given == null ? Host.replies("start") : new File(given);
        Host.useReplies(replies);
        Host host = new Host(out);
        System.out.println("host: app.server.url=" + Host.serverUrl() + ", replies " + replies.getAbsolutePath()
                + ", PNGs to " + out.getAbsolutePath());

        String account = System.getProperty("host.account");
        String password = System.getProperty("host.password", "");
        boolean canSignIn = account != null && new File(replies, "GET/base/aas/auth.json").isFile();
        if (!canSignIn) {
            Activity next = host.passWelcome();
            host.settle(3000);
            host.snapshot(next.getClass().getSimpleName() + "-settled");
            System.out.println("host: reached " + host.top() + (account == null ? " (no account given)"
                    : " (no login reply GET/base/aas/auth.json in the folder)"));
            return;
        }

        Activity main = host.signInToMain(account, password);
        if (main == null) {
            host.snapshot("not-signed-in");
        }
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        host.awaitRequest("GET", "/base/group/v2/query.json");
        host.settle(2000);
        host.snapshot(main.getClass().getSimpleName() + "-signed-in");
        System.out.println("host: signed in as " + account + ", in front: " + main.getClass().getName());
    }
}
