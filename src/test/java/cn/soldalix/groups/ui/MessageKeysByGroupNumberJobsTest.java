package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.architecture.attendance.KindergartenAttendanceFragment;
import cn.soldalix.architecture.relay.CommitRelayFragment;
import cn.soldalix.architecture.reports.AttendanceDetailReportsFragment;
import cn.soldalix.architecture.reports.CommonTableFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.ClassGroupMemberFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.PersonSpaceFragment;
import cn.soldalix.groups.ui.fragment.PublicClassDetailMessageFragment;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectPrivateMembersFragment;
import cn.soldalix.groups.ui.fragment.SignInHistoryFragment;
import cn.soldalix.groups.ui.fragment.TeacherEncourageFragment;
import cn.soldalix.groups.ui.fragment.VcMessageDetailFragment2;
import cn.soldalix.groups.ui.fragment.ViewMessageFragment;
import cn.soldalix.groups.ui.fragment.VoiceAnswerFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.PublishEvaluateContentFragment;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import app.appraisal.TeacherAppraisalStatisticsFragment;
import app.homework.HomeworkSummaryPageFragment;
import app.payment.PaymentDetailFragment;
import app.payment.PaymentSituationFragment;
import app.points.AccumulateDetailFragment;
import app.pushdetail.PushMessageDetailFragment;
import app.student.assessment.StudentAssessmentWatchResultFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// The message tap table hands its screens the group's number (replies: start, message-keys-by-group-number-report-cards).
//
// Message taps hand their screens the group's number, id, name and type in their own places
// (replies: start, message-keys-by-group-number).
//
// A points detail asks its table by the group's number; one's own evaluation is sent on with its
// stored text (replies: start, message-keys-by-group-number-points).
//
// A 1032 card tapped on a group's page (reached from the home tab) opens its screen with the card's
// stored approval list, the first person's id and name (replies: start, message-keys-by-group-number-approvals).
//
// Cards of the common types tapped on a group's page (reached from the home tab) open their type's
// screen with the keys it reads (replies: start, message-keys-by-group-number-common-cards).
//
// Cards tapped on a group's page (reached from the home tab) open the screens that read their
// keys (replies: start, message-keys-by-group-number-remarks).
//
// Screens reached from the home tab get their values under the keys they read
// (replies: start, class-teams, class-teams-members, message-keys-by-group-number-home-tab).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MessageKeysByGroupNumberJobsTest {
    private Host host;

    @Test
    public void reportCardsTappedAskTheirGroupByNumber() {
        Host.useReplies(Host.replies("start"), Host.replies("message-keys-by-group-number-report-cards"));
        host = new Host(new File("target/message-keys-by-group-number-report-cards"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
        // home tab → Class 3A's row: its page of cards
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(OEMMainActivity.class);
        assertTrue(host.waitUntil(() -> group.findViewById(R.id.list) != null));
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6302") >= 0));
        host.snapshot("group-cards");
        // an attendance detail (123701) opens its sheet for the group by number
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6301"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof AttendanceDetailReportsFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1237/G101"));
        assertEquals("G101", Host.lastRequest("GET", "/report/business/1237/G101").getAsJsonObject("params")
                .get("groupId").getAsString());
        host.snapshot("attendance-detail");
        // a push detail (130701) asks its table in the group by number
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == group));
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6302"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PushMessageDetailFragment));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        assertTrue(host.awaitRequest("GET", "/report/business/1307/G101.json"));
        host.snapshot("push-detail");
    }

    private static int cardAt(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    @Test
    public void cardsTappedOpenTheirScreensWithTheGroupsKeys() {
        Host.useReplies(Host.replies("start"), Host.replies("message-keys-by-group-number"));
        host = new Host(new File("target/message-keys-by-group-number"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // home tab → Class 3A's row: its page of cards
        ListView cards = groupCards("Class 3A");
        Activity group = host.top();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6404") >= 0));
        host.snapshot("class-cards");
        // a table (1170) asks its report in the group by number
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6401"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof CommonTableFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1170/G101"));
        assertEquals("2026-01-05", Host.lastRequest("GET", "/report/business/1170/G101")
                .getAsJsonObject("params").get("startDate").getAsString());
        host.snapshot("table");
        backTo(group);
        // a payment (1265) opens its payers for the group by number
        cards.performItemClick(null, cardAt(cards, "6403"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PaymentDetailFragment));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        host.snapshot("payment-detail");
        backTo(group);
        // its publisher's form (1192) opens the answers sent to it
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6404"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PublicClassDetailMessageFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        JsonObject asked = Host.lastRequest("GET", "/business/message/query/G101.json").getAsJsonObject("params");
        assertEquals("6404", asked.get("parentId").getAsString());
        assertEquals("1193", asked.get("type").getAsString());
        host.snapshot("form-results");
        backTo(group);
        // that form filled (its fill screen, PublicClassNewEvaluateFragment): its item scored, not its category's title, and sent
        host.open(NormalActivity.newFillFormIntent(main, "T7", "6404", "101", "G101", "2", true, 1, "1192", "Class 3A"));
        host.tapRow("Clarity");
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "4"));
        host.click(R.id.title_right_img_btn);
        assertTrue("sent with no score on the title row", host.awaitRequest("POST", "/business/message/add"));
        assertTrue(Host.lastRequest("POST", "/business/message/add").get("body").getAsString().contains("\"id\":71"));
        assertTrue("closed once sent", host.waitUntil(() -> host.top() == group));
        // a won bid (120601) in the bids' list opens a new client under the group, named after the company
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class,
                AppOperateDetailFragment.class, "Bids", "Class 3A", "101", "1206", "G101", "2", true));
        ListView bids = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> Host.findText(bids, "Bid won") != null));
        View row = Host.findText(bids, "Bid won");
        int at = bids.getPositionForView(row);
        bids.performItemClick(row, at, bids.getItemIdAtPosition(at));
        assertTrue(host.waitUntil(() -> host.top() instanceof CreateGroup));
        host.settle(500);
        assertTrue(host.shows("Acme Supplies"));
        host.snapshot("new-client");
        // its related people are picked among the group's members
        host.click(R.id.related_item);
        Activity picker = host.await(GroupMembers.class);
        assertEquals("101", picker.getIntent().getStringExtra("group_id"));
        assertEquals("G101", picker.getIntent().getStringExtra("group_number"));
        picker.finish();
        host.settle(300);
        host.top().finish();
        host.settle(300);
        host.top().finish();
        group.finish();
        // a school's student assessment (1196) asks its report by the school's number
        ListView school = groupCards("First School");
        assertTrue(host.waitUntil(() -> cardAt(school, "6402") >= 0));
        Host.clearJournal();
        school.performItemClick(null, cardAt(school, "6402"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof StudentAssessmentWatchResultFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1196/G105"));
        assertEquals("G105", Host.lastRequest("GET", "/report/business/1196/G105")
                .getAsJsonObject("params").get("groupId").getAsString());
        // the result sheet shows the report's rows
        SpreadSheet sheet = (SpreadSheet) host.find(R.id.summary_spread_sheet);
        assertTrue(host.waitUntil(() -> sheet.getLvContent() != null && sheet.getLvContent().getAdapter() != null
                && sheet.getLvContent().getAdapter().getCount() > sheet.getLvContent().getHeaderViewsCount()));
        host.snapshot("assessment");
    }

    private ListView groupCards(String name) {
        host.pressTab("home");
        host.tapRow(name);
        Activity group = host.await(OEMMainActivity.class);
        assertTrue(host.waitUntil(() -> group.findViewById(R.id.list) != null));
        return ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
    }

    private void backTo(Activity group) {
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == group));
    }

    @Test
    public void pointsAndOwnEvaluationCardsTapped() {
        Host.useReplies(Host.replies("start"), Host.replies("message-keys-by-group-number-points"));
        host = new Host(new File("target/message-keys-by-group-number-points"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the group tapped on the home tab
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6502") >= 0));
        // a points detail (130102) asks its table in the group by number
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6501"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof AccumulateDetailFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/130102/G101.json"));
        host.snapshot("points-detail");
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == group));
        // one's own evaluation (1005) opens its content form; the text sent starts with the stored text
        cards.performItemClick(null, cardAt(cards, "6502"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PublishEvaluateContentFragment));
        host.settle(300);
        host.type((EditText) host.find(R.id.text), "Keep going");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        String body = Host.lastRequest("POST", "/business/message/update").get("body").getAsString();
        assertEquals("Good work\nKeep going", JsonParser.parseString(body).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString());
        host.snapshot("evaluation-sent");
    }

    @Test
    public void encouragementCardOpensItsScreenForTheFirstApproval() {
        Host.useReplies(Host.replies("start"), Host.replies("message-keys-by-group-number-approvals"));
        Host host = new Host(new File("target/message-keys-by-group-number-approvals"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6621") >= 0));
        cards.performItemClick(null, cardAt(cards, "6621"), 0);
        assertTrue(host.waitUntil(() -> screenForApprovals(host.top()) instanceof TeacherEncourageFragment));
        Intent opened = host.top().getIntent();
        assertEquals("6621", opened.getStringExtra("msg_id"));
        assertEquals("9003", opened.getStringExtra("contact_id"));
        assertEquals("Li Lei", opened.getStringExtra("sub_title"));
        assertTrue(host.awaitText("Helps others"));
    }


    private static Fragment screenForApprovals(Activity activity) {
        List<Fragment> list = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    @Test
    public void homeworkOpensItsSummary() {
        ListView cards = openGroup();
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6601"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof HomeworkSummaryPageFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1002/G101.json"));
        assertEquals("msgId=6601", Host.lastRequest("GET", "/report/business/tab/1002/G101.json").get("query").getAsString());
        assertTrue(host.awaitText("Handed in"));
        // a tab of a kind with no page here (type 3, no address) gets no page; each page keeps its own tab's name
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) host.top().findViewById(R.id.view_pager);
        assertTrue(host.waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2));
        assertEquals("Not yet", String.valueOf(pages.getAdapter().getPageTitle(1)));
    }

    @Test
    public void noticeShowsItsText() {
        ListView cards = openGroup();
        cards.performItemClick(null, cardAt(cards, "6602"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof ViewMessageFragment));
        assertTrue(host.awaitText("Sports day on Friday"));
    }

    @Test
    public void paymentOpensWhoHasPaid() {
        ListView cards = openGroup();
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6604"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PaymentSituationFragment));
        assertTrue(host.awaitRequest("POST", "/business/appPay/getUnPaidNum"));
        String body = Host.lastRequest("POST", "/business/appPay/getUnPaidNum").get("body").getAsString();
        assertEquals("6604", JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("appPayUser")
                .get("msgId").getAsString());
    }

    @Test
    public void attendanceCardsOpenTheirDay() {
        ListView cards = openGroup();
        Activity group = host.top();
        cards.performItemClick(null, cardAt(cards, "6605"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof SignInHistoryFragment));
        assertTrue(host.awaitText("North Gate"));
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == group));
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6609"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof KindergartenAttendanceFragment));
        assertTrue(host.awaitRequest("GET", "/thirdparty/leYaAttendance/student/list/G101"));
        assertEquals("sdate=2026-01-05", Host.lastRequest("GET", "/thirdparty/leYaAttendance/student/list/G101")
                .get("query").getAsString());
        assertTrue(host.awaitText("Tom Li"));
    }

    @Test
    public void questionnaireOpensItsForm() {
        ListView cards = openGroup();
        cards.performItemClick(null, cardAt(cards, "6606"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof QuestionnaireAnswerFragment));
        assertTrue(host.awaitText("Best day?"));
    }

    @Test
    public void relayJoinedWithAnAnswer() {
        ListView cards = openGroup();
        cards.performItemClick(null, cardAt(cards, "6607"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof CommitRelayFragment));
        host.settle(300);
        host.type((EditText) host.find(R.id.text), "I will");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = JsonParser.parseString(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("6607", sent.get("parentId").getAsString());
        assertEquals("G101", sent.get("groupId").getAsString());
        assertEquals("I will", sent.get("content").getAsString());
    }

    /** Signed in, the group tapped on the home tab: its card list once the cards came. */
    private ListView openGroup() {
        Host.useReplies(Host.replies("start"), Host.replies("message-keys-by-group-number-common-cards"));
        host = new Host(new File("target/message-keys-by-group-number-common-cards"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6609") >= 0));
        return cards;
    }

    @Test
    public void anotherTeachersRemarkIsReadAloud() {
        ListView cards = openGroupForRemarks();
        cards.performItemClick(null, cardAt(cards, "6701"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof VoiceAnswerFragment));
        assertTrue(host.awaitText("Read the poem aloud"));
    }

    @Test
    public void aLessonOpensItsItems() {
        ListView cards = openGroupForRemarks();
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6703"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof VcMessageDetailFragment2));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        String query = Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("parentId=6703"));
        assertTrue(host.awaitText("Wang Fang"));
    }

    /** Signed in, the group tapped on the home tab: its card list once the cards came. */
    private ListView openGroupForRemarks() {
        Host.useReplies(Host.replies("start"), Host.replies("message-keys-by-group-number-remarks"));
        host = new Host(new File("target/message-keys-by-group-number-remarks"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6701") >= 0));
        return cards;
    }

    @Test
    public void aTeamMemberOpensInTheClass() {
        Host host = signIn();
        // Class 3A's "Class teams" app, a team tapped: its members, under the class (parent_id)
        host.openGroupApp("Class 3A", "Class teams");
        assertTrue(host.waitUntil(() -> host.find(R.id.list) instanceof ListView
                && ((ListView) host.find(R.id.list)).getCount() > ((ListView) host.find(R.id.list)).getHeaderViewsCount()));
        ListView teams = (ListView) host.find(R.id.list);
        int first = teams.getHeaderViewsCount();
        teams.performItemClick(teams.getAdapter().getView(first, null, teams), first, first);
        assertTrue(host.waitUntil(() -> screenForHomeTab(host) instanceof ClassGroupMemberFragment));
        assertTrue(host.awaitRequest("GET", "/base/group/user/T301.json"));
        AdapterView<?> grid = (AdapterView<?>) host.find(R.id.grid);
        assertTrue("the team's member shows", host.waitUntil(() -> grid.getCount() > 0 && host.shows("Lin Ke")));
        // the member tapped: the member's card in the class, asked by the class's number
        Host.clearJournal();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(host.waitUntil(() -> screenForHomeTab(host) instanceof PersonInfoFragment));
        assertTrue(host.awaitRequest("GET", "/base/group/query/user/G101/9002.json"));
    }

    @Test
    public void myPostsOpenMySpaceInTheClass() {
        Host host = signIn();
        // Class 3A's "My posts" app (10013): the signed-in member's own messages in the class
        host.openGroupApp("Class 3A", "My posts");
        assertTrue(host.waitUntil(() -> screenForHomeTab(host) instanceof PersonSpaceFragment));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        String body = Host.lastRequest("POST", "/rest/message/query.json").get("body").getAsString();
        assertTrue(body, body.contains("\"userId\":9001") && body.contains("\"groupNumber\":\"G101\""));
    }

    @Test
    public void aTermAppraisalShowsMyRecord() {
        Host host = signIn();
        // Class 3A tapped on the home tab, its term appraisal card (1178, by term) tapped
        ListView cards = openGroupForHomeTab(host, "6801");
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6801"), 0);
        // its statistics ask for the signed-in teacher's record in the appraisal
        assertTrue(host.waitUntil(() -> screenForHomeTab(host) instanceof TeacherAppraisalStatisticsFragment));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/history/detail/6801"));
        assertEquals("userId=9001", Host.lastRequest("GET", "/rest/teacher/history/detail/6801").get("query").getAsString());
    }

    @Test
    public void aSchoolsClassOpensItsCards() {
        Host.useReplies(Host.replies("start"), Host.replies("publishing-and-school-lists"), Host.replies("class-apps-devices-and-meetings"), Host.replies("message-keys-by-group-number-school"));
        Host host = new Host(new File("target/message-keys-by-group-number-home-tab"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // North School's class cards (1131, a school manager): the school's classes, one tapped
        host.openGroupApp("North School", "Class cards");
        assertTrue(host.awaitRequest("GET", "/base/school/group/G201.json"));
        assertTrue(host.awaitText("Class 3A"));
        Host.clearJournal();
        host.tapRow("Class 3A");
        // the class's cards, asked for by the class (the group id)
        assertTrue(host.awaitRequest("GET", "/terminal/vcard/detail/G101"));
    }

    @Test
    public void aNoticesMentionPicksAmongItsMembers() {
        Host host = signIn();
        // Class 3A's notice (1006, mentions among its receivers) tapped; "@" typed in its reply box
        ListView cards = openGroupForHomeTab(host, "6802");
        cards.performItemClick(null, cardAt(cards, "6802"), 0);
        assertNotNull(host.await(ViewOfficalAccountMessage.class));
        assertTrue(host.awaitText("Sports day on Friday"));
        host.type((EditText) host.find(R.id.footer_panel_stub).findViewById(R.id.text), "@");
        // the members of the message to mention, in the class
        assertTrue(host.waitUntil(() -> screenForHomeTab(host) instanceof SelectPrivateMembersFragment));
        assertEquals("6802", ((Fragment) screenForHomeTab(host)).getArguments().getString("msg_id"));
        assertTrue(host.awaitText(host.top().getString(R.string.select_message_at_member_title)));
    }

    /** Class 3A tapped on the home tab: its card list once the card came. */
    private static ListView openGroupForHomeTab(Host host, String msgId) {
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, msgId) >= 0));
        return cards;
    }


    /** Signed in with Class 3A, its members (the user a class manager) and its apps. */
    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("class-teams"), Host.replies("class-teams-members"),
                Host.replies("message-keys-by-group-number-home-tab"));
        Host host = new Host(new File("target/message-keys-by-group-number-home-tab"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static Object screenForHomeTab(Host host) {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }
}
