package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import java.io.File;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.groups.ui.fragment.PraxisAnswerFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskCompletedFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Jobs of the screens Q–Z left after session 7: a student's pages read on a reading task (1089),
// refused empty or past the book's end, then sent; the task finished opens its completed screen,
// whose button starts the task's practice.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S8QzJobsTest {

    @Test
    public void readingTaskPagesReadUntilFinished() {
        Host.useReplies(Host.replies("start"), Host.replies("s8qz"));
        Host host = signIn();
        FragmentActivity c = (FragmentActivity) host.top();

        // the student taps the reading task's card in the class's cards: the page input shows
        host.open(NormalActivity.newGroupIntent(c, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard(host, "5201");
        assertEquals(ReadTaskDetailFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitText("2 of 5 finished"));
        View root = host.top().getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.input_view).getVisibility());
        EditText pages = (EditText) root.findViewById(R.id.text);

        host.click(R.id.update_read_task);
        assertEquals(c.getString(R.string.book_page_count_empty_tip), ShadowToast.getTextOfLatestToast());
        host.type(pages, "200");
        host.click(R.id.update_read_task);
        assertEquals(c.getString(R.string.book_page_count_tip), ShadowToast.getTextOfLatestToast());
        host.type(pages, "184");
        host.snapshot("s8qz-read-task-pages");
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
        host.snapshot("s8qz-read-task-completed");
        host.click(R.id.read_start_praxis);
        assertEquals(PraxisAnswerFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/question/random.json"));
        assertEquals("readingTaskId=61", Host.lastRequest("GET", "/business/readingtask/query/question/random.json")
                .get("query").getAsString());
    }

    /** Taps the card of the group's list that holds the message. */
    private static void tapCard(Host host, String msgId) {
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

    private static Host signIn() {
        Host host = new Host(new File("target/s8qz"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
