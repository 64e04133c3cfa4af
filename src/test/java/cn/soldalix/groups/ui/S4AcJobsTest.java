package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.fragment.ClassAndGroupApplyDetailFragment;
import cn.soldalix.groups.ui.fragment.EditAppSelectApprovalFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment A–C opened as their callers open them: an app's default approvers (the setting
// entry's approver picker) and an approval form edited from the form list; a join application reviewed
// from the notices.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S4AcJobsTest {

    @Test
    public void approversShownAndApprovalFormSaved() {
        Host.useReplies(Host.replies("start"), Host.replies("s4ac"));
        Host host = signIn();
        Activity main = host.top();
        // the app settings' approver picker: the stored approvers under their step, the remind row below
        host.open(EditAppSelectApprovalFragment.newIntent(main, new String[]{"First approver"}, "1248", "G101",
                "Class 3A", "101", new int[]{2}));
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1248/G101"));
        assertTrue("the step shows", host.awaitText("First approver"));
        assertTrue("its stored approver shows", host.awaitText("Lin Ke"));

        // a form from the approval form list: its name to edit, required, then saved with the group
        CategoryResp.Category form = CategoryResp.Category.fromJson(
                "{\"id\":31,\"name\":\"Leave form\",\"approveProjects\":[{\"name\":\"Days\",\"type\":\"1\"}]}");
        Activity edit = host.open(NormalActivity.newApprovalItemEditIntent(main, form, "G101"));
        ListView list = (ListView) edit.findViewById(R.id.list);
        EditText name = (EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.value);
        assertEquals("the form's name to edit", "Leave form", name.getText().toString());
        host.type(name, "");
        host.click(R.id.title_right_img_btn);
        assertTrue("an empty name is refused", host.shows("Approval item name"));
        assertEquals(null, Host.lastRequest("POST", "/business/approve/add/from"));
        host.type(name, "Sick leave");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/approve/add/from"));
        JsonObject sent = Host.lastRequest("POST", "/business/approve/add/from");
        assertEquals("groupId=G101", sent.get("query").getAsString());
        JsonObject saved = body(sent).getAsJsonArray("approveFroms").get(0).getAsJsonObject();
        assertEquals(31, saved.get("id").getAsInt());
        assertEquals("Sick leave", saved.get("name").getAsString());
        assertEquals("G101", saved.get("groupId").getAsString());
        assertEquals("Days", saved.getAsJsonArray("approveProjects").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue("saved form closes the editor", host.waitUntil(() -> edit.isFinishing()));
    }

    @Test
    public void joinApplicationReviewed() {
        Host.useReplies(Host.replies("start"), Host.replies("s4ac"), Host.replies("s4ac-error"));
        Host host = signIn();
        Activity main = host.top();
        // a join application tapped in the notices: the class applied for, agreed
        Activity apply = host.open(ClassAndGroupApplyDetailFragment.newIntent(main, "G201", "Lin Ke", "Join request"));
        assertTrue(host.awaitRequest("GET", "/base/group/application/query/G201"));
        assertTrue("the class shows", host.awaitText("Class 3C"));
        assertTrue(host.shows("North campus"));
        // a refusal from the server keeps the page open with its message
        host.click(R.id.agree_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/approve"));
        assertTrue(host.awaitText("Already reviewed"));
        assertFalse(apply.isFinishing());
        JsonObject group = body(Host.lastRequest("POST", "/base/group/approve")).getAsJsonObject("group");
        assertEquals("G201", group.get("groupId").getAsString());
        assertEquals(2, group.getAsJsonObject("audit").get("isAudit").getAsInt());
        // accepted: the page closes
        Host.useReplies(Host.replies("start"), Host.replies("s4ac"));
        Host.clearJournal();
        host.click(R.id.agree_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/approve"));
        assertTrue("the reviewed application closes", host.waitUntil(() -> apply.isFinishing()));
    }

    private static Host signIn() {
        Host host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }

    private static JsonObject body(JsonObject request) {
        return new JsonParser().parse(request.get("body").getAsString()).getAsJsonObject();
    }
}
