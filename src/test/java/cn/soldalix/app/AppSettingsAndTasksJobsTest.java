package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.click.MessageClickHandler;
import cn.soldalix.architecture.evrovex.view.ProtocolView;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageAction;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.NotifyList;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.ShowMessageDetailFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import app.evrovex.EvroVexSettingFragment;
import app.homework.UnsubmitFragment;
import app.leave.LeaveRuleDetailFragment;
import app.leave.LeaveSettingFragment;
import app.leave.LeaveTypeSettingFragment;
import app.leave.SchoolLeaveSettingFragment;
import app.meeting.MeetingDetailFragment;
import app.questionnaire.PublicQuestionnaireAnswerFragment;
import app.renmebex.PublishRenmeBexFragment;
import app.renmebex.RenmeBexDetailFragment;
import app.renmebex.RenmeBexFeelBackFragment;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// An office's leave rules from the leave app's settings (group type 1); a school's camera protocols and server
// addresses from the camera app's settings; a task sender's missing answers (1047) from the task's count
// (replies: start, app-settings-and-tasks).
//
// The school's leave types set from the leave app's settings, and a shared questionnaire's link tapped and answered;
// an important task (1290) published, a task's card tapped by a manager of its class and by one of its people, meeting
// notes (1041) under their meeting and a meeting's detail tabs (replies: start, app-settings-and-tasks-leave-types-and-meetings, app-settings-and-tasks-categories for the task's progress
// picker, app-settings-and-tasks-task-cards for the task's card on Class 3A's page, app-settings-and-tasks-important-task for Class 3B, which the account manages, and its card).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class AppSettingsAndTasksJobsTest {
    @Test
    public void leaveRulesOfAnOffice() {
        Host host = signIn();
        // the office's leave app (1235): home → North Office → Apps → Leave → the list's settings tile, its rules row
        HomeworkJobsTest.openSettings(host, "North Office", "Leave");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen(host) instanceof LeaveSettingFragment));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/leave/approver/rules/O401"));
        assertTrue(host.awaitText("Ms Zhao"));
        Activity rules = host.top();
        host.snapshot("leave-rules");
        // the rules can't be edited by the teachers: the switch saved for the office
        Host.clearJournal();
        host.click(rules.findViewById(R.id.can_edit_item).findViewById(R.id.chk_is_work_on));
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/base/group/metadata.json").get("body").getAsString(),
                "\"metaType\":\"m_teacher_leave_allow_delete_default_person\"", "\"obj\":\"0\"");
        // the second rule (past 3 days, stored as 7): its approvers by step, then the rule deleted and the rules asked again
        View rule = Host.findText(rules.getWindow().getDecorView(), rules.getString(R.string.leave_rule_index_fmt, 2));
        while (!(rule.getParent() instanceof RecyclerView)) {
            rule = (View) rule.getParent();
        }
        host.click(rule);
        assertTrue(host.waitUntil(() -> screen(host) instanceof LeaveRuleDetailFragment));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/leave/approver/query"));
        assertEquals("rule=7&groupId=O401", Host.lastRequest("GET", "/rest/teacher/leave/approver/query").get("query").getAsString());
        assertTrue(host.awaitText("Mr Qian"));
        host.snapshot("leave-rule");
        Host.clearJournal();
        host.click(R.id.del_btn);
        assertTrue(host.awaitRequest("POST", "/rest/teacher/leave/approver/rule/delete"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/rest/teacher/leave/approver/rule/delete").get("body").getAsString(),
                "\"rule\":\"7\"", "\"groupId\":\"O401\"");
        assertTrue(host.waitUntil(() -> host.top() == rules));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/leave/approver/rules/O401"));
        // a new rule: its day limit required
        host.click(clickable(Host.findText(rules.getWindow().getDecorView(), rules.getString(R.string.leave_new_rule))));
        assertTrue(host.waitUntil(() -> screen(host) instanceof LeaveRuleDetailFragment && host.top() != rules));
        // its approvers start with one empty step
        assertTrue(host.awaitText(rules.getString(R.string.leave_rule_approve_index_fmt, 1)));
        assertFalse(host.shows(rules.getString(R.string.leave_rule_approve_index_fmt, 2)));
        host.click(R.id.title_right_img_btn);
        assertEquals(rules.getString(R.string.upper_limit_day_emty_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraProtocolAndServerAddressesOfASchool() {
        Host host = signIn();
        // the school's camera app (1279) settings (home → North School → Apps → Cameras → the list's settings
        // tile), its rules row: protocol and server addresses
        HomeworkJobsTest.openSettings(host, "North School", "Cameras");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen(host) instanceof EvroVexSettingFragment));
        Activity settings = host.top();
        // a protocol's password typed and the accounts saved; the page closes
        host.click(R.id.protocol_setting_item);
        assertTrue(host.awaitRequest("GET", "/terminal/vision/protocolaccount/S301"));
        assertTrue(host.awaitText("Hikvision"));
        View hik = Host.findText(host.top().getWindow().getDecorView(), "Hikvision");
        while (!(hik instanceof ProtocolView)) {
            hik = (View) hik.getParent();
        }
        host.type((EditText) hik.findViewById(R.id.password).findViewById(R.id.edit), "cam123");
        host.snapshot("camera-protocols");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/terminal/vision/protocolaccount/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/terminal/vision/protocolaccount/add").get("body").getAsString(),
                "\"account\":\"admin\",\"id\":51", "\"password\":\"cam123\"", "\"id\":52");
        assertTrue(host.waitUntil(() -> host.top() == settings));
        // the local server's addresses: the saved one and a new one typed in the blank row, saved
        host.click(R.id.local_server_ip_setting_item);
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString().contains("type=228"));
        assertTrue(host.waitUntil(() -> host.top() != settings && ((RecyclerView) host.top().findViewById(R.id.recycle_view)).getChildCount() == 2));
        RecyclerView ips = (RecyclerView) host.top().findViewById(R.id.recycle_view);
        assertEquals("192.168.1.10", ((EditText) ips.getChildAt(0).findViewById(R.id.edit)).getText().toString());
        host.type((EditText) ips.getChildAt(1).findViewById(R.id.edit), "192.168.1.11");
        host.snapshot("camera-local-ips");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/base/category/add.json").get("body").getAsString(),
                "\"id\":2281", "\"name\":\"192.168.1.11\"", "\"type\":\"228\"");
        assertTrue(host.waitUntil(() -> host.top() == settings));
    }

    @Test
    public void aTaskSendersMissingAnswersReminded() {
        Host host = signIn();
        // the class's notices (app 10012): a reply to one's own reading task (1047) opens the task
        host.openGroupApp("Class 3A", "Notices");
        assertNotNull(host.await(NotifyList.class));
        ListView notices = host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> Host.findText(notices, "replied to your reading task") != null));
        int row = notices.getPositionForView(Host.findText(notices, "replied to your reading task"));
        notices.performItemClick(notices.getChildAt(row - notices.getFirstVisiblePosition()), row, row);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ShowMessageDetailFragment));
        // its count of answers, tapped: those who haven't answered, all picked, reminded
        assertTrue(host.awaitText(host.top().getString(R.string.join_title_fmt, 3)));
        host.click(Host.findText(host.top().getWindow().getDecorView(), host.top().getString(R.string.join_title_fmt, 3)));
        assertTrue(host.waitUntil(() -> screen(host) instanceof UnsubmitFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/unread/list/7302"));
        assertTrue(host.awaitText("Han Mei"));
        host.snapshot("missing-answers");
        Host.clearJournal();
        host.click(R.id.title_right_btn);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), host.top().getString(R.string.contact_stuff_remind)));
        assertTrue(host.awaitRequest("POST", "/business/message/unread/tip"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/message/unread/tip").get("body").getAsString(),
                "\"id\":\"7302\"", "\"userId\":9102", "\"userId\":9103");
    }

    private static View clickable(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static Host signIn(File... more) {
        Host.useReplies(Host.replies("start"), Host.replies("app-settings-and-tasks"), Host.replies("school-and-office-app-settings"));
        Host host = new Host(new File("target/host-screens/app-settings-and-tasks"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    private static long lastSend;

    @Test
    public void schoolLeaveTypesAndPublicQuestionnaire() {
        Host host = signInForSchoolApps(Host.replies("school-and-office-app-settings"));
        Context context = RuntimeEnvironment.getApplication();
        // the school's leave app (1235) settings (home → North School → Apps → Leave → the list's settings
        // tile), its rules row: the school's leave types
        HomeworkJobsTest.openSettings(host, "North School", "Leave");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen(host) instanceof SchoolLeaveSettingFragment));
        Activity types = host.top();
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertEquals("type=36&groupId=S301", Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString());
        assertTrue(host.awaitText("Sick leave"));
        assertTrue(host.shows("Personal leave"));
        host.snapshot("school-leave-types");
        // students' leaves need approval: the setting saved for the school
        Host.clearJournal();
        host.click(types.findViewById(R.id.student_need_approve).findViewById(R.id.chk_is_work_on));
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        PublishFromAppsJobsTest.expect(body("/base/group/metadata.json"), "\"metaType\":\"m_student_leave_isapprove\"",
                "\"obj\":\"1\"", "\"extension\":\"S301\"");
        // leaves asked by periods of the timetable
        Host.clearJournal();
        host.click(R.id.leave_type);
        host.click(parentRow(Host.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                context.getString(R.string.leave_type_course))));
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        PublishFromAppsJobsTest.expect(body("/base/group/metadata.json"), "\"metaType\":\"m_leave_time_type\"", "\"obj\":\"1\"");
        assertEquals(context.getString(R.string.leave_type_course),
                ((TextView) types.findViewById(R.id.leave_type).findViewById(R.id.value)).getText().toString());
        // a new type: its name required, then added and the list asked again
        host.click(parentRow(Host.findText(types.getWindow().getDecorView(), context.getString(R.string.add_new_type))));
        assertTrue(host.waitUntil(() -> screen(host) instanceof LeaveTypeSettingFragment));
        Activity form = host.top();
        host.snapshot("school-leave-type-new");
        host.click(R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.leave_setting_input_type_hint), ShadowToast.getTextOfLatestToast());
        host.type((EditText) form.findViewById(R.id.edit), "Family leave");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        PublishFromAppsJobsTest.expect(body("/base/category/add.json"), "\"name\":\"Family leave\"", "\"type\":\"36\"",
                "\"groupId\":\"S301\"");
        assertTrue(host.waitUntil(() -> form.isFinishing()));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        // one's own type tapped: its editor, and deleted
        Host.clearJournal();
        host.click(parentRow(Host.findText(types.getWindow().getDecorView(), "Sick leave")));
        assertTrue(host.waitUntil(() -> screen(host) instanceof LeaveTypeSettingFragment));
        assertEquals("Sick leave", ((EditText) host.top().findViewById(R.id.edit)).getText().toString());
        host.click(R.id.del_btn);
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        PublishFromAppsJobsTest.expect(body("/base/category/add.json"), "\"id\":361", "\"status\":\"d\"");
        assertTrue(host.waitUntil(() -> host.top() == types));

        // a shared questionnaire's link (internal 10014) tapped on a card: the questionnaire, all answers required
        MessageAction link = new MessageAction();
        link.setAction("internal:10014");
        link.setData(new JsonParser().parse("{\"id\":\"7701\",\"groupId\":\"G101\",\"schoolId\":\"301\"}"));
        View card = new View(types);
        card.setTag(R.id.tag_obj, link);
        Host.clearJournal();
        MessageClickHandler.getInstance().handleClick((BaseFragment) screen(host), types, card, "9001", "2", "101",
                "G101", "Class 3A", "2", false, false, false, null, 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof PublicQuestionnaireAnswerFragment));
        Activity survey = host.top();
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/7701"));
        assertTrue(host.awaitText("Canteen survey"));
        host.click(R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.questionnaire_submit_tip, 1), ShadowToast.getTextOfLatestToast());
        ListView questions = (ListView) survey.findViewById(R.id.list);
        questions.setSelection(questions.getHeaderViewsCount());
        host.settle(300);
        View row = questions.getChildAt(questions.getHeaderViewsCount() - questions.getFirstVisiblePosition());
        assertNotNull(Host.findText(row, "What should the canteen add"));
        host.type((EditText) row.findViewById(R.id.essay_input_view).findViewById(R.id.edit), "Noodles");
        host.snapshot("public-questionnaire");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/commercialquestionnaire/submit/answer"));
        PublishFromAppsJobsTest.expect(body("/business/commercialquestionnaire/submit/answer"), "\"msgId\":7701",
                "\"id\":71,", "\"options\":[{\"id\":711,\"content\":\"Noodles\"}]");
        // the page the reply names opens with the questionnaire's keys, in place of the form
        assertTrue(host.waitUntil(() -> survey.isFinishing()));
        assertEquals("https://survey.example/thanks?page=1&msgId=7701&userId=9001&groupId=G101&schoolId=301",
                host.top().getIntent().getStringExtra("page_url"));
    }

    @Test
    public void importantTaskAndMeetingNotes() {
        Host host = signInForSchoolApps(Host.replies("app-settings-and-tasks-categories"), Host.replies("app-settings-and-tasks-task-cards"), Host.replies("app-settings-and-tasks-important-task"));
        Context context = RuntimeEnvironment.getApplication();
        // the group's publish picker, app 1290 (SelectAppFragment's branch): a month's key task for jobs
        Activity form = host.open(PublishRenmeBexFragment.newIntent(host.top(), "101", "G101", "Class 3A", "2", "1290"));
        host.type(PublishFromAppsJobsTest.lastText(form.getWindow().getDecorView()), "Visit ten schools");
        send(host);
        assertEquals(context.getString(R.string.please_select_fmt, context.getString(R.string.crm_contact_info_job)),
                ShadowToast.getTextOfLatestToast());
        // the jobs picked (several: confirmed by OK)
        host.click(R.id.job_item);
        assertTrue(host.awaitRequest("GET", "/base/category/query/G101/106"));
        assertTrue(host.awaitText("Engineer"));
        Activity jobs = host.top();
        host.snapshot("important-task-jobs");
        tapRow(host, jobs, "Sales lead");
        tapRow(host, jobs, "Engineer");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.shows(context.getString(R.string.job_fmt, 2)));
        host.click(R.id.month_item);
        host.click(R.id.confirm);
        host.snapshot("important-task");
        Host.clearJournal();
        send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(body("/business/message/add"), "\"type\":\"1290\"", "\"content\":\"Visit ten schools\"",
                "\"criticalMissionPersons\":[{\"categoryId\":1061},{\"categoryId\":1062}]");
        assertTrue(host.waitUntil(() -> form.isFinishing()));
        // a meeting's notes (1041, a log under meeting 6301, as the link actions open logs): content required, then sent
        Intent intent = PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", "1041");
        PublishMessage.putMsgId(intent, "6301");
        Activity notes = host.open(intent);
        assertTrue(host.shows(context.getString(R.string.meeting_note_title)));
        send(host);
        assertEquals(context.getString(R.string.summary_content_empty_toast), ShadowToast.getTextOfLatestToast());
        host.type(PublishFromAppsJobsTest.lastText(notes.getWindow().getDecorView()), "Budget agreed");
        host.snapshot("meeting-notes");
        Host.clearJournal();
        send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(body("/business/message/add"), "\"type\":\"1041\"", "\"parentId\":6301",
                "\"content\":\"Budget agreed\"", "\"title\":\"" + context.getString(R.string.meeting_note_title) + "\"");
        assertTrue(host.waitUntil(() -> notes.isFinishing()));

        // a meeting's card (1040), its detail action: the meeting's report tabs, asked for the meeting in its group.
        // No tap reaches it: the card's sign-in detail button (the action2 tag) is bound only by
        // MessageViewHolder.bindActionItems, which nothing calls, whose row
        // (getActionItem's contentStub) no holder ever finds, so a tapped 1040 card opens ViewMessage
        MessageDetail meeting = new MessageDetail();
        meeting.setType("1040");
        meeting.setMsgId("6301");
        View action = new View(host.top());
        action.setTag(meeting);
        action.setTag(R.id.action2, Boolean.TRUE);
        Host.clearJournal();
        MessageClickHandler.getInstance().handleClick(null, host.top(), action, "9001", "2", "101", "G101", "Class 3A",
                "2", false, true, true, null, 0);
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1040/G101.json"));
        assertEquals("msgId=6301", Host.lastRequest("GET", "/report/business/tab/1040/G101.json").get("query").getAsString());
        assertTrue(host.awaitText("Signed in"));
        assertTrue(screen(host) instanceof MeetingDetailFragment);
        host.snapshot("meeting-detail");
        host.top().finish();
        host.settle(300);

        // a task's card (1290) on Class 3B's page (home tab → Class 3B, a class the account manages: its
        // "relations" row of type 1) tapped: each job's progress
        for (int i = 0; i < 5 && host.top().getClass() != host.mainClass(); i++) {
            host.top().onBackPressed();
            host.settle(200);
        }
        ListView managed = groupCards(host, "Class 3B");
        assertTrue(host.waitUntil(() -> cardAt(managed, "6402") >= 0));
        Host.clearJournal();
        managed.performItemClick(null, cardAt(managed, "6402"), 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof RenmeBexDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/criticalmission/6402"));
        assertTrue(host.awaitText("Lin Wei"));
        assertTrue(host.shows("60%"));
        host.snapshot("important-task-detail");
        // its feedback, asked in the task's group
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitRequest("GET", "/business/message/query/G102.json"));
        assertTrue(Host.lastRequest("GET", "/business/message/query/G102.json").get("query").getAsString()
                .contains("parentId=6402"));
        for (int i = 0; i < 5 && host.top().getClass() != host.mainClass(); i++) {
            host.top().onBackPressed();
            host.settle(200);
        }
        // its card on Class 3A's page (home tab → Class 3A) tapped by one of its people: the feedback form, text and
        // progress required, then sent
        ListView cards = groupCards(host, "Class 3A");
        assertTrue(host.waitUntil(() -> cardAt(cards, "6401") >= 0));
        cards.performItemClick(null, cardAt(cards, "6401"), 0);
        assertTrue(host.waitUntil(() -> screen(host) instanceof RenmeBexFeelBackFragment));
        Activity feedback = host.top();
        int forms = 0;
        for (Activity a : host.started()) {
            List<Fragment> f = a instanceof FragmentActivity
                    ? ((FragmentActivity) a).getSupportFragmentManager().getFragments() : new ArrayList<Fragment>();
            forms += !f.isEmpty() && f.get(0) instanceof RenmeBexFeelBackFragment ? 1 : 0;
        }
        assertEquals("one feedback form", 1, forms);
        host.click(R.id.title_right_img_btn);
        // the form's text sits in the list's header (the page's own keyword field comes first)
        assertEquals(context.getString(R.string.reply_footer_panel_hint_text), ShadowToast.getTextOfLatestToast());
        host.type((EditText) feedback.findViewById(R.id.list).findViewById(R.id.text), "Four schools visited");
        host.click(R.id.title_right_img_btn);
        assertEquals(context.getString(R.string.please_select_progress), ShadowToast.getTextOfLatestToast());
        host.click(R.id.task_progress_item);
        assertTrue(host.awaitText("Half done"));
        tapRow(host, host.top(), "Half done");
        assertTrue(host.waitUntil(() -> host.top() == feedback));
        host.snapshot("important-task-feedback");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(body("/business/message/add"), "\"type\":\"129001\"", "\"parentId\":6401",
                "\"categoryId\":2231", "\"content\":\"Four schools visited\"");
        assertTrue(host.waitUntil(() -> feedback.isFinishing()));
    }

    /** From the main screen: the home tab, then the group's row: its page's cards. */
    private static ListView groupCards(Host host, String name) {
        host.pressTab("home");
        host.tapRow(name);
        Activity group = host.await(OEMMainActivity.class);
        assertTrue(host.waitUntil(() -> group.findViewById(R.id.list) != null));
        return ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
    }

    private static int cardAt(ListView cards, String msgId) {
        for (int p = 0; p < cards.getCount(); p++) {
            Object item = cards.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    private static View parentRow(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void tapRow(Host host, Activity screen, String text) {
        View row = Host.findText(screen.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        host.settle(200);
    }

    /** The send button, pressed no sooner than the form's second between two sends allows. */
    private static void send(Host host) {
        long wait = lastSend + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            host.settle(wait);
        }
        lastSend = System.currentTimeMillis();
        host.click(R.id.title_right_img_btn);
    }

    private static String body(String path) {
        return Host.lastRequest("POST", path).get("body").getAsString();
    }

    private static Host signInForSchoolApps(File... more) {
        File[] sets = new File[2 + more.length];
        sets[0] = Host.replies("start");
        sets[1] = Host.replies("app-settings-and-tasks-leave-types-and-meetings");
        System.arraycopy(more, 0, sets, 2, more.length);
        Host.useReplies(sets);
        Host host = new Host(new File("target/app-settings-and-tasks-leave-types-and-meetings"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
