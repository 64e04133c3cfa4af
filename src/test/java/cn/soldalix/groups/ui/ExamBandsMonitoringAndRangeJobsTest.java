package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.GradeSettingsResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.fragment.AnswerResultFragment;
import cn.soldalix.groups.ui.fragment.EditGroupInfoFieldFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeEditFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeSettingDetailFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeSettingFragment;
import cn.soldalix.groups.ui.fragment.JoinQuestionFragment;
import cn.soldalix.groups.ui.fragment.MessageVisualRangeFragment;
import cn.soldalix.groups.ui.fragment.MonitoringOpenFragment;
import cn.soldalix.groups.ui.fragment.MonitoringOpenRuleEditFragment;
import cn.soldalix.groups.ui.fragment.NewTestingArrangeTableFragment;
import cn.soldalix.groups.ui.fragment.NoticeBoardSettingFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs opened by a signed-in user (replies: start, then exam-bands-monitoring-and-range)
// through the factories their callers use; a notice group picked (replies start, school-sub-groups and
// notice-places-without-rooms).
//
// Jobs opened by a signed-in member of Class 3A
// (replies: start, then exam-bands-monitoring-and-range-arrangement) the way their callers open them: an exam grade's band edited and an exam's
// arrangement card opened; a question message (1007) answered, a group's intro edited by its manager, a
// notice board app's reminder.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ExamBandsMonitoringAndRangeJobsTest {
    @Test
    public void examGradeBandsListedAndSavedOrRefused() {
        Host.useReplies(Host.replies("start"), Host.replies("exam-bands-monitoring-and-range"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the exam app's summary opens its grade settings (SummaryFragment, push_set of app 1123)
        host.open(NormalActivity.newExamGradeSettingIntent(host.top(), "G101", "1123"));
        host.settle(500);
        assertEquals(ExamGradeSettingFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitRequest("GET", "/business/entranceexam/setting/query/grades.json"));
        String query = Host.lastRequest("GET", "/business/entranceexam/setting/query/grades.json")
                .get("query").getAsString();
        assertTrue(query, query.contains("groupId=G101"));
        assertTrue(host.awaitText("Grade Seven"));

        // a grade's row opens its bands, asked for by group and grade
        AbsListView list = (AbsListView) host.find(R.id.list);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof GradeSettingsResp.GradeSetting) {
                row = i;
            }
        }
        assertTrue("no grade row", row >= 0);
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        host.settle(500);
        assertEquals(ExamGradeSettingDetailFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitRequest("GET", "/business/entranceexam/setting/query/detail.json"));
        query = Host.lastRequest("GET", "/business/entranceexam/setting/query/detail.json").get("query").getAsString();
        assertTrue(query, query.contains("groupId=G101") && query.contains("grade=7"));
        assertTrue("the band the server holds", host.awaitText("Excellent"));

        // saved: the grade's bands go out, and the editor closes on success
        final Activity detail = host.top();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/entranceexam/setting/add.json"));
        String body = Host.lastRequest("POST", "/business/entranceexam/setting/add.json").get("body").getAsString();
        assertTrue(body, body.contains("G101") && body.contains("Excellent") && body.contains("Maths"));
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return detail.isFinishing();
            }
        }));

        // the server refusing the list: its message is shown
        Host.useReplies(Host.replies("start"), Host.replies("exam-bands-monitoring-and-range"), Host.replies("exam-bands-monitoring-and-range-error"));
        host.open(NormalActivity.newExamGradeSettingIntent(host.top(), "G102", "1123"));
        assertTrue(host.awaitRequest("GET", "/business/entranceexam/setting/query/grades.json"));
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return host.shows("No grade settings yet");
            }
        }));
    }

    @Test
    public void monitoringRulesListedByTheSchoolAndOneSaved() {
        Host.useReplies(Host.replies("start"), Host.replies("exam-bands-monitoring-and-range"), Host.replies("exam-bands-monitoring-and-range-school"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the school's monitoring app (1281), as its manager: the list's setting cell, then the app rule row
        Activity app = host.openGroupApp("No.1 School", "Monitoring");
        assertTrue(host.awaitText("Exam score grade set"));
        View cell = Host.findText(app.getWindow().getDecorView(), "Exam score grade set");
        while (!(cell.getParent() instanceof RecyclerView)) {
            cell = (View) cell.getParent();
        }
        host.click(cell);
        assertTrue(host.waitUntil(() -> host.top() != app && host.find(R.id.app_rule_layout) != null));
        host.click(R.id.app_rule_layout);
        assertEquals(MonitoringOpenFragment.class.getName(), fragmentInFront(host));
        // asked for by the school above the class
        assertTrue(host.awaitRequest("GET", "/terminal/monitoring/timetable/500"));
        assertTrue(host.awaitText("School hours"));
        assertTrue("its chosen days and hours", host.awaitText("Mon、Wed08:00~17:00"));
        assertTrue("a rule with no day chosen shows its hours", host.awaitText("18:00~20:00"));

        // the rule's row opens it in the editor; saved as it stands
        View row = Host.findText(host.top().getWindow().getDecorView(), "School hours");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertEquals(MonitoringOpenRuleEditFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitText("Room 101"));
        final Activity editor = host.top();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/terminal/monitoring/timetable/add"));
        String body = Host.lastRequest("POST", "/terminal/monitoring/timetable/add").get("body").getAsString();
        assertTrue(body, body.contains("School hours") && body.contains("\"id\":61") && body.contains("Room 101"));
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return editor.isFinishing();
            }
        }));

        // a new rule from the footer row: without a name it is refused with its prompt, nothing sent
        host.settle(500);
        Host.clearJournal();
        RecyclerView rules = (RecyclerView) row.getParent();
        rules.scrollToPosition(rules.getAdapter().getItemCount() - 1);
        host.settle(300);
        View add = Host.findText(host.top().getWindow().getDecorView(), "Monitoring open role");
        while (add.getId() != R.id.item) {
            add = (View) add.getParent();
        }
        host.click(add);
        assertEquals(MonitoringOpenRuleEditFragment.class.getName(), fragmentInFront(host));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows("Please input Monitoring open name"));
        assertNull(Host.lastRequest("POST", "/terminal/monitoring/timetable/add"));
    }

    @Test
    public void visualRangePickedForAMessage() {
        Host.useReplies(Host.replies("start"), Host.replies("exam-bands-monitoring-and-range"), Host.replies("class-apps-meetings-courses-and-notices"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a text message's "who may see it" row (PublishTextMessageFragment's, the welcome words app's "+")
        Activity app = host.openGroupApp("Class 3A", "Welcome words");
        host.click(app.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != app && host.find(R.id.visual_range) != null));
        host.click(R.id.visual_range);
        assertEquals(MessageVisualRangeFragment.class.getName(), fragmentInFront(host));
        // the partial range opens the class's member picker
        AbsListView list = (AbsListView) host.find(R.id.list);
        assertEquals(4, list.getCount());
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));
        host.settle(500);
        assertNotNull(host.await(GroupMembers.class));
        host.top().finish();
        host.settle(300);
        // private chosen and confirmed: handed back under "text"
        final Activity range = host.top();
        list = (AbsListView) host.find(R.id.list);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // the divider row between the ranges picks nothing
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        host.click(R.id.title_right_img_btn);
        assertTrue(range.isFinishing());
        String text = org.robolectric.Shadows.shadowOf(range).getResultIntent().getStringExtra("text");
        assertTrue(text, text.contains("visual_private"));
    }

    @Test
    public void noticeGroupWithoutRoomsPicked() {
        Host.useReplies(Host.replies("start"), Host.replies("school-sub-groups"), Host.replies("notice-places-without-rooms"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a school group's partial range (MessageVisualRangeFragment's group picker) for North Office, under school
        // 301: Block A, which has no rooms, ticked and confirmed
        final Activity picker = host.open(SelectNoticeGroup.createIntent(host.top(), "311", "North Office", "D311", null, false));
        assertTrue(host.awaitRequest("GET", "/base/place/list.json"));
        host.tapRow("Block A");
        host.click(R.id.title_right_img_btn);
        assertTrue(picker.isFinishing());
        String text = org.robolectric.Shadows.shadowOf(picker).getResultIntent().getStringExtra("text");
        assertTrue(text, text.contains("Block A"));
    }

    private static String fragmentInFront(Host host) {
        return host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT);
    }

    @Test
    public void examBandEditedAndArrangementOpened() {
        Host host = signIn();
        // the exam app's grade settings (SummaryFragment), a grade's bands
        host.open(NormalActivity.newExamGradeSettingIntent(host.top(), "G101", "1123"));
        assertTrue(host.awaitText("Grade Seven"));
        AbsListView list = (AbsListView) host.find(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof GradeSettingsResp.GradeSetting) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        host.settle(500);
        assertEquals(ExamGradeSettingDetailFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitText("Excellent"));
        final Activity detail = host.top();

        // the band's row opens its editor; an empty name is refused with its prompt
        host.click(rowOf(host, "Excellent"));
        assertEquals(ExamGradeEditFragment.class.getName(), fragmentInFront(host));
        EditText name = (EditText) Host.findText(host.top().getWindow().getDecorView(), "Excellent");
        host.type(name, "");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows("Exam grade name input"));
        // a name past its limit stops there with the limit's tip, and the editor stays open
        host.type(name, "Excellent grade");
        assertTrue(host.shows("Input limit 5"));
        assertEquals(ExamGradeEditFragment.class.getName(), fragmentInFront(host));
        host.type(name, "");
        host.type(name, "Top");
        host.click(R.id.title_right_img_btn);
        host.settle(300);
        // back in the grade's bands, the edited band shows; saved, it goes out with its name
        assertEquals(detail, host.top());
        assertTrue(host.awaitText("Top"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/entranceexam/setting/add.json"));
        String body = Host.lastRequest("POST", "/business/entranceexam/setting/add.json").get("body").getAsString();
        assertTrue(body, body.contains("\"Top\"") && !body.contains("Excellent"));

        // an exam's arrangement card (116401, exam type 2) tapped in the group's cards (back on the main
        // screen, the home tab's Class 3A): its table by room
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(200);
        }
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        final ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        final int[] card = {-1};
        assertTrue(host.waitUntil(() -> {
            for (int p = 0; p < cards.getCount(); p++) {
                Object item = cards.getItemAtPosition(p);
                if (item instanceof MessageItem && "5102".equals(((MessageItem) item).getMessageId())) {
                    card[0] = p;
                }
            }
            return card[0] >= 0;
        }));
        cards.performItemClick(null, card[0], 0);
        host.settle(500);
        assertEquals(NewTestingArrangeTableFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitRequest("GET", "/report/business/116401/G101"));
        assertEquals("5102", Host.lastRequest("GET", "/report/business/116401/G101")
                .getAsJsonObject("params").get("msgId").getAsString());
        assertTrue(host.awaitText("Tom Li"));
    }

    @Test
    public void questionAnsweredGroupIntroAndNoticeBoard() {
        Host host = signIn();
        // the group's cards are read and stored (a question message, 1007, among them)
        host.open(NormalActivity.newGroupIntent(host.top(), "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        // its "join" action (MessageClickHandler 1007): the question asked for, its options shown
        host.open(NormalActivity.newAnswerIntent(host.top(), "101", "G101", "5101", "1007"));
        assertEquals(JoinQuestionFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/5101"));
        assertTrue(host.awaitText("Which day?"));
        // nothing picked is refused with its prompt; one option picked goes out by its id
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows("Option not null"));
        AbsListView options = (AbsListView) host.find(R.id.list);
        int friday = -1;
        for (int i = 0; i < options.getCount(); i++) {
            Object o = options.getItemAtPosition(i);
            if (o instanceof QuestionInfo.QuestionOption && "Friday".equals(((QuestionInfo.QuestionOption) o).getContent())) {
                friday = i;
            }
        }
        assertTrue("no option Friday", friday > 0);
        options.setSelection(friday); // the title row above the options is taller than the screen
        host.settle(300);
        assertTrue(host.shows("Friday"));
        options.performItemClick(null, friday, options.getItemIdAtPosition(friday));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/questionnaire/submit/answer"));
        String body = Host.lastRequest("POST", "/business/questionnaire/submit/answer").get("body").getAsString();
        assertTrue(body, body.contains("\"id\":77") && body.contains("\"id\":78") && body.contains("\"id\":2}")
                && !body.contains("\"id\":1}"));
        // answered: the question's results open
        assertTrue(host.waitUntil(() -> AnswerResultFragment.class.getName().equals(fragmentInFront(host))));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/5101.json"));
        assertTrue(host.awaitText("Which day?"));

        // the group page's info (GroupMessageListFragment): its manager edits the intro, shown as the server stores it
        host.open(NormalActivity.newGroupInfoIntent(host.top(), "101", "G101"));
        host.click(R.id.group_desc_layout);
        assertEquals(EditGroupInfoFieldFragment.class.getName(), fragmentInFront(host));
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "We read every day");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        String intro = Host.lastRequest("POST", "/base/group/add.json").get("body").getAsString();
        assertTrue(intro, intro.contains("We read every day") && intro.contains("101"));
        assertTrue("the info shows the new intro", host.awaitText("We read every day"));

        // a notice board app's settings (SettingEntryFragment's app rule row, app 1142): its reminder asked for and shown
        host.open(NormalActivity.createAppDetailIntent(host.top(), "Notice board", "Class 3A", "101", "1142", "G101", "2"));
        assertTrue(host.awaitRequest("GET", "/base/app/remindSets"));
        Host.clearJournal();
        host.click(R.id.app_rule_layout);
        assertEquals(NoticeBoardSettingFragment.class.getName(), fragmentInFront(host));
        assertTrue(host.awaitRequest("GET", "/base/app/remindSets"));
        assertTrue(Host.lastRequest("GET", "/base/app/remindSets").get("query").getAsString().contains("appType=1142"));
        assertTrue(host.awaitText("Fridays 16:00"));
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("exam-bands-monitoring-and-range-arrangement"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    /** The clickable row holding this text. */
    private static View rowOf(Host host, String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }
}
