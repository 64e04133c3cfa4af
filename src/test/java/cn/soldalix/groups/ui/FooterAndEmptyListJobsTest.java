package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A paged list's footer (footer_loading_view) is its loading/end row alone; an app's list with no messages shows
// its empty text (the search screens' empty view, its icon and text, handed to the list's base).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class FooterAndEmptyListJobsTest {

    private Host host;

    @Test
    public void anAppsEmptyListShowsItsEmptyTextAndOnlyItsFootersRow() throws Exception {
        // a fresh navigator: it keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("routing-groups"), Host.replies("footer-and-empty-list"));
        host = new Host(new File("target/host-screens/footer-and-empty-list"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        tapRow("Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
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
        assertTrue("the empty text", host.awaitText("Empty Leave"));
        assertTrue(Host.findText(host.top().getWindow().getDecorView(), "Empty Leave").isShown());

        // the footer holds its row of progress and text, and no title bar, list or publish footer of its own
        View root = host.top().getWindow().getDecorView();
        View row = root.findViewById(R.id.footer_loading_view);
        assertNotNull(row);
        assertEquals(2, ((ViewGroup) row).getChildCount());
        assertEquals(1, ((ViewGroup) row.getParent()).getChildCount());
        assertEquals(1, count(root, R.id.title_bar));
        host.snapshot("empty-leave-list");
    }

    private static int count(View v, int id) {
        int n = v.getId() == id ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += count(((ViewGroup) v).getChildAt(i), id);
        }
        return n;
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
