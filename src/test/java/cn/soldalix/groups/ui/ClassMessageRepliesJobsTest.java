package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import app.syvilia.CommitReplyFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// The class message detail's replies (replies: start, class-message-replies).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ClassMessageRepliesJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("class-message-replies"));
        host = new Host(new File("target/class-message-replies"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aClassMessageShowsItsReplies() {
        RecyclerView list = openDetail();
        assertTrue(host.waitUntil(() -> list.getAdapter().getItemCount() == 3));
        assertTrue(list.getHeight() > host.top().getResources().getDisplayMetrics().heightPixels / 2);
        // a person scrolls past the message to its replies
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle(500);
        host.snapshot("class-message-replies");
        assertTrue(host.awaitText("Well read, Tom"));
    }

    @Test
    public void aReplyTypedAndSentFromTheDetail() {
        RecyclerView list = openDetail();
        list.scrollToPosition(2);
        host.settle(500);
        // the reply row's reply button opens the reply page on that reply
        host.click(list.getLayoutManager().findViewByPosition(2).findViewById(R.id.reply));
        assertTrue(host.waitUntil(() -> screen() instanceof CommitReplyFragment));
        Host.clearJournal();
        host.type((EditText) screen().getView().findViewById(R.id.content), "Thank you");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/reply/add.json"));
        host.snapshot("reply-sent");
        JsonObject reply = JsonParser.parseString(Host.lastRequest("POST", "/base/reply/add.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("reply");
        assertEquals("Thank you", reply.get("content").getAsString());
        assertEquals("6101", reply.get("parentId").getAsString());
        assertEquals("G101", reply.get("groupId").getAsString());
    }

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    // the class's card list stores its messages on the device; the class message detail opens on one
    private RecyclerView openDetail() {
        Activity main = host.top();
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6001", "9001") != null));
        Host.clearJournal();
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6001", "1186", "9002", "Spring Dawn", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("6001", Host.lastRequest("GET", "/business/message/query/G101.json").getAsJsonObject("params")
                .get("parentId").getAsString());
        // the list has the window below the title bar; the message's own views are its header, the reply a row
        return (RecyclerView) host.top().findViewById(R.id.list);
    }
}
