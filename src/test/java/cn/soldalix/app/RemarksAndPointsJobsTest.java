package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

// Remark lists: a dormitory place's remark (1285) sent opens the place's remark list, which asks for
// and lists its remarks (128501); a class rating category's remarks (1107) asked for and listed.
// A points message (130102) tapped in the class's points list opens its detail table; the points
// rate (app 1301's settings) shown, refused empty or out of range, then saved.
// A work dynamic (1339): city, customer, action and related people (the member picker), times and
// work type asked for in turn, then sent.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class RemarksAndPointsJobsTest {

    @Test
    public void dormitoryRemarkSentOpensItsList() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-from-apps"), Host.replies("class-apps-recitation-and-dorm-rating"), Host.replies("remarks-and-points"),
                Host.replies("remarks-and-points-rating"));
        Host host = new Host(new File("target/remarks-and-points"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));

        // Class 3A → Apps → Dorm rating → "+": the places to rate, one tapped, a remark added to it
        PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Dorm rating");
        assertTrue(host.awaitText("Room 101"));
        ListView places = (ListView) host.top().findViewById(R.id.list);
        View row = Host.findText(places, "Room 101");
        while (row.getParent() != places) {
            row = (View) row.getParent();
        }
        places.performItemClick(row, places.getPositionForView(row), 0);
        assertTrue(host.awaitText("Tidy beds"));
        host.click(host.top().findViewById(R.id.footer).findViewById(R.id.add_remark));
        Activity form = host.top();
        host.type(PublishFromAppsJobsTest.lastText(form.findViewById(R.id.window).getRootView()), "Beds made early");
        host.click(R.id.select);
        // the project picker lists the items under their parent's heading; a heading tapped picks nothing
        assertTrue(host.awaitText("Safety"));
        Activity picker = host.top();
        ListView projects = (ListView) picker.findViewById(R.id.list);
        View heading = Host.findText(projects, "Safety");
        while (heading.getParent() != projects) {
            heading = (View) heading.getParent();
        }
        projects.performItemClick(heading, projects.getPositionForView(heading), 0);
        host.settle(300);
        assertTrue("a heading closed the project picker", host.top() == picker && !picker.isFinishing());
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("data", "{\"id\":41,\"name\":\"Tidy beds\"}"));
        Host.clearJournal();
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/message/add").get("body").getAsString(),
                "\"type\":\"128501\"", "\"categoryId\":41", "\"placeId\":\"P1\"", "Beds made early");
        // the place's remark list: its class's remarks asked for and listed
        assertTrue(host.awaitRequest("GET", "/business/message/query/G201.json"));
        assertEquals("extension=category&groupId=G201&type=128501&queryType=category",
                Host.lastRequest("GET", "/business/message/query/G201.json").get("query").getAsString());
        assertNotNull(rowFor(host, "Floor swept daily"));
        host.snapshot("remarks");

        // a class rating category's remarks (1107): back to the main screen, Class 3A → Apps → Class rating → the mode
        // button → the "Hygiene" item → its rating page's view-remarks row
        for (int i = 0; i < 5 && host.top().getClass() != host.mainClass(); i++) {
            host.top().onBackPressed();
            host.settle(200);
        }
        host.openGroupApp("Class 3A", "Class rating");
        host.click(R.id.title_right_btn);
        host.tapRow("Hygiene");
        assertTrue(host.waitUntil(() -> host.find(R.id.view_remarks) != null));
        Host.clearJournal();
        host.click(R.id.view_remarks);
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("extension=category&groupId=G101&queryType=category",
                Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString());
        assertNotNull(rowFor(host, "Desks kept clean"));
        host.snapshot("class-remarks");
    }

    @Test
    public void pointsAndWorkDynamic() {
        Host.useReplies(Host.replies("start"), Host.replies("remarks-and-points"), Host.replies("remarks-and-points-apps"), Host.replies("school-and-office-app-settings"),
                Host.replies("remarks-and-points-settings"));
        Host host = new Host(new File("target/remarks-and-points"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();

        // app 1339's publish button: city, customer, people, times and work type asked for in turn
        Activity form = PublishFromAppsJobsTest.openPlus(host, "Class 3A", "Work dynamic");
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.toast_select_city), ShadowToast.getTextOfLatestToast());
        host.click(R.id.city);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "{\"areaId\":310101,\"area\":\"Huangpu\"}"));
        host.click(R.id.customer);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "{\"id\":77,\"name\":\"Bright School\"}"));
        assertTrue(host.shows("Bright School"));
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.toast_select_action_man), ShadowToast.getTextOfLatestToast());
        host.click(R.id.action_man);
        assertEquals(GroupMembers.class, host.top().getClass());
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "[{\"id\":11,\"userId\":\"9101\",\"name\":\"Tom Lin\",\"userType\":\"1\"}]"));
        host.click(R.id.related_man);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "[{\"id\":12,\"userId\":\"9102\",\"name\":\"Amy Lin\",\"userType\":\"1\"}]"));
        assertTrue(host.shows("Amy Lin"));
        host.click(R.id.time);
        host.click(R.id.confirm);
        host.click(R.id.end_time);
        host.click(R.id.confirm);
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.toast_select_work_type), ShadowToast.getTextOfLatestToast());
        host.click(R.id.work_type);
        LeaveJobsTest.answerPicker(host, form, new Intent().putExtra("text", "{\"id\":31,\"name\":\"Visit\",\"parentId\":3,\"parentName\":\"Sales\"}"));
        host.type(PublishFromAppsJobsTest.lastText(form.findViewById(R.id.window).getRootView()), "Met the head teacher");
        host.snapshot("work-dynamic");
        Host.clearJournal();
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        PublishFromAppsJobsTest.expect(sent, "\"type\":\"1339\"", "\"areaId\":310101", "\"customerId\":77", "\"categoryId\":31",
                "\"userId\":9101,\"name\":\"Tom Lin\",\"type\":\"to\"", "\"userId\":9102,\"name\":\"Amy Lin\",\"type\":\"related\"",
                "\"type\":\"start\"", "\"type\":\"end\"", "Met the head teacher");
        assertTrue("work dynamic form left open", host.waitUntil(form::isFinishing));

        // the class's points list (app 1301): a points message tapped opens its detail table
        Host.clearJournal();
        PublishFromAppsJobsTest.nextApp(host, "Class points");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        View row = rowFor(host, "Points for Tom Lin");
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        Host.clearJournal();
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        assertTrue(host.awaitRequest("GET", "/report/business/130102/G101.json"));
        assertEquals("msgId=5501&noTempletReport=1", Host.lastRequest("GET", "/report/business/130102/G101.json").get("query").getAsString());
        View sheet = host.top().findViewById(R.id.summary_spread_sheet);
        assertTrue("points table not shown", host.waitUntil(() -> sheetHolds(sheet, "+15")));

        // back to the main screen; the points settings (a school's app 1301: home → North School → Apps →
        // Points → the list's settings tile, its rules row): the rate asked for and shown, an empty or
        // out-of-range rate refused, then saved and closed
        for (int i = 0; i < 5 && host.top().getClass() != host.mainClass(); i++) {
            host.top().onBackPressed();
            host.settle(200);
        }
        HomeworkJobsTest.openSettings(host, "North School", "Points");
        host.click(R.id.app_rule_layout);
        assertTrue(host.awaitRequest("GET", "/business/integralbank/setting/S301"));
        Activity settings = host.top();
        EditText rate = (EditText) settings.findViewById(R.id.value);
        assertTrue(host.waitUntil(() -> "2".equals(rate.getText().toString())));
        host.type(rate, "");
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.interset_rate_hint), ShadowToast.getTextOfLatestToast());
        host.type(rate, "150");
        PublishFromAppsJobsTest.send(host);
        assertEquals(context.getString(R.string.interset_rate_range_hint), ShadowToast.getTextOfLatestToast());
        host.type(rate, "3.5");
        PublishFromAppsJobsTest.send(host);
        assertTrue(host.awaitRequest("POST", "/business/integralbank/setting"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/business/integralbank/setting").get("body").getAsString(), "\"id\":\"7\"", "\"interestRate\":\"3.5\"");
        assertTrue("settings left open", host.waitUntil(settings::isFinishing));
    }

    /** The first row the report sheet was given holds this cell text. */
    private static boolean sheetHolds(View sheet, String text) {
        try {
            Field f = SpreadSheet.class.getDeclaredField("sheetData");
            f.setAccessible(true);
            GridData data = (GridData) f.get(sheet);
            return data != null && !data.getRows().isEmpty()
                    && ((ReportResp.TableData.TableRow2) data.getRows().get(0)).getColumnList().toString().contains(text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The list row (of an app's message list) that shows this text, scrolled to; null if none. */
    private static View rowFor(Host host, String text) {
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        for (int p = list.getHeaderViewsCount(); p < list.getCount(); p++) {
            list.setSelection(p);
            host.settle(100);
            View row = Host.findText(list, text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
