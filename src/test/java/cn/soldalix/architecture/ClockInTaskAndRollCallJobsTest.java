package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.architecture.clock.ClockContentFragment;
import cn.soldalix.architecture.clock.ClockDataCollectionFragment;
import cn.soldalix.architecture.dormitory.DormitoryAttendanceFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.ui.PublishMessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Clock-in tasks and roll calls (replies clock-in-task-and-roll-call-clock-in, -days, -dormitory): a clock-in task's content, a data-collection question, written on its content
// page and sent with the task; a dormitory room's roll call from app 1284.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class ClockInTaskAndRollCallJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void aClockInTasksDataQuestionWrittenAndSent() {
        signIn("clock-in-task-and-roll-call-clock-in");
        // app 1255 "+": the content row opens the content page, which asks for the question kinds (category 274)
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1255"));
        host.click(field(R.id.clock_content));
        assertTrue(host.waitUntil(() -> screen() instanceof ClockContentFragment));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        // its "add" row offers the kinds; a data collection asks for its title, then is handed back as a row
        host.click(field(R.id.custom_id));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Data collection"));
        assertTrue(host.waitUntil(() -> screen() instanceof ClockDataCollectionFragment));
        pressOk();
        assertEquals(main.getString(R.string.please_input_fmt, main.getString(R.string.questionnaire_title)),
                ShadowToast.getTextOfLatestToast());
        host.type((EditText) field(R.id.data_title).findViewById(R.id.value), "Minutes read");
        host.type((EditText) field(R.id.data_unit).findViewById(R.id.value), "min");
        pressOk();
        assertTrue(host.waitUntil(() -> screen() instanceof ClockContentFragment));
        assertTrue(host.awaitText("Minutes read"));
        pressOk();
        assertTrue(host.waitUntil(() -> screen() != null && field(R.id.clock_content) != null));
        assertTrue(host.shows(main.getString(R.string.select_count_title)));
        // title, period (the week's days) and text, then sent: the question goes with the task
        Host.useReplies(Host.replies("start"), Host.replies("clock-in-task-and-roll-call-days"));
        host.type((EditText) field(R.id.clock_title).findViewById(R.id.value), "Read every day");
        host.click(field(R.id.clock_date));
        assertTrue(host.awaitText("Tuesday"));
        pressOk();
        host.type((EditText) field(R.id.text), "Read 20 minutes and clock in");
        pressOk();
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        JsonObject question = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("questionnaire").getAsJsonArray("questions").get(0).getAsJsonObject();
        assertEquals("Minutes read", question.get("title").getAsString());
        assertEquals("min", question.getAsJsonArray("options").get(0).getAsJsonObject().get("unit").getAsString());
    }

    @Test
    public void aDormitoryRoomsRollCallSent() {
        signIn("clock-in-task-and-roll-call-dormitory");
        // app 1284 "+" in a school (the school tapped on the home tab sets the session): its dormitories' rooms
        GroupSessionFacade.setGroupInfo("200", "G201", "5", "North School", "201", null, null, null, true);
        host.open(PublishMessage.createIntentWithMessageType(main, "200", "G201", "North School", "5", "1284"));
        assertTrue(host.awaitRequest("GET", "/business/dormitory/list/dormitory/200"));
        assertTrue(host.awaitText("Room 101"));
        // a room tapped: the roll call of its residents for the school's first period
        View room = Host.findText(host.top().getWindow().getDecorView(), "Room 101");
        while (!(room.getParent() instanceof RecyclerView)) {
            room = (View) room.getParent();
        }
        host.click(room);
        assertTrue(host.waitUntil(() -> screen() instanceof DormitoryAttendanceFragment));
        assertTrue(host.awaitRequest("GET", "/business/workAttendance/query/attendanceDormitoryPeriods/G201"));
        assertTrue(host.awaitRequest("GET", "/business/workAttendance/student/list/listAttendanceDormitoryStudents"));
        assertEquals("placeId=7&periodType=2", Host.lastRequest("GET",
                "/business/workAttendance/student/list/listAttendanceDormitoryStudents").get("query").getAsString());
        assertTrue(host.awaitText("Li Ming"));
        assertTrue(host.shows("Evening check"));
        pressOk();
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("128401", sent.get("type").getAsString());
        assertTrue(sent.get("extension").getAsString().contains("\"periodType\":\"2\""));
        String row = sent.getAsJsonObject("table").getAsJsonArray("data").get(0).getAsString();
        assertTrue(row, row.contains("\"placeId\":7") && row.contains("Li Ming"));
    }

    private void signIn(String replies) {
        Host.useReplies(Host.replies("start"), Host.replies(replies));
        host = new Host(new File("target/clock-in-task-and-roll-call"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The screen's own view with this id, not one in the signature row that the form adds. */
    private View field(int id) {
        return own(screen().getView(), id);
    }

    private static View own(View root, int id) {
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup && root.getId() != R.id.signature) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = own(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the title bar's OK (send) button of the screen in front, past the 1 s guard. */
    private void pressOk() {
        host.settle(1100);
        View cover = wired(screen().getView(), R.id.opacity_view);
        if (cover != null) {
            host.click(cover);
        }
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.settle(300);
    }

    private static View wired(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners() && root.isShown()) {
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
