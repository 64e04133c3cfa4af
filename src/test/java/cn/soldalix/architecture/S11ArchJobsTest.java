package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.approval.SelectTeacherLeaveApprovalFragment;
import cn.soldalix.architecture.comm.HelpCenterFragment;
import cn.soldalix.architecture.comm.UserAgreementFragment;
import cn.soldalix.architecture.comm_curriculum.ThirdPartAppSettingFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.Welcome;
import cn.soldalix.groups.ui.fragment.SettingsFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Issue 26's jobs without a test before session 11 (replies s11arch-school): the help center from the settings;
// an online-course app's pushes set for a school's weeks and grades; a teacher's leave approvers picked by order;
// the user agreement and privacy policy on the first start.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S11ArchJobsTest {

    private Host host;
    private Activity main;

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
        tap("Monday");
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.push_every_week)),
                ShadowToast.getTextOfLatestToast());
        tap("Wednesday");
        tap("Grade 1");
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
        tap(main.getString(R.string.approval_item_add_or_del));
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
        host = new Host(new File("target/s11arch-agreement"));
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
        Host.useReplies(Host.replies("start"), Host.replies("s11arch-school"));
        host = new Host(new File("target/s11arch-school"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the list or grid cell that shows this text. */
    private void tap(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }
}
