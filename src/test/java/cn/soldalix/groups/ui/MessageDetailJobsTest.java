package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A notice's detail from the group's card list (replies: start, message-detail: a notice 1016 of Class 3A, its reply
// list with no currentPage; a second notice with html and a linked video, its reply list with no hasNextPage): the
// detail shows the notice and its reply.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class MessageDetailJobsTest {

    @Test
    public void aNoticesRepliesShowWhenTheirListNamesNoPage() {
        Host.useReplies(Host.replies("start"), Host.replies("message-detail"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        Object[] hit = new Object[2];
        assertTrue(host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), "Sports day on Friday", hit)));
        AbsListView cards = (AbsListView) hit[0];
        cards.performItemClick(null, (Integer) hit[1], cards.getItemIdAtPosition((Integer) hit[1]));
        assertNotNull(host.await(ViewOfficalAccountMessage.class));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/5101.json"));
        assertTrue("the reply shown", host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), "See you there",
                new Object[2])));
    }

    @Test
    public void aNoticeWithALinkedVideoShowsItsTextNotItsHtml() {
        // a url attachment of subtype video keeps the notice's html page from showing; its text shows instead, and its
        // reply list answering with no more-flag leaves the detail open
        Host.useReplies(Host.replies("start"), Host.replies("message-detail"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        Object[] hit = new Object[2];
        assertTrue(host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), "Watch the linked lesson", hit)));
        AbsListView cards = (AbsListView) hit[0];
        cards.performItemClick(null, (Integer) hit[1], cards.getItemIdAtPosition((Integer) hit[1]));
        assertNotNull(host.await(ViewOfficalAccountMessage.class));
        assertTrue(host.awaitText("Watch the linked lesson"));
        host.settle(500);
        assertTrue(host.shows("Watch the linked lesson"));
        assertFalse("html page shown", showsPage(host.top().getWindow().getDecorView()));
    }

    private static boolean showsPage(View view) {
        if (view instanceof WebView || !(view instanceof ViewGroup)) {
            return view instanceof WebView && view.isShown();
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsPage(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Finds the list row (list, position) whose view holds the text. */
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
            return String.valueOf(((TextView) view).getText()).contains(text);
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
}
