package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// A publish form's own answer to its send: the encourage form (1005), reached from the class's apps (home → Class 3A
// → Apps → Class encouragement → "+" → student picker), refuses a send without a medal, then sends and closes and
// tells its student picker to close too, so the teacher is back where she started (replies: start, s9app, s14app4).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S10SendJobsTest {

    @Test
    public void anEncouragementSentClosesItsPickerToo() {
        Host.useReplies(Host.replies("start"), Host.replies("s9app"), Host.replies("s14app4"));
        Host host = new Host(new File("target/s10send"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A → Apps → Class encouragement → "+": the student picker
        final Activity list = host.openGroupApp("Class 3A", "Class encouragement");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitText("Amy Lin"));
        host.click(itemOf(host, "Amy Lin", RecyclerView.class));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitText("Helpful"));
        // no medal picked: refused with its prompt
        S4AppJobsTest.send(host);
        assertEquals(list.getString(R.string.publish_evaluate_err_empty_selected_medal), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.lastRequest("POST", "/business/message/add") == null);
        View medal = itemOf(host, "Helpful", AdapterView.class);
        AdapterView<?> grid = (AdapterView<?>) medal.getParent();
        int position = grid.getPositionForView(medal);
        grid.performItemClick(medal, position, grid.getItemIdAtPosition(position));
        S4AppJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        S5AppJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
                "\"type\":\"1005\"", "\"toUsers\":[{\"id\":9102,\"name\":\"Amy Lin\"",
                "\"id\":801,\"localCount\":0,\"logo\":\"medal_40\",\"name\":\"Helpful\"", "\"groupNumber\":\"G101\"");
        assertTrue("back on the app's list", host.waitUntil(() -> host.top() == list));
    }

    private static View itemOf(Host host, String text, Class<?> list) {
        View item = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!list.isInstance(item.getParent())) {
            item = (View) item.getParent();
        }
        return item;
    }
}
