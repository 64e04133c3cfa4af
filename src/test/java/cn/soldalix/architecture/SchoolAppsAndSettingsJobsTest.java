package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.approval.ApprovalCommendFragment;
import cn.soldalix.architecture.approval.DocumentApprovalFragment;
import cn.soldalix.architecture.approval.SelectTeacherLeaveApprovalFragment;
import cn.soldalix.architecture.classmedal.PublishClassMedalFragment;
import cn.soldalix.architecture.comm.AssociationInfoFragment;
import cn.soldalix.architecture.comm.BaseViewInfoFragment;
import cn.soldalix.architecture.comm.HelpCenterFragment;
import cn.soldalix.architecture.comm.RemoveBelongSchoolFragment;
import cn.soldalix.architecture.comm.UserAgreementFragment;
import cn.soldalix.architecture.comm_curriculum.ThirdPartAppSettingFragment;
import cn.soldalix.architecture.crm.approval.WorkProjectApproveFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.Welcome;
import cn.soldalix.groups.ui.base.LoadingDialog;
import cn.soldalix.groups.ui.fragment.SettingsFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

// A school's jobs (replies school-apps-and-settings): a school's clubs, and the
// schools under it removed; a document disagreed by its approver; a work type's default handler added; a medal
// given to a class.
//
// Settings and first-start jobs (replies school-apps-and-settings): the help center from the settings;
// an online-course app's pushes set for a school's weeks and grades; a teacher's leave approvers picked by order;
// the user agreement and privacy policy on the first start.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class SchoolAppsAndSettingsJobsTest {
    private Host host;
    private Activity main;

    @Test
    public void clubsBelongingSchoolsADocumentsApprovalWorkOrderApproversAndAClassMedal() {
        Host.useReplies(Host.replies("start"), Host.replies("school-apps-and-settings"));
        host = new Host(new File("target/assets-store-and-borrow-school2"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);

        // a school's contacts page (ContactListView), its clubs: the school's clubs by kind, each with its remark
        host.open(BaseViewInfoFragment.newIntent(main, "200", "G201", null, "5", AssociationInfoFragment.class)
                .putExtra("category_type", "2"));
        assertTrue(host.awaitRequest("GET", "/base/group/queryByType"));
        assertEquals("isElectiveClass=2&schoolId=200&type=2", sorted(Host.lastRequest("GET", "/base/group/queryByType")));
        assertTrue(host.awaitText("Chess club") && host.awaitText("30 members"));
        assertEquals(main.getString(R.string.association), ((TextView) host.find(R.id.title_text)).getText().toString());
        host.snapshot("clubs");
        // a club the school lists with no type opens nothing, and leaves no loading dialog over the list
        tap("Drama club");
        host.settle(300);
        assertFalse(host.showingDialog() instanceof LoadingDialog);
        host.top().finish();

        // its "remove belonging" row: the schools under it; none picked is refused, one picked is removed
        Activity remove = host.open(RemoveBelongSchoolFragment.createIntent(main, "G201", "200"));
        assertTrue(host.awaitRequest("GET", "/base/school/belong/list/200"));
        assertTrue(host.awaitText("Lake Primary"));
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.please_select_fmt, main.getString(R.string.remove_belong_school)),
                ShadowToast.getTextOfLatestToast());
        tap("Lake Primary");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/school/belong/remove"));
        JsonObject removed = new JsonParser().parse(Host.lastRequest("POST", "/base/school/belong/remove").get("body")
                .getAsString()).getAsJsonObject();
        assertEquals("G201", removed.get("groupId").getAsString());
        assertEquals("[302]", removed.get("schoolIds").toString());
        assertTrue(host.waitUntil(() -> remove.isFinishing() || remove.isDestroyed()));

        // a document's approver (the scanner's 1248 branch: number, message, type, group, name, the approvers):
        // its approval chain and viewers; agreed or disagreed, here disagreed with a reason
        ArrayList<String> approverIds = new ArrayList<>(Arrays.asList("9101", "9001"));
        Activity sign = host.open(ApprovalCommendFragment.newIntent(main, "G101", "7100", "1248", "101", "Class 3A",
                approverIds, DocumentApprovalFragment.class));
        assertTrue(host.awaitRequest("GET", "/business/document/getUsers/7100"));
        assertTrue(host.awaitRequest("GET", "/business/approve/metaData/1248/200"));
        assertTrue(host.awaitText("Wu Fan"));
        assertTrue(host.shows(main.getString(R.string.edit_watch_per)));
        host.snapshot("document-approval");
        assertTrue(host.shows("Lin Ke > Lin Wei"));
        // the chain ends with its last approver, no separator after it
        assertEquals("Lin Ke > Lin Wei", Host.findText(sign.getWindow().getDecorView(), "Lin Ke > Lin Wei").getText().toString());
        tap(main.getString(R.string.approval_disagree));
        host.type((EditText) host.find(R.id.text), "Date clashes with exams");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        JsonObject signed = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals(7100, signed.get("id").getAsInt());
        assertEquals("5", signed.get("status").getAsString());
        assertEquals("Date clashes with exams", signed.get("remark").getAsString());
        assertEquals("1248", signed.get("type").getAsString());
        assertTrue(host.waitUntil(() -> sign.isFinishing() || sign.isDestroyed()));

        // a class's work orders (1039) in its app settings, the rule row: the work types with their approvers; one
        // tapped shows its default handler; a member added is sent as the type's audit and shows
        host.open(SettingEntryFragment.createIntent(main, "Class 3A", "G101", "101", "2", "1039", "Work orders", null, false));
        host.click(R.id.app_rule_layout);
        assertTrue(host.awaitRequest("GET", "/business/workorder/treatDetails.json"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/business/workorder/treatDetails.json").get("query").getAsString());
        assertTrue(host.awaitText("Projector repair"));
        assertTrue(host.shows(main.getString(R.string.group_info_count_fmt, 1)));
        View type = Host.findText(host.top().getWindow().getDecorView(), "Projector repair");
        while (!(type.getParent() instanceof ListView)) {
            type = (View) type.getParent();
        }
        ListView types = (ListView) type.getParent();
        types.performItemClick(type, types.getPositionForView(type), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof WorkProjectApproveFragment));
        Fragment approve = screen();
        assertTrue(host.awaitText("Lin Ke"));
        host.click(R.id.add);
        assertTrue(host.waitUntil(() -> host.top() instanceof GroupMembers));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        host.top().finish();
        host.settle(100);
        approve.onActivityResult(0x4002, Activity.RESULT_OK,
                new Intent().putExtra("text", "[{\"userId\":\"9003\",\"name\":\"Wu Fan\"}]"));
        assertTrue(host.awaitRequest("POST", "/business/workorder/add/audit.json"));
        JsonObject audit = new JsonParser().parse(Host.lastRequest("POST", "/business/workorder/add/audit.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonArray("metaDatas").get(0).getAsJsonObject();
        assertEquals(9003, audit.get("userId").getAsInt());
        assertEquals("41", audit.get("obj").getAsString());
        assertEquals("G101", audit.get("extension").getAsString());
        assertEquals("1", audit.get("status").getAsString());
        assertTrue(host.awaitText("Wu Fan"));
        host.snapshot("work-order-approvers");

        // app 1144 "+" in the class: the school's classes by grade; a class tapped, one of the school's medals
        // picked and sent to it
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1144"));
        assertTrue(host.awaitRequest("GET", "/base/school/campus/class/101"));
        assertTrue(host.awaitText("Grade 3"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertTrue(host.waitUntil(() -> screen() instanceof PublishClassMedalFragment));
        assertTrue(host.awaitRequest("GET", "/business/colorrating/user/medals/G101"));
        assertTrue(host.awaitText("Tidy class"));
        View medal = Host.findText(host.top().getWindow().getDecorView(), "Tidy class");
        while (!(medal.getParent() instanceof GridView)) {
            medal = (View) medal.getParent();
        }
        GridView medals = (GridView) medal.getParent();
        medals.performItemClick(medal, medals.getPositionForView(medal), 0);
        host.snapshot("class-medal");
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("114401", sent.get("type").getAsString());
        JsonObject given = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("G101", given.get("groupId").getAsString());
        assertEquals("71", given.get("categoryId").getAsString());
    }

    /** The request's query parameters in name order. */
    private static String sorted(JsonObject request) {
        String[] parts = request.get("query").getAsString().split("&");
        Arrays.sort(parts);
        return String.join("&", parts);
    }

    private Fragment screen() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the list row that shows this text. */
    private void tap(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }

    @Test
    public void helpCenterPushSettingsAndLeaveApprovers() {
        signIn();
        // me (the settings) → help: its four rows; unregistering only tells what it would do; the FAQ opens its page
        host.pressTab("me");
        SettingsFragment settings = null;
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            settings = f instanceof SettingsFragment ? (SettingsFragment) f : settings;
        }
        host.click(settings.getView().findViewById(R.id.help_item));
        assertTrue(host.waitUntil(() -> screen() instanceof HelpCenterFragment));
        Activity help = host.top();
        assertEquals(main.getString(R.string.help_center), ((TextView) host.find(R.id.title_text)).getText().toString());
        assertTrue(host.shows(main.getString(R.string.user_agreenment)) && host.shows(main.getString(R.string.fnq))
                && host.shows(main.getString(R.string.helper_privacy_policy)) && host.shows(main.getString(R.string.account_unregist)));
        host.snapshot("help");
        host.click(R.id.account_unregist);
        assertTrue(Host.findText(host.showingDialog().getWindow().getDecorView(), main.getString(R.string.account_unregist_fmt)) != null);
        host.answerDialog(true);
        host.click(R.id.fnq);
        assertTrue(host.waitUntil(() -> host.top() instanceof ViewWebPage));
        assertTrue(host.top().getIntent().toUri(0), host.top().getIntent().toUri(0).contains("faq.html"));
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == help));
        help.finish();

        // a school's online-course app (1112) from the school's page: its groups list's settings tile
        // (TimeMatrixAdapter.openSetting), then its rule row: the app's pushes as the server holds them
        host.openGroupApp("North School", "Online course");
        host.tapRow(main.getString(R.string.exam_score_grade_set));
        assertTrue(host.waitUntil(() -> screen() instanceof SettingEntryFragment));
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen() instanceof ThirdPartAppSettingFragment));
        assertTrue(host.awaitRequest("GET", "/rest/thirdpart/app/settings"));
        assertEquals("type=G201&appId=1112", Host.lastRequest("GET", "/rest/thirdpart/app/settings").get("query").getAsString());
        assertTrue(host.awaitText("Wednesday") && host.awaitText("Grade 1"));
        host.snapshot("push-settings");
        // Monday (the one week held) taken off: refused for its weeks; Wednesday and Grade 1 added, then sent
        tapInSettings("Monday");
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.push_every_week)),
                ShadowToast.getTextOfLatestToast());
        tapInSettings("Wednesday");
        tapInSettings("Grade 1");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/rest/thirdpart/app/push"));
        JsonObject push = new JsonParser().parse(Host.lastRequest("POST", "/rest/thirdpart/app/push").get("body").getAsString())
                .getAsJsonObject();
        assertEquals("1112", push.get("appType").getAsString());
        JsonObject course = push.getAsJsonObject("coursePush");
        assertEquals("G201", course.get("groupId").getAsString());
        assertEquals(5, course.get("id").getAsInt());
        assertEquals("3", course.get("week").getAsString());
        assertEquals("g2,g1", course.get("grades").getAsString());
        assertTrue(host.waitUntil(() -> !(screen() instanceof ThirdPartAppSettingFragment)));
        while (host.top() != main) {
            host.top().finish();
            host.settle(200);
        }

        // a class's leave (1235) "+" (its entry on the class's page, from the home tab): its approver row opens the
        // approver orders, three empty ones
        Activity list = host.openGroupApp("Class 3A", "Teacher leave");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        host.click(R.id.approval_person_view);
        assertTrue(host.waitUntil(() -> screen() instanceof SelectTeacherLeaveApprovalFragment));
        Fragment orders = screen();
        assertTrue(host.awaitText(main.getString(R.string.document_section_hint, "Three")));
        assertEquals(main.getString(R.string.publish_approval_person), ((TextView) host.find(R.id.title_text)).getText().toString());
        // none picked is refused; the first order's add row opens the class's members, whose pick fills it
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.approval_item_toast), ShadowToast.getTextOfLatestToast());
        tapInSettings(main.getString(R.string.approval_item_add_or_del));
        assertTrue(host.waitUntil(() -> host.top() instanceof GroupMembers));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        host.top().finish();
        host.settle(100);
        orders.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("text", "[{\"userId\":\"9005\",\"name\":\"Principal Wu\"}]"));
        assertTrue(host.awaitText("Principal Wu"));
        host.snapshot("leave-approvers");
        // confirmed: handed back to the form as its approvers
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText(main.getString(R.string.publish_notice_members_fmt, 1)));
    }

    @Test
    public void agreementAgreedThenThePrivacyPolicyRefusedClosesTheApp() {
        Host.useReplies(Host.replies("start"));
        host = new Host(new File("target/assets-store-and-borrow-agreement"));
        // the first start (no account yet): Welcome asks for the agreement, then the privacy policy
        Activity welcome = host.launch(Welcome.class);
        host.answerPermissions(true);
        assertTrue(host.waitUntil(() -> screen() instanceof UserAgreementFragment));
        Activity agreement = host.top();
        assertTrue(host.find(R.id.agree).isShown() && host.find(R.id.disagree_btn).isShown());
        assertEquals(welcome.getString(R.string.user_agreenment_or_privacy_policy),
                ((TextView) host.find(R.id.title_text)).getText().toString());
        assertTrue(agreement.getIntent().getStringExtra("page_url").endsWith("agreement.html"));
        host.snapshot("agreement");
        host.click(R.id.agree);
        assertTrue(host.waitUntil(() -> screen() instanceof UserAgreementFragment && host.top() != agreement));
        assertTrue(!host.top().getIntent().getStringExtra("page_url").endsWith("agreement.html"));
        // the privacy policy refused: the app closes
        host.click(R.id.disagree_btn);
        assertTrue(host.waitUntil(() -> welcome.isFinishing() || welcome.isDestroyed()));
    }

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("school-apps-and-settings"));
        host = new Host(new File("target/school-apps-and-settings"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }


    /** Taps the list or grid cell that shows this text. */
    private void tapInSettings(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }
}
