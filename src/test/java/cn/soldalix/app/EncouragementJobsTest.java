package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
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

// App 1005 (encouragement) from the class: its student picker shows the seating list's students,
// and the ones ticked go on to the encourage form with its medals.
//
// A publish form's own answer to its send: the encourage form (1005), reached from the class's apps (home → Class 3A
// → Apps → Class encouragement → "+" → student picker), refuses a send without a medal, then sends and closes and
// tells its student picker to close too, so the teacher is back where she started (replies: start, homework-scores-and-encouragement, class-apps-meetings-and-encouragement).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class EncouragementJobsTest {
    @Test
    public void studentsPickedAndEncouraged() {
        Host.useReplies(Host.replies("start"), Host.replies("homework-scores-and-encouragement"), Host.replies("class-apps-meetings-and-encouragement"));
        Host host = new Host(new File("target/encouragement-picker"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Class encouragement");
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

    @Test
    public void anEncouragementSentClosesItsPickerToo() {
        Host.useReplies(Host.replies("start"), Host.replies("homework-scores-and-encouragement"), Host.replies("class-apps-meetings-and-encouragement"));
        Host host = new Host(new File("target/encouragement-sent"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A → Apps → Class encouragement → "+": the student picker
        final Activity list = host.openGroupApp("Class 3A", "Class encouragement");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitText("Amy Lin"));
        host.click(itemOf(host, "Amy Lin", RecyclerView.class));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitText("Helpful"));
        // no medal picked: refused with its prompt
        PublishFromAppsJobsTest.send(host);
        assertEquals(list.getString(R.string.publish_evaluate_err_empty_selected_medal), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.lastRequest("POST", "/business/message/add") == null);
        View medal = itemOf(host, "Helpful", AdapterView.class);
        AdapterView<?> grid = (AdapterView<?>) medal.getParent();
        int position = grid.getPositionForView(medal);
        grid.performItemClick(medal, position, grid.getItemIdAtPosition(position));
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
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
