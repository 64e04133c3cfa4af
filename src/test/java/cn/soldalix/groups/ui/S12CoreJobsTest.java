package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.acvtivity.CMCCNewStyleActivity;
import cn.soldalix.oem.view.BannerView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;

// Jobs of the start and main screens: a group message's voice clip tapped is fetched and played, a class found by its
// number from home "+" applied for, a group's search, the home style, a home
// banner's message (replies: start, s12core).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12CoreJobsTest {

    @Test
    public void aVoiceClipTappedOnAGroupMessageIsFetchedAndPlayed() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        Host.useReplies(Host.replies("start"), Host.replies("s12core"));
        Host host = new Host(new File("target/host-screens/s12core"));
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
        Host.useReplies(Host.replies("start"), Host.replies("s12core"));
        Host host = new Host(new File("target/host-screens/s12core"));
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
        Host.useReplies(Host.replies("start"), Host.replies("s12core"));
        Host host = new Host(new File("target/host-screens/s12core"));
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
        Host host = new Host(new File("target/host-screens/s12core"));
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
        Host.useReplies(Host.replies("start"), Host.replies("s12core"));
        Host host = new Host(new File("target/host-screens/s12core"));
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
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
