package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.CourseResourceMessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Resource card lists (ResourceCardAdapter), from a course group's lesson form (its before-class "+"): a course
// chapter's resources listed and one picked into the lesson; the chapter's resource library listed and one picked.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S7ResJobsTest {

    @Test
    public void courseChapterResourcesListedAndOnePicked() {
        Host host = signIn();
        // the course's chapters from the lesson form's before-class "+", its courseware; a chapter tapped: its resources
        Activity form = chaptersFromLessonForm(host, "Courseware");
        tapRow((ListView) host.top().findViewById(R.id.list), "Unit 1");
        assertTrue(host.awaitRequest("GET", "/business/resource/courseresource/query.json"));
        String query = Host.lastRequest("GET", "/business/resource/courseresource/query.json").get("query").getAsString();
        assertEquals("groupId=C301&extensionType=1151&categoryId=31", query);
        Activity resources = host.top();
        assertEquals(CourseResourceMessageFragment.class.getName(), resources.getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        ListView rows = listIn(resources.getWindow().getDecorView());
        assertTrue("the resources listed", host.waitUntil(() -> rowHolds(rows, "Slides for unit 1")));
        host.snapshot("s7res-course-resources");
        // a resource tapped and confirmed: the lesson's before-class list holds it
        tapRow(rows, "Slides for unit 1");
        host.click(R.id.title_right_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("Slides for unit 1"));
    }

    @Test
    public void resourceLibraryListedAndOnePicked() {
        Host host = signIn();
        // the course's chapters from the lesson form's before-class "+", its class materials (1072); a chapter
        // tapped: its resource library
        Activity form = chaptersFromLessonForm(host, "Class materials");
        tapRow((ListView) host.top().findViewById(R.id.list), "Unit 1");
        assertTrue(host.awaitRequest("GET", "/business/resource/query.json"));
        Activity lib = host.top();
        ListView rows = listIn(lib.getWindow().getDecorView());
        assertTrue("the resources listed", host.waitUntil(() -> rowHolds(rows, "Slides for unit 1")));
        host.snapshot("s7res-library");
        // a resource tapped and confirmed: the lesson's before-class list holds it
        tapRow(rows, "Slides for unit 1");
        host.click(R.id.title_right_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("Fraction slides"));
    }

    /**
     * The course group's lessons app (1073) on its page, its list's "+": the lesson form; its before-class "+" offers
     * the course's apps, and the one named opens the course's chapters. Returns the form.
     */
    private static Activity chaptersFromLessonForm(Host host, String app) {
        Activity lessons = host.openGroupApp("Piano course", "Lessons");
        host.click(lessons.findViewById(R.id.title_right_img_btn));
        assertTrue("no lesson form", host.waitUntil(() -> host.top() != lessons));
        Activity form = host.top();
        assertTrue(host.waitUntil(() -> addButton(form.getWindow().getDecorView(), R.id.before_class) != null));
        host.click(addButton(form.getWindow().getDecorView(), R.id.before_class));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), app));
        assertTrue(host.awaitRequest("GET", "/business/course/query/chapter/C301.json"));
        assertTrue("the chapters listed", host.waitUntil(() -> host.top() != form
                && rowHolds((ListView) host.top().findViewById(R.id.list), "Unit 1")));
        return form;
    }

    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
    }

    private static View addButton(View v, int section) {
        if (v.getId() == R.id.add_content && Integer.valueOf(section).equals(v.getTag(R.id.tag_id))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = addButton(((ViewGroup) v).getChildAt(i), section);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean rowHolds(ListView list, String text) {
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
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

    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s7res"), Host.replies("s15ac"));
        String out = System.getProperty("s7res.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
