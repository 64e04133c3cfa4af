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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.approval.ApprovalCommendFragment;
import cn.soldalix.architecture.approval.DocumentApprovalFragment;
import cn.soldalix.architecture.comm.AssociationInfoFragment;
import cn.soldalix.architecture.comm.BaseViewInfoFragment;
import cn.soldalix.architecture.comm.RemoveBelongSchoolFragment;
import cn.soldalix.architecture.classmedal.PublishClassMedalFragment;
import cn.soldalix.architecture.crm.approval.WorkProjectApproveFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.PublishMessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Issue 26's school jobs without a test before session 11 (replies s11arch-school): a school's clubs, and the
// schools under it removed; a document disagreed by its approver; a work type's default handler added; a medal
// given to a class.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S11ArchSchoolJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void clubsBelongingSchoolsADocumentsApprovalWorkOrderApproversAndAClassMedal() {
        Host.useReplies(Host.replies("start"), Host.replies("s11arch-school"));
        host = new Host(new File("target/s11arch-school2"));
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
}
