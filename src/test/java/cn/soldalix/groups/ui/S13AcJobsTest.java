package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.AddResourceCourseFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// ui/fragment A–C, signed in (replies: start, s13ac, s15ac): a school course added to the teacher's own courses from
// the course resources' "change course" list, the resources opened by the praxis form from a form's apps panel.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S13AcJobsTest {

    @Test
    public void schoolCourseAddedFromTheResourcesCourseList() {
        Host.useReplies(Host.replies("start"), Host.replies("s13ac"), Host.replies("s15ac"));
        Host host = new Host(new java.io.File("target/host-screens/s13ac"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        // Class 3A's approvals list "+", the form's apps panel: praxis (1047) opens its form, which opens the class's
        // course resources at once; their title's "change course" shows my courses
        Activity approvals = host.openGroupApp("Class 3A", "Approvals");
        host.click(approvals.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != approvals));
        host.click(R.id.apps);
        host.tapRow("Praxis");
        assertTrue(host.waitUntil(() -> host.top() instanceof ResourceMainTab));
        Activity resources = host.top();
        host.click(resources.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() instanceof MyCourseList));
        Activity mine = host.top();
        assertTrue(host.awaitRequest("GET", "/rest/course/query/school/9001.json"));
        assertTrue(host.awaitText("Algebra I"));
        // "+" (the list allows adding): the school's courses; one tapped is added for the teacher
        host.click(mine.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != mine && ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddResourceCourseFragment));
        Activity add = host.top();
        assertTrue(host.awaitText("Geometry"));
        ListView list = (ListView) add.findViewById(R.id.list);
        Host.clearJournal();
        int at = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getItemIdAtPosition(at));
        assertTrue(host.awaitRequest("POST", "/rest/course/add/myself.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/rest/course/add/myself.json")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("courseUser");
        assertEquals(702L, sent.get("courseId").getAsLong());
        assertEquals(9001L, sent.get("userId").getAsLong());
        assertTrue("the added course closes the school list", host.waitUntil(add::isFinishing));
        assertTrue("my courses asked again", host.awaitRequest("GET", "/rest/course/query/school/9001.json"));
    }
}
