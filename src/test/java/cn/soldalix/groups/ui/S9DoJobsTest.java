package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.EditGroupNickNameFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.view.CountEditTextTipView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment D-O and P as a signed-in teacher who manages Class 3A (replies: start, then s9do): a member's
// card (its labelled header rows, nickname, head teacher, removal) and the class's managers (compact tiles; S9GridJobsTest
// folded in). (A form sent with a picked photo: S8MediaJobsTest.)
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S9DoJobsTest {

    @Test
    public void classMembersAndManagersManaged() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null); // the navigator keeps the first application context it is given
        Host.useReplies(Host.replies("start"), Host.replies("s9do"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the group's members app (as its entry on the group page opens it); the signed-in teacher manages the class
        for (int round = 0; round < 2; round++) {
            ContentQueries.GroupApp app = new ContentQueries.GroupApp();
            app.setType("10001");
            app.setName("Members");
            ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                    "Class 3A", "9001", false, "token-9001", null, null);
            host.settle(500);
            assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
            AbsListView list = (AbsListView) host.find(R.id.list);
            int row = rowNamed(host, list, "Ms Zhao");
            assertTrue("Ms Zhao listed", row >= 0);
            list.performItemClick(null, row, list.getItemIdAtPosition(row));
            host.settle(500);
            final Activity card = host.top();
            assertEquals(PersonInfoFragment.class.getName(), card.getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
            assertTrue(host.awaitText("Teacher info"));
            if (round == 0) {
                // each shown row of the card's header carries its label beside its value
                View header = host.find(R.id.person_header_view);
                assertTrue(((TextView) header.findViewById(R.id.nick_name)).getText().toString().contains("Ms Zhao"));
                assertTrue(host.shows(host.top().getString(R.string.info_group_nick_name)));
                int labels = assertLabelled(header);
                assertTrue("labelled rows: " + labels, labels >= 3);
                assertNull("no stray answer box on the card", host.top().findViewById(R.id.answer_text));
            }
            host.click(R.id.title_right_img_btn);
            assertTrue(host.shows("Setting class teacher") && host.shows("Remove class"));
            if (round == 0) {
                host.snapshot("s9do-member-menu");
                host.answerDialog(false);
                // her nickname in the class, edited from her card: sent for her relation in this group
                host.click(R.id.nick_name_layout);
                assertEquals(EditGroupNickNameFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
                host.type(((CountEditTextTipView) host.find(R.id.edit)).getEditText(), "Zhao Li");
                host.click(R.id.title_right_img_btn);
                assertTrue(host.awaitRequest("POST", "/base/group/user.json"));
                JsonObject user = new JsonParser().parse(Host.lastRequest("POST", "/base/group/user.json").get("body")
                        .getAsString()).getAsJsonObject().getAsJsonArray("userInfos").get(0).getAsJsonObject();
                assertEquals(user.toString(), "Zhao Li", user.get("name").getAsString());
                assertEquals(user.toString(), "G101", user.get("groupId").getAsString());
                assertEquals("9101", user.get("userId").getAsString());
                assertTrue("back on her card", host.waitUntil(() -> host.top() == card));
                host.click(R.id.title_right_img_btn);
            }
            Host.clearJournal();
            View option = Host.findText(host.showingDialog().getWindow().getDecorView(),
                    round == 0 ? "Setting class teacher" : "Remove class");
            while (!option.isClickable()) {
                option = (View) option.getParent();
            }
            host.click(option);
            assertTrue(host.awaitRequest("POST", "/base/group/relation.json"));
            JsonObject relation = new JsonParser().parse(Host.lastRequest("POST", "/base/group/relation.json")
                    .get("body").getAsString()).getAsJsonObject().getAsJsonArray("relations").get(0).getAsJsonObject();
            assertEquals(7002, relation.get("id").getAsInt());
            assertEquals(relation.toString(), round == 0 ? "1" : "d",
                    relation.get(round == 0 ? "isHeadteacher" : "status").getAsString());
            assertTrue("the card closes once the server agrees", host.waitUntil(() -> card.isFinishing()));
            host.top().finish(); // the members list
            host.settle(300);
        }
        // the class's managers (the group info's managers row): a teacher picked from the class's accounts is made one
        Activity managers = host.open(NormalActivity.managersIntent(host.top(), "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("GET", "/base/group/admin/G101.json"));
        assertTrue(host.awaitText("Lin Wei"));
        host.snapshot("s9do-managers");
        AbsListView grid = (AbsListView) host.find(R.id.grid);
        // one tile a manager, then the add tile, each a compact avatar over its name
        assertTrue(grid.getCount() >= 2);
        for (int i = 0; i < 2; i++) {
            View tile = grid.getChildAt(i);
            assertTrue("tile " + i + " compact: " + tile.getHeight(), tile.getHeight() > 0 && tile.getHeight() < 200);
            assertTrue(tile.findViewById(R.id.icon).isShown());
            assertNull(tile.findViewById(R.id.search_bar));
        }
        grid.performItemClick(null, 1, 0); // the add tile after the one manager
        host.settle(500);
        assertTrue(host.awaitRequest("GET", "/base/group/account/G101.json"));
        AbsListView accounts = (AbsListView) host.find(R.id.list);
        int row = rowNamed(host, accounts, "Ms Zhao");
        assertTrue("Ms Zhao offered", row >= 0);
        Host.clearJournal();
        accounts.performItemClick(null, row, accounts.getItemIdAtPosition(row));
        assertTrue(host.awaitRequest("POST", "/base/group/relation.json"));
        JsonObject manager = new JsonParser().parse(Host.lastRequest("POST", "/base/group/relation.json")
                .get("body").getAsString()).getAsJsonObject().getAsJsonArray("relations").get(0).getAsJsonObject();
        assertEquals(manager.toString(), "9101", manager.get("userId").getAsString());
        assertEquals(manager.toString(), "G101", manager.get("groupId").getAsString());
        assertEquals(manager.toString(), "1", manager.get("type").getAsString());
        assertTrue("the managers asked for again", host.awaitRequest("GET", "/base/group/admin/G101.json"));
        assertEquals(managers, host.top());
    }

    /** The position of the list's row whose item has this name, or -1. */
    private static int rowNamed(Host host, AbsListView list, String name) {
        int[] found = {-1};
        host.waitUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                try {
                    if (item != null && name.equals(item.getClass().getMethod("getName").invoke(item))) {
                        found[0] = i;
                        return true;
                    }
                } catch (ReflectiveOperationException e) {
                    // a row without a name
                }
            }
            return false;
        });
        return found[0];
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
