package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;
import cn.soldalix.groups.ui.fragment.ReadTaskDetailFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskRankListFragment;
import cn.soldalix.groups.ui.fragment.SelectSignTypeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of the screens P and Q–Z left after session 6: a reading task (1089) opened from the group's
// cards with its progress and its class's ranking; a sign-in's type picked in the picker the form opens.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S7QzJobsTest {

    @Test
    public void readingTaskFromItsCardAndSignInTypePicked() {
        Host.useReplies(Host.replies("start"), Host.replies("s7qz"));
        Host host = signIn();
        Context c = host.top();

        // a reading task (1089) tapped in the group's cards: its book, the class's progress and its
        // progress updates (1090) under it (home tab → Class 3A)
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard(host, "5201");
        assertEquals(ReadTaskDetailFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/detail/5201.json"));
        assertTrue(host.awaitText("42.5%"));
        assertTrue(host.awaitText("3 of 7 finished"));
        host.snapshot("s7qz-read-task");
        // the class's ranking from the progress header
        host.click(R.id.result_view);
        assertEquals(ReadTaskRankListFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/rank/5201.json"));
        assertTrue(host.awaitText("Tom Lin"));

        // sign-in (1033, back on the main screen: home tab → Class 3A → Apps → Sign in → the list's "+"): the type
        // row opens the sign-type picker, which lists the group's categories and hands the tapped one back to the form
        assertTrue(host.waitUntil(() -> {
            if (host.top() == c) {
                return true;
            }
            host.top().onBackPressed();
            return false;
        }));
        Activity list = host.openGroupApp("Class 3A", "Sign in");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        host.answerPermissions(true);
        host.click(R.id.sign_type_item);
        assertEquals(SelectSignTypeFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        JsonObject asked = Host.lastRequest("GET", "/base/category/query.json");
        assertTrue(asked.toString(), asked.get("query").getAsString().contains("G101"));
        host.snapshot("s7qz-sign-type");
        tapListRow(host, "Field visit");
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("Field visit"));
    }

    /** Taps the card of the group's list that holds the message. */
    private static void tapCard(Host host, String msgId) {
        final ListView cards = ((MGSwipeRefreshListView) host.await(OEMMainActivity.class).findViewById(R.id.list)).getRefreshableView();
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

    /** Taps the row of the screen's list whose view holds the text (its rows as the adapter binds them). */
    private static void tapListRow(Host host, String text) {
        final Object[] hit = new Object[2];
        assertTrue(text, host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), text, hit)));
        AbsListView list = (AbsListView) hit[0];
        int position = (Integer) hit[1];
        assertTrue("the list has room for its rows", list.getHeight() > 0);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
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
