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
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.architecture.setting.ClassLeaveSettingFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.architecture.user_base_info.HardwareSummaryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.hardware.band.ConnectVBandFragment;
import cn.soldalix.hardware.band.InputBaseInfoFragment;
import cn.soldalix.hardware.terminal.AddTerminalFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of devices and terminals, opened as their callers open them (replies leave-approver-lockers-and-band-search).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class LeaveApproverLockersAndBandSearchJobsTest {

    private Host host;

    @Test
    public void classLeaveApproverSavedAndReadBack() {
        Activity main = signIn();
        // the class's leave app (1235) among Class 3A's apps (from the home tab), its list's settings tile: its rule row
        // opens the class leave settings (the class chosen on the main screen, Main.switchGroup: the approver picker
        // lists its members)
        GroupSessionFacade.setGroupInfo("77", "G101", "2", "Class 3A", "101", null, null, null, true);
        host.openGroupApp("Class 3A", "Class leave");
        host.tapRow("Exam score grade set");
        assertTrue(host.waitUntil(() -> screen() instanceof SettingEntryFragment));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.app_rule_layout));
        assertTrue(host.waitUntil(() -> screen() instanceof ClassLeaveSettingFragment));
        Activity settings = host.top();
        // the approver saved for the class is read back and shown
        assertTrue(host.awaitRequest("GET", "/rest/teacher/leave/approver/rules/G101"));
        assertTrue(host.awaitText("Ms Zhao"));
        host.snapshot("class-leave-settings");
        // another approver picked from the class's members (a single pick hands it back at once) is saved
        host.click(wired(settings.getWindow().getDecorView(), R.id.approval_item));
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        tapListRow("Mr Wu");
        assertTrue(host.waitUntil(() -> host.top() == settings));
        assertTrue(host.awaitRequest("POST", "/rest/teacher/leave/approver/add"));
        JsonObject person = body("/rest/teacher/leave/approver/add").getAsJsonArray("teacherLeavePersons").get(0).getAsJsonObject();
        assertEquals("9102", person.get("userId").getAsString());
        assertTrue(host.awaitText("Mr Wu"));
    }

    @Test
    public void aLockerAddedFromTheLockersPlus() {
        Activity main = signIn();
        // app 1221 among North School's apps (from the home tab, a school manager): the school's lockers; "+" opens the
        // locker form
        host.openGroupApp("North School", "Lockers");
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/list/77"));
        Activity list = host.top();
        host.click(wired(list.getWindow().getDecorView(), R.id.new_msg));
        assertTrue(host.waitUntil(() -> screen() instanceof AddTerminalFragment));
        // the school's places and the locker types and sizes are asked for; the first of each is preset
        assertTrue(host.awaitRequest("GET", "/terminal/place/list/77"));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Gym hall"));
        View ok = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        host.click(ok);
        assertTrue(host.shows(main.getString(R.string.smart_terminal_info_device_name_empty)));
        host.type((EditText) host.find(R.id.device_name_edit_text), "Gym lockers 2");
        host.type((EditText) host.find(R.id.serial_num_edit_text), "LK002");
        host.snapshot("locker-add");
        Host.clearJournal();
        host.click(ok);
        assertTrue(host.awaitRequest("POST", "/terminal/vlocker/add"));
        JsonObject box = body("/terminal/vlocker/add").getAsJsonArray("boxList").get(0).getAsJsonObject();
        assertEquals("Gym lockers 2", box.get("name").getAsString());
        assertEquals("LK002", box.get("boxcode").getAsString());
        assertEquals(31, box.get("placeId").getAsInt());
        assertEquals(24, box.get("totalCount").getAsInt());
        // back on the list, asked for again
        assertTrue(host.waitUntil(() -> host.top() == list));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/list/77"));
        // an equipment cabinet: an empty cell tapped asks what it holds (the stand-in's one category list answers
        // every category type), the kind picked is saved for the cell
        host.click(row("Lab cabinets"));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/allot/22"));
        Activity cabinet = host.top();
        host.click(row(main.getString(R.string.nothing_equipment)));
        assertTrue(host.waitUntil(() -> host.top() != cabinet));
        host.snapshot("locker-equipment-kinds");
        Host.clearJournal();
        tapListRow("24");
        assertTrue(host.waitUntil(() -> host.top() == cabinet));
        assertTrue(host.awaitRequest("POST", "/terminal/vlocker/equipment/type"));
        JsonObject cell = body("/terminal/vlocker/equipment/type").getAsJsonObject("storageEquipmentAllot");
        assertEquals(1, cell.get("boxnum").getAsInt());
        assertEquals(41, cell.get("categoryId").getAsInt());
        assertTrue(host.awaitText("Beaker"));
        host.snapshot("locker-cell");
    }

    @Test
    public void theBandSearchLeftWithoutABluetoothAdapter() {
        Activity main = signIn();
        // the Me tab's devices entry: a band's owner form, its next step the band search
        host.open(HardwareSummaryFragment.newIntent(main, "1249", 77L));
        assertTrue(host.awaitRequest("GET", "/base/user/entrance/cards"));
        Activity devices = host.top();
        host.click(row("Band"));
        assertTrue(host.waitUntil(() -> screen() instanceof InputBaseInfoFragment));
        Activity form = host.top();
        assertTrue(host.awaitText("2016-05-01"));
        host.click(wired(form.getWindow().getDecorView(), R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof ConnectVBandFragment));
        host.snapshot("band-search");
        // back: the search stops (no scan was started without an adapter) and the family's devices show again
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_left_img_btn));
        assertTrue(host.waitUntil(() -> host.top() == devices));
        assertTrue(host.shows("Band"));
    }

    @After
    public void leaveNoGroupChosen() {
        GroupSessionFacade.setGroupInfo(null, null, null, null, null, null, null, null, false);
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("devices-and-terminals-screens-and-pads"), Host.replies("leave-approver-lockers-and-band-search"));
        host = new Host(new File("target/host-screens/leave-approver-lockers-and-band-search"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Host.clearJournal();
        return main;
    }

    private static JsonObject body(String path) {
        return new JsonParser().parse(Host.lastRequest("POST", path).get("body").getAsString()).getAsJsonObject();
    }

    private Fragment screen() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the row of the list in front that shows this text, as the list hands it its item. */
    private void tapListRow(String text) {
        final Object[] hit = new Object[2];
        assertTrue(text, host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), text, hit)));
        AbsListView list = (AbsListView) hit[0];
        int position = (Integer) hit[1];
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(300);
    }

    private static boolean findRow(View root, String text, Object[] hit) {
        if (root instanceof AbsListView && ((AbsListView) root).getAdapter() != null) {
            AbsListView list = (AbsListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (holds(list.getAdapter().getView(i, null, list), text)) {
                    hit[0] = list;
                    hit[1] = i;
                    return true;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (findRow(((ViewGroup) root).getChildAt(i), text, hit)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean holds(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (holds(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The list row of the screen in front showing this text, its list scrolled to it. */
    private View row(String text) {
        View root = host.top().getWindow().getDecorView();
        View v = Host.findText(root, text);
        final RecyclerView rv = recycler(root);
        if (v == null && rv != null) {
            host.waitUntil(() -> rv.getAdapter().getItemCount() > 0);
            for (int i = 0; v == null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                host.settle(200);
                v = Host.findText(rv, text);
            }
        }
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getAdapter() != null) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
