package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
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
import android.widget.EditText;
import android.widget.RatingBar;

import cn.soldalix.architecture.scan.ScanCaptureFragment;
import cn.soldalix.architecture.scan.SmartScanTabFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.architecture.sch_affairs_eval.SchoolAffairsEvaluationFragment;
import cn.soldalix.architecture.user_base_info.HardwareSummaryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.hardware.band.InputBaseInfoFragment;
import cn.soldalix.hardware.pen.ConnectVPENFragment;
import cn.soldalix.hardware.terminal.AddTerminalFragment;
import cn.soldalix.hardware.terminal.TerminalDetailsFragment;
import cn.soldalix.hardware.terminal.TerminalGroupListFragment;
import cn.soldalix.oem.SessionListFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

// Jobs of architecture e-z, devices and terminals opened as their callers open them, against the stand-in (replies s5ez).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S5ArchEZJobsTest {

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
        // the pen: no pen bound, so the pen search for its owner at the list's school (the stand-in finds none)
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

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s5ez"));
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
}
