package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.view.MessageAudiosView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// A group message's voice clip: its media (no msgId of its own, a server fileId) is stored under the message and
// shown in the message's page with the file's address (replies: start, voice-clip).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class VoiceClipJobsTest {

    @Test
    public void aGroupMessagesVoiceClipShowsWithItsFile() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("voice-clip"));
        Host host = new Host(new File("target/host-screens/voice-clip"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // a group's message opened by its id (as a notice of it opens it): not on the device, it is fetched
        host.open(ViewMessage.newIntent(main, "101", "G101", "2", "Class 3A", "5021"));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/5021.json"));
        assertNotNull(host.await(ViewMessage.class));
        assertTrue(host.awaitText("Listen to the poem"));
        assertTrue(host.waitUntil(() -> clip(host.top().getWindow().getDecorView()) != null));
        View clip = clip(host.top().getWindow().getDecorView());
        host.snapshot("clip");
        assertEquals("A1", ((ContentQueries.Attachment) clip.getTag(R.id.tag_obj)).getRemoteUri());
    }

    // the clip's bubble: a shown row's view that carries an attachment, inside the message's audio column
    private static View clip(View v) {
        if (v instanceof MessageAudiosView && v.isShown() && ((ViewGroup) v).getChildCount() > 0) {
            return ((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(0);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clip(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
