package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.architecture.comm.PositionInfoFragment;
import cn.soldalix.architecture.comm.RemoveBelongSchoolFragment;
import cn.soldalix.architecture.crm.AddCrmChannelFragment;
import cn.soldalix.architecture.crm.AddCrmContactFragment2;
import cn.soldalix.architecture.crm.AddCrmContactFragment;
import cn.soldalix.architecture.crm.AddCrmProductFragment;
import cn.soldalix.architecture.crm.CrmContactInfoFragment2;
import cn.soldalix.architecture.crm.SelectCrmContactFragment;
import cn.soldalix.architecture.crm.contract.PublishCrmContractFragment;
import cn.soldalix.architecture.crm.delivery.PublishLendGoodsFragment;
import cn.soldalix.architecture.crm.plan.PublishProjectPlanFragment;
import cn.soldalix.architecture.crm.project.SelectCrmProjectFragment;
import cn.soldalix.architecture.crm.purchase.PublishPurchaseFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.SelectVisitObjectTabFragment;
import cn.soldalix.groups.ui.fragment.EditCategoryFragment;
import cn.soldalix.groups.ui.fragment.InputFragment;
import cn.soldalix.groups.ui.fragment.PublishVisitFragment;
import cn.soldalix.groups.ui.fragment.SearchAddressFragment;
import cn.soldalix.groups.ui.fragment.SelectChannelContactFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// CRM channels, contacts and plans opened as their callers open them, against the stand-in (replies crm-clients-and-contacts).
//
// Two channel and school screens opened from their callers (replies crm-clients-and-contacts-channels): a channel's contact opens its card, and the schools
// under the one a school belongs to are removed under that school's group.
//
// Three CRM pickers and a contact message (replies crm-clients-and-contacts-contracts), each reached from its caller: a contract's products picked
// from the company's, a visited channel's contact picked, a client contact message tapped in its app list.
//
// Products, positions and classes (replies crm-clients-and-contacts-goods-and-positions): a visited client's contact is picked from that client's contacts; goods to lend are
// counted among the company's products, and a purchase's product picked there; a school position is added; a school's classes are listed.
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp.class)
public class CrmClientsAndContactsJobsTest {
    private Host host;
    private Context context;

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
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
    @Config(qualifiers = "w360dp-h1280dp")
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
    @Config(qualifiers = "w360dp-h1280dp")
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
        assertTrue("no \"Please wait\" once the projects came", host.waitUntil(() -> host.showingDialog() == null));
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

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void projectPlanProjectUntickedThenPickedAgain() {
        Activity main = signIn();
        // app 1093: a project ticked, then unticked again in the picker: the form's project row empties, and the
        // picker, opened once more with nothing ticked, still lists the projects
        host.open(NormalActivity.newGroupMessageIntent(main, "101", "G101", "Class 3A", "2", "1093"));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishProjectPlanFragment));
        for (int round = 0; round < 2; round++) {
            host.click(field(R.id.agent));
            assertTrue(host.waitUntil(() -> screen() instanceof SelectCrmProjectFragment));
            assertTrue(host.waitUntil(() -> host.showingDialog() == null));
            ((android.widget.ListView) screen().getView().findViewById(R.id.list)).setSelection(1);
            tapRow("Smart classrooms");
            host.click(wired(host.top().getWindow().getDecorView(), R.id.title_left_img_btn));
            assertTrue(host.waitUntil(() -> screen() instanceof PublishProjectPlanFragment));
        }
        assertEquals("", ((TextView) field(R.id.agent).findViewById(R.id.value)).getText().toString());
        host.click(field(R.id.agent));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectCrmProjectFragment));
        assertTrue(host.waitUntil(() -> host.showingDialog() == null));
        ((android.widget.ListView) screen().getView().findViewById(R.id.list)).setSelection(1);
        assertTrue("the projects listed again", host.awaitText("Smart classrooms"));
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
        Host.useReplies(Host.replies("start"), Host.replies("crm-clients-and-contacts"));
        host = new Host(new File("target/crm-clients-and-contacts"));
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

    private Activity main;

    @Test
    public void aChannelsContactCardAndASchoolRemovedFromTheOneItBelongsTo() {
        Host.useReplies(Host.replies("start"), Host.replies("crm-clients-and-contacts-channels"));
        host = new Host(new File("target/crm-clients-and-contacts-channels"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);

        // a channel's page: its message asked by id, its contacts listed; the second tapped shows that contact's card
        host.open(NormalActivity.newChannelDetailIntent(main, "101", "G101", "2", "Sales team", "7801"));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7801.json"));
        assertTrue(host.awaitText("Ma Jun"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Ma Jun");
        while (row.getId() != R.id.item) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertTrue(host.waitUntil(() -> screenForChannels() instanceof CrmContactInfoFragment2));
        assertEquals("Ma Jun", text(R.id.crm_contact_info_name));
        assertEquals("Manager", text(R.id.crm_contact_info_job));
        assertEquals("13900000012", text(R.id.crm_contact_info_mobile));
        assertEquals("East Books", text(R.id.crm_contact_info_customer));
        assertEquals(main.getString(R.string.crm_channel_relation), text(R.id.crm_contact_info_customer_key));
        assertTrue(text(R.id.section_title), text(R.id.section_title).contains("Chen Yu"));
        // titled by the channel message's time (the server's "yyyy-MM-dd HH:mm:ss.SSS Z", as the messages save it)
        assertTrue(text(R.id.section_title), text(R.id.section_title).contains("2025-11-03"));
        host.snapshot("channel-contact");
        host.top().finish();
        host.top().finish();
        host.settle(300);

        // a school's info page: the group it belongs to; its row opens that group's schools, one removed under its number
        host.open(NormalActivity.createSchoolInfoIntent(main, "201", "North School"));
        assertTrue(host.awaitRequest("GET", "/base/school/belong"));
        assertTrue(host.awaitText("City Education Group"));
        host.click(R.id.school_belong_layout);
        assertTrue(host.waitUntil(() -> screenForChannels() instanceof RemoveBelongSchoolFragment));
        assertTrue(host.awaitRequest("GET", "/base/school/belong/list/500"));
        assertTrue(host.awaitText("Lake Primary"));
        View school = Host.findText(host.top().getWindow().getDecorView(), "Lake Primary");
        while (!(school.getParent() instanceof RecyclerView)) {
            school = (View) school.getParent();
        }
        host.click(school);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/school/belong/remove"));
        JsonObject removed = new JsonParser().parse(Host.lastRequest("POST", "/base/school/belong/remove").get("body")
                .getAsString()).getAsJsonObject();
        assertEquals("G500", removed.get("groupId").getAsString());
        assertEquals("[302]", removed.get("schoolIds").toString());
    }

    @Test
    public void aChannelEditedInItsTextKeepsItsSourceProgressAndGroupFlag() {
        Host.useReplies(Host.replies("start"), Host.replies("crm-clients-and-contacts-channels"));
        host = new Host(new File("target/crm-clients-and-contacts-channels"));
        main = host.signInToMain("13800000001", "secret1");
        // a channel's page, its "edit": only the text fields changed, then saved
        host.open(NormalActivity.newChannelDetailIntent(main, "101", "G101", "2", "Sales team", "7801"));
        assertTrue(host.awaitText("Ma Jun"));
        host.click(R.id.title_right_btn);
        assertTrue(host.waitUntil(() -> screenForChannels() instanceof AddCrmChannelFragment));
        host.type((EditText) host.find(R.id.crm_channel_client_count), "30");
        host.type((EditText) host.find(R.id.crm_contact_info_mobile), "13900000009");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        String json = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message").get("msgJson").getAsString();
        assertTrue(json, json.contains("\"sourceType\":2") && json.contains("\"coopProgress\":3")
                && json.contains("\"weChatGroupJoined\":1"));
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private Fragment screenForChannels() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void productsContactsAndAContactMessageReachedFromTheirCallers() {
        signInForContracts();
        contractProductsPickedFromTheCompanysProducts();
        aVisitedChannelsContactPicked();
        aClientContactMessageOpensItsCard();
    }

    private void contractProductsPickedFromTheCompanysProducts() {
        // the contract app's "+" (106501, its entry on the group's page from the home tab): the form's product row
        // opens the products of the group's company (G201)
        openApp("Contracts");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof PublishCrmContractFragment));
        host.click(wired(screenForContracts().getView(), R.id.action));
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof AddCrmProductFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/G201.json"));
        assertTrue(host.awaitText("Smart board"));
        assertTrue(host.shows(main.getString(R.string.add_product_soft)));
        tapRowForContracts("Class cloud");
        host.snapshot("products");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        // handed back: the contract lists the picked product with its unit
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof PublishCrmContractFragment));
        assertTrue(host.awaitText("Class cloud"));
        assertTrue(host.shows("year"));
        assertTrue(!host.shows("Smart board"));
        // picked again: the one the contract holds is left out
        host.click(wired(screenForContracts().getView(), R.id.action));
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof AddCrmProductFragment));
        assertTrue(host.awaitText("Smart board"));
        assertTrue(!host.shows("Class cloud"));
    }

    private void aVisitedChannelsContactPicked() {
        // the visit app's "+" (1083): a channel picked as the visit's object, then one of its contacts
        openApp("Visits");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof PublishVisitFragment));
        host.click(screenForContracts().getView().findViewById(R.id.client_item));
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof SelectVisitObjectTabFragment));
        ((ViewPager) screenForContracts().getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        assertTrue(host.awaitRequest("GET", "/business/crm/agent/list"));
        tapRowForContracts("West Media");
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof PublishVisitFragment));
        host.click(screenForContracts().getView().findViewById(R.id.client_contact_item));
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof SelectChannelContactFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/agent/contacts/62"));
        assertTrue(host.awaitText("Director"));
        tapRowForContracts("Guo Tao");
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof PublishVisitFragment));
        View contact = screenForContracts().getView().findViewById(R.id.client_contact_item);
        assertEquals("Guo Tao", ((TextView) contact.findViewById(R.id.value)).getText().toString());
        host.snapshot("visit-contact");
    }

    private void aClientContactMessageOpensItsCard() {
        // the client contacts app (1080): a contact message tapped shows the contact it carries, titled by its sender
        openApp("Contacts");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        tapRowForContracts("Contact Qian Yu");
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof CrmContactInfoFragment2));
        assertEquals("Qian Yu", textForContracts(R.id.crm_contact_info_name));
        assertEquals("Head teacher", textForContracts(R.id.crm_contact_info_job));
        assertEquals("13900000011", textForContracts(R.id.crm_contact_info_mobile));
        assertEquals("Acme School", textForContracts(R.id.crm_contact_info_customer));
        assertTrue(textForContracts(R.id.section_title), textForContracts(R.id.section_title).contains("Chen Yu"));
        host.snapshot("contact-card");
        // its edit button opens the contact's form, filled from the card
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screenForContracts() instanceof AddCrmContactFragment));
        assertEquals("Qian Yu", textForContracts(R.id.crm_contact_info_name));
    }

    /** The app's entry on the group's page: from the home tab, or on the page already open (it keeps its apps pane). */
    private void openApp(String app) {
        while (host.top() != main && !(host.top() instanceof OEMMainActivity)) {
            host.top().finish();
            host.settle(200);
        }
        Activity page = host.top();
        if (page == main) {
            host.openGroupApp("Sales team", app);
            return;
        }
        host.tapRow(app);
        assertTrue(host.waitUntil(() -> host.top() != page));
    }

    private void signInForContracts() {
        Host.useReplies(Host.replies("start"), Host.replies("crm-clients-and-contacts-contracts"));
        host = new Host(new File("target/crm-clients-and-contacts-contracts"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private String textForContracts(int id) {
        return ((TextView) screenForContracts().getView().findViewById(id)).getText().toString();
    }

    private Fragment screenForContracts() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the list row showing this text as a person does: a list view's row is an item click. */
    private void tapRowForContracts(String text) {
        assertTrue(host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        host.settle(500);
    }

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void aVisitedClientsContactPicked() {
        Activity main = signInForGoodsAndPositions();
        // the visit app's "+" (1083: home → Sales team → Apps → Visits → "+"): a client picked as the visit's object,
        // then one of its contacts
        host.openGroupApp("Sales team", "Visits");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof PublishVisitFragment));
        host.click(screenForGoodsAndPositions().getView().findViewById(R.id.client_item));
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof SelectVisitObjectTabFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/query/client"));
        tapRowForGoodsAndPositions("Acme School");
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof PublishVisitFragment));
        Host.clearJournal();
        host.click(screenForGoodsAndPositions().getView().findViewById(R.id.client_contact_item));
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof SelectCrmContactFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/client/contact/list"));
        assertEquals("clientId=501", Host.lastRequest("GET", "/business/crm/client/contact/list").get("query").getAsString());
        tapRowForGoodsAndPositions("Sun Li");
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof PublishVisitFragment));
        View contact = screenForGoodsAndPositions().getView().findViewById(R.id.client_contact_item);
        assertEquals("Sun Li", ((TextView) contact.findViewById(R.id.value)).getText().toString());
        host.snapshot("visit-client-contact");
        // another client picked (as the object picker hands it back): its own contact is asked for, not Sun Li kept
        screenForGoodsAndPositions().onActivityResult(306, Activity.RESULT_OK,
                new Intent().putExtra("type", "16").putExtra("text", "{\"id\":502,\"name\":\"Bright School\"}"));
        pressSend();
        assertEquals(main.getString(R.string.please_select_fmt_toast, main.getString(R.string.crm_dynamic_contact)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void goodsToLendPickedFromTheCompanysProducts() {
        Activity main = signInForGoodsAndPositions();
        // the lend app's "+" (1105: home → Sales team → Apps → Lending → "+"): the goods row opens the products of the
        // group's company (G201) to count
        host.openGroupApp("Sales team", "Lending");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof PublishLendGoodsFragment));
        host.click(screenForGoodsAndPositions().getView().findViewById(R.id.item_want_borrow_goods));
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof InputFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/G201.json"));
        assertTrue(host.awaitText("Projector"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Projector");
        host.type((EditText) ((View) row.getParent()).findViewById(R.id.number), "3");
        host.snapshot("goods-to-lend");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        // handed back: the form counts the goods to lend
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof PublishLendGoodsFragment));
        assertTrue(host.awaitText(main.getString(R.string.num_product_hint, 3)));
    }

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void aPurchasesProductPickedAmongTheCompanys() {
        Activity main = signInForGoodsAndPositions();
        // the publish bar's purchase (1238): its product row lists the company's products; a tapped one comes back
        host.open(PublishPurchaseFragment.createIntent(main, "G101", "101", "Sales team", "2"));
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof PublishPurchaseFragment));
        host.click(screenForGoodsAndPositions().getView().findViewById(R.id.publsih_pruchase_product));
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof InputFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/G201.json"));
        assertTrue(host.awaitText("Projector"));
        host.click((View) Host.findText(host.top().getWindow().getDecorView(), "Projector").getParent());
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof PublishPurchaseFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/component.json"));
        assertTrue(Host.lastRequest("GET", "/business/crm/list/product/component.json").get("query").getAsString()
                .contains("productId=73"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void aSchoolPositionAdded() {
        Activity main = signInForGoodsAndPositions();
        // a school's positions (10037: home → North Company → Apps → Positions): a group's "+" chip names a new position
        host.openGroupApp("North Company", "Positions");
        assertTrue(host.awaitRequest("GET", "/base/school/positions"));
        assertTrue(host.awaitText(main.getString(R.string.add_new_pos)));
        View chip = Host.findText(host.top().getWindow().getDecorView(), main.getString(R.string.add_new_pos));
        while (!(chip.getParent() instanceof RecyclerView)) {
            chip = (View) chip.getParent();
        }
        host.click(chip);
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof EditCategoryFragment));
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Librarian");
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        String body = Host.lastRequest("POST", "/base/category/add.json").get("body").getAsString();
        assertTrue(body, body.contains("\"name\":\"Librarian\"") && body.contains("\"type\":\"150\""));
        // saved: back on the positions, asked again
        assertTrue(host.waitUntil(() -> screenForGoodsAndPositions() instanceof PositionInfoFragment));
        assertTrue(host.awaitRequest("GET", "/base/school/positions"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1280dp")
    public void aSchoolsClassesListedFromItsApps() {
        signInForGoodsAndPositions();
        // a school's "classes" app (10005: home → North Company → Apps → Classes): the classes under the school (its
        // parent id, 200)
        host.openGroupApp("North Company", "Classes");
        assertTrue(host.awaitRequest("GET", "/base/school/groups"));
        assertEquals("schoolId=200&type=2", Host.lastRequest("GET", "/base/school/groups").get("query").getAsString());
        assertTrue(host.awaitText("Class 1A"));
    }

    private Activity signInForGoodsAndPositions() {
        Host.useReplies(Host.replies("start"), Host.replies("crm-clients-and-contacts-goods-and-positions"));
        host = new Host(new File("target/crm-clients-and-contacts-goods-and-positions"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        return main;
    }

    private Fragment screenForGoodsAndPositions() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the list row showing this text as a person does: a list view's row is an item click. */
    private void tapRowForGoodsAndPositions(String text) {
        assertTrue(host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        host.settle(500);
    }
}
