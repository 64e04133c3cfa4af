package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ChatMessage;
import cn.soldalix.groups.ui.fragment.CourseDiscoveryFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import encourage.MultipleEncourageFragment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Encouragement tiles and course tags (replies: start, then encouragement-tiles-and-course-tags), signed in as a parent of Class 3A and the
// manager of the course group C301: a notice's multiple encouragement (1005) opened from the group's notices, its
// ninth tile opening all items by category; a course group's tags (grade, subject, version) set from its info.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class EncouragementTilesAndCourseTagsJobsTest {

    @Test
    public void anEncouragementsNinthTileOpensAllItsItemsByCategory() {
        Host host = signIn();
        // the group's notices: a teacher encouraged the child (1005); the notice fetches the message, then opens it
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("10012");
        app.setName("Notices");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertNotNull(host.await(NotifyList.class));
        final ListView list = host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() > 1));
        int row = -1;
        for (int p = 0; p < list.getCount(); p++) {
            if (list.getItemAtPosition(p) instanceof ChatMessage) {
                row = p;
            }
        }
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7401.json"));
        assertTrue(host.awaitText("Tom helped the class"));
        // a tile per encouragement item; the ninth opens them all, under their categories
        MultipleEncourageView[] grid = new MultipleEncourageView[1];
        assertTrue(host.waitUntil(() -> (grid[0] = find(host.top().getWindow().getDecorView())) != null
                && grid[0].getAdapter().getItemCount() == 9));
        assertTrue(host.awaitText("Helping +2"));
        host.snapshot("encourage-tiles");
        grid[0].scrollToPosition(8);
        host.settle(300);
        host.click(grid[0].getLayoutManager().findViewByPosition(8));
        assertTrue(host.waitUntil(() -> MultipleEncourageFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        // four categories, each its title, its items and a closing spacer
        RecyclerView all = host.top().findViewById(R.id.recycle_view);
        assertTrue(host.waitUntil(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 17));
        Set<String> titles = new HashSet<>();
        for (Object item : ((BaseQuickAdapter) all.getAdapter()).getData()) {
            CategoryResp.Category c = (CategoryResp.Category) item;
            if ("1".equals(c.getType()) && c.getParentName() != null) {
                titles.add(c.getParentName());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Kindness", "Study", "Sport", "Order")), titles);
        assertTrue(host.awaitText("Late -1"));
        host.snapshot("encourage-all");
    }

    private static MultipleEncourageView find(View v) {
        if (v instanceof MultipleEncourageView && v.isShown()) {
            return (MultipleEncourageView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MultipleEncourageView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void courseGroupTagsSetFromItsInfo() {
        Host host = signIn();
        // the course group's page: its title button opens the group's info (MainContentFragment.onRightButtonClick)
        Activity info = host.open(NormalActivity.newGroupInfoIntent(host.top(), "301", "C301"));
        assertTrue(host.awaitRequest("GET", "/business/course/query/tag/C301.json"));
        View range = info.findViewById(R.id.course_group_rang_layout);
        assertTrue("its tags show", host.waitUntil(() -> Host.findText(range, "Grade 1") != null));
        host.click(range);
        assertTrue(host.waitUntil(() -> ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof CourseDiscoveryFragment));
        Activity tags = host.top();
        assertTrue(host.awaitText("Grade 2"));
        host.snapshot("course-tags");
        // a grade picked asks for its subjects; a subject, then a version
        Host.clearJournal();
        host.click(Host.findText(tags.getWindow().getDecorView(), "Grade 2"));
        assertTrue(host.awaitRequest("GET", "/business/course/query/subscribe/range.json"));
        assertEquals("parentId=52", Host.lastRequest("GET", "/business/course/query/subscribe/range.json").get("query").getAsString());
        assertTrue(host.awaitText("Maths"));
        host.click(Host.findText(tags.getWindow().getDecorView(), "Maths"));
        assertTrue(host.awaitText("Spring Edition"));
        host.click(Host.findText(tags.getWindow().getDecorView(), "Spring Edition"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/course/add.json"));
        JsonObject course = new JsonParser().parse(Host.lastRequest("POST", "/business/course/add.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("course");
        assertEquals(52, course.get("gradeId").getAsInt());
        assertEquals(71, course.get("subjectId").getAsInt());
        assertEquals(81, course.get("versionId").getAsInt());
        assertEquals("C301", course.get("groupId").getAsString());
        assertEquals(301, course.get("id").getAsInt());
        assertTrue("the info shows the new tags", host.waitUntil(() -> host.top() == info
                && Host.findText(range, "Grade 2 Maths Spring Edition") != null));
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("encouragement-tiles-and-course-tags"));
        Host host = new Host(new File("target/host-screens/encouragement-tiles-and-course-tags"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
