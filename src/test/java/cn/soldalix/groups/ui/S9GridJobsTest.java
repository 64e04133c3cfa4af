package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Grid tiles and the member card's header rows hold just the views their code binds. */
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S9GridJobsTest {

    @Test
    public void managersTilesAndMemberCardRows() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null); // the navigator keeps the first application context it is given
        Host.useReplies(Host.replies("start"), Host.replies("s9do"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the class's managers: one tile a manager, then the add tile, each a compact avatar over its name
        host.open(NormalActivity.managersIntent(host.top(), "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("GET", "/base/group/admin/G101.json"));
        assertTrue(host.awaitText("Lin Wei"));
        host.snapshot("s9grid-managers");
        AbsListView grid = (AbsListView) host.find(R.id.grid);
        assertTrue(grid.getCount() >= 2);
        for (int i = 0; i < 2; i++) {
            View tile = grid.getChildAt(i);
            assertTrue("tile " + i + " compact: " + tile.getHeight(), tile.getHeight() > 0 && tile.getHeight() < 200);
            assertTrue(tile.findViewById(R.id.icon).isShown());
            assertNull(tile.findViewById(R.id.search_bar));
        }
        host.top().finish();
        host.settle(300);
        // a member's card from the group's members app: its header rows carry their labels
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("10001");
        app.setName("Members");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        host.settle(500);
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        AbsListView list = (AbsListView) host.find(R.id.list);
        int row = -1;
        for (int i = 0; i < list.getCount() && row < 0; i++) {
            Object item = list.getItemAtPosition(i);
            try {
                if (item != null && "Ms Zhao".equals(item.getClass().getMethod("getName").invoke(item))) {
                    row = i;
                }
            } catch (ReflectiveOperationException e) {
                // a row without a name
            }
        }
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        host.settle(500);
        assertTrue(host.awaitText("Teacher info"));
        host.snapshot("s9grid-card");
        // each shown row of the card's header carries its label beside its value
        View header = host.find(R.id.person_header_view);
        assertTrue(((TextView) header.findViewById(R.id.nick_name)).getText().toString().contains("Ms Zhao"));
        assertTrue(host.shows(host.top().getString(R.string.info_group_nick_name)));
        int labels = assertLabelled(header);
        assertTrue("labelled rows: " + labels, labels >= 3);
        assertNull("no stray answer box on the card", host.top().findViewById(R.id.answer_text));
    }

    /** Counts the shown rows' labels under a view, each a shown key with its text. */
    private static int assertLabelled(View v) {
        if (!v.isShown()) {
            return 0;
        }
        if (v.getId() == R.id.key || v.getId() == R.id.nick_name_key) {
            assertTrue("a shown row without its label", ((TextView) v).getText().length() > 0);
            return 1;
        }
        int n = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += assertLabelled(((ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }
}
