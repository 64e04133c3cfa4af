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

import cn.soldalix.groups.R;
import cn.soldalix.app.S7AppJobsTest;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.AddApprovalItemFragment;
import cn.soldalix.groups.ui.fragment.BaseApprovalSignSettingFragment;
import cn.soldalix.groups.ui.fragment.ChooseApprovalItemFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Approval setup of a school (ui/fragment A–C), from its apps' settings rows (home → North School → Apps → the app →
// the list's settings tile, reply set s15acappr): the approval app's (1001) form list, a form
// losing an item and given a new one through the item editor (ChooseApprovalItemFragment: a name and a kind, each
// required; a single choice with its options), then saved;
// the document approval app's (1248) electronic signature switch (BaseApprovalSignSettingFragment).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S11AcApprovalJobsTest {

    @Test
    public void approvalFormGetsANewItemAndIsSaved() {
        Host host = signIn();
        S7AppJobsTest.openSettings(host, "North School", "Approval");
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
        host.snapshot("s11ac-approval-item");
        // a name and a kind are each required
        host.click(R.id.title_right_img_btn);
        assertTrue("an empty name is refused", host.shows("Approval item add item"));
        ListView kinds = (ListView) item.findViewById(R.id.list);
        host.type((EditText) kinds.getChildAt(0).findViewById(R.id.value), "Reason");
        host.click(R.id.title_right_img_btn);
        assertTrue("no kind is refused", host.shows("Crm client info v1p1 type"));
        assertTrue(host.top() == item);
        // a single choice gets two options to fill
        tapRow(host, kinds, "Single choice");
        host.type(optionField(kinds, "Answer options 1"), "Illness");
        host.type(optionField(kinds, "Answer options 2"), "Family");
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
        S7AppJobsTest.openSettings(host, "North School", "Documents");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen(host) instanceof BaseApprovalSignSettingFragment));
        assertTrue(host.awaitRequest("GET", "/business/approve/metaData/1248/301"));
        assertTrue(host.awaitText("Electronic signature"));
        CheckBox on = (CheckBox) host.find(R.id.chk_is_work_on);
        assertTrue("the stored setting shows", host.waitUntil(on::isChecked));
        assertNull("loading it saves nothing", Host.lastRequest("POST", "/base/group/metadata.json"));
        host.snapshot("s11ac-signature");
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
        Host.useReplies(Host.replies("start"), Host.replies("s11ac"), Host.replies("s15app2"), Host.replies("s15acappr"));
        Host host = new Host(new java.io.File("target/host-screens/s11ac"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
