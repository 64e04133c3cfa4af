package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

// A course's card list lies under its header (cover and tabs) and reaches the screen's bottom, its cards in view; a
// resource card's action item shows its label and a tap on it opens the card's screen.
//
// A group page inside the main screen shows one title bar, with the group's name; a resource card's dictation opens
// its content with the item it holds.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class CourseCardsAndGroupPageJobsTest {
    @Test
    public void courseCardListFillsTheScreenUnderItsHeader() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording"), Host.replies("auto-recording-card-rows"));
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
        host.snapshot("course-cards-and-group-page-course-cards");
    }

    @Test
    public void resourceCardActionOpensItsScreen() {
        Host.useReplies(Host.replies("start"), Host.replies("course-resources-library"), Host.replies("course-cards-and-group-page"));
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
        host.snapshot("course-cards-and-group-page-resource-card");
        host.click(item);
        assertTrue(host.waitUntil(() -> host.top() != resources));
        assertTrue(host.awaitText("Dictation detail"));
        host.snapshot("course-cards-and-group-page-dictation");
    }

    private static Host signIn() {
        String out = System.getProperty("course-cards-and-group-page.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    @Test
    public void groupPageShowsOneTitleBar() {
        Host.useReplies(Host.replies("start"), Host.replies("auto-recording"), Host.replies("auto-recording-card-rows"));
        Host host = signInForTitleBar();
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View group = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(group.getParent() instanceof RecyclerView)) {
            group = (View) group.getParent();
        }
        host.click(group);
        Activity page = host.await(OEMMainActivity.class);
        assertNotNull(page);
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        host.settle(300);
        host.snapshot("course-cards-and-group-page-title-bar-group-page");
        // the main screen's bar names the group; the page's own bar doesn't show under it, so its cover follows
        TextView title = (TextView) page.findViewById(R.id.title_text_1);
        assertTrue(title.isShown() && "Class 3A".contentEquals(title.getText()));
        View own = page.findViewById(R.id.content_frame).findViewById(R.id.title_bar);
        assertTrue(own == null || !own.isShown());
        int[] bar = new int[2];
        page.findViewById(R.id.title_bar).getLocationInWindow(bar);
        int[] cover = new int[2];
        page.findViewById(R.id.appbar_layout).getLocationInWindow(cover);
        assertTrue("cover at " + cover[1], cover[1] <= bar[1] + page.findViewById(R.id.title_bar).getHeight());
    }

    @Test
    public void dictationDetailShowsItsItem() {
        Host.useReplies(Host.replies("start"), Host.replies("course-resources-library"), Host.replies("course-cards-and-group-page"));
        Host host = signInForTitleBar();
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
        host.click((View) resources.findViewById(R.id.key).getParent());
        assertTrue(host.waitUntil(() -> host.top() != resources));
        assertTrue(host.awaitText("Dictation detail"));
        host.settle(200);
        host.snapshot("course-cards-and-group-page-title-bar-dictation");
        // the item the resource carried, under the content's header
        View decor = host.top().getWindow().getDecorView();
        TextView item = Host.findText(decor, "apple");
        TextView header = Host.findText(decor, "Dictation content");
        assertTrue(item != null && header != null && header != item);
        int[] line = new int[2];
        item.getLocationInWindow(line);
        int[] head = new int[2];
        header.getLocationInWindow(head);
        assertTrue("item at " + line[1] + ", header at " + head[1], line[1] > head[1]);
    }

    private static Host signInForTitleBar() {
        String out = System.getProperty("course-cards-and-group-page.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
