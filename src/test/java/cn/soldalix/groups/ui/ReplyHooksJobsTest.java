package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// Shared reply hooks and reply classes (replies: start, reply-hooks; the rest the stand-in's empty success).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ReplyHooksJobsTest {

    @Test
    public void repliesReachTheScreensThatReadThem() {
        Host.useReplies(Host.replies("start"), Host.replies("reply-hooks"));
        Host host = new Host(new File("target/reply-hooks"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the homework statistics (ToolsMenuNavigator's 1173): the tab page's report refused by the server shows why
        // (HomeWorkSummaryFragment reads it before the summary base, which answers it too)
        host.open(NormalActivity.newHomeworkStatsIntent(main, "101", "G101", "Class 3A", "2", "1173"));
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1173/G101.json"));
        assertTrue(host.awaitRequest("GET", "/report/business/1173/G101"));
        assertTrue("refusal not shown: " + ShadowToast.getTextOfLatestToast(), host.waitUntil(
                () -> "No homework handed in yet".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        host.snapshot("homework-stats");
        host.top().finish();
        host.settle(200);
        // the commute clock (app 1120) reads its categories as categorys; a reply naming them categories lists them too
        host.open(NormalActivity.createVote(main, "101", "G101", "Class 3A", "2", "1120"));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Head home"));
        View home = (View) Host.findText(host.top().getWindow().getDecorView(), "Head home").getParent();
        host.click(home);
        assertTrue(((CheckBox) home.findViewById(R.id.result_sign_out)).isChecked());
        host.snapshot("commute-clock");
    }
}
