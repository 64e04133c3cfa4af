package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.soldalix.architecture.crm.SelectCrmClientFragment;
import cn.soldalix.architecture.crm.project.SelectCrmProjectFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.AddMembersFragment;
import cn.soldalix.groups.ui.fragment.PublishDeployProcessFragment;
import cn.soldalix.groups.ui.fragment.SelectOtherGroupFragment;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Jobs opened by a signed-in member of Class 3A (replies: start,
// then members-deploy-and-delivery) the way their callers open them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MembersDeployAndDeliveryJobsTest {

    @Test
    public void membersAddedFromAnotherGroup() {
        Host host = signIn(Host.replies("members-deploy-and-delivery-groups")); // she manages Class 3A
        // the group page's members pane, its "add members" entry: its rows, and no date picker until a
        // birthday is asked
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        assertTrue(host.awaitText("Members"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Members");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        assertTrue(host.awaitText("Group members add members"));
        View entry = Host.findText(host.top().getWindow().getDecorView(), "Group members add members");
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        host.click(entry);
        assertTrue(host.waitUntil(() -> AddMembersFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        Activity add = host.top();
        assertFalse("no picker on open", pickerShown(add.getWindow().getDecorView()));
        host.snapshot("members-deploy-and-delivery-add-members");
        // the "from another group" row opens the picker of the person's other groups
        host.click((View) Host.findText(add.getWindow().getDecorView(), "Add group member from other group").getParent());
        assertTrue(host.waitUntil(() -> SelectOtherGroupFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitText("Add group member from other group"));
        host.snapshot("members-deploy-and-delivery-other-groups");
    }

    @Test
    public void deployProcessSent() {
        Host host = signIn();
        // a CRM group's deploy process (1098): its entry among the group page's apps, its list's "+": the rows
        // filled from the deploy categories
        Activity list = host.openGroupApp("Class 3A", "Deploy process");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> PublishDeployProcessFragment.class == screen(host).getClass()));
        Activity form = host.top();
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Deployed"));
        // sent with no client: refused with its prompt
        host.click(R.id.title_right_img_btn);
        assertEquals(form.getString(R.string.please_select_fmt_toast, form.getString(R.string.publish_sign_client)),
                ShadowToast.getTextOfLatestToast());
        pick(host, R.id.crm_client_item, SelectCrmClientFragment.class, 1, "{\"id\":71,\"name\":\"Elm school\"}");
        pick(host, R.id.crm_project_item, SelectCrmProjectFragment.class, 2, "{\"id\":81,\"name\":\"Smart campus\"}");
        // the web site row changed to "Pending" in its option list
        host.click(R.id.crm_deploy_web_site_item);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Pending"));
        host.snapshot("members-deploy-and-delivery-deploy");
        assertTrue(host.shows("Elm school") && host.shows("Smart campus") && host.shows("Pending"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("1098", sent.get("type").getAsString());
        JsonObject deploy = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject();
        assertTrue(deploy.toString(), deploy.get("clientId").getAsInt() == 71 && deploy.get("projectId").getAsInt() == 81
                && deploy.get("openWebsite").getAsInt() == 62 && deploy.get("teacherTraining").getAsInt() == 61);
        assertTrue("sent: the form closes", host.waitUntil(() -> form.isFinishing()));
    }

    @Test
    public void deliverySent() {
        Host host = signIn();
        // a CRM group's delivery (1095), tapped among the group home's apps: one row per delivery category
        host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", "1095"));
        assertTrue(host.waitUntil(() -> screen(host) != null && screen(host).getView() != null));
        Activity form = host.top();
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Deployed"));
        host.settle(1100);
        // sent with no client: refused with its prompt
        host.click(R.id.title_right_img_btn);
        assertEquals(form.getString(R.string.please_select_fmt_toast, form.getString(R.string.publish_contract_client)),
                ShadowToast.getTextOfLatestToast());
        pick(host, R.id.operation_client_item, SelectCrmClientFragment.class, 306, "{\"id\":71,\"name\":\"Elm school\"}");
        // the client's reach figures asked for and shown
        assertTrue(host.awaitRequest("GET", "/rest/statistics/teacterStudentActive/71.json"));
        assertTrue(host.awaitText("Elm school") && host.awaitText("15") && host.shows("120"));
        host.snapshot("members-deploy-and-delivery-delivery");
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("1095", sent.get("type").getAsString());
        String delivery = sent.get("msgJson").getAsString();
        assertTrue(delivery, delivery.contains("71") && delivery.contains("Elm school") && delivery.contains("Deployed"));
        assertTrue("sent: the form closes", host.waitUntil(() -> form.isFinishing()));
    }

    private static void pick(Host host, int row, Class<?> picker, int request, String text) {
        Activity form = host.top();
        host.click(row);
        assertEquals(picker.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        host.top().finish();
        host.settle(100);
        assertEquals(form, host.top());
        screen(host).onActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("text", text));
    }

    private static Fragment screen(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static boolean pickerShown(View v) {
        if (v instanceof PickerBase && v.isShown()) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (pickerShown(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static java.io.File shots() {
        String out = System.getProperty("members-deploy-and-delivery.shots");
        return out == null ? null : new java.io.File(out);
    }

    private static Host signIn(java.io.File... more) {
        java.util.List<java.io.File> sets = new java.util.ArrayList<>(java.util.Arrays.asList(more));
        sets.add(0, Host.replies("start"));
        sets.add(Host.replies("members-deploy-and-delivery"));
        sets.add(Host.replies("class-apps-reports-files-lessons-and-deploy"));
        Host.useReplies(sets.toArray(new java.io.File[0]));
        Host host = new Host(shots());
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
