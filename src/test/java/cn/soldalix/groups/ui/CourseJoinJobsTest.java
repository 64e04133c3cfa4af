package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.AddTeacherEducationBgFragment;
import cn.soldalix.groups.ui.fragment.ApprovalManagerFragment;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment2;
import cn.soldalix.groups.ui.fragment.CourseCatalogFragment;
import cn.soldalix.groups.ui.fragment.CourseDiscoveryFragment;
import cn.soldalix.groups.ui.fragment.TeacherResumeBaseFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Signed in (replies: start, then course-join): at the course picker's last level (a subject's textbook versions) a
// version tapped opens its catalog, the join screen, which asks for the version's units; the course joined there (and
// left, with course-join-joined); a
// course group's tags (grade, subject, version) set by its manager from the group's info; a teacher's education
// record edited from her resume; a recipient added to an approval form's defaults; a sign-in card signed out where
// it was made (the device's fix named by the location stand-in's setting); a class created with a member permission
// changed.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class CourseJoinJobsTest {
    @Test
    public void courseJoinedFromItsCatalog() {
        Host host = signIn();
        Activity catalog = openCatalog(host);
        // the versions asked for by the subject's category, the catalog asks for the version's units
        assertTrue(host.awaitRequest("GET", "/rest/category/query/child/31.json"));
        assertTrue(host.awaitRequest("GET", "/rest/subject/query/unit/77.json"));
        assertTrue("its units listed", host.awaitText("Unit 2 Shapes"));
        assertTrue("titled by the course and version", host.shows("Spring Edition"));
        Button join = (Button) host.find(R.id.title_right_btn);
        assertTrue("a course not joined shows its join button", host.waitUntil(() -> join.getVisibility() == View.VISIBLE));
        assertEquals("Join", join.getText().toString());
        host.click(join);
        assertTrue(host.awaitRequest("POST", "/rest/subject/manager/user.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/rest/subject/manager/user.json")
                .get("body").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("77", sent.get("versionId").getAsString());
        assertEquals("1", sent.get("status").getAsString());
        assertEquals(9001L, sent.get("userId").getAsLong());
        assertTrue("the joined catalog closes", host.waitUntil(catalog::isFinishing));
        // the catalog of a joined course shows its menu instead, whose exit leaves the course
        Host.useReplies(Host.replies("start"), Host.replies("course-join"), Host.replies("course-join-joined"));
        openCatalog(host);
        View menu = host.find(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> menu.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, host.find(R.id.title_right_btn).getVisibility());
        host.click(menu);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Exit course"));
        assertTrue(host.awaitRequest("POST", "/rest/subject/manager/user.json"));
        JsonObject left = new JsonParser().parse(Host.lastRequest("POST", "/rest/subject/manager/user.json")
                .get("body").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(8801, left.get("id").getAsInt());
        assertEquals("d", left.get("status").getAsString());
    }

    /** The course picker's last level (a subject's textbook versions): the version tapped opens its catalog. */
    private static Activity openCatalog(Host host) {
        Intent level = AddCourse.createIntent(host.top(), "8");
        AddCourse.putCourseName("Maths", level);
        AddCourse.putCategoryId("31", level);
        Activity versions = host.open(level);
        assertTrue(host.awaitText("Spring Edition"));
        ListView list = (ListView) host.find(R.id.list);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertTrue(host.waitUntil(() -> host.top() != versions && ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CourseCatalogFragment));
        return host.top();
    }

    @Test
    public void teacherEducationRecordEditedFromTheResume() {
        Host host = signIn();
        // the teacher archive's resume, as the archive's job row opens it for the teacher herself
        AppPrefs.saveTeacherInfo(host.top(), "9001", "Lin Wei", "user_self");
        Activity resume = host.open(NormalActivity.createIntent(host.top(), TeacherResumeBaseFragment.class));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/resume/9001"));
        assertTrue(host.awaitText("Normal University, Maths"));
        ListView list = (ListView) resume.findViewById(R.id.list);
        int at = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
        assertTrue("the record opens in the education form", host.waitUntil(() -> ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddTeacherEducationBgFragment));
        Activity form = host.top();
        EditText school = (EditText) form.findViewById(R.id.item_school).findViewById(R.id.value);
        assertEquals("Normal University", school.getText().toString());
        host.type(school, "");
        host.click(R.id.title_right_img_btn);
        assertTrue("no school refused", host.shows(form.getString(R.string.teacher_development_archive_resume_school_hint)));
        host.type(school, "Capital Normal University");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/rest/teacher/resume/update"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/rest/teacher/resume/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonArray("curriculumVitaes").get(0).getAsJsonObject();
        assertEquals(601, sent.get("id").getAsInt());
        assertEquals("Capital Normal University", sent.get("schoolName").getAsString());
        assertEquals("Maths", sent.get("major").getAsString());
        assertEquals("1", sent.get("type").getAsString());
        assertTrue("the saved form closes", host.waitUntil(() -> host.top() == resume));
        assertTrue("the resume asked again", host.awaitRequest("GET", "/rest/teacher/resume/9001"));
        // reopened after every record was deleted: the empty list replaces the cached rows
        Host.useReplies(Host.replies("start"), Host.replies("course-join"), Host.replies("course-join-resume-emptied"));
        host.open(NormalActivity.createIntent(host.top(), TeacherResumeBaseFragment.class));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/resume/9001"));
        assertTrue("no deleted record left", host.waitUntil(() -> !host.shows("Normal University, Maths")));
    }

    @Test
    public void approverAddedToAFormsDefaults() {
        Host.useReplies(Host.replies("start"), Host.replies("approval-setup-panels"), Host.replies("course-join"));
        Host host = new Host(new java.io.File("target/host-screens/course-join"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the publish panel's "__manager" entry (Class 3A → Apps → Approvals → "+" → apps panel → "Approval setup"):
        // the approval summaries, then a form's default recipients
        Activity list = host.openGroupApp("Class 3A", "Approvals");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        host.click(R.id.apps);
        host.tapRow("Approval setup");
        assertTrue(host.waitUntil(() -> ApprovalManagerFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        host.click(R.id.approval_default_person_item);
        assertTrue(host.awaitText("Leave form"));
        host.click(host.find(R.id.to_item));
        assertTrue(host.waitUntil(() -> ApprovalPersonFragment2.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        Activity recipients = host.top();
        assertTrue(host.awaitText("Lin Ke"));
        // the grid's add tile, after the one recipient, opens the class's member picker; one more member picked
        AbsListView grid = (AbsListView) host.find(R.id.grid);
        grid.performItemClick(null, 1, 0);
        assertTrue(host.waitUntil(() -> host.top() != recipients));
        Activity picker = host.top();
        assertEquals(GroupMembers.class, picker.getClass());
        Host.clearJournal();
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("text",
                "[{\"userId\":\"9301\",\"name\":\"Lin Ke\"},{\"userId\":\"9304\",\"name\":\"Xu Li\"}]"));
        picker.finish();
        assertTrue(host.awaitRequest("POST", "/business/approve/audit.json"));
        JsonObject audit = Host.lastRequest("POST", "/business/approve/audit.json");
        assertEquals("groupId=G101", audit.get("query").getAsString());
        JsonArray sent = new JsonParser().parse(audit.get("body").getAsString()).getAsJsonObject().getAsJsonArray("metaDatas");
        assertEquals("only the new recipient is sent", 1, sent.size());
        JsonObject added = sent.get(0).getAsJsonObject();
        assertEquals(9304, added.get("userId").getAsInt());
        assertEquals("31", added.get("obj").getAsString());
        assertEquals("1", added.get("key").getAsString());
        assertEquals("m_group_audit_default_type", added.get("metaType").getAsString());
        assertEquals("1", added.get("status").getAsString());
        assertTrue("the recipients asked again", host.awaitRequest("GET", "/business/approve/treatDetails.json"));
    }

    @Test
    public void signedOutFromASignInCardWhereItWasMade() {
        Host host = signIn();
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(cn.soldalix.oem.acvtivity.OEMMainActivity.class);
        assertNotNull(group);
        ListView cards = ((cn.soldalix.groups.ui.view.MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        int card = cardAt(host, cards, "6501");
        // the sign-in card tapped opens the sign-out place picker, which shows where the device is
        System.setProperty("device.location", "31.2305,121.4738,Shanghai");
        try {
            cards.performItemClick(null, card, 0);
            assertTrue(host.waitUntil(() -> host.top() instanceof BaseSearchLocation));
            host.answerPermissions(true);
            View loading = host.find(R.id.layout_location_loading);
            assertTrue("the fix shown", host.waitUntil(() -> loading.getVisibility() == View.GONE));
            Host.clearJournal();
            host.click(R.id.title_right_img_btn);
        } finally {
            System.clearProperty("device.location");
        }
        // a place within the sign distance signs out the card
        assertTrue(host.waitUntil(() -> host.top() == group));
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals(6501, sent.get("id").getAsInt());
        assertEquals("1033", sent.get("messageType").getAsString());
        assertTrue("the list asked again", host.awaitRequest("POST", "/rest/message/query.json"));
        // a place farther than the sign distance is refused
        System.setProperty("device.location", "39.9042,116.4074,Beijing");
        try {
            cards.performItemClick(null, cardAt(host, cards, "6501"), 0);
            assertTrue(host.waitUntil(() -> host.top() instanceof BaseSearchLocation));
            host.answerPermissions(true);
            View loading = host.find(R.id.layout_location_loading);
            assertTrue(host.waitUntil(() -> loading.getVisibility() == View.GONE));
            Host.clearJournal();
            host.click(R.id.title_right_img_btn);
        } finally {
            System.clearProperty("device.location");
        }
        assertTrue(host.waitUntil(() -> host.top() == group));
        assertTrue(host.shows(group.getString(R.string.sign_out_fail_toast)));
        assertEquals(null, Host.lastRequest("POST", "/business/message/update"));
    }

    @Test
    public void classCreatedWithItsMembersKeptFromRenaming() {
        Host host = signIn();
        Activity main = host.top();
        // the home "+" "add class": a name, then the permissions page, where members lose the nickname change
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
        host.type((EditText) create.findViewById(R.id.name_item).findViewById(R.id.value), "Class 4A");
        host.click(create.findViewById(R.id.permission_item));
        assertTrue(host.waitUntil(() -> host.top() != create));
        Activity permissions = host.top();
        CheckBox nickname = (CheckBox) permissions.findViewById(R.id.person_name_item).findViewById(R.id.chk_is_work_on);
        assertTrue("members may rename themselves by default", nickname.isChecked());
        host.click(permissions.findViewById(R.id.person_name_item));
        assertFalse(nickname.isChecked());
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == create));
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject added = new JsonParser().parse(Host.lastRequest("POST", "/base/group/add.json").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals("Class 4A", added.get("name").getAsString());
        assertEquals(0, added.get("isModifyNickname").getAsInt());
        assertEquals(1, added.get("isNew").getAsInt());
    }

    private static int cardAt(Host host, ListView list, String msgId) {
        int[] at = {-1};
        host.waitUntil(() -> {
            for (int p = 0; p < list.getCount(); p++) {
                Object item = list.getItemAtPosition(p);
                if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                    at[0] = p;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("course-join"));
        Host host = new Host(new java.io.File("target/host-screens/course-join"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
