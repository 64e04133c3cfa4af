package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A course's card list lies under its header (cover and tabs) and reaches the screen's bottom, its cards in view; a
// resource card's action item shows its label and a tap on it opens the card's screen.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S10CardJobsTest {

    @Test
    public void courseCardListFillsTheScreenUnderItsHeader() {
        Host.useReplies(Host.replies("start"), Host.replies("s9ac"), Host.replies("s9card"));
        Host host = signIn();
        Activity main = host.top();
        host.pressTab("dis");
        assertTrue(host.awaitText("Grade 3 Geometry"));
        host.click((View) Host.findText(main.getWindow().getDecorView(), "Grade 3 Geometry").getParent());
        assertTrue(host.waitUntil(() -> host.top() != main));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        assertTrue(host.awaitText("Triangles and their angles"));
        host.settle(300);
        View decor = host.top().getWindow().getDecorView();
        View list = host.top().findViewById(R.id.list);
        View header = host.top().findViewById(R.id.appbar_layout);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        int[] head = new int[2];
        header.getLocationInWindow(head);
        // the cover and tabs above the list, the list from just under them to the bottom of the screen
        assertTrue("header at " + head[1] + ", list at " + at[1],
                head[1] + header.getHeight() <= at[1] && at[1] - head[1] - header.getHeight() < 20);
        assertTrue("list ends at " + (at[1] + list.getHeight()), at[1] + list.getHeight() >= decor.getHeight() - 4);
        ListView cards = ((MGSwipeRefreshListView) list).getRefreshableView();
        TextView first = Host.findText(cards, "Triangles and their angles");
        assertTrue(first != null && first.isShown());
        first.getLocationInWindow(at);
        assertTrue("first card at " + at[1], at[1] + first.getHeight() <= decor.getHeight());
        host.snapshot("s10card-course-cards");
    }

    @Test
    public void resourceCardActionOpensItsScreen() {
        Host.useReplies(Host.replies("start"), Host.replies("s7res"), Host.replies("s10card"));
        Host host = signIn();
        Activity chapters = host.open(NormalActivity.getCourseResourceIntent(host.top(), "101", "G101", "Class 3A", "2",
                "23", "C501", "Algebra", "1151", "courseware", null));
        ListView list = (ListView) chapters.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> Host.findText(list, "Unit 1") != null));
        View unit = Host.findText(list, "Unit 1");
        while (unit.getParent() != list) {
            unit = (View) unit.getParent();
        }
        int at = list.indexOfChild(unit) + list.getFirstVisiblePosition();
        list.performItemClick(unit, at, list.getItemIdAtPosition(at));
        assertTrue(host.awaitRequest("GET", "/business/resource/courseresource/query.json"));
        assertTrue(host.awaitText("Dictation of unit 1"));
        Activity resources = host.top();
        // the card's action item shows its label, and the item itself takes the tap
        TextView key = (TextView) resources.findViewById(R.id.key);
        assertTrue(key != null && key.isShown() && key.getText().length() > 0);
        View item = (View) key.getParent();
        assertTrue(item.getId() == R.id.action_item && item.getHeight() >= key.getHeight());
        host.snapshot("s10card-resource-card");
        host.click(item);
        assertTrue(host.waitUntil(() -> host.top() != resources));
        assertTrue(host.awaitText("Dictation detail"));
        host.snapshot("s10card-dictation");
    }

    private static Host signIn() {
        String out = System.getProperty("s10card.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
