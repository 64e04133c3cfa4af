package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

// Leave (app 1235): a teacher of a function group (type "1") fills the leave form, goes on to the
// approvers that the group's rules give and sends the leave for approval; a teacher of a class
// (type "2") sends it from the form.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class LeaveJobsTest {

    @Test
    public void askLeave() {
        Host.useReplies(Host.replies("start"), Host.replies("app-leave"), Host.replies("class-apps-leave-homework-and-fees"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        Activity form = PublishFromAppsJobsTest.openPlus(host, "Teachers office", "Leave requests");
        press(host, R.id.title_right_btn);
        assertTrue("no leave type refused", ShadowToast.getTextOfLatestToast().contains(context.getString(R.string.approval_type_title)));

        // The member picker (GroupMembers) can't open yet (its layout): its answer is given as it returns it.
        ((FragmentActivity) form).getSupportFragmentManager().findFragmentById(R.id.content_frame).onActivityResult(302,
                Activity.RESULT_OK, new Intent().putExtra("text", "{\"id\":9001,\"userId\":\"9001\",\"name\":\"Lin Wei\"}"));
        host.click(R.id.approval_type_view);
        answerPicker(host, form, new Intent().putExtra("category_name", "{\"id\":41,\"name\":\"Sick leave\",\"status\":\"1\"}"));
        host.click(R.id.start_time_item);
        host.click(R.id.confirm);
        host.click(R.id.end_time_item);
        host.click(R.id.confirm);
        assertEquals(context.getString(R.string.meeting_end_before_start_toast), ShadowToast.getTextOfLatestToast());
        DateHourPicker picker = (DateHourPicker) host.find(R.id.date_picker);
        picker.setDate(new Date(picker.getDate().getTime() + 2 * 3600 * 1000L));
        host.click(R.id.confirm);
        host.type((EditText) host.find(R.id.text), "Fever");
        press(host, R.id.title_right_btn);

        assertTrue("approvers not asked", host.awaitRequest("GET", "/rest/teacher/leave/approver/query"));
        Activity approvers = host.top();
        assertNotSame(form, approvers);
        assertTrue(host.shows("Principal Wu"));
        Host.useReplies(Host.replies("start"), Host.replies("app-leave"), Host.replies("app-leave-error"));
        host.click(R.id.title_right_img_btn);
        assertTrue("server's refusal not shown", host.awaitText("Leave days used up"));
        assertFalse(approvers.isFinishing());

        Host.useReplies(Host.replies("start"), Host.replies("app-leave"), Host.replies("leave-apps"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        for (String part : new String[]{"\"type\":\"1330\"", "\"leaveFlag\":\"3\"", "Sick leave", "Fever", "\"userName\":\"Lin Wei\"",
                "\"type\":\"start\"", "\"type\":\"end\"", "{\"userId\":9005,\"name\":\"Principal Wu\",\"type\":\"to\"}"}) {
            assertTrue(part + " not in " + sent, sent.contains(part));
        }
        assertTrue("form left open", host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return form.isFinishing() && approvers.isFinishing();
            }
        }));

        // A teacher of a class (type "2") sends the leave straight from the form (back to the main screen, then
        // Class 3A → Apps → Leave requests → "+").
        for (int i = 0; i < 5 && host.top().getClass() != host.mainClass(); i++) {
            host.top().onBackPressed();
            host.settle(200);
        }
        Activity classForm = PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Leave requests");
        host.click(R.id.approval_type_view);
        answerPicker(host, classForm, new Intent().putExtra("text", "{\"id\":51,\"name\":\"Personal leave\"}"));
        press(host, R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.teacher_leave_toast), ShadowToast.getTextOfLatestToast());
        host.click(R.id.start_time_item);
        host.click(R.id.confirm);
        host.click(R.id.end_time_item);
        picker = (DateHourPicker) host.find(R.id.date_picker);
        picker.setDate(new Date(picker.getDate().getTime() + 24 * 3600 * 1000L));
        host.click(R.id.confirm);
        host.type((EditText) host.find(R.id.text), "Family matter");
        Host.clearJournal();
        press(host, R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        for (String part : new String[]{"\"type\":\"1330\"", "\"leaveFlag\":\"2\"", "\"title\":\"Personal leave\"", "\"categoryId\":51",
                "\"content\":\"Family matter\"", "\"type\":\"start\"", "\"type\":\"end\"", "\"groupNumber\":\"G101\""}) {
            assertTrue(part + " not in " + sent, sent.contains(part));
        }
        // its health record is the person asked for by default, the signed-in teacher (user 9001)
        String record = JsonParser.parseString(sent).getAsJsonObject().getAsJsonObject("message")
                .getAsJsonObject("table").getAsJsonArray("data").get(0).getAsString();
        assertEquals(record, 9001L, JsonParser.parseString(record).getAsJsonObject().get("userId").getAsLong());
        assertTrue("class form left open", classForm.isFinishing());
    }

    /** A class's leave form (Class 3A → Apps → Leave requests → "+"): the type tapped in its picker comes back and is sent. */
    @Test
    public void typeTappedInItsPicker() {
        Host.useReplies(Host.replies("start"), Host.replies("app-leave"), Host.replies("leave-apps"), Host.replies("leave-send"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity form = PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Leave requests");
        host.click(R.id.approval_type_view);
        assertTrue("no type picker", host.waitUntil(() -> host.top() != form));
        host.tapRow("Annual leave");
        assertTrue("the type didn't come back", host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("Annual leave"));
        host.click(R.id.start_time_item);
        host.click(R.id.confirm);
        host.click(R.id.end_time_item);
        DateHourPicker picker = (DateHourPicker) host.find(R.id.date_picker);
        picker.setDate(new Date(picker.getDate().getTime() + 24 * 3600 * 1000L));
        host.click(R.id.confirm);
        host.type((EditText) host.find(R.id.text), "Family trip");
        Host.clearJournal();
        press(host, R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        for (String part : new String[]{"\"title\":\"Annual leave\"", "\"categoryId\":61", "\"content\":\"Family trip\""}) {
            assertTrue(part + " not in " + sent, sent.contains(part));
        }
    }

    /** Presses a button of the form once its cover (opacity_view), if shown, is tapped away. */
    static void press(Host host, int id) {
        View cover = host.find(R.id.opacity_view);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            host.click(cover);
        }
        host.click(id);
        host.settle(1000);
    }

    /** Answers the picker that the form opened as a person picking a row would. */
    static void answerPicker(Host host, Activity caller, Intent data) {
        Activity picker = host.top();
        assertNotSame("no picker opened", caller, picker);
        picker.setResult(Activity.RESULT_OK, data);
        picker.finish();
        host.settle(300);
    }
}
