package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.soldalix.architecture.crm.ClientContactInfoFragment;
import cn.soldalix.architecture.crm.ClientInfoFragment;
import cn.soldalix.architecture.crm.CrmContactInfoFragment;
import cn.soldalix.architecture.crm.EditClientInfoFieldFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A client group's jobs (replies timetable-clients-dormitory-and-clock-in, crm-client-rename-and-contact: the signed-in user manages the client group C501): a client renamed, a client's
// contact edited, by the client's manager.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class CrmClientRenameAndContactJobsTest {

    private Host host;
    private Activity main;

    @Before
    public void signIn() throws Exception {
        // a fresh process: the navigator keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("timetable-clients-dormitory-and-clock-in"), Host.replies("crm-client-rename-and-contact"));
        host = new Host(new File("target/crm-client-rename-and-contact"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    @Test
    public void aClientRenamedByItsManager() {
        // workspace 1046: the group's clients; a client tapped opens its info, whose name row its manager edits
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class, null, "Clients",
                "Class 3A", "101", "1046", "G101", "2", false));
        assertTrue(host.awaitText("Acme School"));
        tapRow("Acme School");
        assertTrue(host.waitUntil(() -> screen() instanceof ClientInfoFragment));
        host.click(R.id.name);
        assertTrue(host.waitUntil(() -> screen() instanceof EditClientInfoFieldFragment));
        host.type(((CountEditTextView) host.top().findViewById(R.id.edit)).getEditText(), "Acme Academy");
        host.click(R.id.title_right_img_btn);
        // sent as the client group's new name; the info page shows it
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/base/group/add.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals(501, sent.get("id").getAsLong());
        assertEquals("Acme Academy", sent.get("name").getAsString());
        assertTrue(host.waitUntil(() -> screen() instanceof ClientInfoFragment
                && "Acme Academy".equals(((TextView) host.find(R.id.name).findViewById(R.id.value)).getText().toString())));
    }

    @Test
    public void aClientsContactsJobEditedByTheClientsManager() {

        // the client group's contacts (ToolsMenuNavigator __client_contact); a contact tapped opens its card
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("__client_contact");
        app.setName("Contacts");
        ToolsMenuNavigator.getInstance(main).handleItemClick(main, app, "C501", "16", "501",
                "Acme School", "9001", false, "token-9001", null, null);
        assertTrue(host.awaitText("Sun Li"));
        tapRow("Sun Li");
        assertTrue(host.waitUntil(() -> screen() instanceof ClientContactInfoFragment));
        // the manager taps the job row: the contact's field editor, the job's entry sent with the new text
        host.click(R.id.job);
        assertTrue(host.waitUntil(() -> screen() instanceof CrmContactInfoFragment));
        host.type(((CountEditTextView) host.top().findViewById(R.id.edit)).getEditText(), "Headmaster");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/rest/crm/add/client/member.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/rest/crm/add/client/member.json")
                .get("body").getAsString()).getAsJsonObject().getAsJsonArray("relations").get(0).getAsJsonObject();
        assertEquals(8801, sent.get("id").getAsLong());
        JsonObject job = sent.getAsJsonArray("metaDataList").get(0).getAsJsonObject();
        assertEquals(61, job.get("id").getAsLong());
        assertEquals("Headmaster", job.get("obj").getAsString());
        // back on the card, which shows the new job
        assertTrue(host.waitUntil(() -> screen() instanceof ClientContactInfoFragment));
        assertEquals("Headmaster", ((TextView) host.find(R.id.job).findViewById(R.id.value)).getText().toString());
    }

    /** Taps the list row showing this text. */
    private void tapRow(String text) {
        View row = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private Fragment screen() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }
}
