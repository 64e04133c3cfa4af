package cn.soldalix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.LoadingDialog;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

// The homework statistics (Workspace app 1173) whose week report is refused (replies: start, s11app).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11AppJobsTest {

    @Test
    public void homeworkStatsReportRefused() throws Exception {
        // a fresh process: the navigator keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("s11app"));
        Host host = new Host(new File("target/host-screens/s11app"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // Workspace app 1173: the tabs come, the first tab's report is refused: the refusal shows and no
        // "please wait" stays over the page (it was shown once the tabs came, with back disabled, and nothing closed it)
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("1173");
        app.setName("Homework stats");
        ToolsMenuNavigator.getInstance(main).handleItemClick(main, app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1132/G101.json"));
        assertTrue(host.awaitRequest("GET", "/report/business/1132/G101"));
        assertTrue(host.waitUntil(() -> "Report not ready".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(host.shows("This term"));
        host.settle(600);
        assertFalse(host.showingDialog() instanceof LoadingDialog);
        host.snapshot("stats-refused");
    }
}
