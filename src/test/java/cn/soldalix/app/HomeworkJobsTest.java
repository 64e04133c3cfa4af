package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import app.homevisit.PublishHomeVisitsFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.PublishMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Homework (app 1002): a teacher publishes homework to a class from the app's publish button; then
// the class's home-visit form and an exam's results.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class HomeworkJobsTest {

    @Test
    public void publishHomeworkAndHomeVisitExamResults() {
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("s14app"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        Context context = RuntimeEnvironment.getApplication();
        // an exam message's card (1123) on the class's page (from the home tab): its results asked for the group
        S13AppJobsTest.tapCard(host, "8801");
        assertTrue("exam report not asked for the group", host.awaitRequest("GET", "/report/business/1123/G101"));
        while (host.top() != main) {
            Activity shown = host.top();
            shown.onBackPressed();
            assertTrue(host.waitUntil(shown::isFinishing));
        }

        Activity publish = S4AppJobsTest.openPlus(host, "Class 3A", "Homework tasks");
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.publish_homework_content_toast), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.text), "Exercises 1 to 5");
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.exam_select_subject_please), ShadowToast.getTextOfLatestToast());

        host.click(R.id.course_view);
        LeaveJobsTest.answerPicker(host, publish, new Intent().putExtra("category_id", "7").putExtra("category_name", "Maths"));
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.home_work_type_select_tips), ShadowToast.getTextOfLatestToast());
        host.click(R.id.category_view);
        LeaveJobsTest.answerPicker(host, publish, new Intent().putExtra("text", "{\"id\":3,\"name\":\"Written\",\"extension\":\"1002\"}"));
        assertTrue(host.shows("Written"));
        assertFalse(Host.journal().toString().contains("/business/message/add"));
        LeaveJobsTest.press(host, R.id.title_right_img_btn);

        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        for (String part : new String[]{"\"type\":\"1002\"", "\"title\":\"Maths\"", "\"categoryId\":7", "\"msgType\":\"1002\"",
                "\"content\":\"Exercises 1 to 5\"", "\\\"visibleField\\\":\\\"0\\\"", "\"groupNumber\":\"G101\""}) {
            assertTrue(part + " not in " + sent, sent.contains(part));
        }
        assertTrue("publish screen left open", publish.isFinishing());

        // Home visits (app 1260) publish through their own form, which asks for the school's
        // questions.
        Activity form = host.open(PublishMessage.createIntentWithMessageType(context, "101", "G101", "Class 3A", "2", "1260"));
        assertTrue(((FragmentActivity) form).getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof PublishHomeVisitsFragment);
        assertTrue("questions not asked", host.awaitRequest("GET", "/business/homevisit/list/question/301"));
        assertTrue(host.awaitText(context.getString(R.string.term_count_fmt, 2)));
    }
}
