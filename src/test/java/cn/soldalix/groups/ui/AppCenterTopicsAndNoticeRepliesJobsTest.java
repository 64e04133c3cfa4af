package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

// web pages with
// the user's token, the school's app center, topics, classes waiting for certification, the
// encouragement results and who read a notice. Rows are found as their list's adapter binds them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class AppCenterTopicsAndNoticeRepliesJobsTest {

    @Test
    public void groupAppsWebPageCenterTopicsAndUncertifiedClasses() {
        Host.useReplies(Host.replies("start"), Host.replies("app-center-topics-and-notice-replies"));
        Host host = signIn();
        Context c = host.top();
        // the group page's app panel (CardMessageListFragment, home tab → Class 3A → Apps) hands a
        // tapped app to the navigator with the group, the member's role and the school above it
        // app 10017: the school's course page, on the app's own host, gets the user's token
        tapApp(host, "Course pages");
        WebView web = (WebView) host.find(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertTrue(loaded, loaded.startsWith(Host.serverUrl() + "/html5/pages/basice/subject") && loaded.contains("clientId="));
        assertEquals("token-9001", headers.get("tokenId"));
        assertEquals("token-9001", headers.get("access_token"));
        // a link to another site (discover links, NormalActivity.createLinkIntent) gets no token
        host.open(NormalActivity.createLinkIntent(c, "https://news.example.org/a.html", null));
        web = (WebView) host.find(R.id.webview);
        assertEquals("https://news.example.org/a.html", shadowOf(web).getLastLoadedUrl());
        headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertNull(headers.get("tokenId"));
        assertNull(headers.get("access_token"));
        // app 10011: the school's apps, one switched on
        tapApp(host, "App center");
        assertTrue(host.awaitRequest("GET", "/base/app/center/200.json"));
        tapListRow(host, "Homework");
        assertTrue("switch posted", host.awaitRequest("POST", "/base/app/center/200/7/1.json"));
        // app 10014: the group's topics
        tapApp(host, "Topics");
        assertTrue(host.awaitRequest("POST", "/rest/topic/search"));
        assertTrue(Host.lastRequest("POST", "/rest/topic/search").toString().contains("G101"));
        assertTrue(host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), "Sports day", new Object[2])));
        // app 10009: the school's classes waiting for certification; one opens its group's info
        tapApp(host, "Certify classes");
        assertTrue(host.awaitRequest("GET", "/base/school/group/uncertified/200.json"));
        tapListRow(host, "Class 3C");
        assertTrue(host.awaitRequest("GET", "/base/group/G301.json"));
        assertTrue(host.waitUntil(() -> "G301".equals(host.top().getIntent().getStringExtra("group_id"))));
        // the class's encouragement results (the group page's encourage entry)
        host.open(NormalActivity.getTeacherEncourageIntent(c, "9001", "9001", "101", "G101", "Class 3A"));
        assertTrue(host.awaitRequest("GET", "/rest/evaluation/summary/G101.json"));
        assertTrue(host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), "Zhao Min", new Object[2])));
        // its web row (a page with an action) shows its action button
        AbsListView results = (AbsListView) host.find(R.id.list);
        assertEquals(View.VISIBLE, results.getAdapter().getView(0, null, results).findViewById(R.id.evaluate_covert).getVisibility());
    }

    @Test
    public void noticeDetailWithRepliesAndAReplySent() {
        Host.useReplies(Host.replies("start"), Host.replies("app-center-topics-and-notice-replies"));
        Host host = signIn();
        // a notice (1016) tapped in the group's card list (home tab → Class 3A) opens its detail (MessageClickHandler)
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapListRow(host, "Sports day on Friday");
        assertNotNull(host.await(ViewOfficalAccountMessage.class));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/5101.json"));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/5101.json"));
        assertTrue(host.awaitText("Sports day on Friday"));
        assertTrue(host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), "See you there", new Object[2])));
        // a reply written and sent
        View footer = host.find(R.id.footer_panel_stub);
        host.type((EditText) footer.findViewById(R.id.text), "Thanks");
        host.click(footer.findViewById(R.id.btn_ok));
        assertTrue(host.awaitRequest("POST", "/base/reply/add.json"));
        assertTrue(Host.lastRequest("POST", "/base/reply/add.json").toString().contains("Thanks"));
        // who read it: the detail's read count opens the read list
        host.click(R.id.vote_title);
        assertTrue(host.awaitRequest("GET", "/base/readed/query/5101.json"));
        assertTrue(host.awaitText("Wang Fang"));
    }

    /** The app's entry on Class 3A's page: from the home tab, or back on the page after the last app. */
    private static void tapApp(Host host, String name) {
        Host.clearJournal();
        List<Activity> started = host.started();
        Activity page = null;
        for (Activity a : started) {
            if (a instanceof OEMMainActivity && !a.isFinishing()) {
                page = a;
            } else if (page != null) {
                a.finish();
            }
        }
        if (page == null) {
            host.openGroupApp("Class 3A", name);
            return;
        }
        Activity group = page;
        assertTrue(host.waitUntil(() -> host.top() == group));
        host.tapRow(name);
        assertTrue(host.waitUntil(() -> host.top() != group));
    }

    /** Taps the row of the screen's list whose view holds the text (its rows as the adapter binds them). */
    private static void tapListRow(Host host, String text) {
        final Object[] hit = new Object[2];
        assertTrue(text, host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), text, hit)));
        AbsListView list = (AbsListView) hit[0];
        int position = (Integer) hit[1];
        assertTrue("the list has room for its rows", list.getHeight() > 0);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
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

    private static boolean holds(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Host signIn() {
        Host host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
