package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cn.soldalix.architecture.streaming_console.EvroVexLiveActivity;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// A classroom event's live view as its card (128001) opens it: the stream's replies listed, a reply sent (replies:
// start, then event-live-and-class-posts). The player is the video stand-in: it plays nothing. The card itself shows in no message
// list (MessageViewHolder.bindVideo has no caller), so the view is opened with what the card hands on.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class EventLiveJobsTest {

    private Host host;

    @Test
    public void anEventsLiveCardOpensItsRepliesAndAReplySent() {
        Host.useReplies(Host.replies("start"), Host.replies("event-live-and-class-posts"));
        host = new Host(new File("target/host-screens/event-live-and-class-posts-live"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // what the event's card (EvroVexCardVideoView, type 128001) hands on: its stream, group, no cover, message id
        Host.clearJournal();
        host.open(EvroVexLiveActivity.newIntent(main, "http://live.test/room5.flv", "G101", null, "5801"));
        assertTrue(host.await(EvroVexLiveActivity.class) != null);
        // its replies, oldest page first, for that message; no cover given, so the class's console setting is asked
        assertTrue(host.awaitRequest("GET", "/business/streaming/replys/5801"));
        assertEquals("queryType=backward", Host.lastRequest("GET", "/business/streaming/replys/5801").get("query").getAsString());
        assertTrue(host.awaitRequest("GET", "/business/streaming/console/setting/G101"));
        assertTrue("the reply listed", host.awaitText("Clear picture today"));
        host.snapshot("live");

        // an empty reply is refused with its prompt
        host.click(R.id.send_reply);
        assertEquals(host.top().getString(R.string.reply_footer_panel_hint_text), ShadowToast.getTextOfLatestToast());
        assertNull(Host.lastRequest("POST", "/business/streaming/reply/add"));
        // a reply typed and sent: posted for the message, the field cleared, newer replies asked
        host.type((EditText) host.find(R.id.reply_edit), "Thanks, teacher");
        host.click(R.id.send_reply);
        assertTrue(host.awaitRequest("POST", "/business/streaming/reply/add"));
        String body = Host.lastRequest("POST", "/business/streaming/reply/add").get("body").getAsString();
        assertTrue(body, body.contains("Thanks, teacher") && body.contains("5801"));
        assertTrue(host.waitUntil(() -> ((EditText) host.find(R.id.reply_edit)).length() == 0));
        assertTrue(host.waitUntil(() -> Host.journal().stream().anyMatch(r -> "/business/streaming/replys/5801"
                .equals(r.get("path").getAsString()) && r.get("query").getAsString().contains("queryType=now"))));
    }
}
