package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;
import cn.soldalix.groups.ui.fragment.RecycleBoxFragment;
import cn.soldalix.groups.ui.fragment.TeacherPraxisMistakeAnswerListFragment;
import cn.soldalix.groups.ui.fragment.TestingArrangeFragment3;
import cn.soldalix.groups.ui.fragment.TestingArrangeTableFragment;
import cn.soldalix.groups.ui.fragment.VisionRecordListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// a class's members picked (several at once) for a
// to-do, as the to-do form opens the picker; an exam arrangement card's rooms; the me screen's recycle bin, recordings and mistake
// book; the evaluation app's templates. Rows are found as their list's adapter binds them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class MembersPickerExamArrangementAndMeListsJobsTest {

    @Test
    public void membersPickedForAToDoAndAnExamArrangement() {
        Host.useReplies(Host.replies("start"), Host.replies("members-picker-exam-arrangement-and-me-lists"));
        Host host = signIn();
        Context c = host.top();
        // an exam arrangement card (116401, no exam type) tapped in the group's cards (home tab → Class 3A): its rooms
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        final ListView cards = ((MGSwipeRefreshListView) host.await(OEMMainActivity.class).findViewById(R.id.list))
                .getRefreshableView();
        final int[] card = {-1};
        assertTrue(host.waitUntil(() -> {
            for (int p = 0; p < cards.getCount(); p++) {
                Object item = cards.getItemAtPosition(p);
                if (item instanceof MessageItem && "5103".equals(((MessageItem) item).getMessageId())) {
                    card[0] = p;
                }
            }
            return card[0] >= 0;
        }));
        cards.performItemClick(null, card[0], 0);
        host.settle(500);
        assertEquals(TestingArrangeFragment3.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/business/reexam/detail/5103.json"));
        assertTrue(host.awaitText("Final exam"));
        // a room (with an empty image) opens its seating table for the group
        tapListRow(host, "Room 301");
        assertEquals(TestingArrangeTableFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));

        // the to-do form (app 1289's publish button) opens the class's member picker, several at once
        Activity form = host.open(PublishMessage.createIntentWithMessageType(c, "101", "G101", "Class 3A", "2", "1289"));
        host.click(R.id.duty_item);
        Activity picker = host.await(GroupMembers.class);
        assertNotNull(picker);
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        tapListRow(host, "Tom Lin");
        // the picked member shows in the strip of picked members, then goes back to the form
        View strip = host.find(R.id.recyler_root_view);
        assertEquals(View.VISIBLE, strip.getVisibility());
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> picker.isFinishing() && host.top() == form));
        assertTrue(host.awaitText("Tom Lin"));
    }

    @Test
    public void meTabListsAndEvaluationTemplates() {
        Host.useReplies(Host.replies("start"), Host.replies("members-picker-exam-arrangement-and-me-lists"));
        Host host = signIn();
        Context c = host.top();
        // the class evaluation app (1135): its list's "+" lists the school's templates of the
        // app type (home tab → Class 3A → Apps), and a template's preview shows its subjects and items
        Activity list = host.openGroupApp("Class 3A", "Evaluate class");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/business/course/query/template/list/S200.json"));
        assertEquals("78", Host.lastRequest("GET", "/business/course/query/template/list/S200.json").get("params").getAsJsonObject().get("appType").getAsString());
        assertTrue(host.awaitText("Good effort this week"));
        host.click(Host.findText(host.top().getWindow().getDecorView(), c.getString(R.string.template_preview)));
        assertTrue(host.awaitRequest("GET", "/business/course/query/template/31.json"));
        assertTrue(host.awaitText(c.getString(R.string.evaluation_subjects_count, 1)));
        assertTrue(host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), "Sits still", new Object[2])));

        // the me screen's rows (AboutMeFragment) open these lists through their own factories
        // recycle bin: the deleted files of the first page
        host.open(RecycleBoxFragment.newIntent(c));
        assertTrue(host.awaitRequest("GET", "/business/message/trashbin"));
        assertEquals("currentPage=0", Host.lastRequest("GET", "/business/message/trashbin").get("query").getAsString());
        assertTrue(host.awaitText("Term plan.doc"));
        // my recordings: the streamed recordings with their business and text
        host.open(VisionRecordListFragment.createIntent(c));
        assertTrue(host.awaitRequest("GET", "/business/streaming/footage/list.json"));
        assertTrue(host.awaitText("Open class"));
        assertTrue(host.awaitText("Reading hour"));
        // scrolled to its end, the list asks for the page after the one shown
        Host.clearJournal();
        ((VisionRecordListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().get(0)).onLoadMoreRequested();
        assertTrue(host.awaitRequest("GET", "/business/streaming/footage/list.json"));
        assertEquals("currentPage=2", Host.lastRequest("GET", "/business/streaming/footage/list.json").get("query").getAsString());
        // a teacher's mistake book: the first range's mistakes asked for by its group, counted
        host.open(TeacherPraxisMistakeAnswerListFragment.newIntent(c));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/groups"));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/list/V2"));
        assertEquals("101", Host.lastRequest("GET", "/business/praxis/mistakeAnswer/list/V2").get("params").getAsJsonObject().get("groupId").getAsString());
        assertTrue(host.awaitText("Class 3A"));
        assertTrue(host.awaitText(c.getString(R.string.praxis_count_fmt, 1)));
    }

    /** Taps the row of the screen's list whose view holds the text (its rows as the adapter binds them). */
    private static void tapListRow(Host host, String text) {
        final Object[] hit = new Object[2];
        assertTrue(text, host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), text, hit)));
        AbsListView list = (AbsListView) hit[0];
        int position = (Integer) hit[1];
        assertTrue("the list has room for its rows", list.getHeight() > 0);
        // the row's view as the adapter binds it: the picker ticks the check box it holds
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
