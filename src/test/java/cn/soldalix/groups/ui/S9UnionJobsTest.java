package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.ClassCategoryRatingFragment;
import cn.soldalix.groups.ui.fragment.ClassItemRatingFragment;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskRankListFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The shared rows pref_item_a and praxis_rank_item hold just what their callers look up: a row is one line of
// the window without a stray check box, its title and value show, and a tap on it opens what its list opens.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h640dp")
public class S9UnionJobsTest {

    private Host host;

    @Test
    public void aReadingTasksRankingRowFitsAndOpensThePupilsUpdates() {
        Activity main = signIn("s7qz");
        // a reading task (1089) tapped in the group's cards, then its class's ranking from the progress header
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard("5201");
        host.click(R.id.result_view);
        assertEquals(ReadTaskRankListFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/rank/5201.json"));
        assertTrue(host.awaitText("Tom Lin"));
        View row = fitsAsARow("Tom Lin");
        assertTrue("the pupil's count is not shown", onScreen(row, "184"));
        assertTrue("no avatar", row.findViewById(R.id.icon).isShown());
        host.snapshot("reading-rank");
        // the pupil's row opens the pupil's progress updates (1090) of this task
        Host.clearJournal();
        tapRow(row);
        assertEquals(SearchMessageFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        String query = Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("type=1090") && query.contains("parentId=5201"));
    }

    @Test
    public void aClassRatingItemRowFitsAndOpensItsResults() throws Exception {
        // a fresh navigator: it keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        signIn("s4do");
        // the class rating app of the group, its mode picker: the group's rating items under their category
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("__class_rating");
        app.setName("Class rating");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        host.settle(500);
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitRequest("GET", "/business/rating/list/user/items/G101"));
        assertEquals(ClassItemRatingFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitText("Hygiene"));
        View row = fitsAsARow("Hygiene");
        host.snapshot("class-rating-items");
        tapRow(row);
        assertEquals(ClassCategoryRatingFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("GET", "/business/rating/list/item/result/G101"));
        String query = Host.lastRequest("GET", "/business/rating/list/item/result/G101").get("query").getAsString();
        assertTrue(query, query.contains("categoryId=31"));
    }

    @Test
    public void aDemandWorksAppRowFitsAndIsTakenForTheWork() {
        Activity main = signIn("s8qz");
        // a research task (1203) in a group the user manages: its app row opens the group's app picker, whose rows
        // (pref_item_app_des) hold the app's name over its description
        host.open(PublishMessage.createIntentWithMessageType(main, "102", "G102", "Research office", "2", "1203"));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        host.click(R.id.app_item);
        assertTrue(host.awaitRequest("GET", "/business/worksheet/setting/appcategory/list"));
        assertTrue(host.awaitText("Class homework"));
        View row = fitsAsARow("Homework app");
        assertTrue("the app's description is not shown", onScreen(row, "Class homework"));
        host.snapshot("demand-work-apps");
        // the tapped app comes back to the form, which asks for its executors
        host.click(row);
        assertTrue(host.awaitRequest("GET", "/business/worksheet/query/responsible/detail/V3"));
        assertEquals("groupId=G102&appCategoryId=71", Host.lastRequest("GET", "/business/worksheet/query/responsible/detail/V3")
                .get("query").getAsString());
        assertTrue(host.awaitText("Homework app"));
    }

    private Activity signIn(String replies) {
        Host.useReplies(Host.replies("start"), Host.replies(replies));
        host = new Host(new File("target/host-screens/s9union"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        return main;
    }

    private String fragmentInFront() {
        return host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT);
    }

    /** The list row showing this text: in the window, its title shown, one line of the list high. */
    private View fitsAsARow(String text) {
        View root = host.top().getWindow().getDecorView();
        assertTrue(text + " is not shown in the window", onScreen(root, text));
        View row = Host.findText(root, text);
        while (!(row.getParent() instanceof AbsListView) && !(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        assertTrue("the row of " + text + " is " + row.getHeight() + "px high in a " + root.getHeight() + "px window",
                row.getHeight() > 0 && row.getHeight() < root.getHeight() / 6);
        assertTrue("the row of " + text + " shows a check box it never uses", !showsACheckBox(row));
        return row;
    }

    private static boolean showsACheckBox(View v) {
        if (v instanceof CompoundButton) {
            return v.isShown();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (showsACheckBox(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** A tap on the list's row, as the list hands it on. */
    private void tapRow(View row) {
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(500);
    }

    /** The text shows inside the window, as a person sees it without scrolling. */
    private static boolean onScreen(View root, String text) {
        View v = Host.findText(root, text);
        Rect r = new Rect();
        return v != null && v.isShown() && v.getGlobalVisibleRect(r) && r.height() > 0
                && r.bottom <= root.getRootView().getHeight();
    }

    /** Taps the card of the group's list that holds the message. */
    private void tapCard(String msgId) {
        final ListView cards = ((MessageListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .getFragments().get(0)).getListView();
        final int[] card = {-1};
        assertTrue(host.waitUntil(() -> {
            for (int p = 0; p < cards.getCount(); p++) {
                Object item = cards.getItemAtPosition(p);
                if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                    card[0] = p;
                }
            }
            return card[0] >= 0;
        }));
        cards.performItemClick(null, card[0], 0);
        host.settle(500);
    }
}
