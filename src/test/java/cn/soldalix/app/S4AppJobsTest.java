package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.homework.HomeWorkSummaryFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.base.LoadingDialog;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

// Meetings (app 1040): a teacher publishes a meeting (title, attendees, times, room) from the
// app's publish button; each missing part is refused with its prompt. A fee (app 1265) published
// to a class's payer the same way. Homework statistics (workspace
// app 1173) open as the tab page with a page per tab of the reply; a tab's refused report leaves no "please wait".
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S4AppJobsTest {

    @Test
    public void publishMeeting() {
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("s14app4"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        Activity form = openPlus(host, "Class 3A", "Meetings");
        send(host);
        assertEquals(context.getString(R.string.meeting_name_empty_toast), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.meeting_title), "Parents meeting");
        send(host);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(context.getString(R.string.meeting_member)));

        host.click(R.id.member_item);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "[{\"userId\":\"9101\",\"name\":\"Tom Lin\"}]"));
        assertTrue(host.shows(context.getString(R.string.publish_notice_members_fmt, 1)));
        send(host);
        assertEquals(context.getString(R.string.meeting_start_time_toast), ShadowToast.getTextOfLatestToast());
        pickTime(host, R.id.start_time_item, 3600 * 1000L);
        pickTime(host, R.id.end_time_item, 2 * 3600 * 1000L);
        send(host);
        assertEquals(context.getString(R.string.meeting_address_empty_toast), ShadowToast.getTextOfLatestToast());
        host.click(R.id.address_time_item);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "{\"id\":12,\"name\":\"Room 5\"}"));
        assertTrue(host.shows("Room 5"));
        // the form's editor (the signature row, pref_item_a, holds another "text" field above it)
        host.type(lastText(form.findViewById(R.id.window).getRootView()), "Term plans");
        assertFalse(Host.journal().toString().contains("/business/message/add"));
        send(host);

        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        for (String part : new String[]{"\"type\":\"1040\"", "\"title\":\"Parents meeting\"", "\"content\":\"Term plans\"",
                "{\"userId\":9101,\"name\":\"Tom Lin\",\"status\":\"1\",\"type\":\"enroll\"}", "\"address\":\"Room 5\"", "\"addressId\":12", "\"groupNumber\":\"G101\""}) {
            assertTrue(part + " not in " + sent, sent.contains(part));
        }
        assertTrue("meeting form left open", form.isFinishing());
    }

    @Test
    public void publishFee() {
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("s14app"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // app 1265's publish button in a class (type "2")
        Activity form = openPlus(host, "Class 3A", "Class fees");
        send(host);
        assertEquals(context.getString(R.string.please_input_fmt, context.getString(R.string.payment_title)), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.publish_payment_title).findViewById(R.id.value), "Trip fee");
        send(host);
        assertEquals(context.getString(R.string.please_input_fmt, context.getString(R.string.payment_money)), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.publish_payment_money).findViewById(R.id.value), "35.5");
        send(host);
        assertEquals(context.getString(R.string.please_select_fmt, context.getString(R.string.publish_task_time)), ShadowToast.getTextOfLatestToast());
        host.click(R.id.end_time_item);
        DateHourPicker picker = (DateHourPicker) host.find(R.id.picker);
        picker.setDate(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        host.click(picker.findViewById(R.id.confirm));
        send(host);
        assertEquals(context.getString(R.string.please_select_fmt, context.getString(R.string.payment_target)), ShadowToast.getTextOfLatestToast());
        host.click(R.id.publish_payment_target);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "[{\"userId\":\"9101\",\"targetId\":\"9101\",\"name\":\"Tom Lin\"}]"));
        host.type(lastText(form.findViewById(R.id.window).getRootView()), "Bus and lunch");
        send(host);

        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        for (String part : new String[]{"\"type\":\"1265\"", "\"title\":\"Trip fee\"", "\"msgJson\":\"35.5\"", "\"type\":\"end\"",
                "\"targetId\":9101", "\"groupNumber\":\"G101\""}) {
            assertTrue(part + " not in " + sent, sent.contains(part));
        }
        assertTrue("fee form left open", form.isFinishing());
    }

    @Test
    public void homeworkStatisticsTabs() {
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("s14app"), Host.replies("s11app"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the class's app 1173 opens the tab page of type 1132 (ToolsMenuNavigator), a page per tab of the reply
        Activity stats = host.openGroupApp("Class 3A", "Homework stats");
        assertTrue("tab pages not made", host.waitUntil(() -> ((FragmentActivity) stats).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getChildFragmentManager().getFragments().stream().anyMatch(c -> c instanceof HomeWorkSummaryFragment))));
        assertTrue("tab page's report not asked", host.awaitRequest("GET", "/report/business/1132/G101"));
        // the first tab's report refused (S11AppJobsTest folded in): the refusal shows and no "please wait" stays over
        // the page (it was shown once the tabs came, with back disabled, and nothing closed it)
        assertTrue(host.waitUntil(() -> "Report not ready".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(host.shows("This term"));
        host.settle(600);
        assertFalse(host.showingDialog() instanceof LoadingDialog);

        // the server's refusal of the tabs is shown (back on the group's page, the entry tapped again)
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("s14app"),
                Host.replies("s4app-error"));
        nextApp(host, "Homework stats");
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1132/G101.json"));
        assertTrue("refusal not shown", host.awaitText("No report rights"));
    }

    /** Signed in, the app's entry on the group's page (from the home tab), then its list's "+": the form it opens. */
    static Activity openPlus(Host host, String group, String app) {
        return plus(host, host.openGroupApp(group, app));
    }

    /** From an app's list back to its group's page, then another app's entry there: the screen it opens. */
    static Activity nextApp(Host host, String app) {
        Activity list = host.top();
        list.onBackPressed();
        assertTrue(host.waitUntil(list::isFinishing));
        Activity page = host.top();
        host.tapRow(app);
        assertTrue("the entry " + app + " opened nothing", host.waitUntil(() -> host.top() != page));
        return host.top();
    }

    private static Activity plus(Host host, Activity list) {
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        return host.top();
    }

    /** Presses send as a person does, more than the form's one second after the last press. */
    static void send(Host host) {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        View image = host.find(R.id.title_right_img_btn);
        LeaveJobsTest.press(host, image != null && image.isShown() ? R.id.title_right_img_btn : R.id.title_right_btn);
    }

    /** The last field with the id "text" under the view. */
    static EditText lastText(View view) {
        EditText found = null;
        if (view.getId() == R.id.text && view instanceof EditText) {
            found = (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = lastText(((ViewGroup) view).getChildAt(i));
                found = e == null ? found : e;
            }
        }
        return found;
    }

    /** Opens the row's time picker, sets it this far from now and confirms. */
    static void pickTime(Host host, int row, long fromNow) {
        host.click(row);
        DateHourPicker picker = (DateHourPicker) host.find(R.id.date_picker);
        picker.setDate(new Date(System.currentTimeMillis() + fromNow));
        host.click(picker.findViewById(R.id.confirm));
    }
}
