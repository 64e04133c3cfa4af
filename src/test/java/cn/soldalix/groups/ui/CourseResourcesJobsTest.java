package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.AddResourceCourseFragment;
import cn.soldalix.groups.ui.fragment.CourseResourceMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectChapterFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

// Resource card lists (ResourceCardAdapter), from a course group's lesson form (its before-class "+"): a course
// chapter's resources listed and one picked into the lesson; the chapter's resource library listed and one picked; a
// chapter's micro lessons pulled down to list their first page again; a chapter's homework picker offering "Create"
// (replies also course-resources-homework).
//
// a course chapter's praxis listed from the server with the cards' titles, one picked and
// handed back (from a course group's lesson form); a course message's chapter picked from the version's chapters.
//
// Signed in (replies: start, course-resources-school-courses, course-resources): a school course added to the teacher's own courses from
// the course resources' "change course" list (one the server refuses leaves the list usable), the resources opened
// by the praxis form from a form's apps panel.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class CourseResourcesJobsTest {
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
        host.snapshot("course-resources-library-course-resources");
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
        host.snapshot("course-resources-library-library");
        // a resource tapped and confirmed: the lesson's before-class list holds it
        tapRow(rows, "Slides for unit 1");
        host.click(R.id.title_right_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("Fraction slides"));
    }

    @Test
    public void microLessonsPulledDownAskForTheFirstPage() {
        Host.useReplies(Host.replies("start"), Host.replies("course-resources"), Host.replies("course-resources-micro-lessons"));
        Host host = signInForPraxis();
        // the course's micro lessons (1074) from the lesson form's before-class "+", a chapter tapped: its lessons
        chaptersFromLessonForm(host, "Micro lessons");
        tapRow((ListView) host.top().findViewById(R.id.list), "Unit 1");
        assertTrue(host.awaitRequest("GET", "/business/message/query/C301.json"));
        Activity lessons = host.top();
        ListView rows = listIn(lessons.getWindow().getDecorView());
        assertTrue("the lessons listed", host.waitUntil(() -> rowHolds(rows, "Halves and quarters")));
        int shown = rows.getCount();
        // pulled down: the first page again, not the next one, in place of the list
        Host.clearJournal();
        MGSwipeRefreshListView pull = (MGSwipeRefreshListView) lessons.findViewById(R.id.pull_list);
        pull.onPullDownToRefresh(pull);
        assertTrue(host.awaitRequest("GET", "/business/message/query/C301.json"));
        String query = Host.lastRequest("GET", "/business/message/query/C301.json").get("query").getAsString();
        assertFalse(query, query.contains("currentPage"));
        host.settle(2000);
        assertEquals("the lessons listed once", shown, rows.getCount());
    }

    @Test
    public void chapterHomeworkPickerOffersCreate() {
        Host.useReplies(Host.replies("start"), Host.replies("course-resources"), Host.replies("course-resources-homework"));
        Host host = signInForPraxis();
        // the course's homework (1002) from the lesson form's before-class "+", a chapter tapped: its homework, with
        // "Create", which opens the homework form
        chaptersFromLessonForm(host, "Homework");
        tapRow((ListView) host.top().findViewById(R.id.list), "Unit 1");
        assertTrue(host.awaitRequest("GET", "/business/message/query/C301.json"));
        Activity homework = host.top();
        View create = homework.findViewById(R.id.create_btn);
        assertEquals(View.VISIBLE, create.getVisibility());
        host.click(create);
        assertTrue("the homework form opens", host.waitUntil(() -> host.top() != homework));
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
        Host.useReplies(Host.replies("start"), Host.replies("course-resources-library"), Host.replies("course-resources"));
        String out = System.getProperty("course-resources-library.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    @Test
    public void chapterPraxisListedWithTitlesAndPicked() {
        Host.useReplies(Host.replies("start"), Host.replies("course-resources-praxis"), Host.replies("course-resources"));
        Host host = signInForPraxis();
        // the Piano course's lessons app (its page's apps), the list's "+", the lesson form's before-class "+": praxis
        // opens its form, which opens the course's chapters; a chapter tapped: its praxis from the server
        Activity lessons = host.openGroupApp("Piano course", "Lessons");
        host.click(lessons.findViewById(R.id.title_right_img_btn));
        assertTrue("no lesson form", host.waitUntil(() -> host.top() != lessons));
        Activity form = host.top();
        assertTrue(host.waitUntil(() -> addButtonForPraxis(form.getWindow().getDecorView()) != null));
        host.click(addButtonForPraxis(form.getWindow().getDecorView()));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Praxis"));
        assertTrue(host.waitUntil(() -> host.top() instanceof ResourceMainTab));
        Activity chapters = host.top();
        ListView list = (ListView) chapters.findViewById(R.id.list);
        assertTrue(host.awaitRequest("GET", "/business/course/query/chapter/C301.json"));
        assertTrue("the chapters listed", host.waitUntil(() -> rowAt(list, "Unit 1") >= 0 && rowAt(list, "Unit 2") >= 0));
        assertTrue("the chapters' progress closes", host.waitUntil(() -> host.showingDialog() == null));
        int at = rowAt(list, "Unit 1");
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertTrue(host.awaitRequest("GET", "/business/message/query/C301.json"));
        String query = Host.lastRequest("GET", "/business/message/query/C301.json").get("query").getAsString();
        assertTrue(query, query.contains("queryType=category") && query.contains("categoryId=31")
                && query.contains("type=1047"));
        Activity praxis = host.top();
        ListView rows = listIn(praxis.getWindow().getDecorView());
        assertTrue("the praxis card shows its title", host.waitUntil(() -> rowAt(rows, "Fraction drill") >= 0));
        host.snapshot("course-resources-praxis-praxis");
        // the card tapped picks its questions; the title bar's button hands them back through the chapters
        int card = rowAt(rows, "Fraction drill");
        rows.performItemClick(rows.getAdapter().getView(card, null, rows), card, rows.getAdapter().getItemId(card));
        host.click(R.id.title_right_btn);
        assertTrue("the chapters hand the pick back", host.waitUntil(() -> chapters.isFinishing()));
        Intent result = shadowOf(chapters).getResultIntent();
        ArrayList<String> ids = result.getStringArrayListExtra("selected_ids_out");
        assertEquals("[55]", String.valueOf(ids));
        assertEquals("[7301]", String.valueOf(result.getStringArrayListExtra("praxis_count_from_comprehensive")));
    }

    @Test
    public void courseMessageChapterPicked() {
        Host.useReplies(Host.replies("start"), Host.replies("course-resources-praxis"), Host.replies("course-resources-course-messages"));
        Host host = signInForPraxis();
        // a course message's chapter picker (Class 3A's course messages app, its list's "+": the form, with no chapter
        // saved, opens it at once): no version yet, so the course picker
        Activity messages = host.openGroupApp("Class 3A", "Course messages");
        host.click(messages.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> chapterPicker(host) != null));
        Activity picker = chapterPicker(host);
        assertTrue("the course picker opens", host.waitUntil(() -> host.top() != picker));
        Activity course = host.top();
        course.setResult(Activity.RESULT_OK, new Intent().putExtra("version_id", "V7").putExtra("version_name", "Edition A")
                .putExtra("grade_name", "Grade 3").putExtra("subject_id", "12").putExtra("subject_name", "Maths"));
        course.finish();
        assertTrue(host.awaitRequest("GET", "/business/course/query/version/V7.json"));
        ListView list = (ListView) picker.findViewById(R.id.list);
        assertTrue("the version's chapters listed", host.waitUntil(() -> rowAt(list, "Chapter 2 Shapes") >= 0));
        assertNotNull(Host.findText(picker.getWindow().getDecorView(), "Grade 3MathsEdition A"));
        host.snapshot("course-resources-praxis-chapter-picker");
        // another version, whose chapters are not known, no longer lists the first one's; picked back, they return
        for (String version : new String[]{"V8", "V7"}) {
            host.click(picker.findViewById(R.id.title_right_btn));
            assertTrue(host.waitUntil(() -> host.top() != picker));
            host.top().setResult(Activity.RESULT_OK, new Intent().putExtra("version_id", version));
            host.top().finish();
            assertTrue(host.awaitRequest("GET", "/business/course/query/version/" + version + ".json"));
            assertTrue(host.waitUntil(() -> (rowAt(list, "Chapter 2 Shapes") >= 0) == version.equals("V7")));
        }
        int at = rowAt(list, "Chapter 2 Shapes");
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertTrue(host.waitUntil(() -> picker.isFinishing()));
        String text = shadowOf(picker).getResultIntent().getStringExtra("text");
        assertTrue(text, text.contains("42") && text.contains("Chapter 2 Shapes"));
    }

    private static Activity chapterPicker(Host host) {
        for (Activity a : host.started()) {
            if (SelectChapterFragment.class.getName().equals(a.getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))) {
                return a;
            }
        }
        return null;
    }

    /** The lesson form's before-class "+". */
    private static View addButtonForPraxis(View v) {
        if (v.getId() == R.id.add_content && Integer.valueOf(R.id.before_class).equals(v.getTag(R.id.tag_id))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = addButtonForPraxis(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int rowAt(ListView list, String text) {
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }



    private static Host signInForPraxis() {
        String out = System.getProperty("course-resources-praxis.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void schoolCourseAddedFromTheResourcesCourseList() {
        Host.useReplies(Host.replies("start"), Host.replies("course-resources-school-courses"), Host.replies("course-resources"));
        Host host = new Host(new java.io.File("target/host-screens/course-resources-school-courses"));
        Activity add = schoolCourses(host);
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

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void schoolCourseRefusedLeavesTheSchoolListUsable() {
        Host.useReplies(Host.replies("start"), Host.replies("course-resources-school-courses"), Host.replies("course-resources"),
                Host.replies("course-resources-course-refused"));
        Host host = new Host(null);
        Activity add = schoolCourses(host);
        ListView list = (ListView) add.findViewById(R.id.list);
        int at = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getItemIdAtPosition(at));
        assertTrue(host.awaitRequest("POST", "/rest/course/add/myself.json"));
        assertTrue("the refusal is shown", host.waitUntil(() -> "The course is already yours".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue("the progress closes", host.waitUntil(() -> host.showingDialog() == null));
        assertFalse(add.isFinishing());
    }

    /** Signed in; my courses from the course resources' "change course", their "+": the school's courses. */
    private static Activity schoolCourses(Host host) {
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
        return add;
    }
}
