package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import cn.soldalix.architecture.crm.AddCrmContactFragment2;
import cn.soldalix.architecture.crm.CreateCrmClientFragment;
import cn.soldalix.architecture.crm.EditCrmClientInfoFieldFragment;
import cn.soldalix.architecture.publishentry.PublishEnterAuditListFragment;
import cn.soldalix.architecture.publishentry.PublishEnterAuditStateListFragment;
import cn.soldalix.architecture.viot.VlotsStatusListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.acvtivity.OEMMainActivity;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.CreateGroup;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Opened as their callers open them (replies apps-summary-audits-lights-and-new-client).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class AppsSummaryAuditsLightsAndNewClientJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void aGroupsAppsSummedUpAndOneOpened() {
        signIn();
        // the group page's search entry (CardMessageListFragment; the class tapped on the home tab): the group's apps
        // with their counts
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> host.top() != main && host.top() instanceof OEMMainActivity));
        host.top().findViewById(R.id.search_entry_wrapper).performClick();
        assertTrue(host.awaitRequest("GET", "/report/business/app/summarys"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/report/business/app/summarys").get("query").getAsString());
        assertTrue(host.awaitText("Homework"));
        assertTrue(host.shows("Notices") && host.shows("Signed") && host.shows("4"));
        host.snapshot("group-apps");
        // an app tapped: its messages in the group
        Host.clearJournal();
        View v = Host.findText(host.top().getWindow().getDecorView(), "Notices");
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
        assertTrue(host.waitUntil(() -> host.top() instanceof SearchMessage));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("1007", Host.lastRequest("GET", "/business/message/query/G101.json").get("params")
                .getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void aFormsEntriesAuditedByState() {
        signIn();
        // one's own form (1055) tapped among the class's cards (MessageClickHandler): its entries counted by state
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard(host.top(), "5501");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishEnterAuditStateListFragment));
        assertTrue(host.awaitRequest("GET", "/business/activity/participant/summary"));
        assertEquals("msgId=5501", Host.lastRequest("GET", "/business/activity/participant/summary").get("query").getAsString());
        assertTrue(host.awaitText("Waiting"));
        assertTrue(host.shows("Passed") && host.shows("3"));
        host.snapshot("form-audit-states");
        // a state tapped: the entries in that state
        Host.clearJournal();
        View row = Host.findText(screen().getView(), "Waiting");
        ListView states = (ListView) screen().getView().findViewById(R.id.list);
        while (row.getParent() != states) {
            row = (View) row.getParent();
        }
        states.performItemClick(row, states.getPositionForView(row), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PublishEnterAuditListFragment));
        assertTrue(host.awaitRequest("GET", "/business/activity/participant/list"));
        String asked = Host.lastRequest("GET", "/business/activity/participant/list").get("query").getAsString();
        assertTrue(asked, asked.contains("msgId=5501") && asked.contains("type=1"));
        assertTrue(host.awaitText("Tom Li"));
        host.snapshot("form-audit-entries");
    }

    @Test
    public void aClassroomsLightSwitchedOn() {
        signIn();
        // app 1207's "+" in a class group (SearchMessageFragment): the classroom's devices, each with its switch
        VlotsStatusListFragment.startByGroup(main, "101", "Class 3A");
        assertTrue(host.awaitRequest("GET", "/terminal/viot/getPlaceId/101"));
        assertTrue(host.awaitRequest("GET", "/terminal/viot/listStatus/31"));
        assertEquals("schoolId=77", Host.lastRequest("GET", "/terminal/viot/listStatus/31").get("query").getAsString());
        assertTrue(host.awaitText("Front lights"));
        assertTrue(host.shows("Back lights") && host.shows("Lights"));
        // the air conditioner, on, shows its mode and temperature rows (the lights have none)
        assertTrue(host.awaitText("Front AC"));
        assertTrue(host.shows("Cooling") && host.shows("26"));
        // each of its category lists asked for once
        assertEquals(1, Host.journal().stream().filter(r -> r.toString().contains("\"query\":\"type=263&")).count());
        assertEquals(1, count(host.top().findViewById(R.id.vp), main.getString(R.string.viot_model)));
        host.snapshot("iot-switches");
        // the modes tab lists the classroom's modes from the same reply
        ((ViewPager) host.top().findViewById(R.id.vp)).setCurrentItem(1);
        assertTrue(host.awaitText("Class mode"));
        ((ViewPager) host.top().findViewById(R.id.vp)).setCurrentItem(0);
        // the front lights switched on: sent for the classroom's place
        Host.clearJournal();
        View row = Host.findText(host.top().getWindow().getDecorView(), "Front lights");
        host.click(((ViewGroup) row.getParent()).findViewById(R.id.chk_is_work_on));
        assertTrue(host.awaitRequest("POST", "/terminal/viot/viot/modifyStatus"));
        String sent = Host.lastRequest("POST", "/terminal/viot/viot/modifyStatus").get("body").getAsString();
        assertTrue(sent, sent.contains("\"placeId\":31") && sent.contains("\"id\":41") && sent.contains("\"isopen\":\"1\""));
    }

    @Test
    public void aClassroomsModeTheServerRefusesStaysOff() {
        signIn();
        // app 1207's "+" in a class group, its modes tab: the exam mode switched on, which the server refuses
        VlotsStatusListFragment.startByGroup(main, "101", "Class 3A");
        assertTrue(host.awaitRequest("GET", "/terminal/viot/listStatus/31"));
        ((ViewPager) host.top().findViewById(R.id.vp)).setCurrentItem(1);
        assertTrue(host.awaitText("Exam mode"));
        CheckBox exam = modeSwitch("Exam mode");
        long t = SystemClock.uptimeMillis();
        exam.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        exam.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(host.awaitRequest("GET", "/terminal/viot/selectStyle/31/62"));
        host.settle(500);
        // the modes shown as the server keeps them: the class mode on, the exam mode off
        assertTrue(modeSwitch("Class mode").isChecked());
        assertFalse(modeSwitch("Exam mode").isChecked());
    }

    @Test
    public void aNewCrmClientWithItsContactSent() {
        signIn();
        // app 1062's "+" (SelectAppFragment, SearchMessageFragment): a new client of the group
        host.open(CreateGroup.putParentGroupNumber(CreateGroup.putParentExtras(CreateGroup.newIntent(main), 101L, "Class 3A"), "G101"));
        assertTrue(host.waitUntil(() -> screen() instanceof CreateCrmClientFragment));
        Activity form = host.top();
        host.click(form.findViewById(R.id.title_right_img_btn));
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.create_crm_client_v1p1_err_empty_name)),
                ShadowToast.getTextOfLatestToast());
        // the name row's editor: the typed name handed back to its row
        host.click(form.findViewById(R.id.name_item));
        assertTrue(host.waitUntil(() -> screen() instanceof EditCrmClientInfoFieldFragment));
        host.type(((CountEditTextView) host.top().findViewById(R.id.edit)).getEditText(), "Acme School");
        host.click(host.top().findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("Acme School"));
        host.snapshot("crm-client-named");
        host.click(form.findViewById(R.id.title_right_img_btn));
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.create_crm_client_v1p1_err_empty_address)),
                ShadowToast.getTextOfLatestToast());
        // the address search (map stand-in) hands back the place; the class count typed in its editor
        Fragment client = screen();
        client.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("place", "9 Lake Road"));
        host.click(form.findViewById(R.id.class_count_item));
        assertTrue(host.waitUntil(() -> screen() instanceof EditCrmClientInfoFieldFragment));
        host.type(((CountEditTextView) host.top().findViewById(R.id.edit)).getEditText(), "12");
        host.click(host.top().findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() == form));
        host.click(form.findViewById(R.id.title_right_img_btn));
        assertEquals(main.getString(R.string.add_crm_contact_empty_toast), ShadowToast.getTextOfLatestToast());
        // a contact written on the contact screen and handed back as a row
        host.click(form.findViewById(R.id.add_contact_item));
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmContactFragment2));
        host.type((EditText) host.top().findViewById(R.id.crm_contact_info_name), "Zhao Li");
        host.type((EditText) host.top().findViewById(R.id.crm_contact_info_mobile), "13900000010");
        host.click(host.top().findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("Zhao Li"));
        host.snapshot("crm-client-filled");
        // sent: the client under the group, with its class count and contact
        Host.clearJournal();
        host.click(form.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/crm/add/client.json"));
        String sent = Host.lastRequest("POST", "/business/crm/add/client.json").get("body").getAsString();
        assertTrue(sent, sent.contains("{\"parentId\":101,\"description\":\"\",\"name\":\"Acme School\"}")
                && sent.contains("{\"mobile\":\"13900000010\",\"name\":\"Zhao Li\"}")
                && sent.contains("{\"obj\":\"12\",\"metaType\":\"m_class_num\"}"));
        assertTrue(host.waitUntil(() -> form.isFinishing()));
    }

    /** Taps the group's card of this message, as its card list hands the tap on. */
    private void tapCard(Activity group, String msgId) {
        ListView cards = ((MessageListFragment) ((FragmentActivity) group).getSupportFragmentManager()
                .getFragments().get(0)).getListView();
        assertTrue(host.waitUntil(() -> cardAt(cards, msgId) >= 0));
        cards.performItemClick(null, cardAt(cards, msgId), 0);
        host.settle(500);
    }

    private static int cardAt(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    private CheckBox modeSwitch(String mode) {
        return (CheckBox) ((ViewGroup) Host.findText(host.top().getWindow().getDecorView(), mode).getParent())
                .findViewById(R.id.switchBtn);
    }

    private static int count(View root, String text) {
        int n = root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += count(((ViewGroup) root).getChildAt(i), text);
            }
        }
        return n;
    }

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("apps-summary-audits-lights-and-new-client"));
        host = new Host(new File("target/host-screens/apps-summary-audits-lights-and-new-client"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Host.clearJournal();
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
