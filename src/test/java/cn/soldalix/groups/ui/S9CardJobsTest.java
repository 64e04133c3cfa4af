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

// Card rows hold the views their holder looks up (a few fit the window); the auto-record list of a classroom shows
// its recordings below its search bar (no picker or action bars in its header).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S9CardJobsTest {

    @Test
    public void courseCardRowsFitTheWindow() {
        Host.useReplies(Host.replies("start"), Host.replies("s9ac"), Host.replies("s9card"));
        Host host = signIn();
        Activity main = host.top();
        host.pressTab("dis");
        assertTrue(host.awaitText("Grade 3 Geometry"));
        View course = Host.findText(main.getWindow().getDecorView(), "Grade 3 Geometry");
        host.click((View) course.getParent());
        assertTrue(host.waitUntil(() -> host.top() != main));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        View decor = host.top().getWindow().getDecorView();
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.awaitText("Triangles and their angles"));
        host.settle(500);
        // each card row is a few lines tall (not the whole window), its text shown in the window
        for (int i = 0; i < cards.getChildCount(); i++) {
            int h = cards.getChildAt(i).getHeight();
            assertTrue("row " + i + ": " + h, h > 0 && h < decor.getHeight() / 3);
        }
        assertTrue("rows in the list's window: " + cards.getChildCount(), cards.getChildCount() >= 2);
        assertTrue(onScreen(Host.findText(decor, "Triangles and their angles"), decor));
        host.snapshot("s9card-course-cards");
    }

    @Test
    public void autoRecordListShowsItsRecordings() {
        Host.useReplies(Host.replies("start"), Host.replies("s9ac"), Host.replies("s9card"));
        Host host = signIn();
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
        assertTrue(host.awaitText("Room 201"));
        Activity rooms = host.top();
        Host.clearJournal();
        host.click((View) Host.findText(rooms.getWindow().getDecorView(), "Room 201").getParent());
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertTrue(host.awaitText("Geometry lesson in Room 201"));
        host.settle(500);
        // the first recording is in the window below the search bar, with no picker or action bar above it
        View decor = host.top().getWindow().getDecorView();
        assertTrue(onScreen(Host.findText(decor, "Geometry lesson in Room 201"), decor));
        ListView found = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(rowAt(found, "Algebra lesson in Room 201") >= 0);
        assertTrue(!host.shows("My PC") && Host.findText(decor, "Cancel") == null);
        host.snapshot("s9card-autorecord-room");
    }

    private static int rowAt(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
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

    private static boolean onScreen(View v, View decor) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return v.isShown() && v.getHeight() > 0 && at[1] >= 0 && at[1] + v.getHeight() <= decor.getHeight();
    }

    private static Host signIn() {
        String out = System.getProperty("s9card.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
