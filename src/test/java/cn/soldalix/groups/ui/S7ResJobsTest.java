package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Resource card lists (ResourceCardAdapter): a course chapter's resources listed and one tapped to publish it; the
// resource library's resources listed and one tapped for its menu.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S7ResJobsTest {

    @Test
    public void courseChapterResourcesListedAndOnePublished() {
        Host.useReplies(Host.replies("start"), Host.replies("s7res"));
        Host host = signIn();
        // a courseware course picked in the course list: its chapters; a chapter tapped: its resources
        Activity chapters = host.open(NormalActivity.getCourseResourceIntent(host.top(), "101", "G101", "Class 3A", "2", "23",
                "C501", "Algebra", "1151", "courseware", null));
        ListView list = (ListView) chapters.findViewById(R.id.list);
        assertTrue("the chapters listed", host.waitUntil(() -> rowHolds(list, "Unit 1")));
        tapRow(list, "Unit 1");
        assertTrue(host.awaitRequest("GET", "/business/resource/courseresource/query.json"));
        Activity resources = host.top();
        ListView rows = listIn(resources.getWindow().getDecorView());
        assertTrue("the resources listed", host.waitUntil(() -> rowHolds(rows, "Slides for unit 1")));
        host.snapshot("s7res-course-resources");
        // a resource tapped: its menu's publish sends it to the class
        Host.clearJournal();
        tapRow(rows, "Slides for unit 1");
        Dialog menu = host.showingDialog();
        assertNotNull("the resource's menu", menu);
        host.click(Host.findText(menu.getWindow().getDecorView(), "Praxis publish"));
        assertTrue(host.awaitRequest("POST", "/business/resource/courseresource/publish.json"));
        String sent = Host.lastRequest("POST", "/business/resource/courseresource/publish.json").get("body").getAsString();
        assertTrue(sent, sent.contains("7001"));
    }

    @Test
    public void resourceLibraryListedAndItsMenuShown() {
        Host.useReplies(Host.replies("start"), Host.replies("s7res"));
        Host host = signIn();
        // my resource courses' chapter (MyResourceCourseListFragment): its resource library for the class
        Intent intent = ResourceLibMessage.createIntent(host.top(), "31", "Unit 1", "1072");
        ResourceLibMessage.setGroupNumber(intent, "G101");
        Activity lib = host.open(intent);
        assertTrue(host.awaitRequest("GET", "/business/resource/query.json"));
        ListView rows = listIn(lib.getWindow().getDecorView());
        assertTrue("the resources listed", host.waitUntil(() -> rowHolds(rows, "Slides for unit 1")));
        host.snapshot("s7res-library");
        // a resource tapped: its menu offers to publish it
        tapRow(rows, "Slides for unit 1");
        Dialog menu = host.showingDialog();
        assertNotNull("the resource's menu", menu);
        assertNotNull(Host.findText(menu.getWindow().getDecorView(), "Praxis publish"));
        host.snapshot("s7res-library-menu");
    }

    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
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
        String out = System.getProperty("s7res.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
