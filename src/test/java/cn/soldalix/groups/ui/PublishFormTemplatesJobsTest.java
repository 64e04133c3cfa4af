package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.publishentry.PublishEnterAuditListFragment;
import cn.soldalix.architecture.publishentry.PublishEnterAuditStateListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.PeriodInfo;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import app.renmebex.PublishRenmeBexFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

// Publish forms' templates, times and entries (replies: start, then publish-form-templates), opened as a member of Class 3A opens them.
//
// The publish forms' layouts (replies: start, then publish-form-templates, the group's apps), opened as a member of Class 3A.
//
// Publish forms' layouts (replies: start, then publish-form-templates, the group's apps), opened as a member of Class 3A.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class PublishFormTemplatesJobsTest {
    private Host host;
    private Context context;

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void noticeSavedAsTemplateAndSentWithItsTimes() {
        // the notice app's list (1006) in the group, its "+": the school has screens (count 2), so the time rows show
        Fragment form = openForm("1006");
        View root = form.getView();
        assertTrue(host.awaitRequest("GET", "/rest/vscreen/count.json"));
        assertTrue(host.waitUntil(() -> root.findViewById(R.id.start_time).isShown()));
        host.type((EditText) root.findViewById(R.id.notice_title), "Sports day");
        host.type((EditText) root.findViewById(R.id.text), "Bring water");
        // saved as a template (type 2) from its labelled row, then the template count is asked again
        TextView save = (TextView) root.findViewById(R.id.save_template);
        assertTrue(save.isShown() && save.getText().length() > 0);
        Host.clearJournal();
        host.click(save);
        assertTrue(host.awaitRequest("POST", "/business/message/modify/template"));
        JsonObject template = body("/business/message/modify/template").getAsJsonObject("template");
        assertEquals("1006", template.get("appType").getAsString());
        assertEquals(2, template.get("type").getAsInt());
        assertEquals("Sports day", template.getAsJsonObject("message").get("title").getAsString());
        assertTrue(host.awaitRequest("GET", "/business/message/query/template/count"));
        assertEquals(context.getString(R.string.action_successful), ShadowToast.getTextOfLatestToast());
        // one time alone is refused; the end must come after the start (its picker opens on the start)
        DateHourPicker picker = (DateHourPicker) root.findViewById(R.id.date_picker);
        host.click(root.findViewById(R.id.start_time));
        pick(picker, 9);
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.meeting_end_time_toast), ShadowToast.getTextOfLatestToast());
        host.click(root.findViewById(R.id.end_time));
        host.click(picker.findViewById(R.id.confirm));
        assertEquals(context.getString(R.string.meeting_end_before_start_toast), ShadowToast.getTextOfLatestToast());
        pick(picker, 11);
        host.snapshot("publish-form-templates-notice-times");
        assertNull("nothing sent yet", Host.lastRequest("POST", "/business/message/add"));
        host.settle(1100); // the send button takes one press a second
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = body("/business/message/add").getAsJsonObject("message");
        assertEquals("Sports day", sent.get("title").getAsString());
        JsonArray times = sent.getAsJsonArray("times");
        assertEquals(2, times.size());
        assertEquals("start", times.get(0).getAsJsonObject().get("type").getAsString());
        assertNotNull(times.get(0).getAsJsonObject().get("setTime"));
        assertEquals("end", times.get(1).getAsJsonObject().get("type").getAsString());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void courseLiveAndPaymentBackSentAndAFormsLastEntriesEndTheList() {
        // the course message app's list (1030) in the class, its "+": text asked for, then sent as a course message
        Fragment form = openForm("1030");
        Activity screen = host.top();
        host.click(form.getView().findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.publish_message_err_empty_content), ShadowToast.getTextOfLatestToast());
        host.type((EditText) form.getView().findViewById(R.id.text), "Chapter 3 slides");
        host.snapshot("publish-form-templates-course-message");
        host.settle(1100); // the send button takes one press a second
        host.click(form.getView().findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = body("/business/message/add").getAsJsonObject("message");
        assertEquals("1030", sent.get("type").getAsString());
        assertEquals("Chapter 3 slides", sent.get("content").getAsString());
        assertTrue(host.waitUntil(screen::isFinishing));
        // the live app (1021): its name, then its start asked for; sent with both times as dates, as its card reads them
        Fragment live = openForm("1021");
        View root = live.getView();
        DateHourPicker picker = (DateHourPicker) root.findViewById(R.id.date_picker);
        assertTrue("no picker open", !picker.isShown() && root.findViewById(R.id.live_title).isShown());
        View bar = root.findViewById(R.id.options);
        assertTrue("no picture, record, file or apps button", !bar.findViewById(R.id.pick_image).isShown()
                && !bar.findViewById(R.id.record).isShown() && !bar.findViewById(R.id.file).isShown()
                && !bar.findViewById(R.id.apps).isShown() && bar.findViewById(R.id.face).isShown());
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.live_name_empty_toast), ShadowToast.getTextOfLatestToast());
        host.type((EditText) root.findViewById(R.id.live_title), "Open class");
        host.settle(1100);
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.meeting_start_time_toast), ShadowToast.getTextOfLatestToast());
        host.click(root.findViewById(R.id.start_time_item));
        assertTrue(picker.isShown());
        pick(picker, 9);
        host.click(root.findViewById(R.id.end_time_item));
        pick(picker, 11);
        host.snapshot("publish-form-templates-live");
        host.settle(1100);
        Host.clearJournal();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        sent = body("/business/message/add").getAsJsonObject("message");
        assertEquals("1021", sent.get("type").getAsString());
        PeriodInfo period = PeriodInfo.parseJson(sent.get("extension").getAsString());
        assertEquals("Open class", period.getName());
        assertNotNull(period.getBeginTime(), TimeFormatUtil.parseGmtTime(context, period.getBeginTime()));
        assertTrue(TimeFormatUtil.parseGmtTime(context, period.getEndTime())
                .after(TimeFormatUtil.parseGmtTime(context, period.getBeginTime())));
        // payment back (1081): the client asked for first; client, contract and payer picked, the amount typed, sent
        Fragment pay = openForm("1081");
        root = pay.getView();
        screen = host.top();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.please_select_fmt_toast, context.getString(R.string.publish_sign_client)),
                ShadowToast.getTextOfLatestToast());
        pickFor(root.findViewById(R.id.crm_client_item), "{\"id\":7001,\"name\":\"Hill School\"}");
        pickFor(root.findViewById(R.id.crm_contract_item), "{\"id\":8001,\"name\":\"Service 2026\",\"extension\":\"\",\"amount\":100.0}");
        pickFor(root.findViewById(R.id.crm_back_pay_person_item), "{\"userId\":\"9002\",\"name\":\"Zhao Min\",\"userType\":\"2\"}");
        host.type((EditText) root.findViewById(R.id.back_amount), "40");
        assertTrue(host.shows("Hill School") && host.shows("Service 2026") && host.shows("Zhao Min"));
        host.snapshot("publish-form-templates-payment-back");
        Host.clearJournal();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        sent = body("/business/message/add").getAsJsonObject("message");
        assertEquals("1081", sent.get("type").getAsString());
        JsonObject backpay = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject().getAsJsonObject("backpay");
        assertEquals(7001, backpay.get("clientId").getAsLong());
        assertEquals(8001, backpay.get("contractId").getAsLong());
        assertEquals(40.0, backpay.get("receivableAmount").getAsDouble(), 0.001);
        assertEquals("9002", sent.getAsJsonArray("toUsers").get(0).getAsJsonObject().get("userId").getAsString());
        assertTrue(host.waitUntil(screen::isFinishing));
        // a form's entries in one state: one's own form (1055) tapped among Class 3A's cards (from the main screen,
        // the page's first pane), its state "Waiting" tapped (PublishEnterAuditStateListFragment): the last page shows the end
        Host.useReplies(Host.replies("start"), Host.replies("publish-form-templates"), Host.replies("publish-form-templates-audit"));
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(100);
        }
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity page = host.await(OEMMainActivity.class);
        assertTrue(host.awaitText("Apps"));
        View pane = Host.findText(page.getWindow().getDecorView(), "Apps");
        while (!(((View) pane.getParent()).getParent() instanceof TabLayout)) {
            pane = (View) pane.getParent();
        }
        host.click(((ViewGroup) pane.getParent()).getChildAt(0));
        assertTrue(host.waitUntil(() -> MistakeBookPraisesPatrolAndBookReviewJobsTest.cards(page.getWindow().getDecorView(), "5501") != null));
        ListView cards = MistakeBookPraisesPatrolAndBookReviewJobsTest.cards(page.getWindow().getDecorView(), "5501");
        cards.performItemClick(null, MistakeBookPraisesPatrolAndBookReviewJobsTest.cardAt(cards, "5501"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PublishEnterAuditStateListFragment));
        assertTrue(host.awaitText("Waiting"));
        host.tapRow("Waiting");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishEnterAuditListFragment));
        Activity entries = host.top();
        assertTrue(host.awaitRequest("GET", "/business/activity/participant/list"));
        assertTrue(host.awaitText("Tom Li"));
        View footer = Host.findText(entries.getWindow().getDecorView(), context.getString(R.string.load_to_end));
        assertTrue("the list's end shows", footer != null && footer.isShown());
        assertNull(Host.findText(entries.getWindow().getDecorView(), context.getString(R.string.load_more)));
        host.snapshot("publish-form-templates-audit-entries");
    }

    /** Taps the row; the picker it opens hands back this "text" and closes. */
    private void pickFor(View row, String text) {
        Activity form = host.top();
        host.click(row);
        assertTrue(host.waitUntil(() -> host.top() != form));
        Activity picker = host.top();
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("text", text));
        picker.finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
    }

    /** Sets the open picker to tomorrow at this hour and confirms it; the picker closes and the row shows it. */
    private void pick(DateHourPicker picker, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        picker.setDate(c.getTime());
        host.click(picker.findViewById(R.id.confirm));
        assertTrue(host.waitUntil(() -> !picker.isShown()));
    }

    private Fragment openForm(String type) {
        boolean first = host == null;
        if (first) {
            Host.useReplies(Host.replies("start"), Host.replies("publish-form-templates"));
            host = new Host(null);
            assertNotNull(host.signInToMain("13800000001", "secret1"));
            context = RuntimeEnvironment.getApplication();
        }
        // each app from the main screen (Class 3A's page), the later ones after going back to it
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(100);
        }
        Activity list = host.openGroupApp("Class 3A", "App" + type);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen() != null && screen().getView() != null));
        return screen();
    }

    private JsonObject body(String path) {
        return new JsonParser().parse(Host.lastRequest("POST", path).get("body").getAsString()).getAsJsonObject();
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void schoolNoticeHidesItsBarButtonsAndSavesATemplate() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-form-templates"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // the school notice app's list (1016), its "+"
        Activity list = host.open(ToolsMenuNavigator.getInstance(context).buildIntent(SearchMessageFragment.class, null,
                "App1016", "Class 3A", "101", "1016", "G101", "2", false));
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && form(host) != null && form(host).getView() != null));
        View root = form(host).getView();
        assertTrue("no picker open", !root.findViewById(R.id.date_picker).isShown());
        // the form hides the bar's face, @ and record buttons (no loose copies take the hiding)
        View bar = root.findViewById(R.id.options);
        assertTrue(bar.isShown() && bar.findViewById(R.id.pick_image).isShown());
        for (int id : new int[] {R.id.face, R.id.at, R.id.record}) {
            assertTrue("bar button shown", root.findViewById(id).getParent() != root && !bar.findViewById(id).isShown());
        }
        host.type((EditText) root.findViewById(R.id.title), "Fire drill");
        host.type((EditText) root.findViewById(R.id.text), "At ten");
        // the save-template row carries its label; pressed, the template (type 2) goes out
        TextView save = (TextView) root.findViewById(R.id.save_template);
        assertTrue(save.isShown() && save.getText().length() > 0);
        host.snapshot("publish-form-templates-school-notice");
        Host.clearJournal();
        host.click(save);
        assertTrue(host.awaitRequest("POST", "/business/message/modify/template"));
        JsonObject template = new JsonParser().parse(Host.lastRequest("POST", "/business/message/modify/template")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("template");
        assertEquals("1016", template.get("appType").getAsString());
        assertEquals(2, template.get("type").getAsInt());
        assertEquals("Fire drill", template.getAsJsonObject("message").get("title").getAsString());
        // the important task's form (1290): its rows, then the text, the message bar below them all
        Activity task = host.open(PublishRenmeBexFragment.newIntent(host.top(), "101", "G101", "Class 3A", "2", "1290"));
        host.snapshot("publish-form-templates-important-task");
        int[] month = new int[2], text = new int[2], options = new int[2];
        task.findViewById(R.id.month_item).getLocationOnScreen(month);
        task.findViewById(R.id.text).getLocationOnScreen(text);
        task.findViewById(R.id.options).getLocationOnScreen(options);
        assertTrue(month[1] < text[1] && text[1] < options[1] && task.findViewById(R.id.options).isShown());
    }

    private static Fragment form(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void formsOpenWithoutPickerAndHideTheirBarButtons() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-form-templates"));
        Host host = new Host(new File("target/publish-form-templates-layouts"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the meeting form (1040): its date picker opens only from a time row
        View meeting = open(host, "1040");
        assertTrue("picker open", !meeting.findViewById(R.id.date_picker).isShown());
        host.snapshot("publish-form-templates-layouts-meeting");
        host.click(meeting.findViewById(R.id.start_time_item));
        assertTrue(host.waitUntil(() -> meeting.findViewById(R.id.date_picker).isShown()));
        host.top().finish();
        host.settle(300);
        // the to-do list's form (1289) opens without its picker too, and hides the bar's own visual range button (no loose copy takes the hiding)
        View todo = open(host, "1289");
        View bar = todo.findViewById(R.id.options);
        host.snapshot("publish-form-templates-layouts-todo");
        assertTrue(bar.isShown() && bar.findViewById(R.id.pick_image).isShown() && !todo.findViewById(R.id.date_picker).isShown());
        assertTrue(todo.findViewById(R.id.visual_range).getParent() == bar && !bar.findViewById(R.id.visual_range).isShown());
    }

    private static View open(Host host, String type) {
        host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", type));
        assertTrue(host.waitUntil(() -> form(host) != null && form(host).getView() != null));
        return form(host).getView();
    }
}
