package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.app.HomeworkJobsTest;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.fragment.AnswerResultFragment;
import cn.soldalix.groups.ui.fragment.ClassAndGroupApplyDetailFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs opened as their callers open them: an app's default approvers, a CRM channel picked
// (both from the main screen; an approval form edited: ApprovalSetupJobsTest); a join application reviewed, a group created from the create entry, a reading list's
// weeks set; a greeting card given, a questionnaire's results and a custom summary table; a teacher's job saved,
// a class created, a course renamed and the password changed.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ApproversGreetingCardsAndTeacherJobsTest {

    @Test
    public void approversShownAndChannelPicked() {
        Host.useReplies(Host.replies("start"), Host.replies("approvers-greeting-cards-and-teacher"), Host.replies("school-and-office-app-settings"), Host.replies("approvers-greeting-cards-and-teacher-purchases"),
                Host.replies("approvers-greeting-cards-and-teacher-channel"));
        Host host = signIn();
        // the app settings' approver picker (North Office's Purchases (1105), its list's settings tile, the rules row):
        // the stored approvers under their step, the remind row below
        HomeworkJobsTest.openSettings(host, "North Office", "Purchases");
        host.click(R.id.app_rule_layout);
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1105/O401"));
        assertTrue("the step shows", host.awaitText(host.top().getString(R.string.default_approval_person)));
        assertTrue("its stored approver shows", host.awaitText("Lin Ke"));

        // a CRM channel contact's channel (Class 3A's Channel contacts (1087), the list's "+", the form's channel row):
        // the school's channels listed, one picked and shown on the form
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(200);
        }
        Activity list = host.openGroupApp("Class 3A", "Channel contacts");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && host.find(R.id.custom_item) != null));
        Activity info = host.top();
        host.click(R.id.custom_item);
        assertTrue(host.waitUntil(() -> host.top() != info));
        Activity channels = host.top();
        assertTrue(host.awaitRequest("GET", "/business/crm/agent/list"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/business/crm/agent/list").get("query").getAsString());
        assertTrue(host.awaitText("Book fair"));
        tapRow(host, (ListView) channels.findViewById(R.id.list), "Book fair");
        assertTrue("the pick closes the list", host.waitUntil(() -> host.top() == info));
        assertTrue(host.awaitText("Book fair"));
    }

    @Test
    public void joinApplicationReviewedAndReadingWeeksSet() {
        Host.useReplies(Host.replies("start"), Host.replies("class-teams"), Host.replies("approvers-greeting-cards-and-teacher"), Host.replies("approvers-greeting-cards-and-teacher-error"),
                Host.replies("approvers-greeting-cards-and-teacher-school"), Host.replies("class-apps-notices"));
        Host host = signIn();
        Activity main = host.top();
        // a join application tapped in Class 3A's notices (its page's apps): the class applied for, agreed
        host.openGroupApp("Class 3A", "Notices");
        assertTrue(host.awaitText("Lin Ke"));
        host.tapRow("Lin Ke");
        assertTrue(host.waitUntil(() -> ClassAndGroupApplyDetailFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        Activity apply = host.top();
        assertTrue(host.awaitRequest("GET", "/base/group/application/query/G201"));
        assertTrue("the class shows", host.awaitText("Class 3C"));
        assertTrue(host.shows("North campus"));
        assertTrue("no \"Please wait\" once the detail came", host.waitUntil(() -> host.showingDialog() == null));
        // a refusal from the server keeps the page open with its message
        host.click(R.id.agree_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/approve"));
        assertTrue(host.awaitText("Already reviewed"));
        assertFalse(apply.isFinishing());
        JsonObject group = body(Host.lastRequest("POST", "/base/group/approve")).getAsJsonObject("group");
        assertEquals("G201", group.get("groupId").getAsString());
        assertEquals(2, group.getAsJsonObject("audit").get("isAudit").getAsInt());
        // accepted: the page closes
        Host.useReplies(Host.replies("start"), Host.replies("class-teams"), Host.replies("approvers-greeting-cards-and-teacher"), Host.replies("approvers-greeting-cards-and-teacher-school"),
                Host.replies("class-apps-notices"));
        Host.clearJournal();
        host.click(R.id.agree_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/approve"));
        assertTrue("the reviewed application closes", host.waitUntil(() -> apply.isFinishing()));
        while (host.top() != main) {
            host.top().finish();
            host.settle(200);
        }

        // the school's members pane (North School from the home tab, its manager): "create class, group": a group
        // named, under the user's one school, created
        host.pressTab("home");
        host.tapRow("North School");
        Activity page = host.await(OEMMainActivity.class);
        assertTrue(host.awaitText("Members"));
        View tab = Host.findText(page.getWindow().getDecorView(), "Members");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        assertTrue(host.awaitText("Main left menu act add group"));
        View create = Host.findText(page.getWindow().getDecorView(), "Main left menu act add group");
        while (create.getId() != R.id.item) {
            create = (View) create.getParent();
        }
        host.click(create);
        assertTrue(host.waitUntil(() -> host.top() != page));
        Activity entry = host.top();
        ListView entries = ((MGSwipeRefreshListView) entry.findViewById(R.id.pull_list)).getRefreshableView();
        boolean search = false;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            search |= holds(entries.getAdapter().getView(i, null, entries), "Search id");
        }
        assertTrue("offers a search", search);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) { // the offers are header rows that take a tap
            View offer = entries.getAdapter().getView(i, null, entries);
            if (holds(offer, "Add group entry 2b group")) {
                host.click(offer);
                break;
            }
        }
        host.click(R.id.title_right_btn);
        assertTrue("no name refused", host.shows("Input what Group info group name"));
        assertTrue("the user's school asked for", host.awaitRequest("GET", "/base/school/joined.json"));
        host.click(R.id.group_name_layout);
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Chess club");
        host.click(R.id.title_right_img_btn);
        Host.clearJournal();
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject created = body(Host.lastRequest("POST", "/base/group/add.json")).getAsJsonArray("groups").get(0).getAsJsonObject();
        assertTrue("the name sent", created.toString().contains("\"Chess club\""));
        assertEquals(700, created.get("schoolId").getAsInt());
        assertEquals("S700", created.get("schoolNumber").getAsString());
        assertTrue(host.awaitText("Add group entry success"));

        // a class's reading list "setting": the weeks to read, one picked instead of the default, sent
        Activity weeks = host.open(NormalActivity.readCourseSetting(main, "61", "Grade 3", "G101"));
        assertTrue(host.awaitRequest("GET", "/rest/reading/query/week/G101/61.json"));
        ListView list = (ListView) weeks.findViewById(R.id.list);
        assertTrue("the weeks show", host.waitUntil(() -> rowHolds(list, "Week 2")));
        tapRow(host, list, "Week 2");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/rest/reading/setting/week.json"));
        JsonObject setting = body(Host.lastRequest("POST", "/rest/reading/setting/week.json")).getAsJsonObject("submitBody");
        assertEquals("G101", setting.get("groupNumber").getAsString());
        assertEquals(61, setting.get("categoryId").getAsInt());
        assertEquals("the picked week alone", "12", setting.get("courseIds").getAsString());
        assertTrue("the setting saved closes the page", host.waitUntil(() -> weeks.isFinishing()));
    }

    @Test
    public void greetingCardGivenAndResultsShown() {
        Host.useReplies(Host.replies("start"), Host.replies("approvers-greeting-cards-and-teacher"), Host.replies("approvers-greeting-cards-and-teacher-error"));
        Host host = signIn();
        Activity main = host.top();
        // a card picked for a contact: the blessing sent with the card; a refusal keeps the screen
        CategoryResp.Category card = CategoryResp.Category.fromJson("{\"id\":12,\"name\":\"New Year\"}");
        Activity give = host.open(ConfirmSelectGreetingCard.newIntent(main, "77", "9002", "Lin Ke", "G101", card, null));
        host.type((EditText) host.find(R.id.blessing), "Happy new year");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/greetingcard/present"));
        assertTrue(host.awaitText("Card sold out"));
        assertFalse(give.isFinishing());
        JsonObject record = body(Host.lastRequest("POST", "/business/greetingcard/present")).getAsJsonObject("record");
        assertEquals("12", record.get("categoryId").getAsString());
        assertEquals("Happy new year", record.get("description").getAsString());
        assertEquals("9002", record.get("userId").getAsString());
        assertEquals("77", record.get("msgId").getAsString());
        // given: the screen closes
        Host.useReplies(Host.replies("start"), Host.replies("approvers-greeting-cards-and-teacher"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/greetingcard/present"));
        assertTrue("the given card closes the screen", host.waitUntil(() -> give.isFinishing()));

        // a questionnaire's results, as its answer screen opens them: the question and its options. No tap
        // reaches it: its card's results button is bound only by MessageViewHolder.bindActionItems, which
        // nothing calls, and which hides the row while the card's questionInfo, filled by nothing, is empty
        host.open(AnswerResultFragment.newIntent(main, "G101", "Class 3A", "77", "1007"));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/77.json"));
        assertTrue("the question shows", host.awaitText("Best day?"));
        RecyclerView options = (RecyclerView) host.find(R.id.recycle_view);
        assertTrue("its options show", host.waitUntil(() -> rowHolds(options, "Friday")));
        assertTrue("the first option is numbered 1, the title row aside", host.waitUntil(() -> holds(options, "1、")));

        // an app summary's custom table, as the summary opens it (app 1058): asked for by app, group and dates, shown
        Activity report = host.open(NormalActivity.newCustomSummaryIntent(main, "Leaves", "Grade 3", "1058", "G101",
                "2026-12-01", "2026-12-07", false));
        assertTrue(host.awaitRequest("GET", "/report/business/1058/G101"));
        String query = Host.lastRequest("GET", "/report/business/1058/G101").get("query").getAsString();
        assertTrue(query, query.contains("startDate=2026-12-01") && query.contains("endDate=2026-12-07"));
        View sheet = report.findViewById(R.id.summary_spread_sheet);
        assertTrue("the table with its row shows", host.waitUntil(() -> sheet.getVisibility() == View.VISIBLE));
    }

    @Test
    public void teacherJobClassCourseNameAndPasswordChanged() {
        Host.useReplies(Host.replies("start"), Host.replies("approvers-greeting-cards-and-teacher"));
        Host host = signIn();
        Activity main = host.top();
        // a teacher's archive "job": the date and the job are required, the job picked from the server's list
        Activity job = host.open(NormalActivity.newTeacherInfoIntent(main));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertEquals("type=134&ts=0", Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString());
        host.click(R.id.title_right_img_btn);
        assertTrue("no date refused", host.shows("Teacher development archive time"));
        host.click(R.id.item_start_time);
        host.click(R.id.confirm);
        host.click(R.id.title_right_img_btn);
        assertTrue("no job refused", host.shows("Teacher development archive job"));
        host.click(R.id.item_end_time);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Head teacher"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/rest/teacher/modify"));
        JsonObject user = body(Host.lastRequest("POST", "/rest/teacher/modify")).getAsJsonArray("users").get(0).getAsJsonObject();
        JsonObject title = new JsonParser().parse(user.get("infoJson").getAsString()).getAsJsonObject()
                .getAsJsonArray("positionalTitles").get(0).getAsJsonObject();
        assertEquals("Head teacher", title.get("job").getAsString());
        assertEquals(41, title.get("categoryId").getAsInt());
        assertTrue("a date is sent", title.has("grantDate"));
        assertTrue("saved job closes the page", host.waitUntil(() -> job.isFinishing()));
        // a saved job opened to edit: its title says so and its grant date shows the whole day
        host.open(NormalActivity.createPositionalTitleIntent(main, 1,
                "{\"id\":5,\"job\":\"Head teacher\",\"categoryId\":41,\"grantDate\":\"2020-09-01 00:00:00.000 +0800\"}"));
        assertTrue(host.shows("Teacher development archive modify job") && host.shows("2020-09-01"));
        host.click(R.id.title_left_img_btn);

        // a course's detail "name": the course group renamed
        Intent rename = NormalActivity.editCourseInfo(main, 0, "101", "G101");
        EditSingleText.putTextExtras(rename, "Course info name", "Algebra", "Input what Course info name", 0,
                "Input what Course info name", 1, true, 16);
        Activity course = host.open(rename);
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Algebra II");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject renamed = body(Host.lastRequest("POST", "/base/group/add.json")).getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals(101, renamed.get("id").getAsInt());
        assertTrue(renamed.toString(), renamed.toString().contains("\"Algebra II\""));
        assertTrue("the renamed course closes the editor", host.waitUntil(() -> course.isFinishing()));

        // the home "+" "add class": a named class created with its default permissions, the main screen again
        host.pressTab("home");
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof cn.soldalix.oem.CourseHomeFragment) {
                host.click(f.getView().findViewById(R.id.title_right_img_btn));
            }
        }
        host.click(Host.findText(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), "Add class"));
        assertTrue(host.waitUntil(() -> host.top() != main));
        Activity create = host.top();
        host.click(R.id.title_right_img_btn);
        assertTrue("no name refused", host.shows("Please input Class tree create class name"));
        host.type((EditText) create.findViewById(R.id.name_item).findViewById(R.id.value), "Class 4A");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject added = body(Host.lastRequest("POST", "/base/group/add.json")).getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals("Class 4A", added.get("name").getAsString());
        assertEquals("2", added.get("type").getAsString());
        assertTrue("the main screen again", host.waitUntil(() -> host.top() != null && host.mainClass().isInstance(host.top())));

        // the me tab's "change password": the new one typed twice, then sent; the sign-in page follows
        host.pressTab("me");
        host.click(R.id.reset_password_layout);
        View oldRow = host.find(R.id.old_pwd); // the old password's field comes in from its stub just below
        ViewGroup form = (ViewGroup) oldRow.getParent();
        host.type((EditText) form.getChildAt(form.indexOfChild(oldRow) + 1).findViewById(R.id.text), "secret1");
        host.type(pwd(host, R.id.new_pwd), "secret2");
        host.type(pwd(host, R.id.confirm_new_pwd), "secret3");
        host.click(R.id.title_right_img_btn);
        assertTrue("a mistyped repeat refused", host.shows("Change pwd err new pwd not equals"));
        host.type(pwd(host, R.id.confirm_new_pwd), "secret2");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/aas/changePwd.json"));
        JsonObject validate = body(Host.lastRequest("POST", "/base/aas/changePwd.json")).getAsJsonObject("validate");
        assertEquals("secret1", validate.get("pwd").getAsString());
        assertEquals("secret2", validate.get("newPwd").getAsString());
        assertNotNull("the sign-in page shows", host.await(Login.class));
    }

    private static EditText pwd(Host host, int row) {
        return (EditText) host.find(row).findViewById(R.id.text);
    }

    private static Host signIn() {
        Host host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    /** Taps the list's row that holds this text, as a person does. */
    private static void tapRow(Host host, ListView list, String text) {
        assertTrue("a row " + text, host.waitUntil(() -> rowHolds(list, text)));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (holds(row, text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                host.settle(500);
                return;
            }
        }
    }

    /** Whether a row of the list (headers included) holds this text. */
    private static boolean rowHolds(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a row the list's adapter makes (headers included) holds this text. */
    private static boolean rowHolds(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holds(holder.itemView, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject body(JsonObject request) {
        return new JsonParser().parse(request.get("body").getAsString()).getAsJsonObject();
    }
}
