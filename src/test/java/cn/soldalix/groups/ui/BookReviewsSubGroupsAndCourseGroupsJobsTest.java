package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.CourseCreateApplyDetailFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs opened as their callers open them: a book's reviews from its detail; a school's groups from
// group management; a course's creation application agreed from its notice; an app's managers; a school address's search;
// a new course group's school and tag pickers.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class BookReviewsSubGroupsAndCourseGroupsJobsTest {

    @Test
    public void bookReviewsListed() {
        Host.useReplies(Host.replies("start"), Host.replies("class-apps-teams-reading-and-essay"), Host.replies("book-reviews-sub-groups-and-course-groups"));
        Host host = signIn();
        // the reading-task app (1189; Class 3A's page, its apps, the list's "+"): a book tapped opens its detail; its
        // reviews entry opens the review list
        Activity list0 = host.openGroupApp("Class 3A", "Reading task");
        host.click(list0.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list0));
        Activity books = host.top();
        ListView list = ((MGSwipeRefreshListView) books.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue("the book listed", host.waitUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()));
        int at = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/book/review/hottest/88.json"));
        assertTrue(host.waitUntil(() -> host.top() != books));
        Activity detail = host.top();
        String more = detail.getString(R.string.view_more_book_comment);
        // the entry is the list's last row, below the book's details (scrolled to)
        ListView rows = listIn(detail.getWindow().getDecorView());
        View entry = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.item);
        assertTrue("the entry offers more reviews", host.waitUntil(() -> more.equals(((TextView) entry.findViewById(R.id.key)).getText().toString())));
        host.snapshot("book-reviews-sub-groups-and-course-groups-book");
        host.click(entry);
        assertTrue(host.waitUntil(() -> host.top() != detail));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/book/review/88.json"));
        ListView reviews = listIn(host.top().getWindow().getDecorView());
        assertTrue("the review listed", host.waitUntil(() -> rowHolds(reviews, "A fine book")));
        host.snapshot("book-reviews-sub-groups-and-course-groups-reviews");
    }

    @Test
    public void subGroupsApplicationManagersAndAddresses() {
        Host.useReplies(Host.replies("start"), Host.replies("book-reviews-sub-groups-and-course-groups"), Host.replies("class-apps-notices"));
        Host host = signIn();
        Activity main = host.top();
        // the Me tab's "manage groups": the schools listed; a school tapped lists its groups (drag-sorted like the schools)
        host.pressTab("me");
        host.click(R.id.group_manger_layout);
        assertTrue(host.waitUntil(() -> host.shows("Elm school")));
        Activity schools = host.top();
        assertTrue("only schools at the top", !host.shows("Music club"));
        RecyclerView rows = recyclerIn(schools.getWindow().getDecorView());
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Host.findText(rows.getChildAt(i), "Elm school") != null) {
                host.click(rows.getChildAt(i));
                break;
            }
        }
        assertTrue("the school's groups", host.waitUntil(() -> host.top() != schools && host.shows("Music club")));
        assertTrue(!host.shows("Elm school"));
        host.snapshot("book-reviews-sub-groups-and-course-groups-subgroups");

        // a notice "a course waits for approval" in Class 3A's notices (its page's apps): the application shown, agreed
        while (host.top() != main) {
            host.top().finish();
            host.settle(200);
        }
        host.openGroupApp("Class 3A", "Notices");
        host.tapRow("Course application");
        assertTrue(host.waitUntil(() -> CourseCreateApplyDetailFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        Activity apply = host.top();
        assertTrue(host.awaitRequest("GET", "/business/course/query/application/777.json"));
        assertTrue("the course applied for", host.waitUntil(() -> host.shows("Elm school")));
        host.snapshot("book-reviews-sub-groups-and-course-groups-course-apply");
        host.click(R.id.agree);
        assertTrue(host.awaitRequest("POST", "/business/course/approve.json"));
        String sent = Host.lastRequest("POST", "/business/course/approve.json").get("body").getAsString();
        assertTrue(sent, sent.contains("777") && sent.contains("\"isAudit\":2"));
        assertTrue("the agreed application closes", host.waitUntil(() -> apply.isFinishing()));

        // a school app's managers (as a work summary's "managers" opens them): asked by the school and the app type
        host.open(NormalActivity.createAppManagerIntent(schools, "103", "S103", null, "5", "To-do", "1289"));
        assertTrue(host.awaitRequest("GET", "/base/app/admin/900/1289.json"));
        assertTrue("the app's manager listed", host.waitUntil(() -> host.shows("Wang Fang")));

        // a school's sign-in addresses (school info's "addresses"): its manager's "+" opens the address search
        Activity addresses = host.open(NormalActivity.newSchoolAddressIntent(schools, "S103"));
        host.click(R.id.title_right_img_btn);
        host.answerPermissions(true);
        assertTrue("the address search, titled as the school's address", host.waitUntil(() -> host.top() != addresses
                && host.top().findViewById(R.id.text) instanceof EditText
                && addresses.getString(R.string.school_address).equals(String.valueOf(((EditText) host.top().findViewById(R.id.text)).getHint()))));
    }

    @Test
    public void courseGroupSchoolAndTagsPicked() {
        Host.useReplies(Host.replies("start"), Host.replies("book-reviews-sub-groups-and-course-groups"));
        Host host = signIn();
        // a new course group (as the add-group entry's "course group" opens it): its school picked, then its grade tag
        Activity form = host.open(NormalActivity.newCreateCourseGroupIntent(host.top()));
        host.click(R.id.group_attribute_layout);
        assertTrue(host.awaitRequest("GET", "/base/school/joined.json"));
        assertTrue(host.waitUntil(() -> host.top() != form));
        ListView schools = listIn(host.top().getWindow().getDecorView());
        assertTrue("the schools listed", host.waitUntil(() -> rowHolds(schools, "Oak school")));
        int at = schools.getHeaderViewsCount();
        schools.performItemClick(schools.getAdapter().getView(at, null, schools), at, schools.getAdapter().getItemId(at));
        assertTrue("the school shows on the form", host.waitUntil(() -> host.top() == form && host.shows("Oak school  Primary")));

        host.click(R.id.course_group_add_rang_layout);
        assertTrue(host.awaitRequest("GET", "/business/course/query/subscribe/range.json"));
        assertTrue("the grades offered", host.waitUntil(() -> host.top() != form && host.shows("Grade 7")));
        Activity tags = host.top();
        host.snapshot("book-reviews-sub-groups-and-course-groups-course-tags");
        host.click(Host.findText(tags.getWindow().getDecorView(), "Grade 7"));
        host.click(R.id.title_right_img_btn);
        assertTrue("the grade shows on the form", host.waitUntil(() -> host.top() == form && host.shows("Grade 7")));
    }

    private static boolean rowHolds(ListView list, String text) {
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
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

    private static RecyclerView recyclerIn(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = recyclerIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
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
        String out = System.getProperty("book-reviews-sub-groups-and-course-groups.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
