package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.architecture.maintenance_worksheet.ChooseMaintenanceProjectFragment;
import cn.soldalix.architecture.publishentry.PublishEnterSelectMessageFragment;
import cn.soldalix.architecture.relay.CommitRelayFragment;
import cn.soldalix.architecture.third_login.BindingThirdPartAcctFragment;
import cn.soldalix.architecture.viot.AddSimpleVIotFragment;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Jobs opened as their callers open them, against the stand-in (replies publishing-and-school-lists).
// A phone-sized window: the exchange page's flat layout gives its prize grid room only at a phone's height.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class PublishingAndSchoolListsJobsTest {

    private Host host;
    private Context context;
    private boolean appsSeen;

    @Test
    public void publishingJobs() {
        Activity main = signIn();
        placeReservationAndMaintenanceAskForTheirRows(main);
        prizeExchangeForAPickedStudent(main);
        relayAndFormEntry(main);
        liveAndVideoMeetingAskForNameAndTime(main);
    }

    @Test
    public void schoolListsAndPickers() {
        Activity main = signIn();
        iotDevicesAndPushGradePicker(main);
        institutionColumnFilledIn(main);
        weChatLoginBoundToAnAccount(main);
    }

    @Test
    public void maintenancePastDateRefusedIsNotKept() {
        Activity main = signIn();
        // app 1302 "+": a past date confirmed is refused and the picker cancelled; the worksheet still asks for its date
        openPlus("Repair worksheet");
        assertTrue(host.awaitRequest("GET", "/thirdparty/baiYingController/getRepairType"));
        host.type((EditText) field(R.id.text), "The tap in room 2 leaks");
        host.click(field(R.id.project_item));
        assertTrue(host.awaitText("Leaking tap"));
        tapRow("Leaking tap");
        DatePicker picker = (DatePicker) field(R.id.date_picker);
        host.click(field(R.id.date_item));
        picker.setDate(new Date(System.currentTimeMillis() - 2 * 86400000L));
        host.click(picker.findViewById(R.id.confirm));
        assertEquals(context.getString(R.string.time_before_now_toast), ShadowToast.getTextOfLatestToast());
        host.click(picker.findViewById(R.id.cancel));
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.up_door_date), ShadowToast.getTextOfLatestToast());
    }

    /** Closes what an earlier job left open, back to the main screen, and clears the stand-in's journal. */
    private void closeAll(Activity main) {
        while (host.top() != null && host.top() != main) {
            host.top().finish();
            host.settle(300);
        }
        Host.clearJournal();
    }

    private void placeReservationAndMaintenanceAskForTheirRows(Activity main) {
        closeAll(main);

        // app 1212 "+": the place type comes from the place-type picker; nothing chosen is refused
        openPlus("Place reservation");
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.teacher_leave_type_title), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.place_type_item));
        assertTrue(host.awaitRequest("GET", "/base/category/queryByType.json"));
        tapRow("Gym");
        host.settle(500);
        assertEquals("Gym", ((TextView) field(R.id.place_type_item).findViewById(R.id.value)).getText().toString());
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.crux_date_title), ShadowToast.getTextOfLatestToast());
        closeAll(main);

        // app 1302 "+": the repair projects listed from the stand-in, the picked one shown on the row
        openPlus("Repair worksheet");
        assertTrue(host.awaitRequest("GET", "/thirdparty/baiYingController/getRepairType"));
        pressSend();
        assertEquals(context.getString(R.string.publish_message_err_empty_content), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.text), "The tap in room 2 leaks");
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.publish_group_evaluate_remark_category),
                ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.project_item));
        assertTrue(host.awaitRequest("GET", "/thirdparty/baiYingController/getRepairType"));
        // the heading row of a group (Plumbing) is no project: tapped, the picker stays open
        assertTrue(host.awaitText("Leaking tap"));
        host.click(recycler(host.top().getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView);
        host.settle(500);
        assertTrue(screen() instanceof ChooseMaintenanceProjectFragment);
        tapRow("Leaking tap");
        host.settle(500);
        assertEquals("Leaking tap", ((TextView) field(R.id.project_item).findViewById(R.id.value)).getText().toString());
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.up_door_date), ShadowToast.getTextOfLatestToast());
    }

    private void prizeExchangeForAPickedStudent(Activity main) {
        closeAll(main);
        // app 1141 "+": the class's students, then the prizes for the one tapped; count and prize are asked for
        openPlus("Prize exchange");
        assertTrue(host.awaitRequest("GET", "/business/evaluation/list/child/G101"));
        tapRow("Tom Li");
        assertTrue(host.awaitRequest("GET", "/business/prize/list"));
        assertEquals("schoolId=77&groupId=G101&userId=601", Host.lastRequest("GET", "/business/prize/list").get("query").getAsString());
        assertTrue(host.awaitText(context.getString(R.string.user_overplus_score, "Tom Li", 25)));
        pressSend();
        assertEquals(context.getString(R.string.select_prize_empty_hint), ShadowToast.getTextOfLatestToast());
        EditText count = (EditText) field(R.id.exchange_count_item).findViewById(R.id.value);
        host.type(count, "0");
        tapRow("Notebook");
        pressSend();
        assertEquals(context.getString(R.string.select_count_empty_hint), ShadowToast.getTextOfLatestToast());
        host.type(count, "2");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1141", sent.get("type").getAsString());
        JsonObject exchange = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject();
        assertEquals("2", exchange.get("count").getAsString());
        assertEquals(3, exchange.get("prizeId").getAsInt());
        assertEquals("601", exchange.get("userId").getAsString());
    }

    private void relayAndFormEntry(Activity main) {
        closeAll(main);
        // app 1257 "+": a plain relay needs its text, then goes out as type 1257, kind 1, entries visible
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1257"));
        pressSend();
        assertEquals(context.getString(R.string.publish_message_err_empty_content), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.text), "Who joins the clean-up?");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1257", sent.get("type").getAsString());
        assertEquals("1", sent.get("msgType").getAsString());
        assertEquals("1", sent.get("remark").getAsString());

        // an unread plain relay tapped (MessageClickHandler 1257): the entry goes under the relay
        Host.clearJournal();
        ParameterEntity relay = ParameterEntity.builder().type("2").groupNumber("G101").groupId("101")
                .groupName("Class 3A").msgId("7001").msgType("1").content("Who joins the clean-up?").build();
        host.open(CommitRelayFragment.newIntent(main, relay));
        host.type((EditText) field(R.id.text), "Me");
        pressSend();
        JsonObject entry = sent();
        assertEquals("125701", entry.get("type").getAsString());
        assertEquals(7001L, entry.get("parentId").getAsLong());
        closeAll(main);

        // app 1055 "+": a form asks for its title, then its end time; its fields row opens the field picker
        openPlus("Form entry");
        pressSend();
        assertEquals(context.getString(R.string.publish_school_dll_err_empty_title), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.publish_enter_title).findViewById(R.id.value), "Trip sign-up");
        pressSend();
        assertEquals(context.getString(R.string.meeting_end_time_toast), ShadowToast.getTextOfLatestToast());
        // an end time picked for tomorrow, then a start the day after: the start is refused
        DateHourPicker picker = (DateHourPicker) field(R.id.date_picker);
        host.click(field(R.id.publish_enter_date));
        picker.setDate(new Date(System.currentTimeMillis() + 86400000L));
        host.click(picker.findViewById(R.id.confirm));
        host.click(field(R.id.publish_start_date));
        picker.setDate(new Date(System.currentTimeMillis() + 2 * 86400000L));
        host.click(picker.findViewById(R.id.confirm));
        assertEquals(context.getString(R.string.end_time_toast), ShadowToast.getTextOfLatestToast());
        host.click(picker.findViewById(R.id.cancel));
        host.click(field(R.id.publish_enter_message));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishEnterSelectMessageFragment));
        // the school's base fields are its rows
        assertTrue(host.awaitRequest("GET", "/business/activity/setting/baseInfo/list"));
        assertTrue(host.awaitText("Student ID"));
        // its "other" row's question picker: a type 4 question with two options, listed (as its number and kind) when
        // handed back
        host.click(Host.findText(host.top().getWindow().getDecorView(), context.getString(R.string.click_add_message)));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        tapRow("Data collection");
        assertTrue(host.waitUntil(() -> host.find(R.id.answer_text) != null));
        Activity edit = host.top();
        ListView list = (ListView) edit.findViewById(R.id.list);
        String[] texts = {"Bus or walk?", "Bus", "Walk"};
        for (int i = 0; i < texts.length; i++) {
            host.type((EditText) list.getAdapter().getView(i, null, list).findViewById(R.id.answer_text), texts[i]);
        }
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> edit.isFinishing()));
        assertTrue(host.awaitText(context.getString(R.string.questionnaire_title_number_fmt, 1, context.getString(R.string.questionnaire_statics))));
    }

    private void institutionColumnFilledIn(Activity main) {
        closeAll(main);
        // app 10038 among Class 3A's apps: the school's institution columns; a column's fields, a required one asked for
        host.openGroupApp("Class 3A", "Institution info");
        assertTrue(host.awaitRequest("GET", "/base/institution/project/list"));
        tapRow("Staff");
        assertTrue(host.awaitRequest("GET", "/base/institution/project/items"));
        assertTrue(host.awaitText("Teachers"));
        View ok = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        host.click(ok);
        assertEquals(context.getString(R.string.should_can_not_null), ShadowToast.getTextOfLatestToast());
        View row = Host.findText(host.top().getWindow().getDecorView(), "Teachers");
        while (row.findViewById(R.id.value) == null) {
            row = (View) row.getParent();
        }
        host.type((EditText) row.findViewById(R.id.value), "42");
        host.click(ok);
        assertTrue(host.awaitRequest("POST", "/base/institution/commit"));
        JsonObject answer = new JsonParser().parse(Host.lastRequest("POST", "/base/institution/commit").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("42", answer.get("content").getAsString());
        assertEquals(21, answer.get("itemId").getAsInt());
    }

    private void liveAndVideoMeetingAskForNameAndTime(Activity main) {
        closeAll(main);
        // app 1304 "+": a course live asks for its name, then its start time
        openPlus("Course live");
        host.type((EditText) field(R.id.text), "Reading aloud");
        pressSend();
        assertEquals(prompt(R.string.please_input_fmt, R.string.live_name_hint), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.live_name_item).findViewById(R.id.value), "Morning live");
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.meeting_start_time), ShadowToast.getTextOfLatestToast());
        host.top().finish();
        host.settle(300);

        // app 1293 "+": a video meeting asks for its name, then who attends
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1293"));
        host.type((EditText) field(R.id.text), "Parents' meeting");
        pressSend();
        assertEquals(prompt(R.string.please_input_fmt, R.string.meeting_name), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.video_meeting_name_item).findViewById(R.id.value), "Term plan");
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.video_meeting_person), ShadowToast.getTextOfLatestToast());
    }

    private void weChatLoginBoundToAnAccount(Activity main) {
        closeAll(main);
        // a WeChat login with no account yet (LoginFragment): the bind screen asks for the account, then binds WeChat
        host.open(BindingThirdPartAcctFragment.newIntent(main, "http://img.test/a.png", "AUTH1", "OPEN1", true, false));
        host.click(R.id.login);
        assertEquals(context.getString(R.string.login_hint_err_empty_account_name), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.account_name_layout).findViewById(R.id.text), "13800000001");
        host.type((EditText) host.find(R.id.password_layout).findViewById(R.id.text), "secret1");
        host.click(R.id.login);
        assertTrue(host.awaitRequest("GET", "/base/aas/wx/account/auth"));
    }

    private void iotDevicesAndPushGradePicker(Activity main) {
        closeAll(main);
        // app 1207 among North School's apps (from the home tab, a school manager): the school's places, a tapped
        // place's devices
        host.openGroupApp("North School", "IoT devices");
        assertTrue(host.awaitRequest("GET", "/terminal/viot/list/places/77"));
        tapRow("Lab 1");
        assertTrue(host.awaitRequest("GET", "/terminal/viot/list/5"));
        assertNotNull(rowText("Projector"));
        // the air conditioners' add row: a serial number far past 1-255 is refused with the range prompt
        tapRow(context.getString(R.string.add_category_course_title));
        assertTrue(host.waitUntil(() -> screen() instanceof AddSimpleVIotFragment));
        ((TextView) host.find(R.id.item_vlot_serial_num).findViewById(R.id.value)).setText("12345678901");
        host.click(R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.ac_num_limit), ShadowToast.getTextOfLatestToast());
        host.top().finish();
        host.settle(300);
        host.top().finish();
        host.settle(300);

        // a read course's push row: the school's grades, the ones picked before kept, a tapped one added
        Activity picker = host.open(NormalActivity.selectPushGrades(main, "G101", new ArrayList<String>(Arrays.asList("31"))));
        assertTrue(host.awaitRequest("GET", "/base/school/grade/G101.json"));
        AdapterView<?> grades = (AdapterView<?>) picker.findViewById(R.id.list);
        assertEquals(2, grades.getCount());
        grades.performItemClick(grades.getChildAt(1), 1, grades.getItemIdAtPosition(1));
        host.click(wired(picker.getWindow().getDecorView(), R.id.title_right_img_btn));
        assertEquals(Arrays.asList("31", "41"), shadowOf(picker).getResultIntent().getStringArrayListExtra("push_set_grade_id"));
        assertEquals("Grade 3" + context.getString(R.string.punctuation_format_string) + "Grade 4",
                shadowOf(picker).getResultIntent().getStringExtra("push_set_grade_name"));
    }

    /** The message the screen sent to the stand-in. */
    private JsonObject sent() {
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("publishing-and-school-lists"), Host.replies("class-apps-devices-and-meetings"));
        host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        context = main;
        return main;
    }

    /**
     * From the main screen: Class 3A's page, the app's entry among its apps, then its list's "+". The page opens
     * again on the apps it was left on (UserPrefs.saveSortTab), where a tap on their tab would switch them to the grid.
     */
    private void openPlus(String app) {
        Activity list;
        if (appsSeen) {
            host.pressTab("home");
            host.tapRow("Class 3A");
            Activity page = host.await(OEMMainActivity.class);
            host.tapRow(app);
            assertTrue(host.waitUntil(() -> host.top() != page));
            list = host.top();
        } else {
            list = host.openGroupApp("Class 3A", app);
            appsSeen = true;
        }
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
    }

    private String prompt(int fmt, int name) {
        return String.format(context.getString(fmt), context.getString(name));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The screen's own view with this id, not one in the signature row that the screen adds. */
    private View field(int id) {
        return own(screen().getView(), id);
    }

    private static View own(View root, int id) {
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup && root.getId() != R.id.signature) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = own(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the title bar's send button (after tapping away the cover the layouts leave shown), past the 1 s guard. */
    private void pressSend() {
        host.settle(1100);
        View root = screen().getView();
        View cover = wired(root, R.id.opacity_view);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            host.click(cover);
        }
        View send = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        if (send == null) {
            send = new View(context);
            send.setId(R.id.title_right_img_btn);
            ((View.OnClickListener) screen()).onClick(send);
        } else {
            host.click(send);
        }
        host.settle(300);
    }

    /** Taps the list row showing this text as a person does: a list view's row is an item click. */
    private void tapRow(String text) {
        View v = rowText(text);
        assertNotNull("no row " + text, v);
        while (!(v.getParent() instanceof AdapterView) && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        host.settle(500);
    }

    /** The view showing this text on the screen in front, its list scrolled to the row when need be. */
    private View rowText(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        final RecyclerView rv = recycler(host.top().getWindow().getDecorView());
        if (v == null && rv != null) {
            host.waitUntil(new Host.Condition() {
                @Override
                public boolean holds() {
                    return rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
                }
            });
            for (int i = 0; v == null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                host.settle(200);
                v = Host.findText(rv, text);
            }
        }
        return v;
    }

    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getAdapter() != null) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View wired(View root, int id) {
        if (root == null) {
            return null;
        }
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = wired(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
