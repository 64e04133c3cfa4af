package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

// Routing from the home tab to a group's page and from the page's apps pane to an app's list, as a
// signed-in parent who manages no group (replies: start, then routing-groups: classes of school 7,
// "Leave" open to all in Class 3A, "Survey" for managers in Class 3B, a card in Class 3A whose row has
// room on the page, a clock-in message in Class 3A's lists).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class GroupRoutingTest {

    private Host host;

    @Before
    public void signIn() throws Exception {
        // A fresh process: the navigator keeps the first application context it is given.
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("routing-groups"));
        host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
    }

    @Test
    public void tappedGroupOpensItsPageAndAnAppEntryItsList() {
        tapRow("Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        assertTrue("the page shows the group", host.awaitText("Class 3A"));
        assertTrue("the page asks for its group's apps", host.awaitRequest("GET", "/base/group/app/G101.json"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        final ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue("the list's first row has room", host.waitUntil(() -> {
            int first = cards.getHeaderViewsCount() - cards.getFirstVisiblePosition();
            View row = first >= 0 && first < cards.getChildCount() ? cards.getChildAt(first) : null;
            return row != null && row.getHeight() > 0;
        }));

        openAppsPane();
        Host.clearJournal();
        tapRow("Leave");
        assertNotNull("the app's list; in front: " + host.top(), host.await(SearchMessage.class));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        String query = Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("type=1050"));

        // A clock-in message in the list opens its detail in the group, which asks for its type's history.
        final ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> list.getCount() > list.getHeaderViewsCount()));
        list.setSelection(list.getHeaderViewsCount());
        host.settle(300);
        View row = Host.findText(list, "Daily clock-in");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/5020"));
        assertTrue(host.awaitRequest("GET", "/report/business/history/1255/G101"));
    }

    @Test
    public void classFoundInHomeSearchAndManagerAppAskedFirst() {
        // A user with only classes finds them in the home search.
        host.click(R.id.container);
        host.type(searchBar().getEditText(), "3B");
        tapRow("Class 3B");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("GET", "/base/group/app/G102.json"));

        // A non-manager on an app not open to all: the server is asked first, then the list opens.
        openAppsPane();
        Host.clearJournal();
        tapRow("Survey");
        assertNotNull("the app's list; in front: " + host.top(), host.await(SearchMessage.class));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G102.json"));
        List<String> paths = new ArrayList<String>();
        for (JsonObject request : Host.journal()) {
            paths.add(request.get("path").getAsString());
        }
        int asked = paths.indexOf("/base/app/admin/7/1099.json");
        assertTrue("asked whether an app manager before the list: " + paths,
                asked >= 0 && asked < paths.indexOf("/business/message/query/G102.json"));
    }

    /** The apps tab of the group page, which lists the group's apps. */
    private void openAppsPane() {
        View tab = Host.findText(host.top().getWindow().getDecorView(), "Apps");
        while (!(tab.getParent() instanceof ViewGroup && ((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
    }

    /** The search bar of the screen in front, beside its list. */
    private SearchBar searchBar() {
        ViewGroup column = (ViewGroup) host.top().findViewById(R.id.recycle_view).getParent();
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) instanceof SearchBar) {
                return (SearchBar) column.getChildAt(i);
            }
        }
        throw new AssertionError("no search bar on " + host.top());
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
