package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.SearchUserByKeyWord;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The search screens' layout (search_message) holds what they look up: the title bar, the keyword row (shown only
// where the screen shows it), the list filling the rest of the window, and no other screen's views over it.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class SearchScreensJobsTest {

    private Host host;

    @Test
    public void anAppsListAndTheGroupSearchShowTheirRowsInTheWindow() throws Exception {
        // a fresh navigator: it keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("routing-groups"), Host.replies("search-screens"));
        host = new Host(new File("target/host-screens/search-screens"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        tapRow("Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));

        // the group's "Leave" app: its message list (SearchMessage) under its title and the group's name
        assertTrue(host.awaitRequest("GET", "/base/group/app/G101.json"));
        assertTrue(host.awaitText("Apps"));
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(tab.getParent() instanceof ViewGroup && ((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        Host.clearJournal();
        tapRow("Leave");
        assertNotNull("the app's list; in front: " + host.top(), host.await(SearchMessage.class));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertTrue(Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString().contains("type=1050"));
        assertTrue(host.awaitText("Daily clock-in"));
        assertTrue("the title", onScreen("Leave"));
        assertFalse("the keyword row belongs to the keyword search", host.top().findViewById(R.id.search_layout).isShown());
        assertFalse("still loading after the reply", host.top().findViewById(R.id.search_progress).isShown());
        fillsTheWindow("Daily clock-in");
        host.snapshot("leave-list");

        // the group page's search: the keyword row under the title, then the member and message found
        host.top().finish();
        host.settle(300);
        host.click(R.id.title_notify);
        host.settle(500);
        View keywordRow = host.top().findViewById(R.id.search_layout);
        assertTrue("the keyword row", keywordRow.isShown());
        host.type((EditText) keywordRow.findViewById(R.id.text), "Wang");
        assertTrue(host.awaitRequest("GET", "/base/group/complex/search"));
        String query = Host.lastRequest("GET", "/base/group/complex/search").get("query").getAsString();
        assertTrue(query, query.contains("keyword=Wang") && query.contains("groupId=G101"));
        assertTrue(host.awaitText("Wang Fang"));
        assertTrue("the member's mobile", onScreen("13900000003"));
        assertTrue(host.awaitText("Leave on Friday"));
        fillsTheWindow("Leave on Friday");
        host.snapshot("group-search");
    }

    @Test
    public void aNewKeywordInTheMemberSearchStartsItsListAfresh() {
        Host.useReplies(Host.replies("start"), Host.replies("search-screens"));
        host = new Host(new File("target/host-screens/search-screens"));
        // the group search's "more contacts" (SearchUserByKeyWord): a reply with more pages, then another keyword
        host.open(SearchUserByKeyWord.newIntent(host.signInToMain("13800000001", "secret1"), "G101", "Wang"));
        assertTrue(host.awaitText("Wang Fang"));
        Host.clearJournal();
        host.type((EditText) host.find(R.id.text), "Li");
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitRequest("GET", "/base/group/user/search"));
        // the first page of the new keyword (the stand-in's page says there is more, so more pages follow)
        assertTrue(Host.journal().toString().contains("keyword=Li&currentPage=1"));
        // a keyword that finds nobody leaves none of the last keyword's rows to tap
        Host.useReplies(Host.replies("start"));
        host.settle(500);
        host.type((EditText) host.find(R.id.text), "Zhou");
        host.click(R.id.title_right_btn);
        assertTrue(host.waitUntil(() -> !host.shows("Wang Fang")));
    }

    /** The list holding this text is shown in the window, from under the title bar to the window's foot. */
    private void fillsTheWindow(String text) {
        View root = host.top().getWindow().getDecorView();
        assertTrue(text + " is not in the window", onScreen(text));
        View list = host.top().findViewById(R.id.list);
        Rect r = new Rect();
        assertTrue(list.getGlobalVisibleRect(r));
        assertTrue("the list is " + r.height() + "px of a " + root.getHeight() + "px window", r.height() > root.getHeight() * 2 / 3);
        assertFalse("a check box that no row uses", showsACheckBox((ViewGroup) host.top().findViewById(R.id.title_bar).getParent(), list));
    }

    /** A check box shown outside the list. */
    private static boolean showsACheckBox(View v, View list) {
        if (v == list) {
            return false;
        }
        if (v instanceof CompoundButton) {
            return v.isShown();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (showsACheckBox(((ViewGroup) v).getChildAt(i), list)) {
                return true;
            }
        }
        return false;
    }

    private boolean onScreen(String text) {
        View root = host.top().getWindow().getDecorView();
        View v = Host.findText(root, text);
        Rect r = new Rect();
        return v != null && v.isShown() && v.getGlobalVisibleRect(r) && r.height() > 0 && r.bottom <= root.getHeight();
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
}
