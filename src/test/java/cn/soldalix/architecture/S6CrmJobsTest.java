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

import cn.soldalix.architecture.crm.AddCrmChannelFragment;
import cn.soldalix.architecture.crm.AddCrmContactFragment;
import cn.soldalix.architecture.crm.AddCrmContactFragment2;
import cn.soldalix.architecture.crm.plan.PublishProjectPlanFragment;
import cn.soldalix.architecture.crm.project.SelectCrmProjectFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.fragment.SearchAddressFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// CRM channels, contacts and plans opened as their callers open them, against the stand-in (replies s6crm).
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S6CrmJobsTest {

    private Host host;
    private Context context;

    @Test
    public void channelWithContactAndAddress() {
        Activity main = signIn();
        // a channel contact's "channel" row lists the group's channels; its "+" adds one
        host.open(NormalActivity.createSelectChannelIntent(main, "G101", 2));
        assertTrue(host.awaitRequest("GET", "/business/crm/agent/list"));
        assertTrue(host.awaitText("East Books"));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmChannelFragment));
        host.type((EditText) field(R.id.crm_contact_info_name), "West Books");
        host.type((EditText) field(R.id.crm_channel_client_count), "30");
        host.type((EditText) field(R.id.crm_contact_info_mobile), "13900000009");
        pressSend();
        assertEquals(context.getString(R.string.add_crm_contact_empty_toast), ShadowToast.getTextOfLatestToast());
        // its contact: written on the contact screen and handed back as a row
        host.click(field(R.id.add_contact_item));
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmContactFragment2));
        host.type((EditText) field(R.id.crm_contact_info_name), "Zhao Li");
        host.type((EditText) field(R.id.crm_contact_info_mobile), "13900000010");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmChannelFragment));
        assertTrue(host.awaitText("Zhao Li"));
        // its address: the address search hands back the place
        Fragment form = screen();
        host.click(field(R.id.crm_channel_address_item));
        assertTrue(host.waitUntil(() -> screen() instanceof SearchAddressFragment));
        host.top().finish();
        host.settle(200);
        form.onActivityResult(36866, Activity.RESULT_OK, new Intent().putExtra("place", "9 Lake Road"));
        host.settle(200);
        assertEquals("9 Lake Road", ((TextView) field(R.id.crm_channel_address)).getText().toString());
        host.snapshot("channel");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1079", sent.get("type").getAsString());
        String json = sent.get("msgJson").getAsString();
        assertTrue(json, json.contains("West Books") && json.contains("Zhao Li"));
    }

    @Test
    public void clientContact() {
        Activity main = signIn();
        // app 1080 "+": a contact needs its name, then its client picked from the group's clients
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1080"));
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmContactFragment));
        pressSend();
        assertEquals(prompt(R.string.hint_input_what, R.string.crm_contact_info_name), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.crm_contact_info_name), "Qian Yu");
        host.type((EditText) field(R.id.crm_contact_info_mobile), "13900000011");
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt_toast, R.string.crm_contact_info_customer), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.custom_item));
        assertTrue(host.awaitRequest("GET", "/business/crm/query/client"));
        assertTrue(host.awaitText("Acme School"));
        tapRow("Acme School");
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmContactFragment));
        assertEquals("Acme School", ((TextView) field(R.id.crm_contact_info_customer)).getText().toString());
        host.snapshot("contact");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1080", sent.get("type").getAsString());
        JsonObject contact = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject();
        assertEquals("Qian Yu", contact.get("name").getAsString());
        assertEquals(501, contact.get("clientId").getAsInt());
    }

    @Test
    public void projectPlan() {
        Activity main = signIn();
        // app 1093 in the app list: a month's plan for the group's manager
        host.open(NormalActivity.newGroupMessageIntent(main, "101", "G101", "Class 3A", "2", "1093"));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishProjectPlanFragment));
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt_toast, R.string.crm_client_info_managers), ShadowToast.getTextOfLatestToast());
        // the recipient as the member picker hands it back; the month checked with the server; a project picked
        screen().onActivityResult(16385, Activity.RESULT_OK, new Intent().putExtra("text", "{\"userId\":\"9003\",\"name\":\"Wu Fan\"}"));
        pressSend();
        assertEquals(prompt(R.string.please_select_fmt_toast, R.string.crm_plan_month), ShadowToast.getTextOfLatestToast());
        host.click(field(R.id.crm_plan_month_item));
        host.click(field(R.id.date_picker).findViewById(R.id.confirm));
        assertTrue(paths(), host.waitUntil(() -> paths().contains("/rest/plan/check/isnew/G101/")));
        host.settle(300);
        assertTrue(((TextView) field(R.id.crm_plan_month)).getText().length() > 0);
        host.click(field(R.id.agent));
        assertTrue(host.awaitRequest("GET", "/business/crm/project/list.json"));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectCrmProjectFragment));
        // the count header is a tall row: scroll to the projects as a person does, tick one, go back
        android.widget.ListView list = screen().getView().findViewById(R.id.list);
        list.setSelection(1);
        tapRow("Smart classrooms");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_left_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishProjectPlanFragment));
        host.snapshot("plan");
        pressSend();
        assertEquals(context.getString(R.string.toast_please_input_crm_plan_deploy), ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.crm_plan_deploy), "2");
        pressSend();
        JsonObject sent = sent();
        assertEquals("1093", sent.get("type").getAsString());
        String plan = sent.toString();
        assertTrue(plan, plan.contains("Smart classrooms") && plan.contains("9003"));
    }

    private String prompt(int fmt, int name) {
        return String.format(context.getString(fmt), context.getString(name));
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

    private static String paths() {
        StringBuilder b = new StringBuilder();
        for (JsonObject j : Host.journal()) b.append(j.get("path").getAsString()).append(' ');
        return b.toString();
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s6crm"));
        host = new Host(new File("target/s6crm"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        context = main;
        return main;
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View field(int id) {
        return screen().getView().findViewById(id);
    }

    /** Presses the title bar's send button, past the 1 s guard. */
    private void pressSend() {
        host.settle(1100);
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
