package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.base.SetRemindFragment;
import cn.soldalix.groups.ui.fragment.ClassCategoryRatingFragment;
import cn.soldalix.groups.ui.fragment.ClassItemRatingFragment;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskRankListFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.hardware.terminal.TerminalGroupListFragment;
import cn.soldalix.hardware.terminal.vlocker.AddStorageEquipmentTypeFragment;

import app.payment.PaymentDetailFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

// Screens built on the shared rows (pref_item, list_section_item): a row is its item and holds its key, value and
// arrow; a section header holds its title; both fit the window (replies shared-rows).
//
// The shared rows pref_item_a and praxis_rank_item hold just what their callers look up: a row is one line of
// the window without a stray check box, its title and value show, and a tap on it opens what its list opens.
//
// The checkable pickers' rows (select_list_item), a course group's members and the remind picker's title.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class SharedRowsJobsTest {
    private Host host;

    @Test
    @Config(qualifiers = "w360dp-h1280dp") // the cabinet's cells sit below its form (as in LeaveApproverLockersAndBandSearchJobsTest)
    public void anEquipmentKindAddedFromTheKindsAddRow() {
        Activity main = signIn(Host.replies("devices-and-terminals-screens-and-pads"), Host.replies("leave-approver-lockers-and-band-search"));
        // app 1221's lockers, an equipment cabinet, its empty cell: the kinds to pick from end in an "Add" row
        host.open(TerminalGroupListFragment.createIntent(main, new ParameterEntity.ParameterEntityBuilder()
                .setGroupId("101").setGroupNumber("G101").setGroupName("Class 3A").setUserRole("5").setManager(true)
                .setTitle("Lockers").setAppType("1221").build()));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/list/77"));
        host.click(row("Lab cabinets"));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/allot/22"));
        Activity cabinet = host.top();
        host.click(row(main.getString(R.string.nothing_equipment)));
        assertTrue(host.waitUntil(() -> host.top() != cabinet));
        Activity kinds = host.top();
        assertTrue(host.awaitText("24"));
        View add = Host.findText(kinds.getWindow().getDecorView(), main.getString(R.string.add));
        while (add != null && !add.hasOnClickListeners()) {
            add = (View) add.getParent();
        }
        assertNotNull(add);
        assertTrue("the add row is taller than a row", add.getHeight() < kinds.getWindow().getDecorView().getHeight() / 6);
        host.snapshot("equipment-kinds");
        // the row opens the new kind's form; the name typed is sent as a kind of the school and listed
        host.click(add);
        assertTrue(host.waitUntil(() -> screen() instanceof AddStorageEquipmentTypeFragment));
        host.type((EditText) host.find(R.id.edit), "Microscope");
        Host.clearJournal();
        host.click(host.find(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() == kinds));
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        String sent = Host.lastRequest("POST", "/base/category/add.json").get("body").getAsString();
        assertTrue(sent, sent.contains("\"name\":\"Microscope\"") && sent.contains("\"type\":\"220\""));
        assertTrue(host.awaitText("Microscope"));
        host.snapshot("equipment-kind-added");
    }

    @Test
    public void aFeesChildrenShowBelowTheirSectionTitle() {
        Activity main = signIn(Host.replies("app-payment"));
        // a fee's detail (app 1265): the amount row, the section "payment target" and the children to pay for,
        // all in the first window a parent sees
        Activity detail = host.open(PaymentDetailFragment.newIntent(main, "M77", 35.5, "G101", "2099-12-31 12:00:00.000 +0000"));
        assertTrue(host.awaitText("Tom Lin"));
        View root = detail.getWindow().getDecorView();
        assertTrue(onScreen(root, main.getString(R.string.payment_money)));
        assertTrue(onScreen(root, main.getString(R.string.payment_target)));
        assertTrue("the child is below the window", onScreen(root, "Tom Lin"));
        host.snapshot("payment-detail");
    }

    private Activity signIn(File... replies) {
        File[] sets = new File[replies.length + 2];
        sets[0] = Host.replies("start");
        System.arraycopy(replies, 0, sets, 1, replies.length);
        sets[sets.length - 1] = Host.replies("shared-rows");
        Host.useReplies(sets);
        host = new Host(new File("target/host-screens/shared-rows"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Host.clearJournal();
        return main;
    }

    /** The text shows inside the window, as a person sees it without scrolling. */
    private static boolean onScreen(View root, String text) {
        View v = Host.findText(root, text);
        Rect r = new Rect();
        return v != null && v.isShown() && v.getGlobalVisibleRect(r) && r.bottom <= root.getHeight();
    }

    private Fragment screen() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** The list row of the screen in front showing this text, its list scrolled to it. */
    private View row(String text) {
        View root = host.top().getWindow().getDecorView();
        final RecyclerView rv = recycler(root);
        View v = Host.findText(root, text);
        if (v == null && rv != null) {
            host.waitUntil(() -> rv.getAdapter().getItemCount() > 0);
            for (int i = 0; v == null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                host.settle(200);
                v = Host.findText(rv, text);
            }
        }
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        assertNotNull("no row " + text, v);
        return v;
    }

    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getAdapter() != null) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aReadingTasksRankingRowFitsAndOpensThePupilsUpdates() {
        Activity main = signInForRankings("reading-task-progress");
        // a reading task (1089) tapped in the group's cards, then its class's ranking from the progress header
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard("5201");
        host.click(R.id.result_view);
        assertEquals(ReadTaskRankListFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/rank/5201.json"));
        assertTrue(host.awaitText("Tom Lin"));
        View row = fitsAsARow("Tom Lin");
        assertTrue("the pupil's count is not shown", onScreenForRankings(row, "184"));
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
    @Config(qualifiers = "w360dp-h640dp")
    public void aClassRatingItemRowFitsAndOpensItsResults() throws Exception {
        // a fresh navigator: it keeps the first application context it is given
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        signInForRankings("class-rating-evaluation-and-members");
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
    @Config(qualifiers = "w360dp-h640dp")
    public void aDemandWorksAppRowFitsAndIsTakenForTheWork() {
        Activity main = signInForRankings("reading-task-pages");
        // a research task (1203) in a group the user manages: its app row opens the group's app picker, whose rows
        // (pref_item_app_des) hold the app's name over its description
        host.open(PublishMessage.createIntentWithMessageType(main, "102", "G102", "Research office", "2", "1203"));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        host.click(R.id.app_item);
        assertTrue(host.awaitRequest("GET", "/business/worksheet/setting/appcategory/list"));
        assertTrue(host.awaitText("Class homework"));
        View row = fitsAsARow("Homework app");
        assertTrue("the app's description is not shown", onScreenForRankings(row, "Class homework"));
        host.snapshot("demand-work-apps");
        // the tapped app comes back to the form, which asks for its executors
        host.click(row);
        assertTrue(host.awaitRequest("GET", "/business/worksheet/query/responsible/detail/V3"));
        assertEquals("groupId=G102&appCategoryId=71", Host.lastRequest("GET", "/business/worksheet/query/responsible/detail/V3")
                .get("query").getAsString());
        assertTrue(host.awaitText("Homework app"));
    }

    private Activity signInForRankings(String replies) {
        Host.useReplies(Host.replies("start"), Host.replies(replies));
        host = new Host(new File("target/host-screens/shared-rows-rankings"));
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
        assertTrue(text + " is not shown in the window", onScreenForRankings(root, text));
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
    private static boolean onScreenForRankings(View root, String text) {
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

    @Test
    public void forwardPickerRowsAndCourseGroupMembers() {
        Host.useReplies(Host.replies("start"), Host.replies("shared-rows-pickers"));
        Host host = new Host(new java.io.File("target/shared-rows-pickers"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the forward picker lists the other groups, one compact checkable row each
        host.open(NormalActivity.createForwardIntent(host.top(), "5101", "G101", null));
        assertTrue(host.awaitText("Class 3B"));
        TextView name = Host.findText(host.top().getWindow().getDecorView(), "Class 3B");
        View row = name;
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        float dp = host.top().getResources().getDisplayMetrics().density;
        assertTrue("row height " + row.getHeight(), row.getHeight() < 80 * dp);
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(300);
        assertTrue(((android.widget.Checkable) row).isChecked());
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        host.snapshot("shared-rows-pickers-forward");
        // a course group's members (the search page's avatar opens them by group type)
        host.open(NormalActivity.newGroupMembersIntent(host.top(), "301", "G301", "12"));
        assertTrue(host.awaitRequest("GET", "/base/group/user/G301.json"));
        assertTrue(host.awaitText("Ann Qiu"));
        assertTrue(host.awaitText("Ben Hu"));
        host.snapshot("shared-rows-pickers-members");
        // an app's remind period picker (its settings' remind row) titled plainly
        host.open(SetRemindFragment.createIntent(host.top(), "1016", "200"));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertEquals("App remind", ((TextView) host.top().findViewById(R.id.title_text)).getText().toString());
    }
}
