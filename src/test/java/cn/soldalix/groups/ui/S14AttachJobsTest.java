package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

// A notice's files in its detail (ViewOfficalAccountMessageFragment): the header's AttachmentsView rows open the file.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S14AttachJobsTest {

    @Test
    public void aNoticesFileOpensFromItsDetail() {
        Host.useReplies(Host.replies("start"), Host.replies("s14attach"));
        Host host = new Host(null);
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.pressTab("home");
        host.tapRow("Class 3A");
        host.tapRow("Trip plan attached");
        assertNotNull("the notice; in front: " + host.top(), host.await(ViewOfficalAccountMessage.class));
        assertTrue(host.awaitText("plan.txt"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "plan.txt");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertNotNull("the file; in front: " + host.top(), host.await(ViewFile.class));
        assertTrue(host.awaitRequest("GET", "/commons/file/F1"));
    }
}
