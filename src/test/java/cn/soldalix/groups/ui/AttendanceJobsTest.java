package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.soldalix.architecture.dormitory.DormitorySchoolListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

// The class's attendance forms from Class 3A's apps (replies: start, attendance-jobs): each member's row with its
// name, a status picked for a member, and the records sent with each member's user id.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class AttendanceJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("attendance-jobs"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void rollCallMarksAPupilLateAndSendsEachPupilsId() {
        // roll call (1237) "+": the period's pupils, one without a status yet shown by name
        Activity form = openPlus("Roll call");
        assertTrue(host.awaitRequest("GET", "/business/workAttendance/student/list.json"));
        assertTrue("the unmarked pupil's row shows her name", host.awaitText("Zhao Min"));
        // her row tapped, "Late" picked: her row shows it
        markLate("Zhao Min");
        Map<String, String> sent = sentStatuses(form);
        assertEquals("123701", lastMessage().get("type").getAsString());
        assertEquals("4", sent.get("9111"));
        assertEquals("1", sent.get("9112"));
    }

    @Test
    public void rollCallsAbsentOpensTheSymptomPickerInAClassWithNoSchool() {
        // roll call (1237) "+" in Class 3A, which has no school above it here: a pupil marked "Absent" opens the
        // symptom picker, which asks for the class's own symptoms and lists them, its "Please wait" gone; a symptom
        // picked and confirmed opens the diagnosis list, and the diagnosis picked there goes out with her record
        Activity form = openPlus("Roll call");
        assertTrue(host.awaitText("Zhao Min"));
        pickStatus("Zhao Min", "Absent");
        assertTrue(host.awaitRequest("GET", "/business/workAttendance/list/disease/settings/G101"));
        assertTrue(host.awaitText("Sore throat"));
        assertTrue("the picker usable", host.waitUntil(() -> host.showingDialog() == null));
        host.tapRow("Sore throat");
        host.click(R.id.title_right_btn);
        host.tapRow("Flu");
        assertTrue("back on the roll call", host.waitUntil(() -> host.top() == form && host.showingDialog() == null));
        sentStatuses(form);
        JsonObject record = new JsonParser().parse(lastMessage().getAsJsonObject("table").getAsJsonArray("data")
                .get(0).getAsString()).getAsJsonObject();
        assertEquals("9111", record.get("userId").getAsString());
        assertEquals("Flu", record.get("diagnosisCauseText").getAsString());
        assertEquals("501", record.get("diagnosisCauseId").getAsString());
    }

    @Test
    public void classCheckInShowsAndSendsAMemberWithoutAStatus() {
        // class check-in (1004) "+": the member with no status yet shows by name, is marked late and sent by id
        Activity form = openPlus("Class check-in");
        assertTrue(host.awaitRequest("GET", "/base/group/query/student/G101.json"));
        assertTrue("the unmarked member's row shows his name", host.awaitText("Qian Yu"));
        markLate("Qian Yu");
        Map<String, String> sent = sentStatuses(form);
        assertEquals("1004", lastMessage().get("type").getAsString());
        assertEquals("4", sent.get("9121"));
    }

    @Test
    public void dormRollCallsPlusOpensTheDormitories() {
        // the dorm roll call's list (1284, its messages 128401) "+": the dormitories of the class's school asked for,
        // not a refusal
        openPlus("Dorm roll call");
        assertTrue(host.waitUntil(() -> shown(DormitorySchoolListFragment.class)));
        assertTrue(host.awaitRequest("GET", "/business/dormitory/list/dormitory/200"));
    }

    /** The member's row tapped, "Late" picked in the status picker; the row then shows it. */
    private void markLate(String name) {
        pickStatus(name, "Late");
        assertTrue(host.waitUntil(() -> host.showingDialog() == null && host.shows("Late")));
    }

    /** The member's row tapped, the status picked in the status picker. */
    private void pickStatus(String name, String status) {
        host.tapRow(name);
        assertTrue("the status picker", host.waitUntil(() -> host.showingDialog() != null
                && Host.findText(host.showingDialog().getWindow().getDecorView(), status) != null));
        Host.findText(host.showingDialog().getWindow().getDecorView(), status).performClick();
        host.settle(200);
    }

    /** Sends the form; the sent records' statuses by user id. */
    private Map<String, String> sentStatuses(Activity form) {
        Host.clearJournal();
        host.click(form.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        Map<String, String> statuses = new HashMap<>();
        for (JsonElement row : lastMessage().getAsJsonObject("table").getAsJsonArray("data")) {
            JsonObject record = new JsonParser().parse(row.getAsString()).getAsJsonObject();
            assertTrue(record.toString(), record.has("userId"));
            statuses.put(record.get("userId").getAsString(), record.get("status").getAsString());
        }
        return statuses;
    }

    private static JsonObject lastMessage() {
        return new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
    }

    private Activity openPlus(String app) {
        Activity list = host.openGroupApp("Class 3A", app);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        return host.top();
    }

    private boolean shown(Class<? extends Fragment> screen) {
        Activity top = host.top();
        if (!(top instanceof FragmentActivity)) {
            return false;
        }
        for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(f)) {
                return true;
            }
        }
        return false;
    }
}
