package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.AddParentFragment;
import cn.soldalix.groups.ui.fragment.AttendanceRemarkFragment;
import cn.soldalix.groups.ui.fragment.ClassGroupMemberFragment;
import cn.soldalix.groups.ui.fragment.CourseCategoryFragment;
import cn.soldalix.groups.ui.fragment.GoodsReceiveAddressFragment;
import cn.soldalix.groups.ui.fragment.MyCourseListNewFragment;
import cn.soldalix.groups.ui.fragment.SelectSignPositionFragment;
import cn.soldalix.groups.ui.fragment.UnitSummaryFragment;
import cn.soldalix.groups.ui.fragment.VcLibMessageFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.summarysheet.ShortClickLinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs opened as their callers open them: the attendance remark,
// a class's teams (list, create, rename), the class motto, a student's parent added, a course chapter's
// lists, a student's course units, the order and sign-in address pickers.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class AttendanceRemarkTeamsAndCoursesJobsTest {

    private static final String REMARK = "/business/attendance/student/detail/workAttendanceRemark/";

    @Test
    public void attendanceRemarkIsShownAndSaved() {
        Host.useReplies(Host.replies("start"), Host.replies("attendance-remark"), Host.replies("attendance-remark-teams-and-courses-reports"));
        Host host = signIn();
        // Class 3A's attendance card (123701, from the home tab) opens its sheet; a record's row opens its remark
        host.pressTab("home");
        host.tapRow("Class 3A");
        host.tapRow("Attendance today");
        assertTrue(host.awaitRequest("GET", "/report/business/1237/G101"));
        assertTrue(host.awaitText("Lin Ke"));
        Activity sheet = host.top();
        tapRecord(host);
        assertTrue(host.waitUntil(() -> fragment(host.top()) instanceof AttendanceRemarkFragment));
        Activity remark = host.top();
        assertTrue(host.awaitRequest("GET", REMARK + "get/55"));
        assertTrue("the stored remark shows", host.awaitText("Late bus"));
        host.type(edit(host), "Sick leave");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", REMARK + "save"));
        JsonObject sent = body("POST", REMARK + "save").getAsJsonObject("workAttendance");
        assertEquals("55", sent.get("id").getAsString());
        assertEquals("Sick leave", sent.get("remark").getAsString());
        assertTrue("saved remark closes the screen", host.waitUntil(() -> remark.isFinishing()));

        // a refused save keeps the screen open with the server's message (the record's row tapped again)
        Host.useReplies(Host.replies("start"), Host.replies("attendance-remark"), Host.replies("attendance-remark-teams-and-courses-reports"), Host.replies("attendance-remark-error"));
        assertTrue(host.waitUntil(() -> host.top() == sheet));
        tapRecord(host);
        assertTrue(host.waitUntil(() -> host.top() != sheet && fragment(host.top()) instanceof AttendanceRemarkFragment));
        Activity again = host.top();
        assertTrue(host.awaitText("Late bus"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", REMARK + "save"));
        assertTrue(host.awaitText("Remark locked"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void classTeamsMottoAndParent() {
        Host.useReplies(Host.replies("start"), Host.replies("class-teams"), Host.replies("class-teams-members"));
        Host host = signIn();
        Activity main = host.top();

        // the class's "teams" app (Class 3A's page, its apps): the list from the server, "+" creates a team under the class
        host.openGroupApp("Class 3A", "Class teams");
        assertTrue(host.awaitRequest("GET", "/base/group/query/team/G101.json"));
        assertTrue("the team list shows", host.waitUntil(() -> rowHolds((ListView) host.find(R.id.list), "Team Red")));
        // a team tapped: its member page with the team's name, its members asked for
        ListView teams = (ListView) host.find(R.id.list);
        int first = teams.getHeaderViewsCount();
        teams.performItemClick(teams.getAdapter().getView(first, null, teams), first, first);
        host.settle(500);
        Activity members = host.top();
        assertTrue(fragment(members) instanceof ClassGroupMemberFragment);
        assertTrue(host.awaitRequest("GET", "/base/group/user/T301.json"));
        assertTrue("the team's name shows", host.shows("Team Red"));
        // renaming the team from its member page's name row: the group's name is sent
        host.click(R.id.item);
        assertTrue(host.waitUntil(() -> host.top() != members));
        Host.clearJournal();
        host.type(edit(host), "Team Green");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject renamed = group(body("POST", "/base/group/add.json"));
        assertEquals(301L, renamed.get("id").getAsLong());
        assertEquals("Team Green", renamed.get("name").getAsString());
        assertFalse(renamed.has("displayName"));
        assertTrue(host.waitUntil(() -> host.top() == members));
        assertEquals("the new name in the name row", "Team Green",
                ((TextView) members.findViewById(R.id.item).findViewById(R.id.value)).getText().toString());
        members.finish();
        host.settle(300);
        host.click(R.id.title_right_img_btn);
        host.click(R.id.title_right_img_btn);
        assertTrue("an empty name is refused with its prompt",
                host.shows("Add group entry err empty create group name"));
        Host.clearJournal();
        host.type(edit(host), "Team Blue");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject team = group(body("POST", "/base/group/add.json"));
        assertEquals("18", team.get("type").getAsString());
        assertEquals("Team Blue", team.get("name").getAsString());
        assertEquals(101L, team.get("parentId").getAsLong());

        // the class motto, written by the class's manager, goes into the group's ex column
        Activity motto = host.open(NormalActivity.sendWordIntent(main, "101", "G101", "Class 3A"));
        assertEquals("the stored motto to edit", "Be kind", edit(host).getText().toString());
        Host.clearJournal();
        host.type(edit(host), "Work hard");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        team = group(body("POST", "/base/group/add.json"));
        assertEquals(101L, team.get("id").getAsLong());
        assertEquals("Work hard", team.get("ex").getAsString());
        assertTrue("saved motto closes the screen", host.waitUntil(() -> motto.isFinishing()));

        // a student's card "add parent": the identity is required, then the parent goes out with the student
        // (back on the class's apps, its member list, the student's row, the card's "add parent")
        while (!(host.top() instanceof cn.soldalix.oem.acvtivity.OEMMainActivity)) {
            host.top().finish();
            host.settle(200);
        }
        host.tapRow("Member list");
        host.tapRow("Lin Ke");
        assertTrue(host.waitUntil(() -> host.find(R.id.add_parent_layout) != null && host.find(R.id.add_parent_layout).isShown()));
        host.click(R.id.add_parent_layout);
        assertTrue(host.waitUntil(() -> fragment(host.top()) instanceof AddParentFragment));
        Activity parent = host.top();
        assertTrue(host.awaitText("Lin Ke"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows("Please select identity"));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        host.click(R.id.identity_layout);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Father"));
        host.type((android.widget.EditText) host.find(R.id.mobile_num), "13900000002");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/relation.json"));
        JsonObject added = body("POST", "/base/group/relation.json").getAsJsonArray("userInfos").get(0).getAsJsonObject();
        assertEquals("Father", added.get("identity").getAsString());
        assertEquals("13900000002", added.get("mobile").getAsString());
        assertEquals("G101", added.get("groupNumber").getAsString());
        assertEquals("the student's id", "9002",
                added.getAsJsonArray("userRelations").get(0).getAsJsonObject().get("userId").getAsString());
        assertTrue("added parent closes the page", host.waitUntil(() -> parent.isFinishing()));
    }

    @Test
    public void coursesAndPickersOpenTheirScreens() {
        Host.useReplies(Host.replies("start"), Host.replies("course-chapters"), Host.replies("attendance-remark-teams-and-courses-visit"), Host.replies("attendance-remark-teams-and-courses-lessons"));
        Host host = signIn();
        Activity main = host.top();
        // the visit's sign-in places: Class 3A → Apps → the visit list's "+" → the form; once a visit object is
        // picked (its picker opened by the object row, its result handed back), the sign-in row opens the places
        Activity list = host.openGroupApp("Class 3A", "App1083");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && fragment(host.top()) != null
                && fragment(host.top()).getView() != null));
        Activity form = host.top();
        host.click(form.findViewById(R.id.client_item));
        assertTrue(host.waitUntil(() -> host.top() != form));
        assertEquals(SelectVisitObjectTabFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
        fragment(form).onActivityResult(306, Activity.RESULT_OK,
                new android.content.Intent().putExtra("type", "16").putExtra("text", "{\"id\":41,\"name\":\"Lakeside School\"}"));
        Host.clearJournal();
        host.click(form.findViewById(R.id.sign_in_or_out_address_item));
        assertTrue(host.waitUntil(() -> host.top() != form));
        assertTrue(fragment(host.top()) instanceof SelectSignPositionFragment);
        assertTrue(host.awaitRequest("GET", "/business/crm/visit/datas.json"));
        assertEquals("crmAppType=1083&groupId=G101",
                Host.lastRequest("GET", "/business/crm/visit/datas.json").get("query").getAsString());
        Host.clearJournal();
        // a course chapter's lessons: back on Class 3A's apps, Lessons (1073) → "+" → "Select from course" → one's
        // courses → a course's chapters → a chapter: its lessons (its courseware: CourseResourcesJobsTest.courseChapterResourcesListedAndOnePicked)
        while (!(host.top() instanceof cn.soldalix.oem.acvtivity.OEMMainActivity)) {
            host.top().finish();
            host.settle(100);
        }
        Activity page = host.top();
        host.tapRow("Lessons");
        assertTrue(host.waitUntil(() -> host.top() != page && host.top().findViewById(R.id.title_right_img_btn) != null));
        Activity vc = host.top();
        host.click(vc.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.showingDialog() != null));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Select from course"));
        assertTrue(host.waitUntil(() -> fragment(host.top()) instanceof MyCourseListNewFragment));
        host.tapRow("Algebra");
        assertTrue(host.waitUntil(() -> fragment(host.top()) instanceof CourseCategoryFragment));
        Activity chapters = host.top();
        host.tapRow("Unit 1");
        assertTrue(host.waitUntil(() -> host.top() != chapters && fragment(host.top()) instanceof VcLibMessageFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/C501.json"));
        assertEquals("type=1073&categoryId=31&queryType=category",
                Host.lastRequest("GET", "/business/message/query/C501.json").get("query").getAsString());
        assertTrue("the chapter's lessons show", host.awaitText("Lesson on fractions"));
        // a student's course from the student's course list: its units. Opened by its intent: its only opener
        // (MyCourseListFragment:253-255) is reached from a card's space rows (PersonCardHeaderView:1167-1169), which
        // the card hides (:1320, :1339) and never shows
        Activity units = host.open(NormalActivity.createStudentCourseIntent(main, "9002", "Lin Ke", "41", "Algebra"));
        assertTrue(fragment(units) instanceof UnitSummaryFragment);
        assertTrue(host.awaitRequest("GET", "/rest/category/query/student/unit/9002/41.json"));
        ListView unitList = (ListView) units.findViewById(R.id.list);
        assertTrue("the units show", host.waitUntil(() -> rowHolds(unitList, "Fractions")));

        // the shop order's address
        assertTrue(fragment(host.open(NormalActivity.getAddressListIntent(main))) instanceof GoodsReceiveAddressFragment);
        assertTrue(host.awaitRequest("GET", "/rest/shop/delivery/list.json"));
        // a cart of three at 19.9 ordered: its total
        Activity order = host.open(NormalActivity.createBuyGoodsIntent(main, "1",
                "{\"cartRecords\":[{\"goodsId\":7,\"goodsName\":\"Pen\",\"goodsPrice\":19.9,\"count\":3}]}"));
        assertEquals("59.7", ((TextView) order.findViewById(R.id.price)).getText().toString());
        // and its line: three at 19.9
        assertEquals(main.getString(R.string.shop_money_fmt, "59.7"),
                ((TextView) order.findViewById(R.id.shop_cart_view).findViewById(R.id.price)).getText().toString());
    }

    /** Taps the attendance sheet's record row (its ShortClickLinearLayout takes the touch, not a click). */
    private static void tapRecord(Host host) {
        View row = Host.findText(host.top().getWindow().getDecorView(), "Lin Ke");
        while (!(row instanceof ShortClickLinearLayout)) {
            row = (View) row.getParent();
        }
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Host signIn() {
        Host host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static android.widget.EditText edit(Host host) {
        return ((CountEditTextView) host.find(R.id.edit)).getEditText();
    }

    private static JsonObject body(String method, String path) {
        return new JsonParser().parse(Host.lastRequest(method, path).get("body").getAsString()).getAsJsonObject();
    }

    private static JsonObject group(JsonObject body) {
        return body.getAsJsonArray("groups").get(0).getAsJsonObject();
    }

    private static Fragment fragment(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Whether a row of the list (headers included) holds this text (the placeholder pages leave lists little room). */
    private static boolean rowHolds(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (holds(((android.view.ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
