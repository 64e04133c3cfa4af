package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.about.AboutAppFragment;
import app.todo.TodoProgressFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.fragment.CourseCategoryFragment;
import cn.soldalix.groups.ui.fragment.DictationContentMessageFragment;
import cn.soldalix.groups.ui.fragment.MyCourseListNewFragment;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.view.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

// A group app's "about" page from a school waiting for certification (Class 3A's app 10009 → the school's info →
// its app row); a to-do's progress (128901) from the home banner's message, its executor's "progress" action; a
// dictation (1208) of a course's chapter from Class 3A's dictation app, "select from course" (replies: start, app-about-to-do-progress-and-dictation).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class AppAboutToDoProgressAndDictationJobsTest {

    @Test
    public void anAppsAboutPageFromASchoolToCertify() {
        Host host = signIn();
        host.openGroupApp("Class 3A", "Certify classes");
        assertTrue(host.awaitRequest("GET", "/base/school/group/uncertified/200.json"));
        // a school (type 5) tapped: its info page, with the apps the group sync marked for "about" by their category
        host.tapRow("North School");
        assertTrue(host.awaitRequest("GET", "/base/school/G201.json"));
        assertTrue(host.awaitText("Homework"));
        press(host, Host.findText(host.top().getWindow().getDecorView(), "Homework"));
        assertTrue(host.waitUntil(() -> screen(host) instanceof AboutAppFragment));
        assertTrue(host.awaitText("Teachers set homework here and parents see it each evening."));
        assertEquals("Homework", ((TextView) host.top().findViewById(R.id.title_text)).getText().toString());
        host.snapshot("about-app");
    }

    @Test
    public void aToDosProgressFromTheHomeBanner() {
        Host host = signIn();
        Activity main = host.top();
        host.pressTab("home");
        assertTrue(host.awaitRequest("GET", "/base/media/list/school/cover"));
        ViewGroup pages = (ViewGroup) ((BannerView<?>) ReflectionHelpers.getField(homeFragment(main), "bannerView")).getChildAt(0);
        assertTrue(host.waitUntil(() -> pages.getChildCount() > 0));
        host.click(pages.getChildAt(0));
        assertNotNull("the message; in front: " + host.top(), host.await(ViewOfficalAccountMessage.class));
        // the executor's action on the to-do's bar opens the progress form
        String progress = host.top().getString(R.string.progress_fell_back);
        assertTrue(host.waitUntil(() -> Host.findText(host.top().getWindow().getDecorView(), progress) != null));
        press(host, Host.findText(host.top().getWindow().getDecorView(), progress));
        assertTrue(host.waitUntil(() -> screen(host) instanceof TodoProgressFragment));
        Activity form = host.top();
        assertTrue("no stored to-do", !form.isFinishing());
        PublishFromAppsJobsTest.send(host);
        assertEquals(form.getString(R.string.please_select_progress), ShadowToast.getTextOfLatestToast());
        host.click(R.id.category_item);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("json_string", "[{\"id\":61,\"name\":\"Half done\"}]"));
        assertTrue(host.shows("Half done"));
        PublishFromAppsJobsTest.send(host);
        assertEquals(form.getString(R.string.reply_footer_panel_hint_text), ShadowToast.getTextOfLatestToast());
        host.type((EditText) form.findViewById(R.id.text), "Shelves A to C done");
        host.snapshot("todo-progress");
        Host.clearJournal();
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/message/update").get("body").getAsString(),
                "\"id\":7501", "\"parentId\":7501", "\"content\":\"Shelves A to C done\"", "\"categoryId\":\"61\"");
        assertTrue("progress form left open", host.waitUntil(form::isFinishing));
    }

    @Test
    public void aDictationFromACoursesChapter() {
        Host host = signIn();
        // Class 3A's dictation app: "+" offers the in-class choices; "select from course" lists one's courses
        Activity list = host.openGroupApp("Class 3A", "Dictation");
        host.click(list.findViewById(R.id.title_right_img_btn));
        String fromCourse = host.top().getString(R.string.select_from_course);
        assertTrue(host.awaitText(fromCourse));
        press(host, Host.findText(host.showingDialog().getWindow().getDecorView(), fromCourse));
        assertTrue(host.waitUntil(() -> screen(host) instanceof MyCourseListNewFragment));
        // the course: its chapters; a chapter: its dictations; a dictation's detail button: its words, numbered
        host.tapRow("English");
        assertTrue(host.waitUntil(() -> screen(host) instanceof CourseCategoryFragment));
        host.tapRow("Unit 1");
        assertTrue(host.awaitRequest("GET", "/business/message/query/C501.json"));
        assertEquals("type=1208&categoryId=31&queryType=category",
                Host.lastRequest("GET", "/business/message/query/C501.json").get("query").getAsString());
        assertTrue(host.awaitText("Dictation of unit 1"));
        Activity resources = host.top();
        host.click((View) resources.findViewById(R.id.key).getParent());
        assertTrue(host.waitUntil(() -> screen(host) instanceof DictationContentMessageFragment));
        assertTrue(host.awaitText("2 banana"));
        assertTrue("the course's name under the title", host.shows("English"));
        host.snapshot("dictation");
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("app-about-to-do-progress-and-dictation"));
        Host host = new Host(new File("target/host-screens/app-about-to-do-progress-and-dictation"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    /** Presses the row that holds the label (the row, not its label, hears the tap). */
    private static void press(Host host, View label) {
        View v = label;
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        host.click(v);
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    private static Fragment homeFragment(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseHomeFragment) {
                return f;
            }
        }
        throw new AssertionError("no home tab");
    }
}
