package cn.soldalix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// App 1005 (encouragement) from the class: its student picker shows the seating list's students,
// and the ones ticked go on to the encourage form with its medals.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S9EncJobsTest {

    @Test
    public void studentsPickedAndEncouraged() {
        Host.useReplies(Host.replies("start"), Host.replies("s9app"), Host.replies("s14app4"));
        Host host = new Host(new File("target/s9enc"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        S4AppJobsTest.openPlus(host, "Class 3A", "Class encouragement");
        assertTrue(host.awaitRequest("GET", "/business/seating/list/user/G101"));
        assertTrue(host.awaitText("Amy Lin"));
        assertTrue(onScreen(host, "Amy Lin") && onScreen(host, "Tom Lin"));
        host.snapshot("picker");
        // Amy ticked, then OK: the encourage form opens with her as its recipient
        View row = Host.findText(host.top().getWindow().getDecorView(), "Amy Lin");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("GET", "/business/evaluation/list/category/user/G101.json"));
        assertTrue(host.awaitText("Helpful"));
        host.snapshot("form");
        // the medals on screen, Amy the recipient; Tom, not ticked, not one
        assertTrue(onScreen(host, "Helpful") && host.shows("@Amy Lin "));
        assertFalse(host.shows("Tom Lin"));
    }

    private static boolean onScreen(Host host, String text) {
        View view = Host.findText(host.top().getWindow().getDecorView(), text);
        return view != null && view.getGlobalVisibleRect(new Rect());
    }

}
