package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.architecture.book.BookDetailFragment;
import cn.soldalix.architecture.course.CourseTableContainerFragment;
import cn.soldalix.architecture.dormitory.DormitorySchoolListFragment;
import cn.soldalix.architecture.dormitory.PersonsInDormitoryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;

import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.ui.view.picker.TimeSelectionPicker;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// a school's course tables (workspace 10020) and dormitories (10030) asked for
// by the school and shown from the replies, a room's residents, a book's detail; a custom away time sent as the user's state.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class CourseTablesDormitoriesAndBooksJobsTest {

    @Test
    public void schoolTablesDormitoriesBooksAndAwayTime() {
        Host.useReplies(Host.replies("start"), Host.replies("course-tables-dormitories-and-books"));
        final Host host = new Host(null);
        final Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        Context c = RuntimeEnvironment.getApplication();

        // ToolsMenuNavigator 10020 for a school (role 5)
        host.open(CourseTableContainerFragment.newIntent(c, "G201", null, null, null, CourseTableContainerFragment.class));
        assertTrue("school table asked for", host.awaitRequest("GET", "/rest/timetable/school/courses"));
        JsonObject q = Host.lastRequest("GET", "/rest/timetable/school/courses");
        assertTrue(q.toString(), q.toString().contains("schoolId=200"));
        assertTrue("course shown", host.waitUntil(() -> sheetHolds(host.top().findViewById(R.id.table), "Maths\nMs Li")));

        // ToolsMenuNavigator 10030 for a school: the school tapped on the home tab sets the session
        GroupSessionFacade.setGroupInfo("200", "G201", "5", "North School", "201", null, null, null, true);
        host.open(DormitorySchoolListFragment.newIntent(c, 0));
        assertTrue(host.awaitRequest("GET", "/business/dormitory/list/dormitory/200"));
        assertTrue("dormitory tab", host.awaitText("East Block"));
        // a room tapped in DormitoryDetailFragment: (category, school, room, floor, room name)
        host.open(PersonsInDormitoryFragment.createIntent(c, 1, 200, 7, "Floor 1", "Room 101"));
        assertTrue(host.awaitRequest("GET", "/business/dormitory/list/dormitory/user/7"));
        assertTrue("resident shown", host.awaitText("Wang Fang"));

        // a book row's detail (BookDetailFragment.onItemSelected) asks with the row's params
        host.open(BookDetailFragment.newIntent(c, "{\"bookId\":\"B1\"}", true));
        assertTrue("book detail asked for", host.waitUntil(() -> Host.journal().toString().contains("bookId=B1")));

        // Me (the settings) → one's state → a state tapped, the picker's value 7 confirmed (SetUserStateFragment.onConfirm):
        // no time picked is refused, a picked one is sent
        while (host.top() != main) {
            host.top().finish();
            host.settle(200);
        }
        host.pressTab("me");
        assertTrue(host.awaitText("Online"));
        host.click(R.id.user_state);
        final ListView states = (ListView) host.find(R.id.list);
        assertTrue(host.waitUntil(() -> away(states) >= 0));
        states.setSelection(away(states));
        host.tapRow("Away");
        ((TimeSelectionPicker) host.find(R.id.picker)).setData(7.0);
        host.click(host.find(R.id.picker).findViewById(R.id.confirm));
        assertTrue(host.waitUntil(() -> host.find(R.id.item_select_time) != null));
        host.click(R.id.title_right_img_btn);
        assertEquals(null, Host.lastRequest("POST", "/base/user/add.json"));
        host.click(R.id.item_select_time);
        host.click(R.id.confirm);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.replace(" ", "").contains("\"userId\":9001"));
    }

    /** The list position of the state named Away, or -1. */
    private static int away(ListView list) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof CategoryResp.Category && "Away".equals(((CategoryResp.Category) item).getName())) {
                return p;
            }
        }
        return -1;
    }

    /** The rows the course sheet was given hold this cell text. */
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
}
