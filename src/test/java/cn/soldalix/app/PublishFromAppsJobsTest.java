package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.TimetableData;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.base.LoadingDialog;
import cn.soldalix.groups.ui.fragment.PreListenAccompanimentFragment;
import cn.soldalix.groups.ui.fragment.SelectAccompanimentFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import app.homework.HomeWorkSummaryFragment;
import com.chad.library.adapter.base.BaseQuickAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

// Meetings (app 1040): a teacher publishes a meeting (title, attendees, times, room) from the
// app's publish button; each missing part is refused with its prompt. A fee (app 1265) published
// to a class's payer the same way. Homework statistics (workspace
// app 1173) open as the tab page with a page per tab of the reply; a tab's refused report leaves no "please wait".
//
// Publishing from an app's publish button in a class: points (1301) for a child by category,
// a to-do (1289) for members with an end date, a recitation (1186) with its type and music (one pre-listened); each
// refuses what it lacks with its prompt, then sends the message and closes. Dormitory rating (1285):
// a place's items rated with stars, a remark's project asked for. Duty students (10036) from the
// class's apps pane: the class's duty days listed (assets, 1305, from the apps pane: AssetsJobsTest).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class PublishFromAppsJobsTest {
    @Test
    public void publishMeeting() {
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("class-apps-meetings-and-encouragement"));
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
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("class-apps-leave-homework-and-fees"));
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
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("class-apps-leave-homework-and-fees"), Host.replies("publish-from-apps-statistics"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the class's app 1173 opens the tab page of type 1132 (ToolsMenuNavigator), a page per tab of the reply
        Activity stats = host.openGroupApp("Class 3A", "Homework stats");
        assertTrue("tab pages not made", host.waitUntil(() -> ((FragmentActivity) stats).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getChildFragmentManager().getFragments().stream().anyMatch(c -> c instanceof HomeWorkSummaryFragment))));
        assertTrue("tab page's report not asked", host.awaitRequest("GET", "/report/business/1132/G101"));
        // the first tab's report refused: the refusal shows and no "please wait" stays over
        // the page (it shows once the tabs come, with back disabled, and the refusal closes it)
        assertTrue(host.waitUntil(() -> "Report not ready".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(host.shows("This term"));
        host.settle(600);
        assertFalse(host.showingDialog() instanceof LoadingDialog);

        // the server's refusal of the tabs is shown (back on the group's page, the entry tapped again)
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("class-apps-leave-homework-and-fees"),
                Host.replies("publish-from-apps-error"));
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

    @Test
    public void publishPointsTodoAndRecitation() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-from-apps"), Host.replies("class-apps-recitation-and-dorm-rating"), Host.replies("publish-from-apps-music"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();

        // points: the class's children and the points categories asked for, the first of each shown
        Activity form = host.open(PublishMessage.createIntentWithMessageType(context, "101", "G101", "Class 3A", "2", "1301"));
        assertTrue(host.awaitRequest("GET", "/business/integralbank/list/children/G101"));
        assertTrue(host.awaitText("Tom Lin"));
        assertTrue(host.awaitText("Deposit"));
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.please_input_fmt, context.getString(R.string.accumluate_points)), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.accumluate_points_item).findViewById(R.id.value), "15");
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        expect(sent, "\"type\":\"1301\"", "\"accountId\":\"7001\"", "\"amount\":\"15\"", "\"transactionType\":\"2\"", "\"groupNumber\":\"G101\"");
        assertTrue("points form left open", form.isFinishing());

        // to-do: members and end date asked for in turn, then sent as a 128901 with its executors and end
        form = host.open(PublishMessage.createIntentWithMessageType(context, "101", "G101", "Class 3A", "2", "1289"));
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.publish_message_err_empty_content), ShadowToast.getTextOfLatestToast());
        host.type(PublishFromAppsJobsTest.lastText(form.findViewById(R.id.window).getRootView()), "Tidy the library");
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.please_select_fmt, context.getString(R.string.todo_list_duty_item)), ShadowToast.getTextOfLatestToast());
        // the member picker (SelectGroupMembersFragment) crashes on open (its layout lacks recyler_root_view): its answer as it returns it
        ((FragmentActivity) form).getSupportFragmentManager().findFragmentById(R.id.content_frame).onActivityResult(401, Activity.RESULT_OK, new Intent().putExtra("text", "[{\"userId\":\"9101\",\"name\":\"Tom Lin\",\"userType\":\"1\"}]"));
        host.settle(300);
        assertTrue(host.shows("Tom Lin"));
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.please_select_fmt, context.getString(R.string.compact_end_time_title)), ShadowToast.getTextOfLatestToast());
        host.click(R.id.end_date_item);
        host.click(R.id.confirm);
        Host.clearJournal();
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        expect(sent, "\"type\":\"128901\"", "\"type\":\"executor\"", "\"userId\":9101", "\"type\":\"end\"", "Tidy the library");
        assertTrue("to-do form left open", form.isFinishing());

        // recitation: the recite types asked for, the first one chosen; name and music asked for in turn
        // (app 1186's publish button; in a class its in-class menu's first item)
        Activity list = host.openGroupApp("Class 3A", "Recitation");
        host.click(list.findViewById(R.id.title_right_img_btn));
        View create = Host.findText(host.showingDialog().getWindow().getDecorView(), context.getString(R.string.create_in_class));
        while (!create.hasOnClickListeners()) {
            create = (View) create.getParent();
        }
        host.click(create);
        assertTrue(host.waitUntil(() -> host.top() != list));
        form = host.top();
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Deposit"));
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.add_group_entry_err_empty_create_group_name), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.name_item).findViewById(R.id.value), "Spring Dawn");
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.please_select_fmt, context.getString(R.string.background_music)), ShadowToast.getTextOfLatestToast());
        host.click(R.id.select_music_item);
        // the accompaniments to pick from, one listened to, then picked
        assertTrue(host.waitUntil(() -> screen(host) instanceof SelectAccompanimentFragment));
        assertTrue(host.awaitRequest("GET", "/business/recite/query/audio/list.json"));
        final Activity picker = host.top();
        assertTrue(host.awaitText(context.getString(R.string.listen_background_music)));
        host.click(Host.findText(picker.getWindow().getDecorView(), context.getString(R.string.listen_background_music)));
        assertTrue(host.waitUntil(() -> screen(host) instanceof PreListenAccompanimentFragment));
        assertTrue(host.awaitText("Birds.mp3"));
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == picker));
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "{\"id\":88,\"fileName\":\"Birds.mp3\"}"));
        assertTrue(host.shows("Birds"));
        Host.clearJournal();
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.publish_recitation_content_toast), ShadowToast.getTextOfLatestToast());
        host.type(PublishFromAppsJobsTest.lastText(form.findViewById(R.id.window).getRootView()), "Sleeping in spring");
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        expect(sent, "\"type\":\"1186\"", "\"title\":\"Spring Dawn\"", "Birds.mp3", "Deposit", "\"content\":\"Sleeping in spring\"");
        assertTrue("recitation form left open", form.isFinishing());
    }

    @Test
    public void rateDormitoryPlace() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-from-apps"), Host.replies("class-apps-recitation-and-dorm-rating"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();

        // app 1285: the school's places to rate, one tapped: its items with stars, one rated
        PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Dorm rating");
        assertTrue(host.awaitRequest("GET", "/rest/dormitory/rating/places/G101"));
        assertTrue(host.awaitText("Room 101"));
        ListView places = (ListView) host.top().findViewById(R.id.list);
        View row = Host.findText(places, "Room 101");
        while (row.getParent() != places) {
            row = (View) row.getParent();
        }
        places.performItemClick(row, places.getPositionForView(row), 0);
        assertTrue(host.awaitRequest("GET", "/rest/dormitory/rating/place/items/P1"));
        assertTrue(host.awaitText("Tidy beds"));
        View item = Host.findText(host.top().findViewById(R.id.list), "Tidy beds");
        while (item.findViewById(R.id.rating_bar) == null) {
            item = (View) item.getParent();
        }
        RatingBar stars = (RatingBar) item.findViewById(R.id.rating_bar);
        stars.setRating(4);
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4, true);
        assertTrue(host.awaitRequest("POST", "/rest/dormitory/rating/save"));
        String sent = Host.lastRequest("POST", "/rest/dormitory/rating/save").get("body").getAsString();
        expect(sent, "\"placeId\":\"P1\"", "\"typeId\":41", "\"method\":\"star\"", "\"score\":4.0");

        // the place's add-remark row: the remark form asks for its project first (sending it opens the
        // place's remark list, whose loader cast fails: left)
        Activity page = host.top();
        host.click(page.findViewById(R.id.footer).findViewById(R.id.add_remark));
        Activity form = host.top();
        assertTrue(form != page);
        host.type(PublishFromAppsJobsTest.lastText(form.findViewById(R.id.window).getRootView()), "Beds made early");
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.publish_group_evaluate_remark_err_empty_category), ShadowToast.getTextOfLatestToast());
        host.click(R.id.select);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("data", "{\"id\":41,\"name\":\"Tidy beds\"}"));
        assertTrue(host.shows("Tidy beds"));
    }

    @Test
    public void dutyRosterFromGroupApps() throws Exception {
        // a fresh process: the navigator keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("publish-from-apps"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");

        // the class tapped on home, its apps pane, app 10036: the class's duty days asked for and shown
        tapRow(host, "Class 3A");
        assertTrue(host.awaitRequest("GET", "/base/group/app/G101.json"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(tab.getParent() instanceof ViewGroup && ((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        Host.clearJournal();
        tapRow(host, "Duty roster");
        assertTrue(host.awaitRequest("GET", "/business/duty/days/query"));
        assertEquals("G101", Host.lastRequest("GET", "/business/duty/days/query").get("params").getAsJsonObject().get("groupId").getAsString());
        // the day's section row (list_section_item, shared) is taller than the screen, so the list is read
        RecyclerView days = (RecyclerView) host.top().findViewById(R.id.recycle_view);
        assertTrue("duty students not listed", host.waitUntil(() -> days.getAdapter() != null && ((BaseQuickAdapter<?, ?>) days.getAdapter())
                .getData().stream().anyMatch(c -> "Tom Lin".equals(((TimetableData.TimetableCell) c).userName))));
        assertTrue(host.shows("Tuesday"));
    }

    /** Taps the list row that shows this text. */
    private static Object screen(Host host) {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    private static void tapRow(Host host, String text) {
        assertTrue(text, host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }

    static void expect(String sent, String... parts) {
        String plain = sent.replace("\\\"", "\""); // the message JSON inside the body unquoted
        for (String part : parts) {
            assertTrue(part + " not in " + sent, plain.contains(part));
        }
    }
}
