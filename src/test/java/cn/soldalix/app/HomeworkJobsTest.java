package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.architecture.comm.navigation.MessageNavigator;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;

import app.appraisal.TeacherAppraisalSelectChildFragment;
import app.homevisit.HomeVisitsAnswerFragment;
import app.homevisit.HomeVisitsClassAnswerInfoFragment;
import app.homevisit.PublishHomeVisitsFragment;
import app.homework.ImgTextHomeworkFragment;
import app.homework.ReciteMessageFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

// Homework (app 1002): a teacher publishes homework to a class from the app's publish button; then
// the class's home-visit form and an exam's results.
//
// Homework (1002): its type row opens the homework type picker, which lists
// the types of the message type; the picked type shows and the homework is sent. Homework score
// types (1002's settings in a school): listed, a new type refused with an empty row, then saved
// for the group number and listed. Teacher appraisal (1178): the parent's children, a child's
// teachers to appraise.
//
// Homework (1002, online image-text 1067) answered from the class message detail's homework item, and
// a home visit (1260) tapped: its answers, then the class's answers in the group; the teacher
// appraisal's questionnaire answered and sent (replies: start, homework-answers; an evaluation (1005) summary row's student
// history is HomeworkJobsTest's; signed-in-parent signs in a parent, type 3, whose 1178 card opens the child choice).
//
// Homework (1002, online image-text 1067) scored by its teacher from the class message detail's
// homework item: its answers listed, one scored by the school's score type; an evaluation (1005)
// summary of a period: a student's history asked for in that period (replies: start, homework-scores-and-encouragement). Students encouraged
// (1005: a medal required, then sent) are reached from the class's apps in EncouragementJobsTest.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class HomeworkJobsTest {
    @Test
    public void publishHomeworkAndHomeVisitExamResults() {
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("class-apps-leave-homework-and-fees"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        Context context = RuntimeEnvironment.getApplication();
        // an exam message's card (1123) on the class's page (from the home tab): its results asked for the group
        ReadAloudActivityJobsTest.tapCard(host, "8801");
        assertTrue("exam report not asked for the group", host.awaitRequest("GET", "/report/business/1123/G101"));
        while (host.top() != main) {
            Activity shown = host.top();
            shown.onBackPressed();
            assertTrue(host.waitUntil(shown::isFinishing));
        }

        Activity publish = PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Homework tasks");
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

    @Test
    public void publishRuleKeepsTheChosenSendTime() {
        Host.useReplies(Host.replies("start"), Host.replies("app-screens"), Host.replies("class-apps-leave-homework-and-fees"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity publish = PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Homework tasks");
        host.type((EditText) host.find(R.id.text), "Exercises 1 to 5");
        host.click(R.id.course_view);
        LeaveJobsTest.answerPicker(host, publish, new Intent().putExtra("category_id", "7").putExtra("category_name", "Maths"));
        host.click(R.id.category_view);
        LeaveJobsTest.answerPicker(host, publish, new Intent().putExtra("text", "{\"id\":3,\"name\":\"Written\",\"extension\":\"1002\"}"));
        // the publish rule: a send time of tomorrow 15:30 picked and confirmed, then the settings confirmed
        host.click(R.id.homework_publish_rule);
        assertTrue(host.waitUntil(() -> host.top() != publish));
        host.click(R.id.send_time_view);
        Calendar sendAt = Calendar.getInstance();
        sendAt.add(Calendar.DATE, 1);
        sendAt.set(Calendar.HOUR_OF_DAY, 15);
        sendAt.set(Calendar.MINUTE, 30);
        ((DatePickerBase) host.find(R.id.date_picker)).setDate(sendAt.getTime());
        host.click(R.id.confirm);
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertSame(publish, host.top());
        assertTrue(host.shows(new SimpleDateFormat("MM月dd日 HH:mm").format(sendAt.getTime())));
        // the rule opened again and confirmed unchanged keeps that time
        host.click(R.id.homework_publish_rule);
        assertTrue(host.waitUntil(() -> host.top() != publish));
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertTrue(host.shows(new SimpleDateFormat("MM月dd日 HH:mm").format(sendAt.getTime())));
        Host.clearJournal();
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(sendAt.getTime()));
    }

    @Test
    public void homeworkType() {
        Host.useReplies(Host.replies("start"), Host.replies("homework-types-and-appraisal"), Host.replies("class-apps-leave-homework-and-fees"));
        Host host = new Host(new File("target/homework-types-and-appraisal"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // homework (1002, home → Class 3A → Apps → Homework tasks → "+"): the type row opens the homework type picker
        Activity publish = PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Homework tasks");
        host.type((EditText) host.find(R.id.text), "Exercises 1 to 5");
        host.click(R.id.course_view);
        LeaveJobsTest.answerPicker(host, publish, new Intent().putExtra("category_id", "7").putExtra("category_name", "Maths"));
        // the type row: the class's homework types asked for and listed, one tapped
        Host.clearJournal();
        host.click(R.id.category_view);
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString().contains("type=1002"));
        assertTrue(host.awaitText("Oral"));
        host.snapshot("homework-types");
        ListView types = (ListView) host.top().findViewById(R.id.list);
        View row = Host.findText(types, "Oral");
        while (row.getParent() != types) {
            row = (View) row.getParent();
        }
        types.performItemClick(row, types.getPositionForView(row), 0);
        host.settle(300);
        assertSame(publish, host.top());
        assertTrue(host.shows("Oral"));
        LeaveJobsTest.press(host, R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
                "\"type\":\"1002\"", "\"msgType\":\"1002\"", "\"categoryId\":7");
    }

    @Test
    public void homeworkScoreTypeAdded() {
        Host.useReplies(Host.replies("start"), Host.replies("homework-types-and-appraisal"), Host.replies("school-and-office-app-settings"));
        Host host = new Host(new File("target/homework-types-and-appraisal"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // the homework app's settings (1002 in the school: home → North School → Apps → Homework → the
        // list's settings tile), its rules row: the score types
        openSettings(host, "North School", "Homework");
        host.click(R.id.app_rule_layout);
        assertTrue(host.awaitRequest("GET", "/business/homework/settings"));
        assertTrue(Host.lastRequest("GET", "/business/homework/settings").get("query").getAsString().contains("groupId=S301"));
        assertTrue(host.awaitText("Stars"));
        Activity types = host.top();
        View add = Host.findText(types.findViewById(R.id.list), context.getString(R.string.add_class));
        while (add.getId() != 0) {
            add = (View) add.getParent();
        }
        host.click(add);
        Activity form = host.top();
        assertNotSame(types, form);
        host.snapshot("homework-score-type-new");
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.leave_reason_hint), ShadowToast.getTextOfLatestToast());
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.root_view);
        String[] names = {"Excellent", "Good", "Fair", "Poor"};
        for (int i = 0; i < names.length; i++) {
            host.type((EditText) rows.getChildAt(i).findViewById(R.id.input_score), names[i]);
        }
        Host.clearJournal();
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/homework/settings/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/homework/settings/add").get("body").getAsString(),
                "\"groupId\":\"S301\"", "\"name\":\"Excellent\"", "\"name\":\"Poor\"", "\"type\":\"33\"");
        assertTrue("the new score type not handed back", host.waitUntil(() -> form.isFinishing()));
        host.settle(500);
        host.snapshot("homework-score-types-added");
        assertTrue(host.awaitText("ExcellentGoodFairPoor"));
        // the new type chosen as the school's score type: saved under its id, its value beside it
        View chosen = Host.findText(types.findViewById(R.id.list), "ExcellentGoodFairPoor");
        while (chosen.getId() != R.id.group_left_root) {
            chosen = (View) chosen.getParent();
        }
        Host.clearJournal();
        host.click(chosen);
        assertTrue(host.awaitRequest("POST", "/business/homework/settings/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/homework/settings/add").get("body").getAsString(),
                "\"metaType\":\"m_homework_score_type\"", "\"obj\":\"55\"", "\"key\":\"1\"");
    }

    @Test
    public void teacherAppraisalFromItsMessage() {
        Host.useReplies(Host.replies("start"), Host.replies("homework-types-and-appraisal"), Host.replies("signed-in-parent"));
        Host host = new Host(new File("target/homework-types-and-appraisal"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a parent (signed-in-parent) taps a teacher appraisal's card (1178) on Class 3A's page: the parent's children
        ReadAloudActivityJobsTest.tapCard(host, "7801");
        assertTrue(host.awaitRequest("GET", "/business/teacherappraisal/list/childs/7801"));
        assertTrue(host.awaitText("Amy Lin"));
        host.snapshot("appraisal-children");
        // a child tapped: the child's teachers to appraise, asked for by the message
        Host.clearJournal();
        View child = Host.findText(host.top().getWindow().getDecorView(), "Amy Lin");
        while (!(child.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            child = (View) child.getParent();
        }
        host.click(child);
        assertTrue(host.awaitRequest("GET", "/rest/teacher/appraisal/7801"));
        assertEquals("userId=9102", Host.lastRequest("GET", "/rest/teacher/appraisal/7801").get("query").getAsString());
        assertTrue(host.awaitText("Ms Wang"));
        host.snapshot("appraisal-teachers");
        // a teacher tapped: the appraisal's questions for that teacher
        Activity teachers = host.top();
        View teacher = Host.findText(teachers.findViewById(R.id.list), "Ms Wang");
        ListView list = (ListView) teachers.findViewById(R.id.list);
        while (teacher.getParent() != list) {
            teacher = (View) teacher.getParent();
        }
        list.performItemClick(teacher, list.getPositionForView(teacher), 0);
        host.settle(300);
        host.snapshot("appraisal-questions");
        assertNotSame(teachers, host.top());
        assertTrue(host.awaitText("Spring term"));
    }

    /**
     * As a person reaches an app's settings: home → the group → Apps → the app's entry → the
     * list's settings tile; returns once SettingEntryFragment is in front.
     */
    public static void openSettings(Host host, String group, String app) {
        host.openGroupApp(group, app);
        String setting = host.top().getString(R.string.exam_score_grade_set);
        assertTrue("no settings tile on the " + app + " list", host.awaitText(setting));
        View tile = Host.findText(host.top().getWindow().getDecorView(), setting);
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        host.click(tile);
        assertTrue(host.waitUntil(() -> host.top() instanceof FragmentActivity
                && !((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().isEmpty()
                && ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().get(0) instanceof SettingEntryFragment));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void homeworkAnsweredFromTheClassDetail() {
        Host host = signIn();
        Activity main = host.top();
        // home → Class 3A: the class's page stores its cards
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6001", "9001") != null));
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6001", "1186", "9002", "Spring Dawn", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        // the detail's homework item (1002, online image-text) tapped by a student who hasn't answered
        MessageDetail homework = new MessageDetail();
        homework.setType("1002");
        homework.setMsgType("1002");
        homework.setSubType("1067");
        homework.setMsgId("6201");
        homework.setFromUserId("9002");
        homework.setContent("{\"content\":\"Write about spring\"}");
        View item = new View(main);
        item.setId(R.id.action_item);
        item.setTag(homework);
        ((View.OnClickListener) screen(host)).onClick(item);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ImgTextHomeworkFragment));
        assertTrue(host.shows(main.getString(R.string.home_work_online_img_text)));
        // an empty answer is refused with its prompt
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.img_text_homework_empty_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.lastRequest("POST", "/business/message/add") == null);
        host.type((EditText) host.find(R.id.answer_text), "Spring is warm");
        host.snapshot("homework-answer");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
                "\"type\":\"1067\"", "\"content\":\"Spring is warm\"", "\"relatedId\":\"6201\"");

        // a home visit (1260) tapped in the class: its answers by family, then the class's answers under its name
        assertTrue(host.waitUntil(() -> screen(host) instanceof SearchMessageFragment));
        MessageDetail visit = new MessageDetail();
        visit.setMsgId("6301");
        visit.setType("1260");
        visit.setReaded(2);
        visit.setFromUserId("9002");
        MessageNavigator.getInstance().openDetail((BaseFragment) screen(host), visit, "9001", "101", "G101",
                "Class 3A", "2", null);
        assertTrue(host.waitUntil(() -> screen(host) instanceof HomeVisitsAnswerFragment));
        assertTrue(host.awaitRequest("GET", "/business/homevisit/query/detail/6301"));
        assertTrue(host.awaitText("Home visit week 3"));
        View header = Host.findText(screen(host).getView(), "Home visit week 3");
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        host.click(header);
        assertTrue(host.waitUntil(() -> screen(host) instanceof HomeVisitsClassAnswerInfoFragment));
        assertEquals("G101", screen(host).getArguments().getString("group_number"));
        assertEquals("Class 3A", screen(host).getArguments().getString("sub_title"));
        host.snapshot("home-visit-class-answers");
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void appraisalQuestionnaireAnswered() {
        // a parent's account (user type 3): home tab → Class 3A → the appraisal's card (1178) → the child choice
        Host.useReplies(Host.replies("start"), Host.replies("homework-answers"), Host.replies("signed-in-parent"));
        Host host = new Host(new File("target/homework-answers"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        ReadAloudActivityJobsTest.tapCard(host, "7801");
        assertTrue(host.waitUntil(() -> screen(host) instanceof TeacherAppraisalSelectChildFragment));
        assertTrue(host.awaitText("Amy Lin"));
        View child = Host.findText(host.top().getWindow().getDecorView(), "Amy Lin");
        while (!(child.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            child = (View) child.getParent();
        }
        host.click(child);
        assertTrue(host.awaitText("Ms Wang"));
        Activity teachers = host.top();
        ListView list = (ListView) teachers.findViewById(R.id.list);
        View teacher = Host.findText(list, "Ms Wang");
        while (teacher.getParent() != list) {
            teacher = (View) teacher.getParent();
        }
        list.performItemClick(teacher, list.getPositionForView(teacher), 0);
        assertTrue(host.waitUntil(() -> host.top() != teachers && host.top().findViewById(R.id.list) != null));
        Activity form = host.top();
        // the question below the appraisal's header row: its answer typed
        ListView questions = (ListView) form.findViewById(R.id.list);
        questions.setSelection(questions.getHeaderViewsCount());
        host.settle(300);
        View row = questions.getChildAt(questions.getHeaderViewsCount() - questions.getFirstVisiblePosition());
        host.type((EditText) row.findViewById(R.id.essay_input_view).findViewById(R.id.edit), "Clear lessons");
        host.snapshot("appraisal-answered");
        Host.clearJournal();
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/teacherappraisal/appraise/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/teacherappraisal/appraise/add").get("body").getAsString(),
                "\"targetId\":501", "\"content\":\"Clear lessons\"", "\"id\":61");
        assertTrue("the questionnaire closes once sent", host.waitUntil(() -> form.isFinishing()));
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("homework-answers"));
        Host host = new Host(new File("target/homework-answers"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void homeworkScoredFromTheClassDetail() {
        Host host = signInToScore();
        Activity main = host.top();
        // home → Class 3A: the class's page stores its cards
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6001", "9001") != null));
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6001", "1186", "9002", "Spring Dawn", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        // the detail's homework item (1002, online image-text) tapped by the teacher who set it
        MessageDetail homework = new MessageDetail();
        homework.setType("1002");
        homework.setMsgType("1002");
        homework.setSubType("1067");
        homework.setMsgId("6201");
        homework.setFromUserId("9001");
        homework.setContent("{\"msgId\":\"6201\",\"content\":\"Write about spring\"}");
        homework.setRemark("{\"isAppraiseable\":1}");
        View item = new View(main);
        item.setId(R.id.action_item);
        item.setTag(homework);
        Host.clearJournal();
        ((View.OnClickListener) screen(host)).onClick(item);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ReciteMessageFragment));
        // the answers to that homework, and the school's score type
        assertTrue(host.awaitRequest("GET", "/business/homework/settings"));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("groupId=G101&type=1002&parentId=6201&queryType=parentId",
                Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString());
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> position(list, "6202") >= 0));
        host.snapshot("homework-answers");
        int p = position(list, "6202");
        list.setSelection(p);
        host.settle(300);
        View row = list.getChildAt(p - list.getFirstVisiblePosition());
        assertNotNull(Host.findText(row, "Spring is warm"));
        host.snapshot("homework-answer-row");
        // the answer's score action (the card's action item, which carries its message)
        View action = new View(host.top());
        action.setId(R.id.action_item);
        action.setTag(list.getAdapter().getItem(p));
        ((View.OnClickListener) screen(host)).onClick(action);
        host.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        host.type((EditText) dialog.findViewById(R.id.edit), "90");
        host.snapshot("homework-score");
        host.click(dialog.findViewById(R.id.ok));
        assertTrue(host.awaitRequest("POST", "/business/homework/score/create.json"));
        assertEquals("{\"items\":[{\"categoryId\":31,\"datas\":[{\"score\":\"90\",\"answerMsgId\":6202,\"userId\":9002}],\"msgId\":6201}]}",
                Host.lastRequest("POST", "/business/homework/score/create.json").get("body").getAsString());
        assertTrue(host.waitUntil(() -> !dialog.isShowing()));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void evaluationHistoryOfTheSummarysPeriod() {
        Host host = signInToScore();
        // the evaluation app's summary (1005) of a period: a student's row opens the student's history in it
        host.open(NormalActivity.openSummaryList(host.top(), "101", "G101", "Class 3A", "2", "1005")
                .putExtra("start_time", "2026-09-01").putExtra("end_time", "2026-09-30"));
        assertTrue(host.awaitRequest("GET", "/report/business/1005/G101"));
        ListView rows = ((SpreadSheet) host.find(R.id.summary_spread_sheet)).getLvContent();
        assertTrue(host.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount()));
        Host.clearJournal();
        ((SummaryFragment) screen(host)).onItemSelected(0, rows.getAdapter().getItem(rows.getHeaderViewsCount()));
        assertTrue(host.waitUntil(() -> screen(host) instanceof SearchMessageFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("endDate=2026-09-30&groupId=G101&type=1005&userId=9102&startDate=2026-09-01&queryType=history",
                Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString());
        host.snapshot("evaluation-history-period");
        // a report sent as a list of one table shows that table, and its row opens its messages
        host.open(NormalActivity.openSummaryList(host.top(), "101", "G101", "Class 3A", "2", "1077"));
        assertTrue(host.awaitText("Ben Wu"));
        ListView tableRows = ((SpreadSheet) host.find(R.id.summary_spread_sheet)).getLvContent();
        ((SummaryFragment) screen(host)).onItemSelected(0, tableRows.getAdapter().getItem(tableRows.getHeaderViewsCount()));
        assertTrue(host.waitUntil(() -> screen(host) instanceof SearchMessageFragment));
    }

    private static int position(ListView list, String msgId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MessageDetail && msgId.equals(((MessageDetail) item).getMsgId())) {
                return i;
            }
        }
        return -1;
    }

    private static Host signInToScore() {
        Host.useReplies(Host.replies("start"), Host.replies("homework-scores-and-encouragement"));
        Host host = new Host(new File("target/homework-scores-and-encouragement"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
