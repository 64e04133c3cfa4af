package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment A–C: a course tapped on the Discover tab opens its course group's cards; a class's
// auto-recording card (1313) tapped lists its classrooms, a classroom that room's recordings of the week; a recorded
// screen's card (131501) shows its recording.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S9AcJobsTest {

    @Test
    public void discoverCourseOpensItsCards() {
        Host.useReplies(Host.replies("start"), Host.replies("s9ac"));
        Host host = signIn();
        Activity main = host.top();
        host.pressTab("dis");
        assertTrue("the Discover tab's courses", host.awaitText("Grade 3 Geometry"));
        Host.clearJournal();
        View course = Host.findText(main.getWindow().getDecorView(), "Grade 3 Geometry");
        host.click((View) course.getParent());
        assertTrue("the course opens", host.waitUntil(() -> host.top() != main));
        // the course group's cards are asked for by the course's group, and show
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        String body = Host.lastRequest("POST", "/rest/message/query.json").get("body").getAsString();
        assertTrue(body, body.contains("\"groupNumber\":\"C801\""));
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue("the course's card listed", host.waitUntil(() -> rowAt(cards, "Triangles and their angles") >= 0));
        host.snapshot("s9ac-discover-course");
    }

    @Test
    public void autoRecordedLessonsListedFromTheirCard() {
        Host.useReplies(Host.replies("start"), Host.replies("s9ac"));
        Host host = signIn();
        // the class page (home row tapped): the auto-recording card (1313) tapped lists its classrooms
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View group = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(group.getParent() instanceof RecyclerView)) {
            group = (View) group.getParent();
        }
        host.click(group);
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> rowAt(cards, "Recorded lessons this week") >= 0));
        int at = rowAt(cards, "Recorded lessons this week");
        cards.performItemClick(cards.getAdapter().getView(at, null, cards), at, cards.getAdapter().getItemId(at));
        assertTrue(host.awaitRequest("GET", "/terminal/autorecording/groups/6902"));
        assertTrue(host.awaitText("Room 201"));
        assertTrue("the recording count", host.shows("4"));
        host.snapshot("s9ac-autorecord-groups");
        // a classroom tapped: the class's recordings of that classroom and week are asked for
        Host.clearJournal();
        Activity rooms = host.top();
        host.click((View) Host.findText(rooms.getWindow().getDecorView(), "Room 201").getParent());
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        String query = Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("clientId=201") && query.contains("type=1313")
                && query.contains("startDate=2026-12-07") && query.contains("endDate=2026-12-13"));
        ListView found = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> rowAt(found, "Geometry lesson in Room 201") >= 0));
        host.snapshot("s9ac-autorecord-room");
        host.top().finish();
        host.settle(500);
        // back on the cards, a recorded screen (131501) tapped shows its recording's teacher, course and class
        host.top().finish();
        host.settle(500);
        int screen = rowAt(cards, "Screen recorded in Room 201");
        cards.performItemClick(cards.getAdapter().getView(screen, null, cards), screen, cards.getAdapter().getItemId(screen));
        assertTrue(host.awaitText("Lin Wei"));
        assertTrue(host.shows("Geometry"));
        // the recording's rows have room under the video
        View decor = host.top().getWindow().getDecorView();
        TextView teacher = Host.findText(decor, "Lin Wei");
        int[] at2 = new int[2];
        teacher.getLocationInWindow(at2);
        assertTrue(teacher.getHeight() > 0 && at2[1] + teacher.getHeight() <= decor.getHeight());
        host.snapshot("s9ac-autorecord-screen");
    }

    private static int rowAt(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (holds(row, text)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean holds(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static Host signIn() {
        String out = System.getProperty("s9ac.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
