package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.architecture.viot.AddVIotModelFragment;
import cn.soldalix.architecture.user_base_info.HardwareSummaryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.hardware.band.ConnectVBandFragment;
import cn.soldalix.hardware.band.InputBaseInfoFragment;
import cn.soldalix.hardware.pen.AIPracticeFragment;
import cn.soldalix.hardware.pen.ConnectVPENFragment;
import cn.soldalix.hardware.terminal.TerminalDetailsFragment;
import cn.soldalix.hardware.terminal.TerminalGroupListFragment;
import cn.soldalix.hardware.terminal.vlocker.VLockerDetailsFragment;
import cn.soldalix.hardware.terminal.vscreen.NewVSreenTypeFragment;
import cn.soldalix.hardware.terminal.vscreen.SchoolMottoAndBadgePreviewFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenAppSettingFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenCategorySettingFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenTypeFragment;
import cn.soldalix.hardware.terminal.vpad.BindVpadFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of architecture e-z, devices and terminals opened as their callers open them, against the stand-in (replies s6ez).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S6ArchEZJobsTest {

    private Host host;

    @After
    public void restoreSchedulers() {
        RxJavaPlugins.reset();
    }

    @Test
    public void aBandsOwnerDetailsSavedThenTheBandSearched() {
        Activity main = signIn();
        // the Me tab's devices entry (AboutMeFragment tag 1249): a band not yet bound opens its owner's form
        host.open(HardwareSummaryFragment.newIntent(main, "1249", 77L));
        assertTrue(host.awaitRequest("GET", "/base/user/entrance/cards"));
        host.click(row("Band"));
        assertTrue(host.waitUntil(() -> screen() instanceof InputBaseInfoFragment));
        // the owner's details asked for and shown
        assertTrue(host.awaitRequest("GET", "/base/user/601.json"));
        assertTrue(host.awaitText("130.0" + main.getString(R.string.unit_of_length)));
        assertTrue(host.shows("2016-05-01"));
        host.snapshot("band-form");
        // a sex picked is saved for the owner at once
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.item_sex));
        assertNotNull(host.showingDialog());
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), main.getString(R.string.sex_woman)));
        assertTrue(host.awaitRequest("POST", "/base/user/add.json"));
        JsonObject user = new JsonParser().parse(Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals(601, user.get("userId").getAsInt());
        assertEquals("2", user.get("sex").getAsString());
        // next step: the band search for the owner at the school, with the owner's band details
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof ConnectVBandFragment));
        Intent search = host.top().getIntent();
        assertEquals("601", search.getStringExtra("userId"));
        assertEquals("77", search.getStringExtra("school_id"));
        JsonObject band = new JsonParser().parse(search.getStringExtra("text")).getAsJsonObject();
        assertEquals(2, band.get("sex").getAsInt());
        assertEquals(130, band.get("height").getAsInt());
        assertEquals(30, band.get("weight").getAsInt());
        host.snapshot("band-search");
        // (the search stays open: without the BLE service there is no adapter for it to stop)
    }

    @Test
    public void terminalsScreensSetAndSavedALockerOpenedPadsBoundAndUnbound() {
        Activity main = signIn();
        // app 1246 for a school manager (ToolsMenuNavigator): the school's screens by category
        host.open(TerminalGroupListFragment.createIntent(main, entity("1246", "Screens")));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/spaces/77"));
        Activity list = host.top();
        // the category header: its settings asked for; voice broadcast switched on and saved
        host.click(row(main.getString(R.string.smart_terminal_device_num, "Hall screens")));
        assertTrue(host.waitUntil(() -> screen() instanceof VSreenCategorySettingFragment));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/category/sets"));
        host.snapshot("screen-category");
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.item_voice_broadcast));
        assertTrue(host.awaitRequest("POST", "/terminal/vscreen/category/sets/modify"));
        JsonObject sets = body("/terminal/vscreen/category/sets/modify").getAsJsonObject("vscreenSets");
        assertEquals("1", sets.get("voiceBroadcast").getAsString());
        assertEquals(3, sets.get("categoryId").getAsInt());
        assertTrue(host.shows(main.getString(R.string.text_update_success)));
        host.top().finish();
        host.settle(300);
        // a screen tapped: its details (categories and places asked for), saved as they stand
        host.click(row("Main hall"));
        assertTrue(host.waitUntil(() -> screen() instanceof TerminalDetailsFragment));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/categories/77"));
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/terminal/vscreen/edit"));
        assertTrue(Host.lastRequest("POST", "/terminal/vscreen/edit").get("body").getAsString().contains("VS001"));
        assertTrue(host.waitUntil(() -> host.top() == list));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/spaces/77"));
        closeAll(main);
        // app 1221: the school's lockers; a locker tapped opens its details with its boxes' allotment
        host.open(TerminalGroupListFragment.createIntent(main, entity("1221", "Lockers")));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/list/77"));
        host.click(row("Gym lockers"));
        assertTrue(host.waitUntil(() -> screen() instanceof VLockerDetailsFragment));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/allot/21"));
        host.snapshot("locker-details");
        closeAll(main);
        // app 1204 for a school manager (ToolsMenuNavigator): the school's pads
        host.open(TerminalGroupListFragment.createIntent(main, entity("1204", "Pads")));
        assertTrue(host.awaitRequest("GET", "/terminal/vpad/list/77"));
        Activity pads = host.top();
        host.snapshot("pads");
        // a pad tapped: its codes shown, unbound
        host.click(row("Hall pad"));
        assertTrue(host.waitUntil(() -> screen() instanceof BindVpadFragment));
        assertEquals("D1", ((EditText) host.find(R.id.device_code).findViewById(R.id.value)).getText().toString());
        host.snapshot("pad-bound");
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.un_bind));
        assertTrue(host.awaitRequest("POST", "/terminal/vpad/bind"));
        JsonObject pad = body("/terminal/vpad/bind").getAsJsonArray("vpads").get(0).getAsJsonObject();
        assertEquals("d", pad.get("opType").getAsString());
        assertEquals("N1", pad.get("deviceNumber").getAsString());
        assertTrue(host.waitUntil(() -> host.top() == pads));
        assertTrue(host.awaitRequest("GET", "/terminal/vpad/list/77"));
        // "+": a new pad needs its device code and number, then is bound for the school
        host.click(wired(pads.getWindow().getDecorView(), R.id.new_msg));
        assertTrue(host.waitUntil(() -> screen() instanceof BindVpadFragment));
        View ok = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        host.click(ok);
        assertTrue(host.shows(main.getString(R.string.please_input_fmt) + main.getString(R.string.device_code)));
        host.type((EditText) host.find(R.id.device_code).findViewById(R.id.value), "D2");
        host.type((EditText) host.find(R.id.device_number).findViewById(R.id.value), "N2");
        Host.clearJournal();
        host.click(ok);
        assertTrue(host.awaitRequest("POST", "/terminal/vpad/bind"));
        pad = body("/terminal/vpad/bind").getAsJsonArray("vpads").get(0).getAsJsonObject();
        assertEquals(77, pad.get("schoolId").getAsInt());
        assertEquals("D2", pad.get("deviceCode").getAsString());
        assertFalse(pad.has("opType"));
        assertTrue(host.waitUntil(() -> host.top() == pads));
        closeAll(main);
        // the screen app's settings (1246, from the school's app matrix): the school's motto asked for, a new one
        // typed, previewed and saved
        host.open(SettingEntryFragment.createIntent(main, "North School", "G201", "201", "5", "1246", "Screens", null, false));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.app_rule_layout));
        assertTrue(host.waitUntil(() -> screen() instanceof VSreenAppSettingFragment));
        Activity settings = host.top();
        // its screen types: a new type needs its name, then is added for the school and listed
        host.click(wired(settings.getWindow().getDecorView(), R.id.item_type_management));
        assertTrue(host.waitUntil(() -> screen() instanceof VSreenTypeFragment));
        Activity types = host.top();
        assertTrue(host.awaitText("Hall screens"));
        host.click(wired(types.getWindow().getDecorView(), R.id.action));
        assertTrue(host.waitUntil(() -> screen() instanceof NewVSreenTypeFragment));
        ok = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        host.click(ok);
        assertTrue(host.shows(main.getString(R.string.smart_terminal_info_vscreen_type_empty)));
        host.type((EditText) host.find(R.id.school_door_edit_text), "Gate screens");
        Host.clearJournal();
        host.click(ok);
        assertTrue(host.awaitRequest("POST", "/terminal/vscreen/category/modify"));
        JsonObject type = body("/terminal/vscreen/category/modify").getAsJsonArray("categories").get(0).getAsJsonObject();
        assertEquals("Gate screens", type.get("name").getAsString());
        assertEquals("G201", type.get("groupId").getAsString());
        assertTrue(host.waitUntil(() -> host.top() == types));
        assertTrue(host.awaitText("Gate screens"));
        types.finish();
        host.settle(300);
        host.click(wired(settings.getWindow().getDecorView(), R.id.item_school_motto));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/visualize/G201"));
        EditText motto = (EditText) host.find(R.id.schoolMotoEditText);
        assertTrue(host.waitUntil(() -> "Learn and grow".equals(motto.getText().toString())));
        host.type(motto, "Be kind");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof SchoolMottoAndBadgePreviewFragment));
        host.snapshot("motto-preview");
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/terminal/vscreen/visualize/save"));
        assertEquals("Be kind", body("/terminal/vscreen/visualize/save").getAsJsonObject("visualize").get("motto").getAsString());
        closeAll(main);
        // the IoT app's settings (1207): the school's scene models; a new model named, its light on, added
        host.open(SettingEntryFragment.createIntent(main, "North School", "G201", "201", "5", "1207", "IoT", null, false));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.app_rule_layout));
        assertTrue(host.awaitRequest("GET", "/terminal/viot/listStyle/77"));
        Activity models = host.top();
        assertNotNull(row("Morning"));
        host.click(row(main.getString(R.string.viot_model_add)));
        assertTrue(host.waitUntil(() -> screen() instanceof AddVIotModelFragment));
        host.type((EditText) host.find(R.id.item_viot_model_name).findViewById(R.id.value), "Evening");
        View light = Host.findText(host.top().getWindow().getDecorView(), main.getString(R.string.viot_model_light));
        while (!(light.getParent() instanceof RecyclerView)) {
            light = (View) light.getParent();
        }
        host.click(light.findViewById(R.id.chk_is_work_on));
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/terminal/viot/style/add"));
        JsonObject model = body("/terminal/viot/style/add").getAsJsonObject("viotStyle");
        assertEquals("Evening", model.get("styleName").getAsString());
        assertEquals(77, model.get("schoolId").getAsInt());
        assertEquals("1", model.getAsJsonArray("relations").get(0).getAsJsonObject().get("isopen").getAsString());
        assertTrue(host.waitUntil(() -> host.top() == models));
        assertTrue(host.awaitRequest("GET", "/terminal/viot/listStyle/77"));
        closeAll(main);
    }

    @Test
    public void anAiPracticeWordOpensItsPagesAndItsPenSearch() {
        Activity main = signIn();
        // app 1242's messages in the class; a practice word (124201) tapped (MessageClickHandler)
        host.openGroupApp("Class 3A", "AI practice");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        Host.clearJournal();
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> list.getCount() > list.getHeaderViewsCount()));
        View word = null;
        for (int p = list.getHeaderViewsCount(); word == null && p < list.getCount(); p++) {
            list.setSelection(p);
            host.settle(100);
            word = Host.findText(list, "Spring rain");
        }
        while (word.getParent() != list) {
            word = (View) word.getParent();
        }
        int position = list.getPositionForView(word);
        list.performItemClick(word, position, list.getItemIdAtPosition(position));
        // the word's written pages asked for by the message, the family's pens asked for
        assertTrue(host.waitUntil(() -> screen() instanceof AIPracticeFragment));
        assertTrue(host.awaitRequest("GET", "/business/writing/message"));
        assertEquals("msgId=5101", Host.lastRequest("GET", "/business/writing/message").get("query").getAsString());
        assertTrue(host.awaitRequest("GET", "/base/user/entrance/cards"));
        assertTrue(host.shows("Spring rain"));
        // the pen has no address yet: the screen says to bind it
        assertTrue(host.awaitText(main.getString(R.string.vpen_bind_hint)));
        host.snapshot("ai-practice");
        // the pen button: the pen's card asked for, then the pen search for its owner at its school
        // (its three-minute timeout waits on a scheduler of the test's own, so it can't fire in a later test)
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/base/user/card/detail"));
        assertEquals("userId=601&cardType=11", Host.lastRequest("GET", "/base/user/card/detail").get("query").getAsString());
        assertTrue(host.waitUntil(() -> screen() instanceof ConnectVPENFragment));
        assertEquals("601", host.top().getIntent().getStringExtra("userId"));
        assertEquals(77L, host.top().getIntent().getLongExtra("school_id", 0));
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s6ez"));
        host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Host.clearJournal();
        return main;
    }

    private static ParameterEntity entity(String app, String title) {
        return new ParameterEntity.ParameterEntityBuilder().setGroupId("101").setGroupNumber("G101")
                .setGroupName("Class 3A").setUserRole("5").setManager(true).setTitle(title).setAppType(app).build();
    }

    private static JsonObject body(String path) {
        return new JsonParser().parse(Host.lastRequest("POST", path).get("body").getAsString()).getAsJsonObject();
    }

    private void closeAll(Activity main) {
        while (host.top() != main) {
            host.top().finish();
            host.settle(300);
        }
    }

    private Fragment screen() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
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
}
