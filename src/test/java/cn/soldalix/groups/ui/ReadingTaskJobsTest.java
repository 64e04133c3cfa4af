package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.ChatMessage;
import cn.soldalix.groups.ui.demandwork.fragment.SelectAppsFragment;
import cn.soldalix.groups.ui.fragment.BookDetailFragment2;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.PraxisAnswerFragment;
import cn.soldalix.groups.ui.fragment.PublishReadTaskFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskCompletedFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskDetailFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskRankListFragment;
import cn.soldalix.groups.ui.fragment.SelectSignTypeFragment;
import cn.soldalix.groups.ui.fragment.ShowMessageDetailFragment;
import cn.soldalix.groups.ui.fragment.TakeReciteMessageFragment;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// A reading task (replies: start, reading-task-books, then reading-task-apps), as a teacher of Class 3A sets one from the book
// app (1189).
//
// a reading task (1089) opened from the group's
// cards with its progress and its class's ranking; a sign-in's type picked in the picker the form opens.
//
// a student's pages read on a reading task (1089),
// refused empty or past the book's end, then sent; the task finished opens its completed screen,
// whose button starts the task's practice. A research task (1203, demand work) published with its
// app and executors. The student list's number tab, a student tapped to the member's page. A form
// message's detail (ShowMessageDetailFragment) opens with the message.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ReadingTaskJobsTest {
    private Host host;
    private Context context;

    @Test
    public void readingTaskSetForABookFromItsDetail() {
        Host.useReplies(Host.replies("start"), Host.replies("reading-task-books"), Host.replies("reading-task-apps"));
        host = new Host(new File("target/host-screens/reading-task-books"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
        // the reading-task app (1189) from the main screen (home tab → Class 3A → Apps), its list's "+": the books listed
        Activity tasks = host.openGroupApp("Class 3A", "Reading tasks");
        host.click(tasks.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/book.json"));
        assertTrue(host.awaitText("Charlotte's Web"));
        View row = Host.findText(screen().getView(), "Charlotte's Web");
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        int p = list.getPositionForView(row);
        list.performItemClick(row, p, list.getItemIdAtPosition(p));
        // its detail, then its reading task: the book shown, a comment typed, sent with the book and the day
        assertTrue(host.waitUntil(() -> screen() instanceof BookDetailFragment2 && screen().getView() != null));
        host.click(screen().getView().findViewById(R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishReadTaskFragment && screen().getView() != null));
        Activity task = host.top();
        View root = screen().getView();
        assertTrue(host.awaitText("A pig and a spider"));
        // under its bar, no picker open until the date row is tapped
        int[] bar = new int[2];
        int[] book = new int[2];
        root.findViewById(R.id.title_bar).getLocationOnScreen(bar);
        root.findViewById(R.id.book_name).getLocationOnScreen(book);
        assertTrue("the book below the bar", book[1] >= bar[1] + root.findViewById(R.id.title_bar).getHeight());
        View picker = root.findViewById(R.id.date_picker);
        assertTrue(!picker.isShown());
        host.click(root.findViewById(R.id.read_task_date_item));
        assertTrue(picker.isShown());
        host.click(picker.findViewById(R.id.cancel));
        assertTrue(!picker.isShown());
        host.type((FaceEditText) root.findViewById(R.id.text), "Read chapters 1-3");
        host.snapshot("reading-task-books-task");
        Host.clearJournal();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1089", sent.get("type").getAsString());
        assertEquals("Read chapters 1-3", sent.get("content").getAsString());
        assertNotNull(sent.get("extension"));
        assertEquals(4401, new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("book").get("id").getAsLong());
        assertTrue(host.waitUntil(task::isFinishing));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void readingTaskFromItsCardAndSignInTypePicked() {
        Host.useReplies(Host.replies("start"), Host.replies("reading-task-progress"));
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
        host.snapshot("reading-task-progress-read-task");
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
        host.snapshot("reading-task-progress-sign-type");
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

    @Test
    public void readingTaskPagesReadUntilFinished() {
        Host.useReplies(Host.replies("start"), Host.replies("reading-task-pages"));
        Host host = signIn();
        FragmentActivity c = (FragmentActivity) host.top();

        // the student taps the reading task's card in the class's cards (home tab → Class 3A): the page input shows
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCardForPages(host, "5201");
        assertEquals(ReadTaskDetailFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitText("2 of 5 finished"));
        View root = host.top().getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.input_view).getVisibility());
        EditText pages = (EditText) root.findViewById(R.id.input_view).findViewById(R.id.text);

        host.click(R.id.update_read_task);
        assertEquals(c.getString(R.string.book_page_count_empty_tip), ShadowToast.getTextOfLatestToast());
        host.type(pages, "99999999999");
        host.click(R.id.update_read_task);
        assertEquals(c.getString(R.string.book_page_count_tip), ShadowToast.getTextOfLatestToast());
        host.type(pages, "200");
        host.click(R.id.update_read_task);
        assertEquals(c.getString(R.string.book_page_count_tip), ShadowToast.getTextOfLatestToast());
        host.type(pages, "184");
        host.snapshot("reading-task-pages-read-task-pages");
        host.click(R.id.update_read_task);
        assertTrue(host.awaitRequest("POST", "/business/readingtask/update/process.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/readingtask/update/process.json")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1090", sent.get("type").getAsString());
        assertEquals("184", sent.get("extension").getAsString());
        assertEquals(5201, sent.get("parentId").getAsInt());

        // the reply says the book is finished: the completed screen, whose button starts the practice
        assertTrue(host.waitUntil(() -> ReadTaskCompletedFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitText(c.getString(R.string.read_completed)));
        host.snapshot("reading-task-pages-read-task-completed");
        host.click(R.id.read_start_praxis);
        assertEquals(PraxisAnswerFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/question/random.json"));
        assertEquals("readingTaskId=61", Host.lastRequest("GET", "/business/readingtask/query/question/random.json")
                .get("query").getAsString());
        // its spoken question's record button opens the recorder with the practice's and the question's titles
        assertTrue(host.waitUntil(() -> host.find(R.id.take_audio) != null && host.find(R.id.take_audio).isShown()));
        host.click(R.id.take_audio);
        assertTrue(host.waitUntil(() -> TakeReciteMessageFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertEquals("Book practice", host.top().getIntent().getStringExtra("praxis_title"));
        assertEquals("Read page 1 aloud", host.top().getIntent().getStringExtra("question_title"));
    }

    @Test
    public void demandWorkPublishedWithAppAndExecutors() {
        Host.useReplies(Host.replies("start"), Host.replies("reading-task-pages"));
        Host host = signIn();
        Context c = host.top();

        // a research task (1203) from the app list's "+" in a group the user manages (home tab →
        // Research office → Apps): priority and type come from the group's categories, the first of each taken
        android.app.Activity list = host.openGroupApp("Research office", "Research tasks");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Urgent"));
        pressSend(host);
        assertEquals(c.getString(R.string.please_select_fmt_toast, c.getString(R.string.crm_contract_product_section)),
                ShadowToast.getTextOfLatestToast());

        // the app row opens the app picker for the group; the tapped app comes back and its executors load
        host.click(R.id.app_item);
        assertEquals(SelectAppsFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/business/worksheet/setting/appcategory/list"));
        assertEquals("groupId=G102", Host.lastRequest("GET", "/business/worksheet/setting/appcategory/list").get("query").getAsString());
        assertTrue(host.awaitText("Class homework"));
        host.snapshot("reading-task-pages-select-apps");
        host.click((View) Host.findText(host.top().getWindow().getDecorView(), "Homework app").getParent());
        assertTrue(host.awaitRequest("GET", "/business/worksheet/query/responsible/detail/V3"));
        assertEquals("groupId=G102&appCategoryId=71", Host.lastRequest("GET", "/business/worksheet/query/responsible/detail/V3")
                .get("query").getAsString());
        assertTrue(host.awaitText("Homework app"));
        assertTrue(host.awaitText(c.getString(R.string.publish_notice_members_fmt, 2)));

        pressSend(host);
        assertEquals(c.getString(R.string.work_content_empty_toast), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.top().findViewById(R.id.text), "Collect homework samples");
        host.snapshot("reading-task-pages-research-work");
        pressSend(host);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("1203", sent.get("type").getAsString());
        assertEquals("4", sent.get("publishType").getAsString());
        JsonObject work = new JsonParser().parse(sent.get("extension").getAsString()).getAsJsonObject();
        assertEquals(71, work.get("appCategoryId").getAsInt());
        assertEquals(31, work.get("priorityId").getAsInt());
        assertEquals("executor", sent.getAsJsonArray("praiseInfos").get(1).getAsJsonObject().get("type").getAsString());
        assertEquals(9004, sent.getAsJsonArray("praiseInfos").get(1).getAsJsonObject().get("userId").getAsInt());
    }

    @Test
    public void studentTappedOnTheNumberTab() {
        Host.useReplies(Host.replies("start"), Host.replies("reading-task-pages"));
        Host host = signIn();
        // the group's students, as its students entry (10003) opens them for a teacher (home tab → Research office →
        // Apps → Students, ToolsMenuNavigator)
        host.openGroupApp("Research office", "Students");
        assertTrue(host.awaitRequest("GET", "/business/seating/list/user/G102"));
        assertTrue(host.awaitText("Wang Fang"));
        // the number tab lists them with their student numbers; a tapped student opens the member's page
        host.click(R.id.rb_number);
        View pages = host.top().findViewById(R.id.vp);
        assertTrue("Tom Lin on the number page", host.waitUntil(() -> shownText(pages, "Tom Lin") != null));
        View tom = shownText(pages, "Tom Lin");
        assertNotNull(shownText(pages, "12"));
        host.snapshot("reading-task-pages-students-number");
        while (!tom.isClickable()) {
            tom = (View) tom.getParent();
        }
        host.click(tom);
        assertEquals(PersonInfoFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("9102", host.top().getIntent().getStringExtra("contact_id"));
        assertEquals("G102", host.top().getIntent().getStringExtra("group_number"));
    }

    /** The text view holding exactly the text on the pager's current page (the other pages lie beside it). */
    private static View shownText(View pager, String text) {
        ViewGroup pages = (ViewGroup) pager;
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.getLeft() == ((ViewPager) pager).getCurrentItem() * pager.getWidth()) {
                return findText(page, text);
            }
        }
        return null;
    }

    private static View findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = findText(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    @Test
    public void formMessageDetailOpens() {
        Host.useReplies(Host.replies("start"), Host.replies("reading-task-pages"));
        Host host = signIn();
        // a sent-goods message (1104, a form type) from the group page's notifications tab: the group's notices
        // are asked for and listed; the notice, tapped, fetches its message (1034), then opens its detail, which
        // shows the message and asks for its replies
        host.pressTab("home");
        host.tapRow("Research office");
        Activity page = host.await(OEMMainActivity.class);
        String notices = page.getString(R.string.main_right_menu_filter_notification);
        assertTrue(host.awaitText(notices));
        View tab = Host.findText(page.getWindow().getDecorView(), notices);
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        assertTrue(host.awaitRequest("GET", "/business/message/query/todolist"));
        assertTrue(Host.lastRequest("GET", "/business/message/query/todolist").get("query").getAsString().contains("groupId=G102"));
        // the notice is saved in the group's notices and listed under "unread"; the pane is short under the page's
        // header, so the list is scrolled to it as a person does
        final ListView list = page.findViewById(R.id.notify_list_container).findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() > 2 && list.getItemAtPosition(1) instanceof ChatMessage));
        assertEquals(page.getString(R.string.notify_list_section_unread), list.getItemAtPosition(0));
        assertEquals("7111", ((ChatMessage) list.getItemAtPosition(1)).getMsgId());
        list.setSelection(1);
        assertTrue(host.awaitText("Wu Fan sent the boards form"));
        host.tapRow("Wu Fan sent the boards form");
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7101.json"));
        assertTrue(host.waitUntil(() -> ShowMessageDetailFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitText("Two smart boards"));
        assertTrue(host.awaitText(host.top().getString(R.string.view_message_title)));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/7101.json"));
        host.snapshot("reading-task-pages-message-detail");
    }

    /** Presses the title bar's send button past the 1 s guard. */
    private static void pressSend(Host host) {
        host.settle(1100);
        host.click(host.top().findViewById(R.id.title_right_img_btn));
        host.settle(300);
    }

    /** Taps the card of the group's list that holds the message. */
    private static void tapCardForPages(Host host, String msgId) {
        final ListView cards = ((MGSwipeRefreshListView) host.await(OEMMainActivity.class).findViewById(R.id.list))
                .getRefreshableView();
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
