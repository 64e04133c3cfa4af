package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.PatrolRemarkMessageListFragment;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerCategoryFragment;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerFragment;
import cn.soldalix.groups.ui.fragment.PublishPatrolMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// The mistake book, a message's praises, a patrol card's remarks and a book review (replies: start, then mistake-book-praises-patrol-and-book-review).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MistakeBookPraisesPatrolAndBookReviewJobsTest {

    private Host host;
    private Activity main;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("mistake-book-praises-patrol-and-book-review"), Host.replies("mistake-book-praises-patrol-and-book-review-apps"));
        host = new Host(new File("target/host-screens/mistake-book-praises-patrol-and-book-review"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
    }

    @Test
    public void mistakeBookListedFilteredByCategoryAndPractised() {
        // the other editions' Me tab's wrong answers (AboutMeFragment, a pupil: no teacher relations): the list
        host.open(NormalActivity.createMistakeAnswerIntent(main));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/list.json"));
        Activity list = host.top();
        assertTrue(host.awaitText(main.getString(R.string.praxis_count_fmt, 1)));
        // the filter: the categories, one picked, the list asked again for it
        host.click(R.id.title_right_btn);
        assertTrue(host.waitUntil(() -> screen() instanceof PraxisMistakeAnswerCategoryFragment));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/category"));
        assertTrue(host.awaitText("Sums"));
        Host.clearJournal();
        AbsListView categories = (AbsListView) host.find(R.id.expand_list);
        TextView sums = Host.findText(categories, "Sums");
        int p = categories.getPositionForView(sums);
        categories.performItemClick(sums, p, categories.getItemIdAtPosition(p));
        assertTrue(host.waitUntil(() -> host.top() == list));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/list.json"));
        assertEquals("71", Host.lastRequest("GET", "/business/praxis/mistakeAnswer/list.json").get("params")
                .getAsJsonObject().get("categoryId").getAsString());
        // practise: the practice sheet of one's mistakes
        host.click(R.id.praxis_btn);
        assertTrue(host.waitUntil(() -> screen() instanceof PraxisMistakeAnswerFragment));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/quiz"));
    }

    @Test
    public void praisesOfAMessageShownOnItsSecondTab() {
        // a message opened from the main screen: Class 3A's "Notices" app, a reply's notice tapped (as GroupNoticesJobsTest):
        // replies, then who praised it
        host.openGroupApp("Class 3A", "Notices");
        host.tapRow("replied to the leave form");
        assertTrue(host.awaitText("Two days off for a trip"));
        ((ViewPager) host.find(R.id.view_pager)).setCurrentItem(1);
        assertTrue(host.awaitRequest("GET", "/base/praise/query/7301.json"));
        assertTrue(host.awaitText("Wang Fang"));
        assertTrue(host.shows("Li Lei"));
    }

    @Test
    public void patrolCardsItemOpensItsRemarks() {
        // a patrol message (121601) tapped in the group's cards (home tab, the group's row): its place's items and results
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.waitUntil(() -> cards(host.top().getWindow().getDecorView(), "5041") != null));
        final ListView cards = cards(host.top().getWindow().getDecorView(), "5041");
        cards.performItemClick(null, cardAt(cards, "5041"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PublishPatrolMessageFragment));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        assertTrue(host.awaitRequest("GET", "/business/inspection/list/result/9001/77"));
        assertTrue(host.awaitText("Extinguisher"));
        assertTrue(host.shows(main.getString(R.string.status_unnormal)));
        // the item tapped (read only, as a card opens it): the remarks (121602) on it
        Host.clearJournal();
        AbsListView items = (AbsListView) host.find(R.id.listview);
        TextView item = Host.findText(items, "Extinguisher");
        int p = items.getPositionForView(item);
        items.performItemClick(item, p, items.getItemIdAtPosition(p));
        assertTrue(host.waitUntil(() -> screen() instanceof PatrolRemarkMessageListFragment));
        assertTrue(host.awaitText(main.getString(R.string.publish_project_text_hint)));
    }

    @Test
    public void patrolClassPickerConfirmedWithNoClassListStaysOpen() {
        // a patrol item's class picker whose school sends no class list: its confirm leaves it open
        Activity picker = host.open(NormalActivity.buildPatrolClassPickerIntent(main, "S1", "[]"));
        assertTrue(host.awaitRequest("GET", "/base/group/query/S1/2.json"));
        host.click(R.id.title_right_img_btn);
        assertFalse(picker.isFinishing());
    }

    @Test
    public void bookReviewWrittenFromItsReviews() {
        // the reading-task app (1189) from the main screen, its list's "+" → a book → its reviews (as BookReviewsSubGroupsAndCourseGroupsJobsTest) →
        // "+": a review, asked for, then sent
        Activity tasks = host.openGroupApp("Class 3A", "App1189");
        host.click(tasks.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != tasks));
        Activity books = host.top();
        ListView list = ((MGSwipeRefreshListView) books.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()));
        int at = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        assertTrue(host.waitUntil(() -> host.top() != books));
        Activity detail = host.top();
        ListView rows = in(detail.getWindow().getDecorView(), ListView.class);
        assertTrue(host.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1));
        host.click(rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.item));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/book/review/88.json"));
        Activity reviews = host.top();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() != reviews));
        Activity form = host.top();
        host.click(R.id.title_right_img_btn);
        assertEquals(main.getString(R.string.book_comment_hint), ShadowToast.getTextOfLatestToast());
        host.type((EditText) host.find(R.id.text), "Loved the spider");
        host.settle(1000); // the form takes one send a second
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/readingtask/add/book/review.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/readingtask/add/book/review.json")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1091", sent.get("type").getAsString());
        assertEquals(88, sent.get("parentId").getAsLong());
        assertEquals("Loved the spider", sent.get("content").getAsString());
        assertTrue(host.waitUntil(form::isFinishing));
    }

    /** The card list under v that holds this message, or null. */
    static ListView cards(View v, String msgId) {
        if (v instanceof ListView && v.isShown() && cardAt((ListView) v, msgId) >= 0) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = cards(((ViewGroup) v).getChildAt(i), msgId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static int cardAt(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    /** The first view of this type under v, or null. */
    private static <T extends View> T in(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = in(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
