package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ChatMessage;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.NotifyList;
import cn.soldalix.groups.ui.MultipleEncourageView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.chad.library.adapter.base.BaseQuickAdapter;

import encourage.MultipleEncourageFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Issue 27 left after session 11 (replies: start, then s12dev), as a parent of Class 3A.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12DevJobsTest {

    @Test
    public void anEncouragementsNinthTileOpensAllItsItemsByCategory() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("s12dev"));
        Host host = new Host(new File("target/host-screens/s12dev"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the group's notices: a teacher encouraged the child (1005); the notice opens the message
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("10012");
        app.setName("Notices");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertNotNull(host.await(NotifyList.class));
        final ListView list = host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() > 1));
        int row = -1;
        for (int p = 0; p < list.getCount(); p++) {
            if (list.getItemAtPosition(p) instanceof ChatMessage) {
                row = p;
            }
        }
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7401.json"));
        assertTrue(host.awaitText("Tom helped the class"));
        // a tile per encouragement item; the ninth opens them all, under their categories
        MultipleEncourageView[] grid = new MultipleEncourageView[1];
        assertTrue(host.waitUntil(() -> (grid[0] = find(host.top().getWindow().getDecorView())) != null
                && grid[0].getAdapter().getItemCount() == 9));
        assertTrue(host.awaitText("Helping +2"));
        host.snapshot("encourage-tiles");
        grid[0].scrollToPosition(8);
        host.settle(300);
        host.click(grid[0].getLayoutManager().findViewByPosition(8));
        assertTrue(host.waitUntil(() -> MultipleEncourageFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        // four categories, each its title, its items and a closing spacer
        RecyclerView all = host.top().findViewById(R.id.recycle_view);
        assertTrue(host.waitUntil(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 17));
        Set<String> titles = new HashSet<>();
        for (Object item : ((BaseQuickAdapter) all.getAdapter()).getData()) {
            CategoryResp.Category c = (CategoryResp.Category) item;
            if ("1".equals(c.getType()) && c.getParentName() != null) {
                titles.add(c.getParentName());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Kindness", "Study", "Sport", "Order")), titles);
        assertTrue(host.awaitText("Late -1"));
        host.snapshot("encourage-all");
    }

    private static MultipleEncourageView find(View v) {
        if (v instanceof MultipleEncourageView && v.isShown()) {
            return (MultipleEncourageView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MultipleEncourageView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
