package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.services.DownloadService;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.SessionListFragment;
import cn.soldalix.oem.acvtivity.CMCCNewStyleActivity;
import cn.soldalix.oem.acvtivity.OEMMainActivity;
import cn.soldalix.oem.view.BannerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

// Jobs of the start and main screens: a class of a school applied for from the home "+", a course searched from the
// discover tab, a session found in the messages tab's search (replies: start, schools-members-and-questions, main-screen-courses-and-rows).
//
// Jobs of the start and main screens: a group message's voice clip tapped is fetched and played, a class found by its
// number from home "+" applied for, a group's search, the home style, a home
// banner's message (replies: start, main-screen).
//
// Jobs of the start and main screens: a group's members from its apps pane (replies: start, routing-groups,
// main-screen-members-app: Class 3A's apps with "Member list" (10001), its members).
//
// Jobs of the start and main screens: a group's apps as the grid its "Apps" tab turns to when pressed again
// (replies: start, routing-groups, main-screen-members-app: Class 3A's apps "Leave" and "Member list").
//
// The me tab's update check: none said so; a newer version shown, then downloaded to the installer's file (replies:
// start, and the version reply written with the stand-in's own address).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MainScreenJobsTest {
    @Test
    public void classOfAFoundSchoolAppliedFor() {
        Host.useReplies(Host.replies("start"), Host.replies("schools-members-and-questions"), Host.replies("main-screen-courses-and-rows"));
        Host host = new Host(new File("target/host-screens/main-screen-courses-and-rows"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // home "+" → "add school": the area picked, the school searched by name and tapped
        host.pressTab("home");
        host.click(fragmentOf(main, CourseHomeFragment.class).getView().findViewById(R.id.title_right_img_btn));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        host.click(popup.getContentView().findViewById(R.id.add_school_item));
        Activity select = host.top();
        host.answerPermissions(true);
        host.click(select.findViewById(R.id.area_item));
        ListView areas = (ListView) host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> areas.getAdapter() != null && areas.getAdapter().getCount() > areas.getHeaderViewsCount()));
        int at = areas.getHeaderViewsCount();
        areas.performItemClick(areas.getAdapter().getView(at, null, areas), at, areas.getAdapter().getItemId(at));
        assertTrue(host.waitUntil(() -> host.top() == select));
        EditText search = (EditText) select.findViewById(R.id.search_school_item).findViewById(R.id.value);
        host.type(search, "Elm");
        RecyclerView schools = recyclerOf(search);
        Host.clearJournal();
        tapRow(host, schools, "Elm school");

        // the school's classes under their grade: the grade opens, a class tapped opens its application
        assertTrue(host.awaitRequest("GET", "/base/school/class/tree"));
        assertEquals("schoolId=801", Host.lastRequest("GET", "/base/school/class/tree").get("query").getAsString());
        RecyclerView tree = recyclerIn(host.top().getWindow().getDecorView());
        assertTrue(host.waitUntil(() -> host.shows("Grade 1")));
        tapRow(host, tree, "Grade 1");
        assertTrue(host.waitUntil(() -> host.shows("Class 1B")));
        tapRow(host, tree, "Class 1B");
        Activity apply = host.top();

        // the teacher's name and a reason: no reason is refused with its prompt; then the application is sent
        pickTeacher(host, apply);
        host.type((EditText) apply.findViewById(R.id.nick_name), "Lin Ke");
        host.click(R.id.title_right_img_btn);
        assertTrue("no reason refused", host.shows(apply.getString(R.string.leave_reason_hint)));
        assertNull(Host.lastRequest("POST", "/base/group/apply/join.json"));
        host.type((EditText) apply.findViewById(R.id.text), "I teach maths there");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/apply/join.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/base/group/apply/join.json").get("body").getAsString())
                .getAsJsonObject();
        assertEquals("I teach maths there", sent.get("content").getAsString());
        JsonObject relation = sent.getAsJsonArray("relations").get(0).getAsJsonObject();
        assertEquals("G702", relation.get("groupId").getAsString());
        assertEquals("Lin Ke", relation.get("name").getAsString());
        assertTrue("back on the main screen", host.waitUntil(() -> host.top() != null && host.mainClass().isInstance(host.top())));
    }

    @Test
    public void courseSearchedFromDiscoverOpensItsGroup() {
        Host.useReplies(Host.replies("start"), Host.replies("main-screen-courses-and-rows"));
        Host host = new Host(new File("target/host-screens/main-screen-courses-and-rows"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the discover tab's search: a typed keyword is sent, the found course listed and tapped
        host.pressTab("dis");
        assertTrue(host.awaitText("Geometry"));
        host.click(main.findViewById(R.id.search_icon));
        Activity search = host.top();
        Host.clearJournal();
        host.type((EditText) search.findViewById(R.id.text), "Geo");
        assertTrue(host.awaitRequest("GET", "/business/course/find/courses"));
        String query = Host.lastRequest("GET", "/business/course/find/courses").get("query").getAsString();
        assertTrue(query, query.contains("keyword=Geo") && query.contains("currentPage=0"));
        // the box cleared and the same keyword typed again: it is searched again
        host.type((EditText) search.findViewById(R.id.text), "");
        Host.clearJournal();
        host.type((EditText) search.findViewById(R.id.text), "Geo");
        assertTrue(host.awaitRequest("GET", "/business/course/find/courses"));
        RecyclerView found = recyclerIn(search.getWindow().getDecorView());
        tapRow(host, found, "Grade 2Geometry");
        // not one of the user's groups: its page opens online, in the course's group
        assertTrue(host.waitUntil(() -> host.top() != search));
        Activity course = host.top();
        assertEquals("C601", course.getIntent().getStringExtra("group_number"));
        assertTrue(course.getIntent().getBooleanExtra("group_online", false));
        assertTrue(host.awaitText("Geometry"));
    }

    @Test
    public void sessionFoundInTheMessagesSearchOpensItsChat() {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the messages tab's search: the typed name keeps only its session (any case), which opens its group chat
        host.pressTab("mes");
        assertTrue(host.awaitText("Class 3B"));
        host.click(fragmentOf(main, SessionListFragment.class).getView().findViewById(R.id.container));
        Activity search = host.top();
        host.type(((SearchBar) search.findViewById(R.id.search_bar)).getEditText(), "3b");
        ListView list = (ListView) search.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() - list.getHeaderViewsCount() == 1));
        assertNotNull(Host.findText(list, "Class 3B"));
        int at = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertNotNull("the chat; in front: " + host.top(), host.await(Chat.class));
        assertTrue(host.awaitText("Class 3B"));
        assertTrue("no \"Please wait\" once the group chat's messages show", host.waitUntil(() -> host.showingDialog() == null));
    }

    private static void pickTeacher(Host host, Activity form) {
        host.click(form.findViewById(R.id.identity_view));
        ListView list = listIn(host.top().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (holds(row, form.getString(R.string.identity_teacher))) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                break;
            }
        }
        assertTrue("the identity picked", host.waitUntil(() -> host.top() == form));
    }

    private static <T extends Fragment> T fragmentOf(Activity activity, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " on " + activity);
    }

    /** Scrolls to the list's row that holds this text and taps it, as a person does. */
    private static void tapRow(Host host, RecyclerView list, String text) {
        assertTrue(text, host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holds(holder.itemView, text)) {
                list.scrollToPosition(i);
                host.settle(300);
                host.click(list.findViewHolderForAdapterPosition(i).itemView);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static RecyclerView recyclerOf(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return (RecyclerView) v.getParent();
    }

    private static RecyclerView recyclerIn(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = recyclerIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean holds(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aVoiceClipTappedOnAGroupMessageIsFetchedAndPlayed() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        Host.useReplies(Host.replies("start"), Host.replies("main-screen"));
        Host host = new Host(new File("target/host-screens/main-screen"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the group tapped on the home tab, its message tapped in the card list
        Activity group = openGroup(host, "Class 3A");
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "5021") >= 0));
        cards.performItemClick(null, cardAt(cards, "5021"), 0);
        assertNotNull("the message; in front: " + host.top(), host.await(ViewMessage.class));
        assertTrue(host.awaitText("Listen to the poem"));
        assertTrue(host.waitUntil(() -> find(host.top().getWindow().getDecorView(), MessageAudiosView.class) != null));
        View page = host.top().getWindow().getDecorView();
        View clip = find(page, MessageAudiosView.class).findViewById(R.id.bubble);
        host.snapshot("voice-clip");
        // the clip tapped: not on the device, it is downloaded from its file address, then played
        Host.clearJournal();
        host.click(clip);
        assertTrue(host.awaitRequest("GET", "/commons/file/A1"));
        AudioBubbleView.AudioPlayController player = (AudioBubbleView.AudioPlayController)
                field(find(page, MessageHeaderView.class), "audioPlayCtrl");
        assertTrue("played", host.waitUntil(() -> player.getPlayer() != null && player.getPlayer().isPlaying()));
    }

    @Test
    public void aClassFoundByItsNumberFromHomePlusIsAppliedFor() {
        Host.useReplies(Host.replies("start"), Host.replies("main-screen"));
        Host host = new Host(new File("target/host-screens/main-screen"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // home "+" -> "join by number": the number searched, the class found is not the user's, so its form opens
        host.pressTab("home");
        host.click(home(main).findViewById(R.id.title_right_img_btn));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        host.click(popup.getContentView().findViewById(R.id.add_number_item));
        host.click(host.top().findViewById(R.id.text));
        Activity search = host.top();
        host.type((EditText) search.findViewById(R.id.text), "205");
        Host.clearJournal();
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitRequest("GET", "/base/group/query/keyword.json"));
        assertEquals("keyword=205", Host.lastRequest("GET", "/base/group/query/keyword.json").get("query").getAsString());
        assertTrue(host.waitUntil(() -> host.top() != search));
        Activity apply = host.top();
        assertTrue(host.awaitText("Class 5B"));
        // the applicant as a teacher, named: the application is sent for that class
        host.click(apply.findViewById(R.id.identity_view));
        ListView identities = find(host.top().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < identities.getAdapter().getCount(); i++) {
            View row = identities.getAdapter().getView(i, null, identities);
            if (holds(row, apply.getString(R.string.identity_teacher))) {
                identities.performItemClick(row, i, identities.getAdapter().getItemId(i));
            }
        }
        assertTrue(host.waitUntil(() -> host.top() == apply));
        host.type((EditText) apply.findViewById(R.id.nick_name), "Lin Ke");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/apply/join.json"));
        JsonObject applicant = JsonParser.parseString(Host.lastRequest("POST", "/base/group/apply/join.json").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("userInfos").get(0).getAsJsonObject();
        assertEquals("G205", applicant.get("groupId").getAsString());
        assertEquals("Lin Ke", applicant.get("name").getAsString());
        assertTrue("the sent form closes", host.waitUntil(() -> apply.isFinishing()));
    }

    @Test
    public void aGroupsSearchFindsItsMemberAndMessage() {
        Host.useReplies(Host.replies("start"), Host.replies("main-screen"));
        Host host = new Host(new File("target/host-screens/main-screen"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        Activity group = openGroup(host, "Class 3A");
        // the group page's search: the typed keyword is sent in the group; its member and message are listed
        host.click(group.findViewById(R.id.title_notify));
        Activity search = host.top();
        Host.clearJournal();
        host.type((EditText) search.findViewById(R.id.search_layout).findViewById(R.id.text), "Lin");
        assertTrue(host.awaitRequest("GET", "/base/group/complex/search"));
        String query = Host.lastRequest("GET", "/base/group/complex/search").get("query").getAsString();
        assertTrue(query, query.contains("keyword=Lin") && query.contains("groupId=G101"));
        assertTrue(host.awaitText("Lin Ke reads the poem on Friday"));
        assertTrue(host.awaitText("13900000003"));
        host.snapshot("group-search");
        // the member tapped opens the member's page
        View member = Host.findText(search.getWindow().getDecorView(), "13900000003");
        while (!(member.getParent() instanceof RecyclerView)) {
            member = (View) member.getParent();
        }
        host.click(member);
        assertTrue(host.waitUntil(() -> host.top() != search));
        assertEquals("9003", host.top().getIntent().getStringExtra("contact_id"));
    }

    @Test
    public void theFourthHomeStylePickedInMeOpensTheNewHomeNextTime() {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(new File("target/host-screens/main-screen"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the me tab's home style: the fourth one checked is kept
        host.pressTab("me");
        host.click(main.findViewById(R.id.style_setting_layout));
        Activity style = host.top();
        host.click(style.findViewById(R.id.cb_four));
        assertTrue(((CompoundButton) style.findViewById(R.id.cb_four)).isChecked());
        assertFalse(((CompoundButton) style.findViewById(R.id.cb_one)).isChecked());
        style.finish();
        assertTrue(host.waitUntil(() -> host.top() == main));
        // the next start opens the home with the left group menu, which lists the user's groups
        Intent next = MGApp.getInstance().getMainIntent(main, false);
        assertEquals(CMCCNewStyleActivity.class.getName(), next.getComponent().getClassName());
        host.open(next);
        assertNotNull(host.await(CMCCNewStyleActivity.class));
        assertTrue(host.awaitText("Class 3A"));
    }

    @Test
    public void aHomeBannerTappedOpensItsMessage() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("main-screen"));
        Host host = new Host(new File("target/host-screens/main-screen"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the home banner's page of a message: tapped, the message is asked for and opens in its group with its replies
        host.pressTab("home");
        assertTrue(host.awaitRequest("GET", "/base/media/list/school/cover"));
        ViewGroup pages = (ViewGroup) ((BannerView<?>) field(homeFragment(main), "bannerView")).getChildAt(0);
        assertTrue(host.waitUntil(() -> pages.getChildCount() > 0));
        Host.clearJournal();
        host.click(pages.getChildAt(0));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7001"));
        assertNotNull("the message; in front: " + host.top(), host.await(ViewOfficalAccountMessage.class));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        assertTrue(host.awaitText("Open day on Saturday at nine"));
    }

    /** The group tapped on the home tab: its page. */
    private static Activity openGroup(Host host, String name) {
        host.pressTab("home");
        assertTrue(host.awaitText(name));
        View row = Host.findText(host.top().getWindow().getDecorView(), name);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        return group;
    }


    private static View home(Activity main) {
        return homeFragment(main).getView();
    }

    private static Fragment homeFragment(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseHomeFragment) {
                return f;
            }
        }
        throw new AssertionError("no home tab");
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

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v) && v.isShown()) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (java.util.Arrays.stream(c.getDeclaredFields()).noneMatch(d -> d.getName().equals(name))) {
            c = c.getSuperclass(); // a field the owner's class inherits
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void aGroupsMembersAppListsItsMembers() {
        Host.useReplies(Host.replies("start"), Host.replies("routing-groups"), Host.replies("main-screen-members-app"));
        Host host = new Host(null);
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        tapRowForMembers(host, "Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("GET", "/base/group/app/G101.json"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        Host.clearJournal();
        tapRowForMembers(host, "Member list");
        assertNotNull("members; in front: " + host.top(), host.await(GroupMembers.class));
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        assertTrue("the class's members listed", host.awaitText("Xiao Ming"));
        assertEquals("Class 3A", host.top().getIntent().getStringExtra("group_name"));
    }

    /** Taps the list row that shows this text. */
    private static void tapRowForMembers(Host host, String text) {
        assertTrue(text, host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }

    @Test
    public void theAppsGridOpensAnAppFromItsEntry() {
        Host.useReplies(Host.replies("start"), Host.replies("routing-groups"), Host.replies("main-screen-members-app"));
        Host host = new Host(null);
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        assertTrue(host.awaitText("Apps"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        assertTrue(host.awaitText("Member list"));
        host.click(tab);
        host.tapRow("Member list");
        assertNotNull("members; in front: " + host.top(), host.await(GroupMembers.class));
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
    }

    @Test
    public void updateCheckedFromMeIsDownloaded() throws Exception {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        host.pressTab("me");
        // no newer version: said so
        Host.clearJournal();
        host.click(main.findViewById(R.id.check_update_layout));
        assertTrue(host.awaitRequest("GET", "/base/version/check.json"));
        assertTrue(host.waitUntil(() -> host.shows(main.getString(R.string.settings_no_version_update))));

        // a newer one (its address is the stand-in's): shown, then downloaded in the background to the installer's file
        String url = Host.serverUrl() + "/download/groups-9.9.apk";
        File reply = new File(System.getProperty("host.stub.replies"), "GET/base/version/check.json");
        reply.getParentFile().mkdirs();
        Files.write(reply.toPath(), ("{\"code\":1,\"msg\":\"\",\"version\":{\"currentVersion\":\"9.9\",\"buildCount\":99,"
                + "\"status\":1,\"fileSize\":19,\"versionDesc\":\"Faster lists\",\"downloadUri\":\"" + url + "\"}}").getBytes("UTF-8"));
        host.click(main.findViewById(R.id.check_update_layout));
        assertNotNull("the update; in front: " + host.top(), host.await(VersionUpdate.class));
        assertTrue(host.awaitText("Faster lists"));
        assertTrue(host.shows(main.getString(R.string.version_update_title_fmt, "9.9")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.click(R.id.positive);
        Intent download;
        do {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (download != null && !DownloadService.class.getName().equals(download.getComponent().getClassName()));
        assertNotNull("the download service started", download);
        assertEquals(url, download.getStringExtra("extra_url"));
        File apk = CommonFuncManager.getApkFile("9.9", 99);
        apk.delete();
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        assertTrue(host.awaitRequest("GET", "/download/groups-9.9.apk"));
        assertTrue("the package saved at " + apk, host.waitUntil(() -> apk.length() > 0));
    }
}
