package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.ui.fragment.SelectLanguageFragment;
import cn.soldalix.groups.ui.fragment.SelectGroupsToForwardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// a message forwarded to another group
// from its detail's menu. Rows are found as their list's adapter binds them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ForwardLanguageAndRemindJobsTest {

    @Test
    public void messageForwardedToAnotherGroup() {
        Host.useReplies(Host.replies("start"), Host.replies("forward-language-and-remind"));
        Host host = signIn();
        // a notice tapped among the group's cards (home tab → Class 3A) opens its detail; its menu forwards it
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapListRow(host, "Sports day on Friday");
        Activity detail = host.await(ViewOfficalAccountMessage.class);
        assertNotNull(detail);
        assertTrue(host.awaitText("Sports day on Friday"));
        host.click(R.id.more);
        tapMenuItem(host, host.top().getString(R.string.card_message_list_forward));
        assertEquals(SelectGroupsToForwardFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        // the other groups are offered, the message's own is not
        assertTrue(host.awaitText("Class 3B"));
        assertNull(Host.findText(host.top().getWindow().getDecorView(), "Class 3A"));
        host.snapshot("forward-language-and-remind-forward");
        host.click(R.id.title_right_img_btn);
        assertNull("nothing ticked, nothing sent", Host.lastRequest("POST", "/business/message/forward.json"));
        tapListRow(host, "Class 3B");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/forward.json"));
        String sent = Host.lastRequest("POST", "/business/message/forward.json").toString();
        assertTrue(sent, sent.contains("G102") && sent.contains("5101"));
        assertTrue("back on the detail once forwarded", host.waitUntil(() -> host.top() == detail));
    }

    @Test
    public void languageChosenInTheSettings() {
        Host.useReplies(Host.replies("start"), Host.replies("forward-language-and-remind"));
        Host host = signIn();
        Context c = host.top();
        // the me tab (the settings screen) opens the language picker from its row
        host.pressTab("me");
        host.click(R.id.language);
        host.settle(300);
        assertEquals(SelectLanguageFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        Activity picker = host.top();
        // the language in use (automatic) is the checked row
        AbsListView list = (AbsListView) picker.findViewById(R.id.list);
        assertEquals(0, list.getCheckedItemPosition());
        tapListRow(host, c.getString(R.string.language_en));
        assertEquals(2, list.getCheckedItemPosition());
        host.snapshot("forward-language-and-remind-language");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(picker::isFinishing));
        assertEquals("en", AppPrefs.getLanguage(c));
    }

    @Test
    public void appRemindSetInItsSettings() {
        Host.useReplies(Host.replies("start"), Host.replies("forward-language-and-remind"));
        Host host = signIn();
        Context c = host.top();
        // the notice app's settings (home tab → Class 3A → Apps → the app; its list's time-matrix header
        // opens them for the class's manager), the school's remind period shown
        host.openGroupApp("Class 3A", "School notices");
        assertTrue(host.awaitText(c.getString(R.string.exam_score_grade_set)));
        View tile = Host.findText(host.top().getWindow().getDecorView(), c.getString(R.string.exam_score_grade_set));
        while (!(tile.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            tile = (View) tile.getParent();
        }
        host.click(tile);
        Activity settings = host.top();
        assertEquals(SettingEntryFragment.class.getName(), settings.getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/base/app/remindSets"));
        String asked = Host.lastRequest("GET", "/base/app/remindSets").get("query").getAsString();
        assertTrue(asked, asked.contains("schoolId=200") && asked.contains("appType=1016"));
        assertTrue(host.awaitText("Every week"));
        // its remind row lists the periods; one tapped is saved for the school and the app
        host.click(R.id.app_remind_layout);
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(Host.lastRequest("GET", "/base/category/query.json").get("query").getAsString().contains("type=229"));
        host.snapshot("forward-language-and-remind-remind");
        tapRecyclerRow(host, "Every day");
        assertTrue(host.awaitRequest("POST", "/base/app/remindSets/modify"));
        String sent = Host.lastRequest("POST", "/base/app/remindSets/modify").get("body").getAsString();
        assertTrue(sent, sent.contains("\"schoolId\":\"200\"") && sent.contains("\"appType\":\"1016\"")
                && sent.contains("\"period\":\"1\"") && sent.contains("\"id\":66"));
        assertTrue(host.waitUntil(() -> host.top() == settings));
        assertTrue(host.awaitText("Every day"));
    }

    /** Taps the row of the screen's recycler list that holds the text. */
    private static void tapRecyclerRow(Host host, String text) {
        assertTrue(text, host.awaitText(text));
        View row = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        host.settle(300);
    }

    /** Taps the item of the menu dialog in front that shows the text. */
    private static void tapMenuItem(Host host, String text) {
        Dialog menu = host.showingDialog();
        assertNotNull("a menu is shown", menu);
        TextView item = Host.findText(menu.getWindow().getDecorView(), text);
        assertNotNull(text, item);
        host.click(item);
        host.settle(300);
    }

    /** Taps the row of the screen's list whose view holds the text (its rows as the adapter binds them). */
    private static void tapListRow(Host host, String text) {
        final Object[] hit = new Object[2];
        assertTrue(text, host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), text, hit)));
        AbsListView list = (AbsListView) hit[0];
        int position = (Integer) hit[1];
        assertTrue("the list has room for its rows", list.getHeight() > 0);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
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
        Host host = new Host(new java.io.File("target/forward-language-and-remind"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
