package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Approvals, documents, faces and CRM forms opened as their callers open them (a group's app "+" from the home tab, the publish
// bar's factories, workspace and settings entries), against the stand-in (replies approvals-documents-and-work-orders): approvals, documents and
// faces; CRM projects, account opening, exchange, work orders and contract records; clock-in, attendance, class
// medals and a school's departments.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class ApprovalsDocumentsAndWorkOrdersJobsTest {

    private Host host;
    private Context context;

    @Test
    public void approvalsDocumentAndFace() {
        Activity main = signIn();
        // app 1001 "+": the approval type picked from the school's forms brings its approvers; then sent
        openPlus(main, "Approvals");
        host.snapshot("approval");
        host.type((EditText) field(R.id.text), "A projector for room 2");
        host.click(field(R.id.approval_person_view));
        assertEquals(prompt(R.string.please_select_fmt_toast, R.string.approval_type_key), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.approval_type_view));
        assertTrue(host.awaitRequest("GET", "/business/approve/list/from.json"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/business/approve/list/from.json").get("query").getAsString());
        tapRow("Leave form");
        assertEquals("Leave form", text(field(R.id.approval_type_view)));
        assertTrue(text(field(R.id.approval_person_view)), text(field(R.id.approval_person_view)).contains("Lin Ke"));
        pressSend();
        JsonObject sent = sent();
        assertEquals("1001", sent.get("type").getAsString());
        assertEquals(31, new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject().get("fromId").getAsInt());
        assertTrue(sent.toString(), sent.toString().contains("9101"));

        // app 1248 "+": a document asks for title, category and number; the category picked brings its approvers
        Host.clearJournal();
        openPlus(main, "Documents");
        assertTrue(host.awaitRequest("GET", "/business/document/list/item/200"));
        pressSend();
        assertEquals(context.getString(R.string.input_title_hint), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.document_titie).findViewById(R.id.value), "Sports day");
        pressSend();
        assertEquals(context.getString(R.string.please_select_categoy), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.approval_type_view));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "School notice"));
        host.settle(300);
        pressSend();
        assertEquals(prompt(R.string.please_input_fmt, R.string.document_number), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.document_number).findViewById(R.id.value), "2026-14");
        host.type((EditText) field(R.id.text), "Sports day is on Friday");
        pressSend();
        JsonObject doc = sent();
        assertEquals("1248", doc.get("type").getAsString());
        assertEquals("2026-14", doc.get("extensionType").getAsString());
        assertEquals(61, doc.get("categoryId").getAsInt());
        assertTrue(doc.toString(), doc.toString().contains("9101"));

        // Settings' face registration: the registered faces listed; a face tapped (camera allowed) opens its preview
        back(main);
        host.pressTab("me");
        host.click(R.id.face_register_layout);
        assertTrue(host.awaitRequest("GET", "/business/facedetect/users"));
        View face = rowText("Tom Li");
        while (face.findViewById(R.id.capture_layout) == null) {
            face = (View) face.getParent();
        }
        host.click(face.findViewById(R.id.capture_layout));
        host.answerPermissions(true);
        assertTrue(host.waitUntil(() -> screen() instanceof cn.soldalix.architecture.brushface.UserFacePreviewFragment));
        assertTrue(host.find(R.id.reset_btn).isShown());
        host.snapshot("face-preview");
    }

    @Test
    public void crmFormsWorkOrderAndRecords() {
        Activity main = signIn();
        // app 108501 "+": a project asks for its name, then its principal; the client is picked from the group's clients
        openPlus(main, "Projects");
        pressSend();
        assertEquals(prompt(R.string.hint_input_what, R.string.crm_project_name), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.crm_project_name), "Smart classrooms");
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt_toast, R.string.crm_project_principle), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.crm_client_item));
        assertTrue(host.awaitRequest("GET", "/business/crm/query/client"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/business/crm/query/client").get("query").getAsString());
        tapRow("Acme School");
        assertEquals("Acme School", text(field(R.id.crm_client_item)));
        host.top().finish();
        host.settle(300);

        // the publish bar's app 1287 (SelectAppFragment): the executor is picked among the group's members
        host.open(cn.soldalix.architecture.crm.open_an_account.PublishOpenAnAccountFragment.createIntent(main, "101", "G101", "Class 3A", "2"));
        host.click(field(R.id.execute_item));
        assertEquals("101", host.top().getIntent().getStringExtra("group_id"));
        assertEquals("Class 3A", host.top().getIntent().getStringExtra("group_name"));
        host.top().finish();
        host.settle(300);
        host.top().finish();
        host.settle(300);

        // app 1105 "+": a lending asks the group's default approvers and the goods out on loan, then for its borrower
        openPlus(main, "Lending");
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1105/G101"));
        assertTrue(host.awaitRequest("GET", "/business/crm/product/inBorrow.json"));
        pressSend();
        assertEquals(prompt(R.string.hint_input_what, R.string.publish_lend_user), ShadowToast.getTextOfLatestToast());
        host.top().finish();
        host.settle(300);

        // the publish bar's app 1236: the applicant's address opens the exchange info form
        host.open(cn.soldalix.architecture.crm.exchange.PublishCrmExchangeFragment.createIntent(main, "G101", "101", "Class 3A", "2"));
        host.click(field(R.id.publish_exchange_proposer_info));
        assertTrue(host.waitUntil(() -> screen() instanceof cn.soldalix.architecture.crm.exchange.InputExchangeInfoFragment));
        host.snapshot("exchange-info");
        host.top().finish();
        host.settle(300);
        host.top().finish();
        host.settle(300);

        // a contract's modify records (ModifyContractFragment's record button): asked for by type and contract
        host.open(cn.soldalix.groups.ui.NormalActivity.modifyRecordIntent(main, "106501", 55L));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/modifyRecord/106501/55"));
        assertTrue(host.awaitText("Amount changed 2026-12-01"));
        host.snapshot("records");

        host.top().finish();
        host.settle(300);

        // app 1039 "+": a work order asks for its type; the type picked from the group's work types brings its approver
        openPlus(main, "Work orders");
        host.type((EditText) field(R.id.text), "The projector in room 2 is broken");
        // the approvers are picked for a type, so without one the type is asked for and no picker opens
        host.click(field(R.id.approval_item));
        assertEquals(prompt(R.string.please_select_fmt, R.string.work_type_title), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof cn.soldalix.architecture.crm.approval.PublishWorkOrderFragment);
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.work_type_title), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.type_item));
        assertTrue(host.awaitRequest("GET", "/business/workorder/treatDetails.json"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/business/workorder/treatDetails.json").get("query").getAsString());
        tapRow("Projector repair");
        assertEquals("Projector repair", text(field(R.id.type_item)));
        assertEquals("Lin Ke", text(field(R.id.approval_item)));
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.publish_task_time), ShadowToast.getTextOfLatestToast());
        host.top().finish();
        host.settle(300);

        // an account opening's executor (ViewOfficalAccountMessageFragment): the school picked from the searched schools
        host.open(cn.soldalix.architecture.crm.open_an_account.OpenAnAccountExecuteFragment.createIntent(main, "7005", "G101"));
        host.click(host.find(R.id.relevance_school_item));
        assertTrue(host.awaitRequest("GET", "/business/crm/peschools"));
        tapRow("Hill Primary");
        assertTrue(host.awaitText("Hill Primary"));
        assertTrue(host.top().findViewById(R.id.relevance_school_item).isShown());
    }

    @Test
    public void clockInAttendanceMedalAndDepartments() {
        Activity main = signIn();
        // app 1255 "+": a clock-in task asks for its title, then its period; the period page's days and count come back
        openPlus(main, "Clock-in");
        pressSend();
        assertEquals(prompt(R.string.please_input_fmt, R.string.questionnaire_title), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.clock_title).findViewById(R.id.value), "Read every day");
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt, R.string.reservation_time), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.clock_date));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Tuesday"));
        host.snapshot("clock-period");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.settle(500);
        assertEquals(context.getString(R.string.task_time_input_fmt, "21"), text(field(R.id.clock_date)));
        pressSend();
        assertEquals(context.getString(R.string.publish_message_err_empty_content), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.text), "Read 20 minutes and clock in");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1255", sent.get("type").getAsString());
        assertEquals("Read every day", sent.get("title").getAsString());
        JsonObject task = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject();
        assertEquals("21", task.get("count").getAsString());
        assertEquals(2, task.getAsJsonArray("punchCategorys").size());

        // app 1325 "+": the day's attendance of the class's children, sent as the day's table
        Host.clearJournal();
        openPlus(main, "Kids attendance");
        assertTrue(host.awaitRequest("GET", "/thirdparty/leYaAttendance/student/list/G101"));
        assertTrue(host.awaitText("Tom Li"));
        assertTrue(host.awaitText("1/1"));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        JsonObject day = sent();
        assertEquals("132501", day.get("type").getAsString());
        assertTrue(day.toString(), day.toString().contains("Present"));

        // app 1144 "+": the school's classes by grade; a class tapped opens its medal form, which asks for a medal
        openPlus(main, "Class medals");
        assertTrue(host.awaitRequest("GET", "/base/school/campus/class/101"));
        assertTrue(host.awaitText("Grade 3"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertTrue(host.waitUntil(() -> screen() instanceof cn.soldalix.architecture.classmedal.PublishClassMedalFragment));
        assertTrue(host.awaitRequest("GET", "/business/colorrating/user/medals/G101"));
        pressSend();
        assertEquals(context.getString(R.string.publish_evaluate_err_empty_selected_medal), ShadowToast.getTextOfLatestToast());

        host.top().finish();
        host.settle(300);

        // workspace 10004 for a school (ToolsMenuNavigator): its departments by school; a tapped one opens its page
        back(main);
        host.openGroupApp("North School", "Departments");
        assertTrue(host.awaitRequest("GET", "/base/school/groups"));
        assertEquals("schoolId=200&type=1", Host.lastRequest("GET", "/base/school/groups").get("query").getAsString());
        tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> screen() instanceof cn.soldalix.groups.ui.fragment.GroupMessageListFragment));
        assertEquals("G101", screen().getArguments().getString("group_number"));
    }

    @Test
    public void exchangeDraftKeepsEachAddressOnItsRow() {
        Activity main = signIn();
        // an exchange draft as the form writes it (the applicant's address old, the receiver's new), reopened from the
        // publish bar's app 1236: each address back on its own row
        Message draft = Message.fromJsonString("{\"toUsers\":[{\"userId\":601,\"name\":\"Ann\",\"type\":\"redirect\"},"
                + "{\"userId\":602,\"name\":\"Bo\",\"type\":\"enroll\"}]}");
        draft.setMsgJson("{\"exchange\":{\"clientId\":5,\"oldAddress\":{\"name\":\"Ann Home\"},\"newAddress\":{\"name\":\"Bo Shop\"}}}");
        MessageManager.saveMessageToDraft(main, draft, "G101", "1236", UserInfo.getInstance().getUserId());
        host.open(cn.soldalix.architecture.crm.exchange.PublishCrmExchangeFragment.createIntent(main, "G101", "101", "Class 3A", "2"));
        assertEquals("Ann Home", text(field(R.id.publish_exchange_proposer_info)));
        assertEquals("Bo Shop", text(field(R.id.publish_exchange_receiver_info)));
    }

    /**
     * The app's entry on Class 3A's page (from the home tab, or on the page already open: a group's page keeps its
     * apps pane, which a second tap would switch to the other view), then its list's "+".
     */
    private Activity openPlus(Activity main, String app) {
        while (host.top() != main && !(host.top() instanceof OEMMainActivity)) {
            host.top().finish();
            host.settle(200);
        }
        Activity page = host.top();
        if (page == main) {
            host.openGroupApp("Class 3A", app);
        } else {
            host.tapRow(app);
            assertTrue(host.waitUntil(() -> host.top() != page));
        }
        Activity list = host.top();
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        return host.top();
    }

    /** Back (each screen closed) to the main screen. */
    private void back(Activity main) {
        while (host.top() != main) {
            host.top().finish();
            host.settle(200);
        }
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }
    /** The message the screen sent to the stand-in. */
    private JsonObject sent() {
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("approvals-documents-and-work-orders"));
        host = new Host(new File("target/approvals-documents-and-work-orders"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        context = main;
        return main;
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
        View root = screen().getView();
        View cover = wired(root, R.id.opacity_view);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            host.click(cover);
        }
        View send = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        if (send == null) {
            send = new View(context);
            send.setId(R.id.title_right_img_btn);
            ((View.OnClickListener) screen()).onClick(send);
        } else {
            host.click(send);
        }
        host.settle(300);
    }

    /** Taps the list row showing this text as a person does: a list view's row is an item click. */
    private void tapRow(String text) {
        View v = rowText(text);
        assertNotNull("no row " + text, v);
        while (!(v.getParent() instanceof AdapterView) && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        host.settle(500);
    }

    /** The view showing this text on the screen in front, its list scrolled to the row when need be. */
    private View rowText(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        final RecyclerView rv = recycler(host.top().getWindow().getDecorView());
        if (v == null && rv != null) {
            host.waitUntil(new Host.Condition() {
                @Override
                public boolean holds() {
                    return rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
                }
            });
            for (int i = 0; v == null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                host.settle(200);
                v = Host.findText(rv, text);
            }
        }
        return v;
    }

    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getAdapter() != null) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
