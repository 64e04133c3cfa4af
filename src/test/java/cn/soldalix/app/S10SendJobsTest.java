package cn.soldalix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.PublishMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// A publish form's own answer to its send: the encourage form (1005) closes and tells its student
// picker to close too, so the teacher is back where she started.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S10SendJobsTest {

    @Test
    public void anEncouragementSentClosesItsPickerToo() {
        Host.useReplies(Host.replies("start"), Host.replies("s9app"));
        Host host = new Host(new File("target/s10send"));
        final Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1005"));
        assertTrue(host.awaitText("Amy Lin"));
        host.click(itemOf(host, "Amy Lin", RecyclerView.class));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitText("Helpful"));
        View medal = itemOf(host, "Helpful", AdapterView.class);
        AdapterView<?> grid = (AdapterView<?>) medal.getParent();
        int position = grid.getPositionForView(medal);
        grid.performItemClick(medal, position, grid.getItemIdAtPosition(position));
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        assertTrue("back on the main screen", host.waitUntil(() -> host.top() == main));
    }

    private static View itemOf(Host host, String text, Class<?> list) {
        View item = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!list.isInstance(item.getParent())) {
            item = (View) item.getParent();
        }
        return item;
    }
}
