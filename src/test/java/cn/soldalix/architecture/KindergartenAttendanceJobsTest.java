package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The kindergarten attendance form (1325) from Class 3A's apps (replies: start, kindergarten-attendance-jobs).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class KindergartenAttendanceJobsTest {

    @Test
    public void aChildMarkedWithAStatusTypeAndSent() {
        Host.useReplies(Host.replies("start"), Host.replies("kindergarten-attendance-jobs"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", "Kindergarten attendance");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        // the status types show in their bar, one tile each, the children below
        assertTrue(host.awaitRequest("GET", "/base/category/queryByType.json"));
        LinearLayout types = (LinearLayout) form.findViewById(R.id.container);
        assertTrue("the status types shown", host.waitUntil(() -> types.getChildCount() == 3));
        assertTrue(host.shows("Here") && host.shows("Sick leave") && host.shows("Not yet"));
        assertTrue(host.awaitText("Amy Wu"));
        // the children's grid takes the rest of the page, not one row of it
        View grid = form.findViewById(R.id.recycle_view);
        View page = form.findViewById(android.R.id.content);
        assertTrue(grid.getHeight() + " of " + page.getHeight(), grid.getHeight() > page.getHeight() * 2 / 3);
        assertNotNull("the class under the title", Host.findText(form.findViewById(R.id.title_bar), "Class 3A"));
        // a child tapped, then a type: her tile shows it, and the day's table goes out with it
        host.tapRow("Amy Wu");
        host.click(tile(types, "Sick leave"));
        assertTrue(host.waitUntil(() -> "Sick leave".equals(statusOf(form, "Amy Wu"))));
        Host.clearJournal();
        host.click(form.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject message = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("132501", message.get("type").getAsString());
        String amy = null;
        for (JsonElement row : message.getAsJsonObject("table").getAsJsonArray("data")) {
            JsonObject record = new JsonParser().parse(row.getAsString()).getAsJsonObject();
            amy = record.get("userId").getAsLong() == 611 ? record.toString() : amy;
        }
        assertTrue(String.valueOf(amy), amy != null && amy.contains("\"result\":\"2\"") && amy.contains("Sick leave"));
    }

    @Test
    public void aPersonWhoMayNotEditSeesNoTypeBar() {
        Host.useReplies(Host.replies("start"), Host.replies("kindergarten-attendance-jobs"),
                Host.replies("kindergarten-attendance-view-only"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", "Kindergarten attendance");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        assertTrue(host.awaitText("Amy Wu"));
        // the confirm button goes, and with it the status types' bar
        assertTrue(host.waitUntil(() -> !form.findViewById(R.id.title_right_img_btn).isShown()));
        assertFalse("the status types shown", form.findViewById(R.id.container).isShown());
    }

    /** The type's tile in the bar. */
    private static View tile(ViewGroup types, String name) {
        for (int i = 0; i < types.getChildCount(); i++) {
            if (Host.findText(types.getChildAt(i), name) != null) {
                return types.getChildAt(i);
            }
        }
        throw new AssertionError("no type " + name);
    }

    /** The status text on the child's tile. */
    private static String statusOf(Activity form, String child) {
        View tile = Host.findText(form.getWindow().getDecorView(), child);
        while (tile != null && tile.findViewById(R.id.status) == null) {
            tile = (View) tile.getParent();
        }
        return tile == null ? "" : ((android.widget.TextView) tile.findViewById(R.id.status)).getText().toString();
    }
}
