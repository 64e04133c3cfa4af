package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import cn.soldalix.architecture.crm.SelectCrmClientFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.SearchBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// List screens on pref_sub_list_view as a signed-in teacher of Class 3A (replies: start, then sub-list-rows): the
// class's unsigned members (class page → members tab) and a CRM deploy form's client picker show their rows
// right under the title bar, with no search bar but the one the picker adds.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class SubListRowsJobsTest {

    @Test
    public void listRowsRightUnderOneBar() {
        Host.useReplies(Host.replies("start"), Host.replies("sub-list-rows"));
        Host host = new Host(new File("target/host-screens/sub-list-rows"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        Activity page = host.open(NormalActivity.newGroupIntent(context, "101", "G101", "Class 3A", "2"));
        TabLayout tabs = tabs(page.getWindow().getDecorView());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (Integer.valueOf(3).equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        assertTrue(host.awaitText("Lin Wei"));
        ListView members = listOf(Host.findText(page.getWindow().getDecorView(), "Lin Wei"));
        members.setSelection(members.getCount() - 1);
        String unsignedText = context.getString(R.string.group_un_sign_members);
        assertTrue(host.awaitText(unsignedText));
        View unsigned = Host.findText(page.getWindow().getDecorView(), unsignedText);
        while (!unsigned.hasOnClickListeners()) {
            unsigned = (View) unsigned.getParent();
        }
        host.click(unsigned);
        assertTrue(host.awaitRequest("GET", "/base/group/user/unActive/G101.json"));
        assertTrue(host.awaitText("Zhao Lei"));
        host.settle(200);
        host.snapshot("sub-list-rows-unsigned");
        View root = host.top().getWindow().getDecorView();
        assertEquals("no search bar", 0, searchBars(root));
        assertEquals("rows right under the title bar", bottom(host.find(R.id.title_bar)),
                top(listOf(Host.findText(root, "Wang Fang"))));

        // a CRM deploy form (1098): its client row opens the client picker, a search list
        host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", "1098"));
        assertTrue(host.waitUntil(() -> host.top().findViewById(R.id.crm_client_item) != null));
        host.click(R.id.crm_client_item);
        assertTrue(host.waitUntil(() -> SelectCrmClientFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitRequest("GET", "/business/crm/query/client"));
        assertTrue(host.awaitText("Elm School"));
        host.settle(200);
        host.snapshot("sub-list-rows-clients");
        root = host.top().getWindow().getDecorView();
        assertEquals("one search bar", 1, searchBars(root));
        View bar = (View) host.find(R.id.search_bar).getParent();
        assertEquals("the search bar right under the title bar", bottom(host.find(R.id.title_bar)), top(bar));
        assertEquals("rows right under the search bar", bottom(bar), top(listOf(Host.findText(root, "Acme School"))));
    }

    private static ListView listOf(View v) {
        while (!(v instanceof ListView)) {
            v = (View) v.getParent();
        }
        return (ListView) v;
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    private static int bottom(View v) {
        return top(v) + v.getHeight();
    }

    private static int searchBars(View v) {
        if (!v.isShown()) {
            return 0;
        }
        int n = v instanceof SearchBar ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += searchBars(((ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }

    private static TabLayout tabs(View root) {
        if (root instanceof TabLayout && root.isShown()) {
            return (TabLayout) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TabLayout found = tabs(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
