package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.app.HomeworkJobsTest;
import cn.soldalix.architecture.approval.ApprovalDefaultHandlerFragment;
import cn.soldalix.architecture.approval.SetDocumentGroupDefaultHandlerFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.fragment.AddApprovalItemFragment;
import cn.soldalix.groups.ui.fragment.ApprovalManagerFragment;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment2;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment;
import cn.soldalix.groups.ui.fragment.ApprovalSummaryFragment;
import cn.soldalix.groups.ui.fragment.BaseApprovalSignSettingFragment;
import cn.soldalix.groups.ui.fragment.ChooseApprovalItemFragment;
import cn.soldalix.groups.ui.fragment.CommendPersonsFragment;
import cn.soldalix.groups.ui.fragment.SortApprovalPersonFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Approval setup: a group's approval summaries, as the publish panel's "__manager" entry opens them,
// and a summary opened from its row.
//
// Approval setup of a school, from its apps' settings rows (home → North School → Apps → the app →
// the list's settings tile, reply set approval-setup-school-forms): the approval app's (1001) form list, a form
// losing an item and given a new one through the item editor (ChooseApprovalItemFragment: a name and a kind, each
// required; a single choice with its options), then saved;
// the document approval app's (1248) electronic signature switch (BaseApprovalSignSettingFragment).
//
// Approval setup of a group that is not a school: the rules row of an app's settings (home → North
// Office → Apps → the app → the list's settings tile → rules row, reply sets school-and-office-app-settings and approval-setup-office) opens the
// app's default approvers by group type: the approval forms' handlers (1001), the document kinds' approvers (1248),
// the approval levels (1287).
//
// The people of approvals and commendations. A group's approval management (the publish panel's "__manager" entry):
// its default approvers by form, a form's recipients opened from its row. A commendation's people: the "etc." of a commendation card (ResourceMessageHelper.startRecipients, the message
// detail's span tap) opens its "to" people in the people list (CommendPersonsFragment, data type 1). The card itself
// shows no names in this build (MessageViewHolder's card stub is never looked up), so the list is opened by its factory.
//
// The publish form's footer holds its panels (publish_message_panels): the bar's "Apps" button opens the group's
// apps, whose "__manager" entry opens the approval managers.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ApprovalSetupJobsTest {
    @Test
    public void approvalSummariesShowAndOpen() {
        Host.useReplies(Host.replies("start"), Host.replies("approval-setup-summaries"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Activity manager = host.open(NormalActivity.createAppManagerIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("GET", "/rest/approve/approveManage.json"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/rest/approve/approveManage.json").get("query").getAsString());
        ViewGroup rows = (ViewGroup) manager.findViewById(R.id.root_view);
        assertTrue("a row a summary", host.waitUntil(() -> rows.getChildCount() == 2));
        View byForm = rows.getChildAt(1);
        assertEquals("By form", ((TextView) byForm.findViewById(R.id.key)).getText().toString());
        assertEquals("2", ((TextView) byForm.findViewById(R.id.value)).getText().toString());

        host.click(byForm.findViewById(R.id.item));
        Activity summary = host.top();
        assertTrue(((FragmentActivity) summary).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof ApprovalSummaryFragment);
        assertTrue("the summary's title shows", host.awaitText("By form"));
    }

    @Test
    public void approvalFormGetsANewItemAndIsSaved() {
        Host host = signIn();
        HomeworkJobsTest.openSettings(host, "North School", "Approval");
        host.click(R.id.app_rule_layout);
        assertTrue(host.awaitRequest("GET", "/business/approve/list/from.json"));
        assertEquals("groupId=S301", Host.lastRequest("GET", "/business/approve/list/from.json").get("query").getAsString());
        assertTrue(host.awaitRequest("GET", "/business/approve/metaData/1001/301"));
        assertTrue(host.awaitText("Leave form"));
        Activity forms = host.top();
        tapRow(host, (ListView) forms.findViewById(R.id.list), "Leave form");
        assertTrue(host.waitUntil(() -> screen(host) instanceof AddApprovalItemFragment));
        Activity form = host.top();
        assertTrue(host.awaitText("Days"));
        // an item tapped opens in the editor under its name, with a delete button that takes it off the form
        tapRow(host, (ListView) form.findViewById(R.id.list), "Days");
        assertTrue(host.waitUntil(() -> screen(host) instanceof ChooseApprovalItemFragment));
        ListView edited = (ListView) host.top().findViewById(R.id.list);
        assertEquals("Days", ((EditText) edited.getChildAt(0).findViewById(R.id.value)).getText().toString());
        host.click(host.top().findViewById(R.id.footer));
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertNull("the item is off the form", Host.findText(form.findViewById(R.id.list), "Days"));
        // the form's "add" row opens the item editor, which lists the kinds of item
        host.click(form.findViewById(R.id.custom_id));
        assertTrue(host.waitUntil(() -> screen(host) instanceof ChooseApprovalItemFragment));
        Activity item = host.top();
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertEquals("type=156", Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString());
        assertTrue(host.awaitText("Single choice"));
        host.snapshot("approval-setup-approval-item");
        // a name and a kind are each required
        host.click(R.id.title_right_img_btn);
        assertTrue("an empty name is refused", host.shows("Approval item add item"));
        ListView kinds = (ListView) item.findViewById(R.id.list);
        host.type((EditText) kinds.getChildAt(0).findViewById(R.id.value), "Reason");
        host.click(R.id.title_right_img_btn);
        assertTrue("no kind is refused", host.shows("Crm client info v1p1 type"));
        assertTrue(host.top() == item);
        // a tap on the name row picks no kind
        kinds.performItemClick(kinds.getChildAt(0), 0, kinds.getItemIdAtPosition(0));
        host.settle(300);
        // a single choice gets two options to fill; a tap on an option row keeps the kind
        tapRow(host, kinds, "Single choice");
        host.type(optionField(kinds, "Answer options 1"), "Illness");
        host.type(optionField(kinds, "Answer options 2"), "Family");
        tapRow(host, kinds, "Answer options 1");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue("the new item listed", host.awaitText("Reason"));
        // the form saved with both items, the new one with its kind
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/approve/add/from"));
        JsonObject saved = new JsonParser().parse(Host.lastRequest("POST", "/business/approve/add/from").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("approveFroms").get(0).getAsJsonObject();
        assertEquals(31, saved.get("id").getAsInt());
        JsonArray items = saved.getAsJsonArray("approveProjects");
        assertEquals(1, items.size());
        JsonObject added = items.get(0).getAsJsonObject();
        assertEquals("Reason", added.get("name").getAsString());
        assertEquals("6", added.get("type").getAsString());
        assertEquals("Single choice", added.get("description").getAsString());
        JsonArray options = added.getAsJsonArray("options");
        assertEquals(2, options.size());
        assertEquals("Illness", options.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("Family", options.get(1).getAsJsonObject().get("content").getAsString());
        assertTrue("the saved form closes its editor", host.waitUntil(() -> host.top() == forms));
    }

    @Test
    public void documentApprovalSignatureSwitchedOff() {
        Host host = signIn();
        HomeworkJobsTest.openSettings(host, "North School", "Documents");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen(host) instanceof BaseApprovalSignSettingFragment));
        assertTrue(host.awaitRequest("GET", "/business/approve/metaData/1248/301"));
        assertTrue(host.awaitText("Electronic signature"));
        CheckBox on = (CheckBox) host.find(R.id.chk_is_work_on);
        assertTrue("the stored setting shows", host.waitUntil(on::isChecked));
        assertNull("loading it saves nothing", Host.lastRequest("POST", "/base/group/metadata.json"));
        host.snapshot("approval-setup-signature");
        host.click(on);
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/base/group/metadata.json").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("metaDatas").get(0).getAsJsonObject();
        assertEquals(72, sent.get("id").getAsInt());
        assertEquals("m_approve_signature", sent.get("metaType").getAsString());
        assertEquals("0", sent.get("obj").getAsString());
        assertTrue(host.awaitText("Action successful"));
    }

    private static Fragment screen(Host host) {
        Activity top = host.top();
        if (!(top instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                return f;
            }
        }
        return null;
    }

    private static EditText optionField(ListView list, String key) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.findText(list.getChildAt(i), key) != null) {
                return (EditText) list.getChildAt(i).findViewById(R.id.value);
            }
        }
        throw new AssertionError("no option " + key);
    }

    private static void tapRow(Host host, ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.findText(row, text) != null) {
                int at = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, at, list.getItemIdAtPosition(at));
                host.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("approval-setup"), Host.replies("school-and-office-app-settings"), Host.replies("approval-setup-school-forms"));
        Host host = new Host(new java.io.File("target/host-screens/approval-setup"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    @Test
    public void officeAppsDefaultApproversShown() {
        Host.useReplies(Host.replies("start"), Host.replies("school-and-office-app-settings"), Host.replies("approval-setup-office"));
        Host host = new Host(new java.io.File("target/host-screens/approval-setup-office"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // approval forms, each with its number of default handlers
        openRules(host, "Approval");
        assertTrue(host.waitUntil(() -> screenForOffice(host) instanceof ApprovalDefaultHandlerFragment));
        assertTrue(host.awaitRequest("GET", "/business/approve/list/from.json"));
        assertEquals("groupId=O401", Host.lastRequest("GET", "/business/approve/list/from.json").get("query").getAsString());
        assertTrue(host.awaitText("Leave form"));
        assertTrue(host.awaitText(host.top().getString(R.string.approval_item_add_handler_size, 2)));
        // document kinds (under the school), each with its approvers
        openRules(host, "Documents");
        assertTrue(host.waitUntil(() -> screenForOffice(host) instanceof SetDocumentGroupDefaultHandlerFragment));
        assertTrue(host.awaitRequest("GET", "/business/document/list/item/301"));
        assertEquals("groupId=O401", Host.lastRequest("GET", "/business/document/list/item/301").get("query").getAsString());
        assertTrue(host.awaitText("Incoming papers"));
        // approval levels: the stored approvers under their level, an empty level after the last
        openRules(host, "Seal use");
        assertTrue(host.waitUntil(() -> screenForOffice(host) instanceof SortApprovalPersonFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1287/O401"));
        assertTrue(host.awaitText("Zhou Lan"));
        assertTrue(host.shows("Lin Ke"));
        assertTrue(host.shows(host.top().getString(R.string.leave_rule_approve_index_fmt, 3)));
    }

    private static void openRules(Host host, String app) {
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(200);
        }
        Host.clearJournal();
        HomeworkJobsTest.openSettings(host, "North Office", app);
        host.click(R.id.app_rule_layout);
    }

    private static Fragment screenForOffice(Host host) {
        if (!(host.top() instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) {
                return f;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void defaultApproversByForm() {
        Host.useReplies(Host.replies("start"), Host.replies("approval-setup-panels"), Host.replies("approval-setup"));
        Host host = new Host(new java.io.File("target/host-screens/approval-setup"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // Class 3A → Apps → Approvals → "+" → the form's apps panel → "Approval setup" (the "__manager" entry, reply set approval-setup-panels)
        Activity list = host.openGroupApp("Class 3A", "Approvals");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        host.click(R.id.apps);
        host.tapRow("Approval setup");
        assertTrue(host.waitUntil(() -> ApprovalManagerFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitRequest("GET", "/rest/approve/approveManage.json"));
        host.click(R.id.approval_default_person_item);
        assertTrue(host.waitUntil(() -> ApprovalPersonFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitRequest("GET", "/business/approve/treatDetails.json"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/business/approve/treatDetails.json").get("query").getAsString());
        // a row a form: its one recipient by name, its two approvers counted
        assertTrue(host.awaitText("Leave form"));
        assertTrue(host.shows("Lin Ke"));
        assertTrue(host.shows("Publish notice members 2"));
        host.snapshot("approval-setup-default-approvers");
        Host.clearJournal();
        host.click(host.find(R.id.to_item));
        assertTrue(host.waitUntil(() -> ApprovalPersonFragment2.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitRequest("GET", "/business/approve/treatDetails.json"));
        String query = Host.lastRequest("GET", "/business/approve/treatDetails.json").get("query").getAsString();
        assertTrue(query, query.contains("categoryId=31") && query.contains("type=1") && query.contains("groupId=G101"));
        assertTrue(host.awaitText("Work to"));
        assertTrue(host.awaitText("Lin Ke"));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void commendedStudentsListed() {
        Host.useReplies(Host.replies("start"), Host.replies("approval-setup"));
        Host host = new Host(new java.io.File("target/host-screens/approval-setup"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        ArrayList<MessageDetail.ApprovalItem> to = new ArrayList<>();
        for (String name : new String[]{"Li Lei", "Han Meimei", "Wang Fang"}) {
            MessageDetail.ApprovalItem item = new MessageDetail.ApprovalItem();
            item.setPersonId(String.valueOf(500 + to.size()));
            item.setPersonName(name);
            item.setType("to");
            to.add(item);
        }
        host.open(NormalActivity.newRecipientsIntent(host.top(), to, "Well done"));
        assertEquals(CommendPersonsFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue("the list stays open", !host.top().isFinishing());
        for (String name : new String[]{"Li Lei", "Han Meimei", "Wang Fang"}) {
            assertTrue(name, host.awaitText(name));
        }
        host.snapshot("approval-setup-commended");
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void approvalSetupOpenedFromTheFormsAppsPanel() {
        Host.useReplies(Host.replies("start"), Host.replies("approval-setup-panels"));
        Host host = new Host(new File("target/host-screens/approval-setup-panels"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", "Approvals");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        host.click(R.id.apps);
        host.tapRow("Approval setup");
        assertTrue(host.waitUntil(() -> host.top() != form && screenForPanels(host) instanceof ApprovalManagerFragment));
        assertTrue(host.awaitRequest("GET", "/rest/approve/approveManage.json"));
        assertTrue(host.awaitText("Awaiting review"));
    }

    private static Fragment screenForPanels(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
