package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.architecture.crm.CrmClientListFragment;
import cn.soldalix.architecture.crm.SelectCrmContactFragment;
import cn.soldalix.groups.ui.fragment.PrintAbleListFragment;
import cn.soldalix.groups.ui.fragment.PublishTaskFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectSignPositionFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryBaseFragment;
import cn.soldalix.groups.ui.fragment.SelectColumnFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Publishing: each form opened from its app's list "+" in the
// group (the group page loads the group's apps, which show the "+"), filled, sent; the form closes back to the list.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MessagesCrmRecordsAndBoardsJobsTest {

    private Host host;

    private Context context;

    private long lastPress;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms-group-apps"), Host.replies("messages-crm-records-and-boards-apps"));
        host = new Host(null);
        assertNotNull("no main screen after signing in", host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void plainAndTitledMessagesArePublished() {
        // a period (1310; 1004 opens the attendance sheet): empty refused, then sent, the form closes back to the app's list
        Activity form = openFromMain("1310");
        pressSend();
        assertEquals(context.getString(R.string.publish_message_err_empty_content), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Host.lastRequest("POST", "/business/message/add"));
        host.type((EditText) host.find(R.id.text), "Off on Monday");
        JsonObject sent = send(form);
        assertEquals("1310", sent.get("type").getAsString());
        assertEquals("Off on Monday", sent.get("content").getAsString());
        assertEquals("G101", sent.get("groupNumber").getAsString());
        assertTrue("the list is handed the result", host.top() instanceof SearchMessage);
        Host.clearJournal();
        ((SearchMessageFragment) screen()).onRefresh(null); // pulled down: the list asks for its messages again
        assertTrue("pulled list asks again", host.awaitRequest("GET", "/business/message/query/G101.json"));
        // the summary (1036), the date range (1310) and the recital (1059)
        for (String type : new String[]{"1036", "1310", "1059"}) {
            form = openApp(type);
            host.type((EditText) host.find(R.id.text), "Text of " + type);
            sent = send(form);
            assertEquals(type, sent.get("type").getAsString());
            assertEquals("Text of " + type, sent.get("content").getAsString());
        }
        // a task (1117), and a key event (1126), whose list's "+" opens the task form of its type
        for (String type : new String[]{"1117", "1126"}) {
            form = openApp(type);
            assertTrue(screen() instanceof PublishTaskFragment);
            host.type((EditText) host.find(R.id.text), "Task of " + type);
            sent = send(form);
            assertEquals(type, sent.get("type").getAsString());
            assertEquals("Task of " + type, sent.get("content").getAsString());
        }
        // enrolment (1020): title and text
        form = openApp("1020");
        host.type((EditText) host.find(R.id.notice_title), "Autumn intake");
        host.type((EditText) host.find(R.id.text), "Forms by May");
        sent = send(form);
        assertEquals("1020", sent.get("type").getAsString());
        assertEquals("Autumn intake", sent.get("title").getAsString());
        // principal's mailbox (1165): the title asked for first
        form = openApp("1165");
        host.type((EditText) host.find(R.id.text), "More shade trees");
        pressSend();
        assertEquals(context.getString(R.string.publish_school_dll_err_empty_title), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.input_title), "Playground");
        sent = send(form);
        assertEquals("1165", sent.get("type").getAsString());
        assertEquals("Playground", sent.get("title").getAsString());
        // school news (1011): its column picked from the school's columns
        form = openApp("1011");
        host.type((EditText) host.find(R.id.title), "Prize day");
        host.type((EditText) host.find(R.id.text), "Well done all");
        pressSend();
        assertEquals(context.getString(R.string.column_is_empty), ShadowToast.getTextOfLatestToast());
        host.click(host.find(R.id.item));
        assertEquals(SelectColumnFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue("the group's columns asked for", host.awaitRequest("GET", "/business/portal/category/second/me/G101.json"));
        final ListView columns = (ListView) host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> columns.getCount() > columns.getHeaderViewsCount()));
        columns.performItemClick(null, columns.getHeaderViewsCount(), 0);
        final Activity news = form;
        assertTrue(host.waitUntil(() -> host.top() == news));
        assertTrue(host.shows("News"));
        sent = send(form);
        assertEquals("1011", sent.get("type").getAsString());
        assertEquals("31", sent.get("categoryId").getAsString());
    }

    @Test
    public void crmRecordsAreSentForTheirPickedClient() {
        // a client's dynamic (1118): the client is asked for, picked from the group's client list, then sent
        Activity form = openFromMain("1118");
        host.type((EditText) host.find(R.id.text), "Signed the trial");
        pressSend();
        assertEquals(context.getString(R.string.please_select_fmt_toast, context.getString(R.string.publish_contract_client)),
                ShadowToast.getTextOfLatestToast());
        pick(R.id.client_item, CrmClientListFragment.class, 306, new Intent().putExtra("text", CLIENT));
        assertTrue(host.shows("Lakeside School"));
        JsonObject sent = send(form);
        assertEquals("1118", sent.get("type").getAsString());
        assertEquals("41", sent.get("crmClientId").getAsString());
        assertEquals("Signed the trial", sent.get("content").getAsString());
        // a dynamic (1089): its object picked as a client (type 16) from the client and channel tabs
        form = openApp("1089");
        host.type((EditText) host.find(R.id.text), "Called the head");
        pressSend();
        assertEquals(context.getString(R.string.please_select_fmt_toast, context.getString(R.string.dynamic_object_title)),
                ShadowToast.getTextOfLatestToast());
        pick(R.id.client_item, SelectVisitObjectTabFragment.class, 306, new Intent().putExtra("type", "16").putExtra("text", CLIENT));
        assertTrue(host.shows("Lakeside School"));
        sent = send(form);
        assertEquals("a client's dynamic", "1084", sent.get("type").getAsString());
        assertEquals("41", sent.get("clientId").getAsString());
        // a visit (1083): object (a client, type 16), its contact and the sign-in place, then the visit is sent
        form = openApp("1083");
        host.type((EditText) host.find(R.id.text), "Met the staff");
        pressSend();
        assertEquals(context.getString(R.string.please_select_fmt_toast, context.getString(R.string.visit_object_title)),
                ShadowToast.getTextOfLatestToast());
        Intent picker = pick(R.id.client_item, SelectVisitObjectTabFragment.class, 306,
                new Intent().putExtra("type", "16").putExtra("text", CLIENT));
        assertEquals("G101", picker.getStringExtra("group_number"));
        pick(R.id.client_contact_item, SelectCrmContactFragment.class, 307,
                new Intent().putExtra("text", "{\"id\":52,\"name\":\"Wang Li\"}"));
        assertTrue(host.shows("Wang Li"));
        pick(R.id.sign_in_or_out_address_item, SelectSignPositionFragment.class, 32769, new Intent().putExtra("text",
                "[{\"id\":3,\"title\":\"Gate\",\"latitude\":\"31.2\",\"longitude\":\"121.5\"}]"));
        sent = send(form);
        assertEquals("1083", sent.get("type").getAsString());
        assertEquals("41", sent.get("clientId").getAsString());
        assertEquals("52", sent.get("contactId").getAsString());
        assertEquals("Gate", sent.getAsJsonArray("positions").get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void contractInformationBoardAndPrintAskForTheirRows() {
        // a contract (1037): its name asked for, then sent with the name and amount in its extension
        Activity form = openFromMain("1037");
        host.type((EditText) host.find(R.id.text), "Yearly contract");
        pressSend();
        assertEquals(context.getString(R.string.compact_name_empty_toast), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.compact_name), "Bus service");
        host.type((EditText) host.find(R.id.compact_money), "500");
        JsonObject sent = send(form);
        assertEquals("1037", sent.get("type").getAsString());
        assertTrue(sent.toString(), sent.toString().contains("Bus service"));
        // week plan (1034): its week asked for, picked, checked with the server, then sent
        form = openApp("1034");
        host.type((EditText) host.find(R.id.text), "Revise unit 2");
        pressSend();
        assertEquals(context.getString(R.string.please_select_plan_time_fmt, "App1034"), ShadowToast.getTextOfLatestToast());
        host.click(host.find(R.id.week_item));
        host.click(host.find(R.id.date_picker).findViewById(R.id.confirm));
        assertTrue(host.awaitRequest("GET", "/business/weekplan/check/G101/9001.json"));
        sent = send(form);
        assertEquals("1034", sent.get("type").getAsString());
        assertEquals("Revise unit 2", sent.get("content").getAsString());
        // professional information (1042): its type picked from the categories of type 82
        form = openApp("1042");
        host.type((EditText) host.find(R.id.text), "New lab kit");
        pressSend();
        assertEquals(context.getString(R.string.please_select_fmt_toast, context.getString(R.string.crm_client_info_v1p1_type)),
                ShadowToast.getTextOfLatestToast());
        pick(R.id.category_type_view, SelectCategoryBaseFragment.class, 32768, new Intent().putExtra("text", "{\"id\":71,\"name\":\"Hardware\"}"));
        sent = send(form);
        assertEquals("1042", sent.get("type").getAsString());
        assertEquals("71", sent.get("categoryId").getAsString());
        // notice board (1129): its column picked from the categories of type 138, sent as a board message (1184)
        form = openApp("1129");
        host.type((EditText) host.find(R.id.text), "Lost and found");
        pressSend();
        assertEquals(context.getString(R.string.notice_board_select_column_title_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("138", pick(R.id.column_item, SelectCategoryBaseFragment.class, 471,
                new Intent().putExtra("text", "{\"id\":81,\"name\":\"Headlines\"}")).getStringExtra("category_type"));
        assertTrue(host.shows("Headlines"));
        sent = send(form);
        assertEquals("1184", sent.get("type").getAsString());
        assertEquals("81", sent.get("categoryId").getAsString());
        // cloud print (1324): a printer, a count and a file asked for in turn; nothing sent without a file
        reopenFromMain("1324");
        pressSend();
        assertEquals(context.getString(R.string.please_select_fmt, context.getString(R.string.cloud_print_item_title)),
                ShadowToast.getTextOfLatestToast());
        pick(R.id.print_item, PrintAbleListFragment.class, 1, new Intent().putExtra("text", "{\"id\":5,\"name\":\"Office printer\"}"));
        assertTrue("the school's printers asked for", Host.lastRequest("GET", "/terminal/cloudprint/list/ablePrinter/301") != null);
        assertTrue(host.shows("Office printer"));
        pressSend();
        assertEquals(context.getString(R.string.please_input_fmt, context.getString(R.string.cloud_print_count)),
                ShadowToast.getTextOfLatestToast());
        // a count too long for a number asked for again, not taken
        host.type((EditText) host.find(R.id.print_count_item).findViewById(R.id.value), "99999999999");
        pressSend();
        assertEquals(context.getString(R.string.please_input_fmt, context.getString(R.string.cloud_print_count)),
                ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.print_count_item).findViewById(R.id.value), "2");
        pressSend();
        assertEquals(context.getString(R.string.please_colud_print_file), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Host.lastRequest("POST", "/business/message/add"));
    }

    private static final String CLIENT = "{\"id\":41,\"name\":\"Lakeside School\"}";

    /**
     * Taps the row, which opens the picker (asserted), then hands the form the result in the shape the form reads.
     */
    private Intent pick(int row, Class<?> picker, int request, Intent result) {
        Activity form = host.top();
        host.click(host.find(row));
        Intent opened = host.top().getIntent();
        assertEquals(picker.getName(), opened.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        host.top().finish();
        host.settle(100);
        assertEquals(form, host.top());
        screen().onActivityResult(request, Activity.RESULT_OK, result);
        return opened;
    }

    /** Back on Class 3A's page (the screens above it closed, as back does), the app's entry, then its list's "+". */
    private Activity openApp(String type) {
        while (!(host.top() instanceof OEMMainActivity)) {
            host.top().finish();
            host.settle(100);
        }
        return plus(type, host.tapAppEntry("App" + type));
    }

    /** From the main screen: the app's entry on Class 3A's page, then its list's "+". */
    private Activity openFromMain(String type) {
        return plus(type, host.openGroupApp("Class 3A", "App" + type));
    }

    /**
     * Back on the main screen, Class 3A's page again: it opens on the Apps pane it was left on (tapping that tab
     * again would switch the pane to its grid), where the app's entry is tapped, then its list's "+".
     */
    private Activity reopenFromMain(String type) {
        while (!host.mainClass().isInstance(host.top())) {
            host.top().finish();
            host.settle(100);
        }
        host.pressTab("home");
        host.tapRow("Class 3A");
        final Activity page = host.await(OEMMainActivity.class);
        host.tapRow("App" + type);
        assertTrue(host.waitUntil(() -> host.top() != page));
        return plus(type, host.top());
    }

    private Activity plus(String type, final Activity list) {
        View plus = shown(list.getWindow().getDecorView(), R.id.title_right_img_btn);
        assertNotNull("the list of " + type + " shows its +", plus);
        host.click(plus);
        assertTrue(host.waitUntil(() -> host.top() != list && screen() != null && screen().getView() != null));
        ShadowToast.reset();
        Host.clearJournal();
        return host.top();
    }

    /** Presses the form's send, a second after the last press (the form ignores quicker presses). */
    private void pressSend() {
        View send = shown(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        assertNotNull("send shown", send);
        host.settle(Math.max(0, lastPress + 1100 - System.currentTimeMillis()));
        lastPress = System.currentTimeMillis();
        host.click(send);
    }

    /** Presses send; the message the stand-in got, once the form closed. */
    private JsonObject send(final Activity form) {
        pressSend();
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertTrue("closed once sent", host.waitUntil(() -> form.isFinishing()));
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The shown view with this id under root that has a click listener, or null. */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners() && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
