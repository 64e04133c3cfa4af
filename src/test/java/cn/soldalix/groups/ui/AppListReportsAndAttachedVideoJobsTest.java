package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.video.IjkVideoView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

// start, app-list-reports-and-attached-video): an app list's summary
// report; the kids show's ranking; the tiles over an app's list; a notice's attached video played;
// a micro portal's page.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class AppListReportsAndAttachedVideoJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("app-list-reports-and-attached-video"));
        host = new Host(new File("target/app-list-reports-and-attached-video"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void appListSummaryOpensItsReport() throws Exception {
        // a group's "Leave" app (home, the group, its apps): the summary under the list's search
        // bar asks for the app's summary mark (mid) and opens the report page for it
        openGroupApp("app-list-reports-and-attached-video", "Leave");
        assertTrue(host.awaitText("Daily clock-in"));
        View summary = host.top().findViewById(R.id.summary);
        assertTrue("the summary can be seen", summary.isShown() && summary.getHeight() > 0);
        host.click(summary);
        assertTrue(host.awaitRequest("POST", "/rest/message/mid.json"));
        assertEquals("{\"recipientId\":\"G101\",\"sender\":\"9001\",\"categoryId\":\"1050\"}",
                Host.lastRequest("POST", "/rest/message/mid.json").get("body").getAsString());
        assertNotNull(host.await(ViewWebPage.class));
        assertEquals(Host.serverUrl() + "/rest/message/report?userId=9001&mid=880011",
                host.top().getIntent().getStringExtra("page_url"));
    }

    @Test
    public void kidsShowRankFromItsAppList() throws Exception {
        // a group's kids show app (1135): its list's title button opens the show's ranking
        openGroupApp("app-list-reports-and-attached-video-kids-show", "Kids show");
        host.click(host.top().findViewById(R.id.title_right_btn));
        assertTrue(host.awaitRequest("GET", "/rest/vshow/queryRanking.json"));
        assertEquals("appType=1135", Host.lastRequest("GET", "/rest/vshow/queryRanking.json").get("query").getAsString());
        assertTrue(host.awaitText("Amy Lin"));
        assertTrue(host.shows("Class 3A 98"));
        assertTrue(host.shows("Ben Wu"));
    }

    @Test
    public void appListTilesOpenTheirPages() throws Exception {
        // the attendance app's list (1237): the tiles over it answer a tap; its settings are refused
        // to a member who doesn't manage the class, its description opens the app's intro page
        openGroupApp("app-list-reports-and-attached-video-work-history", "Attendance");
        assertTrue(host.awaitText("Today"));
        Activity list = host.top();
        host.click(tile("Exam score grade set"));
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == list);
        host.click(tile("App desc"));
        assertNotNull(host.await(ViewWebPage.class));
        assertTrue(host.top().getIntent().getStringExtra("page_url").endsWith("appintrod/#/?type=1237"));
    }

    /** The header tile showing this text. */
    private View tile(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Opens an app of Class 3A as a person does: home, the group, its apps, the app. */
    private void openGroupApp(String replies, String app) throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null); // a fresh navigator: it keeps the first context it is given
        Host.useReplies(Host.replies("start"), Host.replies("routing-groups"), Host.replies(replies));
        host.pressTab("home");
        tapRow("Class 3A");
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitText("Apps"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(tab.getParent() instanceof ViewGroup && ((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        tapRow(app);
        assertNotNull(host.await(SearchMessage.class));
    }

    @Test
    public void microPortalOpensItsPage() throws Exception {
        // a group's micro portal app (1303): the portal's address asked for by the group, then its page opened
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("app-list-reports-and-attached-video-portal"));
        host.openGroupApp("Class 3A", "Micro portal");
        assertTrue(host.awaitRequest("GET", "/business/portal/query/index/G101"));
        assertNotNull(host.await(ViewWebPage.class));
        assertEquals("https://portal.example/class-3a", host.top().getIntent().getStringExtra("page_url"));
    }

    /** Taps the list row that shows this text. */
    private void tapRow(String text) {
        assertTrue(text, host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }

    @Test
    public void attachedVideoPlayedFromItsNotice() {
        // a notice's attached video (home → Class 3A → the notice → its detail's video row) plays in
        // the video player, which shows the video's length once it is ready
        Host.useReplies(Host.replies("start"), Host.replies("app-list-reports-and-attached-video-notice"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        host.tapRow("Lesson video attached");
        assertNotNull("the notice; in front: " + host.top(), host.await(ViewOfficalAccountMessage.class));
        assertTrue(host.awaitText("lesson.mp4"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "lesson.mp4");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity player = host.await(VideoPlayer.class);
        assertNotNull(player);
        assertEquals(Host.serverUrl() + "/commons/file/V1", player.getIntent().getStringExtra("path"));
        assertTrue(host.shows("lesson.mp4"));
        // the phone's player knows the file as a 95 s video once the screen's surface exists
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
        TextureView surface = (TextureView) ((IjkVideoView) player.findViewById(R.id.video_view)).getRenderView();
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 200);
        host.settle(1000);
        assertEquals("01:35", ((TextView) player.findViewById(R.id.total)).getText().toString());
        assertNull("still loading", host.showingDialog());
    }
}
