package cn.soldalix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.base.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// The homework statistics (Class 3A's app 1173) whose week report is refused (replies: start, s14app, s11app).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11AppJobsTest {

    @Test
    public void homeworkStatsReportRefused() {
        Host.useReplies(Host.replies("start"), Host.replies("s14app"), Host.replies("s11app"));
        Host host = new Host(new File("target/host-screens/s11app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // Class 3A's app 1173: the tabs come, the first tab's report is refused: the refusal shows and no
        // "please wait" stays over the page (it was shown once the tabs came, with back disabled, and nothing closed it)
        host.openGroupApp("Class 3A", "Homework stats");
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1132/G101.json"));
        assertTrue(host.awaitRequest("GET", "/report/business/1132/G101"));
        assertTrue(host.waitUntil(() -> "Report not ready".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(host.shows("This term"));
        host.settle(600);
        assertFalse(host.showingDialog() instanceof LoadingDialog);
        host.snapshot("stats-refused");
    }
}
