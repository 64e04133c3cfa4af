package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.clock.ClockDetailFragment;
import cn.soldalix.architecture.course.ClassCourseTableFragment;
import cn.soldalix.architecture.crm.ClientContactInfoFragment;
import cn.soldalix.architecture.crm.ClientInfoFragment;
import cn.soldalix.architecture.dormitory.AddPerToDormitoryFragment;
import cn.soldalix.architecture.dormitory.PersonsInDormitoryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Workspace, CRM, dormitory and clock-in jobs (replies timetable-clients-dormitory-and-clock-in): a class's timetable from the workspace; a
// client tapped in the CRM client list shows that client, a client's contact tapped shows its card; a resident added
// to a dormitory room; a clock-in task clocked in.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class TimetableClientsDormitoryAndClockInJobsTest {

    private Host host;
    private Activity main;

    @Before
    public void signIn() throws Exception {
        // a fresh process: the navigator keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("timetable-clients-dormitory-and-clock-in"));
        host = new Host(new File("target/timetable-clients-dormitory-and-clock-in"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    @Test
    public void aClassTimetableFromTheWorkspace() {
        // workspace 10020 on a class's page (a teacher): the periods, then the first period's table of the class
        host.openGroupApp("Class 3A", "Timetable");
        assertTrue(host.waitUntil(() -> screen() instanceof ClassCourseTableFragment));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/teacher/mediation/periods"));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/class"));
        assertEquals("G101", Host.lastRequest("GET", "/rest/timetable/class").getAsJsonObject("params")
                .get("groupId").getAsString());
        assertTrue(host.awaitText("Week 16"));
        assertTrue(host.shows("Maths"));
        // the screen is titled in its title bar
        assertEquals(main.getString(R.string.group_time_table_title), ((TextView) host.find(R.id.title_text)).getText().toString());
    }

    @Test
    public void aClientTappedInTheClientListShowsThatClient() {
        // workspace 1046 on the group's page: the group's clients; a client tapped opens its info, its own name
        host.openGroupApp("Class 3A", "Clients");
        assertTrue(host.awaitRequest("GET", "/rest/crm/query/client/list/G101.json"));
        assertTrue(host.awaitText("Acme School"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Acme School");
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof ClientInfoFragment));
        host.settle(500);
        assertEquals("Acme School", value(R.id.name));
    }

    @Test
    public void aClientsContactViewedFromItsContacts() {
        // a client group's workspace "contacts" item (ToolsMenuNavigator __client_contact): its contacts; one tapped
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("__client_contact");
        app.setName("Contacts");
        ToolsMenuNavigator.getInstance(main).handleItemClick(main, app, "C501", "2", "501",
                "Acme School", "9001", false, "token-9001", null, null);
        assertTrue(host.awaitRequest("GET", "/base/group/user/C501.json"));
        assertTrue(host.awaitText("Sun Li"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Sun Li");
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // its card: name, job and mobile as the list holds them
        assertTrue(host.waitUntil(() -> screen() instanceof ClientContactInfoFragment));
        host.settle(300);
        assertEquals("Sun Li", value(R.id.name));
        assertEquals("Principal", value(R.id.job));
        assertEquals("13900000021", value(R.id.mobile_num));
    }

    @Test
    public void aResidentAddedToADormitoryRoom() {
        // workspace 10030 on a school's page (from the home tab): its dormitories' rooms, asked for the session's school,
        // which only the other edition's workspace tab sets (WorkSpaceFragment)
        GroupSessionFacade.setGroupInfo("200", "G201", "5", "North School", "201", null, null, null, true);
        host.openGroupApp("North School", "Dormitory management");
        assertTrue(host.awaitRequest("GET", "/business/dormitory/list/dormitory/200"));
        assertTrue(host.awaitText("Room 101"));
        // a room tapped: its residents; the add row lists the school's classes of the dormitory's category
        tap("Room 101");
        assertTrue(host.waitUntil(() -> screen() instanceof PersonsInDormitoryFragment));
        assertTrue(host.awaitText("Wang Fang"));
        host.click(R.id.custom_id);
        assertTrue(host.waitUntil(() -> screen() instanceof AddPerToDormitoryFragment));
        assertTrue(host.awaitRequest("GET", "/base/school/group/G201.json"));
        assertTrue(host.awaitText("Class 1A"));
        assertTrue(!host.shows("Class 1B"));
        // none picked is refused; a class's member picked, then OK: sent for the room, and its residents asked again
        host.click(R.id.title_right_img_btn);
        assertEquals(null, Host.lastRequest("POST", "/business/dormitory/userInfo/add"));
        tap("Class 1A");
        assertTrue(host.waitUntil(() -> host.top() instanceof GroupMembers));
        assertTrue(host.awaitText("Li Ming"));
        View member = Host.findText(host.top().getWindow().getDecorView(), "Li Ming");
        while (!(member.getParent() instanceof AdapterView)) {
            member = (View) member.getParent();
        }
        AdapterView<?> members = (AdapterView<?>) member.getParent();
        members.performItemClick(member, members.getPositionForView(member), 0);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> screen() instanceof AddPerToDormitoryFragment));
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/dormitory/userInfo/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/dormitory/userInfo/add")
                .get("body").getAsString()).getAsJsonObject().getAsJsonArray("dormitoryUserRelations").get(0)
                .getAsJsonObject();
        assertEquals("9301", sent.get("userId").getAsString());
        assertEquals("G301", sent.get("groupId").getAsString());
        assertEquals(7, sent.get("placeId").getAsInt());
        assertEquals(200, sent.get("schoolId").getAsInt());
        assertTrue(host.waitUntil(() -> screen() instanceof PersonsInDormitoryFragment));
        assertTrue(host.awaitRequest("GET", "/business/dormitory/list/dormitory/user/7"));
    }

    @Test
    public void aClockInTaskClockedIn() {
        // the class tapped on the main screen, then a clock-in task (1255) among its cards (MessageClickHandler)
        assertTrue(host.awaitText("Class 3A"));
        View group = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(group.getParent() instanceof RecyclerView)) {
            group = (View) group.getParent();
        }
        host.click(group);
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "5601") >= 0));
        cards.performItemClick(null, cardAt(cards, "5601"), 0);
        // its days come with the task (asked for by id); today's, not yet clocked in, is picked and offers the clock-in
        assertTrue(host.waitUntil(() -> screen() instanceof ClockDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/5601"));
        assertTrue(host.waitUntil(() -> host.find(R.id.create_btn).isShown()));
        assertTrue(host.awaitRequest("GET", "/business/punchcard/query/chart"));
        host.click(R.id.create_btn);
        // the task asks no questions: a text clocks in, sent under the task; back on the day, now clocked in
        host.type((EditText) host.find(R.id.text), "Read 20 pages");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("125501", sent.get("type").getAsString());
        assertEquals(5601, sent.get("parentId").getAsLong());
        assertEquals("Read 20 pages", sent.get("content").getAsString());
        assertTrue(host.waitUntil(() -> screen() instanceof ClockDetailFragment && !host.find(R.id.create_btn).isShown()));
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

    /** The value of the row with this id on the screen in front. */
    private String value(int row) {
        return ((TextView) host.find(row).findViewById(R.id.value)).getText().toString();
    }

    /** Taps the list row that shows this text. */
    private void tap(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }

    private Fragment screen() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }
}
