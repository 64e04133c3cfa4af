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
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import cn.soldalix.architecture.scan.ScanCaptureFragment;
import cn.soldalix.architecture.scan.SmartScanTabFragment;
import cn.soldalix.architecture.sch_affairs_eval.SchoolAffairsEvaluationFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.architecture.user_base_info.HardwareSummaryFragment;
import cn.soldalix.architecture.viot.AddVIotModelFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.hardware.band.ConnectVBandFragment;
import cn.soldalix.hardware.band.InputBaseInfoFragment;
import cn.soldalix.hardware.band.SelectBLEUserFragment;
import cn.soldalix.hardware.pen.AIPracticeFragment;
import cn.soldalix.hardware.pen.ConnectVPENFragment;
import cn.soldalix.hardware.terminal.AddTerminalFragment;
import cn.soldalix.hardware.terminal.NetworkConfigFragment;
import cn.soldalix.hardware.terminal.TerminalDetailsFragment;
import cn.soldalix.hardware.terminal.TerminalGroupListFragment;
import cn.soldalix.hardware.terminal.vlocker.VLockerDetailsFragment;
import cn.soldalix.hardware.terminal.vpad.BindVpadFragment;
import cn.soldalix.hardware.terminal.vroadgate.VRoadGateDetailsFragment;
import cn.soldalix.hardware.terminal.vscreen.NewVSreenTypeFragment;
import cn.soldalix.hardware.terminal.vscreen.SchoolMottoAndBadgeFragment;
import cn.soldalix.hardware.terminal.vscreen.SchoolMottoAndBadgePreviewFragment;
import cn.soldalix.hardware.terminal.vscreen.VScreenShutDownSettingsFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenAppSettingFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenCategorySettingFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenCategoryTempetSettingsFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenTypeFragment;
import cn.soldalix.oem.SessionListFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

// Jobs of devices and terminals opened as their callers open them, against the stand-in (replies devices-and-terminals).
//
// Jobs of devices and terminals opened as their callers open them, against the stand-in (replies devices-and-terminals-screens-and-pads).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class DevicesAndTerminalsJobsTest {
    @After
    public void restoreSchedulers() {
        RxJavaPlugins.reset();
    }

    private Host host;

    @Test
    public void devicesListedAndABandOrPenTappedOpensItsBinding() {
        Activity main = signIn();
        // the Me tab's devices entry (AboutMeFragment tag 1249): each person's cards, a band not yet bound
        host.open(HardwareSummaryFragment.newIntent(main, "1249", 77L));
        assertTrue(host.awaitRequest("GET", "/base/user/entrance/cards"));
        View band = row("Band");
        assertNotNull("no band row", band);
        assertTrue(Host.findText(band, main.getString(R.string.bind_imm)) != null);
        // a campus card with no card behind it only says so
        host.click(row("Campus card"));
        assertTrue(host.shows(main.getString(R.string.v_card_empty_tip)));
        // the band: its owner's details asked for, then the binding form with the owner's schools
        Activity list = host.top();
        host.click(row("Band"));
        assertTrue(host.awaitRequest("GET", "/base/user/card/detail"));
        assertEquals("userId=601&cardType=9", Host.lastRequest("GET", "/base/user/card/detail").get("query").getAsString());
        assertTrue(host.waitUntil(() -> screen() instanceof InputBaseInfoFragment));
        Intent bind = host.top().getIntent();
        assertEquals("601", bind.getStringExtra("userId"));
        assertEquals("9", bind.getStringExtra("action_type"));
        assertTrue(bind.getStringExtra("json_string").contains("No.1 School"));
        assertTrue(host.awaitText(main.getString(R.string.bind_device_fmt, main.getString(R.string.device_band))));
        host.top().finish();
        host.settle(300);
        // the pen: no pen bound, so the pen search for its owner at its card's school, not at the card's id (the stand-in finds none)
        assertTrue(host.top() == list);
        // the pen search's three-minute timeout waits on a scheduler of the test's own, so it can't fire in a later test
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        host.click(row("Smart pen"));
        assertTrue(host.waitUntil(() -> screen() instanceof ConnectVPENFragment));
        assertEquals("userId=601&cardType=11", Host.lastRequest("GET", "/base/user/card/detail").get("query").getAsString());
        assertEquals("601", host.top().getIntent().getStringExtra("userId"));
        assertEquals(77L, host.top().getIntent().getLongExtra("school_id", 0));
        assertTrue(host.awaitText(main.getString(R.string.conn_vpan_text)));
    }

    @Test
    public void aBandsUserPickerListsOneselfWithoutHeightWeightOrRelations() {
        Activity main = signIn();
        // the band's user picker (its factory: nothing opens it) for a teacher whose myself has no height, weight or relations
        host.open(SelectBLEUserFragment.createIntent(main));
        assertTrue(host.awaitRequest("GET", "/base/user/myself.json"));
        assertTrue(host.awaitText(main.getString(R.string.band_touch_to_bind)));
    }

    @Test
    public void schoolAffairsRatedAndAWelcomeTextsScreensPicked() {
        Activity main = signIn();
        // app 1283 "+" among Class 3A's apps (from the home tab; the group picked in the workspace): the group's items
        // with their ratings
        GroupSessionFacade.setGroupInfo("77", "G101", "2", "Class 3A", "101", null, null, null, true);
        openPlus("Affairs rating");
        assertTrue(host.waitUntil(() -> screen() instanceof SchoolAffairsEvaluationFragment));
        assertTrue(host.awaitRequest("GET", "/business/schoolrating/list/result/G101"));
        assertNotNull(Host.findText(row("Library"), main.getString(R.string.rating_person_fmt, "Ann Wu", "")));
        // four stars given to the canteen: the rating sent, then the list asked for again
        Host.clearJournal();
        RatingBar stars = (RatingBar) row("Canteen").findViewById(R.id.rating_bar);
        touch(stars, 0.75f);
        assertTrue(host.awaitRequest("POST", "/business/schoolrating/school"));
        JsonObject rating = new JsonParser().parse(Host.lastRequest("POST", "/business/schoolrating/school").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("rating");
        assertEquals(11, rating.get("typeId").getAsInt());
        assertEquals(4f, rating.get("score").getAsFloat(), 0f);
        assertEquals("star", rating.get("method").getAsString());
        assertEquals("G101", rating.get("groupId").getAsString());
        assertTrue(host.awaitRequest("GET", "/business/schoolrating/list/result/G101"));
        // the remark footer opens the remark publisher (128301) of the group
        Activity list = host.top();
        host.click(row(main.getString(R.string.class_rating_add_remark)));
        assertTrue(host.waitUntil(() -> host.top() != list));
        assertEquals("128301", host.top().getIntent().getStringExtra("message_type"));
        assertEquals("G101", host.top().getIntent().getStringExtra("parent_group_number"));
        while (host.top() != main) {
            host.top().finish();
            host.settle(300);
        }
        // app 1276 "+" among North School's apps (from the home tab): a welcome text's screens picked (the school's classes, groups and places asked
        // for; a group picked on the groups page), handed back to the form as one target
        host.openGroupApp("North School", "Welcome text");
        // (a school's app first lists the school's groups that use it, crm GroupListFragment: the school's row)
        host.tapRow("North School");
        Activity texts = host.await(SearchMessage.class);
        host.click(texts.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != texts));
        Activity form = host.top();
        host.type((EditText) host.find(R.id.text), "Welcome back!");
        host.click(wired(form.getWindow().getDecorView(), R.id.members));
        assertTrue(host.awaitRequest("GET", "/base/school/group/G201.json"));
        assertTrue(host.awaitRequest("GET", "/business/common/group/list.json"));
        // a grade with no classes yet ticked on the classes page, then unticked
        RecyclerView classes = recycler(screen().getChildFragmentManager().getFragments().get(0).getView());
        for (int i = 0; i < 2; i++) {
            assertTrue(host.waitUntil(() -> Host.findText(classes, "Grade 1") != null));
            View grade = Host.findText(classes, "Grade 1");
            while (!(grade.getParent() instanceof RecyclerView)) {
                grade = (View) grade.getParent();
            }
            host.click(grade);
        }
        // (a swipe to the groups page)
        pager(host.top().getWindow().getDecorView()).setCurrentItem(1);
        host.settle(500);
        RecyclerView groups = recycler(screen().getChildFragmentManager().getFragments().get(1).getView());
        groups.scrollToPosition(1);
        host.settle(300);
        View teachers = Host.findText(groups, "Teachers");
        while (!(teachers.getParent() instanceof RecyclerView)) {
            teachers = (View) teachers.getParent();
        }
        host.click(teachers);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText(main.getString(R.string.select_obj_fmt, 1)));
        assertTrue(host.awaitRequest("GET", "/base/place/list.json"));
        assertTrue(host.awaitRequest("GET", "/business/vscreen/screenmessage/checkAuth/G201/9001"));
    }

    @Test
    public void terminalsBoxesAndCardLimitsAndAScanFromMessages() {
        Activity main = signIn();
        // app 1227 for a school manager (ToolsMenuNavigator): the school's boxes by type
        ParameterEntity entity = new ParameterEntity.ParameterEntityBuilder().setGroupId("101").setGroupNumber("G101")
                .setGroupName("Class 3A").setUserRole("5").setManager(true).setTitle("Boxes").setAppType("1227").build();
        host.open(TerminalGroupListFragment.createIntent(main, entity));
        assertTrue(host.awaitRequest("GET", "/terminal/vbox/list/77"));
        Activity list = host.top();
        // a box tapped: its details, saved as they stand
        host.click(row("Gate box"));
        assertTrue(host.waitUntil(() -> screen() instanceof TerminalDetailsFragment));
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/terminal/vbox/modify"));
        JsonObject box = new JsonParser().parse(Host.lastRequest("POST", "/terminal/vbox/modify").get("body").getAsString())
                .getAsJsonObject();
        assertEquals(5, box.getAsJsonObject("vBox").get("id").getAsInt());
        assertEquals("VB001", box.getAsJsonObject("vBox").get("serialNumber").getAsString());
        assertTrue(host.waitUntil(() -> host.top() == list));
        assertTrue(host.shows(main.getString(R.string.action_successful)));
        assertTrue(host.awaitRequest("GET", "/terminal/vbox/list/77"));
        // "+": a new box asks for its serial number first, then its place type
        host.click(wired(list.getWindow().getDecorView(), R.id.new_msg));
        assertTrue(host.waitUntil(() -> screen() instanceof AddTerminalFragment));
        View ok = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        host.click(ok);
        assertTrue(host.shows(main.getString(R.string.smart_terminal_info_serial_number_empty)));
        host.type((EditText) host.find(R.id.serial_num_edit_text), "VB002");
        host.click(ok);
        assertTrue(host.shows(main.getString(R.string.smart_terminal_info_place_type_empty)));
        while (host.top() != main) {
            host.top().finish();
            host.settle(300);
        }
        // the card app's settings (1131) from the school's app matrix (TimeMatrixAdapter.openSetting): its rules
        // row opens the school's spending limits; a limit is refused empty, then saved
        host.open(SettingEntryFragment.createIntent(main, "North School", "G201", "201", "5", "1131", "Cards", null, false));
        assertTrue(host.awaitRequest("GET", "/base/app/remindSets"));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.app_rule_layout));
        assertTrue(host.awaitRequest("GET", "/terminal/vcard/consume/settings/77"));
        Activity limits = host.top();
        host.click(row("50"));
        assertTrue(host.waitUntil(() -> host.top() != limits));
        ok = wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn);
        host.type((EditText) host.find(R.id.price_edit_text), "");
        host.click(ok);
        assertTrue(host.shows(main.getString(R.string.smart_terminal_vcard_limit_empty)));
        host.type((EditText) host.find(R.id.price_edit_text), "80");
        Host.clearJournal();
        host.click(ok);
        assertTrue(host.awaitRequest("POST", "/terminal/vcard/consume/settings/modify"));
        JsonObject sets = new JsonParser().parse(Host.lastRequest("POST", "/terminal/vcard/consume/settings/modify")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("consumeSets");
        assertEquals("77", sets.get("schoolId").getAsString());
        assertEquals(80, sets.get("studentDayLimit").getAsInt());
        assertTrue(host.waitUntil(() -> host.top() == limits));
        assertTrue(host.awaitRequest("GET", "/terminal/vcard/consume/settings/77"));
        while (host.top() != main) {
            host.top().finish();
            host.settle(300);
        }
        // the Messages tab's scan button: the camera allowed, the scanner opens
        host.pressTab("mes");
        Fragment sessions = null;
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof SessionListFragment) {
                sessions = f;
            }
        }
        // (the scanner's beep: Robolectric's media player plays what it is told is there)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        host.click(wired(sessions.getView(), R.id.title_left_img_btn));
        host.answerPermissions(true);
        // (this account's school mode: the smart scan tabs, the code scanner in front)
        assertTrue(host.waitUntil(() -> screen() instanceof SmartScanTabFragment));
        boolean scanner = false;
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            scanner |= f instanceof ScanCaptureFragment && f.isResumed();
        }
        assertTrue(scanner);
    }

    /** From the main screen: Class 3A's page, the app's entry among its apps, then its list's "+". */
    private void openPlus(String app) {
        Activity list = host.openGroupApp("Class 3A", app);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
    }

    @Test
    public void aSchoolsOrganizationSeparatorTappedLeavesTheListOpen() {
        Activity main = signIn();
        // app 1131 for a school (type 5): the evaluation entry, an empty separator row, then the school's groups
        host.open(TerminalGroupListFragment.createIntent(main, new ParameterEntity.ParameterEntityBuilder().setGroupId("201")
                .setGroupNumber("G201").setGroupName("North School").setGroupType("5").setUserRole("5").setManager(true)
                .setTitle("Cards").setAppType("1131").build()));
        assertTrue(host.awaitRequest("GET", "/base/school/group/G201.json"));
        assertNotNull(row("Teachers"));
        Activity list = host.top();
        RecyclerView rv = recycler(list.getWindow().getDecorView());
        rv.scrollToPosition(0);
        host.settle(200);
        host.click(rv.findViewHolderForAdapterPosition(((BaseQuickAdapter) rv.getAdapter()).getHeaderLayoutCount() + 1).itemView);
        assertTrue(host.top() == list);
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("devices-and-terminals"));
        host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Host.clearJournal();
        return main;
    }

    private Fragment screen() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** A person's tap on a rating bar, this far along it. */
    private void touch(View bar, float along) {
        float x = bar.getWidth() * along;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle(300);
    }

    /** The list row (or the footer a person taps) of the screen in front showing this text, its list scrolled to it. */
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

    private static ViewPager pager(View root) {
        if (root instanceof ViewPager) {
            return (ViewPager) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ViewPager found = pager(((ViewGroup) root).getChildAt(i));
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

    @Test
    public void aBandsOwnerDetailsSavedThenTheBandSearched() {
        Activity main = signInForTerminals();
        // the Me tab's devices entry (AboutMeFragment tag 1249): a band not yet bound opens its owner's form
        host.open(HardwareSummaryFragment.newIntent(main, "1249", 77L));
        assertTrue(host.awaitRequest("GET", "/base/user/entrance/cards"));
        host.click(rowForTerminals("Band"));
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
    public void aBandsOwnerSexAsLoadedGoesOnToTheBandSearch() {
        Activity main = signInForTerminals();
        host.open(HardwareSummaryFragment.newIntent(main, "1249", 77L));
        assertTrue(host.awaitRequest("GET", "/base/user/entrance/cards"));
        host.click(rowForTerminals("Band"));
        assertTrue(host.waitUntil(() -> screen() instanceof InputBaseInfoFragment));
        // the owner's sex (man) shown as loaded, the picker left alone: next step carries that sex
        assertTrue(host.awaitText(main.getString(R.string.sex_man)));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof ConnectVBandFragment));
        JsonObject band = new JsonParser().parse(host.top().getIntent().getStringExtra("text")).getAsJsonObject();
        assertEquals(1, band.get("sex").getAsInt());
    }

    @Test
    public void aMottoLayoutPickedWhenTheMottoDidNotLoad() {
        Activity main = signInForTerminals();
        // the motto screen of a school whose motto did not load, previewed, and a layout picked
        SchoolMottoAndBadgeFragment.start(main, "G209", "1");
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/visualize/G209"));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof SchoolMottoAndBadgePreviewFragment));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.itemLeftView));
        assertTrue(((CheckBox) host.find(R.id.leftCheckBox)).isChecked());
    }

    @Test
    public void terminalsScreensSetAndSavedALockerOpenedPadsBoundAndUnbound() {
        Activity main = signInForTerminals();
        // app 1246 for a school manager (ToolsMenuNavigator): the school's screens by category
        host.open(TerminalGroupListFragment.createIntent(main, entity("1246", "Screens")));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/spaces/77"));
        Activity list = host.top();
        // the category header: its settings asked for; voice broadcast switched on and saved
        host.click(rowForTerminals(main.getString(R.string.smart_terminal_device_num, "Hall screens")));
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
        // switched off but refused: the box flips back on, and the next switch saves broadcast still on
        Host.useReplies(Host.replies("start"), Host.replies("devices-and-terminals-screens-and-pads"), Host.replies("devices-and-terminals-screen-sets-refused"));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.item_voice_broadcast));
        assertTrue(host.awaitText(main.getString(R.string.text_update_fail)));
        Host.useReplies(Host.replies("start"), Host.replies("devices-and-terminals-screens-and-pads"));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.item_attendance_capture));
        assertTrue(host.awaitRequest("POST", "/terminal/vscreen/category/sets/modify"));
        assertEquals("1", body("/terminal/vscreen/category/sets/modify").getAsJsonObject("vscreenSets").get("voiceBroadcast").getAsString());
        // its shut-down times: a single close switched to periods sends none of the single close's date-times
        host.click(wired(host.top().getWindow().getDecorView(), R.id.item_shut_down));
        assertTrue(host.waitUntil(() -> screen() instanceof VScreenShutDownSettingsFragment));
        host.click(wired(host.top().getWindow().getDecorView(), R.id.item_periods_model));
        ViewGroup modes = (ViewGroup) Host.findText(host.showingDialog().getWindow().getDecorView(),
                main.getString(R.string.smart_terminal_vscreen_periods_single)).getParent();
        host.click(modes.getChildAt(1));
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/terminal/vscreen/category/sets/modify"));
        sets = body("/terminal/vscreen/category/sets/modify").getAsJsonObject("vscreenSets");
        assertEquals("2", sets.get("type").getAsString());
        assertFalse(sets.toString(), sets.has("startTime") || sets.has("endTime"));
        assertTrue(host.waitUntil(() -> screen() instanceof VSreenCategorySettingFragment));
        host.top().finish();
        host.settle(300);
        // a screen tapped: its details (categories and places asked for), saved as they stand
        host.click(rowForTerminals("Main hall"));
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
        host.click(rowForTerminals("Gym lockers"));
        assertTrue(host.waitUntil(() -> screen() instanceof VLockerDetailsFragment));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/allot/21"));
        host.snapshot("locker-details");
        closeAll(main);
        // app 1282: the school's road gates; a gate's entrance unbind asked and cancelled, then the gate deleted
        host.open(TerminalGroupListFragment.createIntent(main, entity("1282", "Road gates")));
        assertTrue(host.awaitRequest("GET", "/terminal/vroadgate/list/77"));
        host.click(rowForTerminals("East gate"));
        assertTrue(host.waitUntil(() -> screen() instanceof VRoadGateDetailsFragment));
        host.click(R.id.enter_unbind_btn);
        assertTrue(host.answerDialog(false));
        host.click(R.id.del_btn);
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/terminal/vroadgate/delete/31"));
        closeAll(main);
        // app 1204 for a school manager (ToolsMenuNavigator): the school's pads
        host.open(TerminalGroupListFragment.createIntent(main, entity("1204", "Pads")));
        assertTrue(host.awaitRequest("GET", "/terminal/vpad/list/77"));
        Activity pads = host.top();
        host.snapshot("pads");
        // a pad tapped: its codes shown, unbound
        host.click(rowForTerminals("Hall pad"));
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
        assertNotNull(rowForTerminals("Morning"));
        host.click(rowForTerminals(main.getString(R.string.viot_model_add)));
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
        Activity main = signInForTerminals();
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

    @Test
    public void aTerminalsFixedAddressWithADottedMaskIsRefused() {
        Activity main = signInForTerminals();
        // a terminal's network settings (as its settings open them once the terminal answers): a fixed address
        // whose mask is typed as 255.255.255.0 is refused with the mask's notice
        Activity screen = host.open(NormalActivity.createIntent(main, NetworkConfigFragment.class));
        host.click(R.id.auto_get_ip_check_box);
        host.type((EditText) host.find(R.id.ip_addr_edit_text), "192.168.1.20");
        host.type((EditText) host.find(R.id.subnet_mask_edit_text), "255.255.255.0");
        host.click(R.id.ok_btn);
        assertEquals(main.getString(R.string.smart_terminal_info_network_config_subnet_mask_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aScreenTempletSavedWithTheOptionsShownWhenNoneMatched() {
        Host.useReplies(Host.replies("start"), Host.replies("devices-and-terminals-screens-and-pads"),
                Host.replies("devices-and-terminals-screen-templet"));
        host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        // the category's templet row: none of its saved ids among the options, so each step shows its first ticked
        host.open(TerminalGroupListFragment.createIntent(main, entity("1246", "Screens")));
        host.click(rowForTerminals(main.getString(R.string.smart_terminal_device_num, "Hall screens")));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/category/sets"));
        for (int id : new int[]{R.id.item_school_templet, R.id.title_right_btn, R.id.title_right_btn}) {
            Activity before = host.top();
            Host.clearJournal();
            host.click(wired(before.getWindow().getDecorView(), id));
            assertTrue(host.waitUntil(() -> host.top() != before && screen() instanceof VSreenCategoryTempetSettingsFragment));
            assertTrue(host.awaitRequest("GET", "/terminal/vscreen/templet/sets"));
        }
        // the last step's tick: the templet is saved with the options shown, not the ids no option had
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/terminal/vscreen/templet/sets/modify"));
        JsonObject templet = body("/terminal/vscreen/templet/sets/modify").getAsJsonObject("schoolTemplet");
        assertEquals(41, templet.get("templetId").getAsInt());
        assertEquals(41, templet.get("styleId").getAsInt());
        assertEquals(41, templet.get("backgroundId").getAsInt());
    }

    private Activity signInForTerminals() {
        Host.useReplies(Host.replies("start"), Host.replies("devices-and-terminals-screens-and-pads"));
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


    /** The list row of the screen in front showing this text, its list scrolled to it. */
    private View rowForTerminals(String text) {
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
}
