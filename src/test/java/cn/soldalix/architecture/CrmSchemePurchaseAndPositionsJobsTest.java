package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.architecture.comm.PositionInfoFragment;
import cn.soldalix.architecture.crm.purchase.ComponentEditFragment;
import cn.soldalix.architecture.crm.purchase.PublishPurchaseFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.SelectImages;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// Opened as their callers open them (app "+" through PublishMessage, the publish bar's factories,
// the workspace entry), against the stand-in (replies crm-scheme-purchase-and-positions): a CRM scheme and purchase; a school's positions.
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class CrmSchemePurchaseAndPositionsJobsTest {

    private Host host;
    private Context context;

    @Test
    public void crmSchemeAndPurchase() throws Exception {
        Activity main = signIn();
        // app 1291 "+": the group's default approvers show; project picked from the list, QR image and executor handed back
        Activity list = host.openGroupApp("Class 3A", "Schemes");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1291/G101"));
        host.settle(300);
        assertEquals("Lin Ke", text(field(R.id.audit_item)));
        host.click(field(R.id.project_item));
        assertTrue(host.awaitRequest("GET", "/business/crm/project/list.json"));
        tapRow("Smart classrooms");
        assertEquals("Smart classrooms", text(field(R.id.project_item)));
        File qr = new File(context.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(qr)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        Intent image = new Intent().putExtra("selected_paths", new String[] {qr.getPath()});
        pick(R.id.wechat_group_item, SelectImages.class, 403, image);
        pick(R.id.excutor_item, GroupMembers.class, 402,
                new Intent().putExtra("text", "{\"userId\":\"9003\",\"name\":\"Wu Fan\"}"));
        assertEquals("Wu Fan", text(field(R.id.excutor_item)));
        host.type((EditText) field(R.id.text), "Two rooms this term");
        host.snapshot("scheme");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1291", sent.get("type").getAsString());
        assertEquals(41, new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject().get("projectId").getAsInt());
        assertEquals("qr.png", sent.getAsJsonArray("medias").get(0).getAsJsonObject().get("fileName").getAsString());

        // the publish bar's app 1238: a purchase asks for its date, then its product, whose components are edited
        Host.clearJournal();
        host.open(PublishPurchaseFragment.createIntent(main, "G101", "101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1238/G101"));
        host.settle(300);
        assertEquals("Lin Ke", text(field(R.id.publish_purchase_audit_person)));
        host.type((EditText) field(R.id.text), "Boards for two rooms");
        pressSend();
        assertEquals(context.getString(R.string.crm_hint_select_purchase_date), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.publish_purchase_date));
        host.click(field(R.id.date_picker).findViewById(R.id.confirm));
        pressSend();
        assertEquals(context.getString(R.string.crm_hint_select_purchase_product), ShadowToast.getTextOfLatestToast());
        pick(R.id.publsih_pruchase_product, cn.soldalix.groups.ui.NormalActivity.class, 3,
                new Intent().putExtra("text", "{\"id\":301,\"name\":\"Smart board\"}"));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/component.json"));
        assertTrue(Host.lastRequest("GET", "/business/crm/list/product/component.json").get("query").getAsString().contains("productId=301"));
        host.click((View) Host.findText(field(R.id.publsih_pruchase_product_components), "Screen").getParent());
        assertTrue(host.waitUntil(() -> screen() instanceof ComponentEditFragment));
        ViewGroup rows = (ViewGroup) field(R.id.edit_list);
        host.type((EditText) rows.getChildAt(0).findViewById(R.id.number), "150");
        host.type((EditText) rows.getChildAt(1).findViewById(R.id.number), "2");
        host.snapshot("component");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishPurchaseFragment));
        assertEquals("Screen", ((TextView) field(R.id.publsih_pruchase_product_components).findViewById(R.id.key)).getText().toString());
        pressSend();
        JsonObject purchase = sent();
        assertEquals("1238", purchase.get("messageType").getAsString());
        JsonObject info = new JsonParser().parse(purchase.get("msgJson").getAsString()).getAsJsonObject().getAsJsonObject("purchase");
        assertEquals(300.0, info.getAsJsonArray("components").get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void crmSchemeSentWithoutQrImage() {
        signIn();
        // app 1291 "+": the QR image row is optional; a scheme with its project and executor but no image is sent
        Activity list = host.openGroupApp("Class 3A", "Schemes");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1291/G101"));
        host.settle(300);
        host.click(field(R.id.project_item));
        assertTrue(host.awaitRequest("GET", "/business/crm/project/list.json"));
        tapRow("Smart classrooms");
        pick(R.id.excutor_item, GroupMembers.class, 402,
                new Intent().putExtra("text", "{\"userId\":\"9003\",\"name\":\"Wu Fan\"}"));
        host.type((EditText) field(R.id.text), "Two rooms this term");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1291", sent.get("type").getAsString());
        assertEquals(41, new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject().get("projectId").getAsInt());
    }

    @Test
    public void positionsSwitchesAndAppeal() {
        Activity main = signIn();
        // workspace 10037 (ToolsMenuNavigator): the school's positions by group; in edit mode a position's arrow deletes it
        host.openGroupApp("Class 3A", "Positions");
        assertTrue(host.waitUntil(() -> screen() instanceof PositionInfoFragment));
        assertTrue(host.awaitRequest("GET", "/base/school/positions"));
        assertEquals("schoolId=200", Host.lastRequest("GET", "/base/school/positions").get("query").getAsString());
        assertTrue(host.awaitText("Teaching"));
        assertTrue(host.awaitText("Math teacher"));
        host.snapshot("positions");
        View chip = Host.findText(host.top().getWindow().getDecorView(), "Math teacher");
        assertTrue(!((View) chip.getParent()).findViewById(R.id.arrow).isShown());
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_btn));
        host.settle(300);
        chip = Host.findText(host.top().getWindow().getDecorView(), "Math teacher");
        host.click(((View) chip.getParent()).findViewById(R.id.arrow));
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        String body = Host.lastRequest("POST", "/base/category/add.json").get("body").getAsString();
        assertTrue(body, body.contains("\"status\":\"d\"") && body.contains("12"));
        host.top().finish();
        host.settle(300);

        // a class's group info, "group settings" (GroupInfoLayout): a switch changed is sent for the group
        host.open(cn.soldalix.architecture.comm.GroupPermissionSwitchFragment.newIntent(main, false, "G101"));
        assertTrue(host.waitUntil(() -> screen() instanceof cn.soldalix.architecture.comm.GroupPermissionSwitchFragment));
        host.snapshot("switches");
        View publish = field(R.id.switch_container).findViewById(R.id.mem_publish_layout).findViewById(R.id.chk_is_work_on);
        assertTrue(publish.isShown());
        host.click(publish);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        String group = Host.lastRequest("POST", "/base/group/add.json").get("body").getAsString();
        assertTrue(group, group.contains("\"isNew\":1") && group.contains("101"));
        host.top().finish();
        host.settle(300);

        // a teacher's clock-in summary (SummaryFragment, 123703): an anomaly appealed with a remark and what it should read
        host.open(cn.soldalix.architecture.attendance.TeacherAppealFragment2.newIntent(main, "{\"id\":\"77\",\"msgJson\":\"\"}")
                .putExtra("status", "1"));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        host.settle(300);
        View ok = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        host.click(ok);
        assertEquals(prompt(R.string.please_input_fmt, R.string.principal_mail_box_content), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.text), "I was at the district meeting");
        host.click(ok);
        assertEquals(prompt(R.string.please_select_fmt, R.string.teacher_leave_type_title), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.adjustment_item));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Normal"));
        host.settle(300);
        assertEquals("Normal", text(field(R.id.adjustment_item)));
        host.snapshot("appeal");
        host.click(ok);
        assertTrue(host.awaitRequest("POST", "/business/workAttendance/add/addWorkAttendanceAppeal"));
        JsonObject appeal = new JsonParser().parse(Host.lastRequest("POST", "/business/workAttendance/add/addWorkAttendanceAppeal")
                .get("body").getAsString()).getAsJsonObject();
        assertEquals(77, appeal.get("attendanceId").getAsInt());
        assertEquals("1", appeal.get("result").getAsString());
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    /** The message the screen sent to the stand-in. */
    private JsonObject sent() {
        StringBuilder b = new StringBuilder();
        boolean came = host.awaitRequest("POST", "/business/message/add");
        for (JsonObject j : Host.journal()) b.append(j.get("method")).append(j.get("path")).append(j.get("body")).append('\n');
        assertTrue("sent " + b, came);
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("crm-scheme-purchase-and-positions"));
        host = new Host(new File("target/crm-scheme-purchase-and-positions"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        context = main;
        return main;
    }

    /** Taps the row, checks the picker it opens, closes it and hands the picker's answer back to the form. */
    private void pick(int row, Class<?> picker, int request, Intent result) {
        Activity form = host.top();
        Fragment f = screen();
        host.click(field(row));
        assertEquals(picker, host.top().getClass());
        host.top().finish();
        host.settle(100);
        assertEquals(form, host.top());
        f.onActivityResult(request, Activity.RESULT_OK, result);
        host.settle(200);
    }

    private String prompt(int fmt, int name) {
        return String.format(context.getString(fmt), context.getString(name));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The screen's own view with this id, not one in the signature row that the screen adds. */
    private View field(int id) {
        return own(screen().getView(), id);
    }

    private static View own(View root, int id) {
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup && root.getId() != R.id.signature) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = own(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the title bar's send button (after tapping away the cover the layouts leave shown), past the 1 s guard. */
    private void pressSend() {
        host.settle(1100);
        View cover = wired(screen().getView(), R.id.opacity_view);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            host.click(cover);
        }
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.settle(300);
    }

    /** Taps the list row showing this text as a person does: a list view's row is an item click. */
    private void tapRow(String text) {
        assertTrue(host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        host.settle(500);
    }

    private static View wired(View root, int id) {
        if (root == null) {
            return null;
        }
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = wired(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
