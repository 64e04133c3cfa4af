package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

// A recitation (1067) on its app's list in Class 3A: its card tapped shows the recitation's message with its recorded
// audio to play (replies: start, recitation-card).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class RecitationCardJobsTest {

    @Test
    public void recitationCardTappedShowsItsRecording() {
        Host.useReplies(Host.replies("start"), Host.replies("recitation-card"));
        Host host = new Host(new File("target/host-screens/recitation-card"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A → Apps → Recitations: the recitation's card tapped
        host.openGroupApp("Class 3A", "Recitations");
        host.tapRow("Read the spring poem aloud");
        assertNotNull("in front: " + host.top(), host.await(ViewMessage.class));
        assertTrue(host.awaitText("Read the spring poem aloud"));
        // the recording's bubble, carrying its file
        assertTrue(host.waitUntil(() -> clip(host.top().getWindow().getDecorView()) != null));
        View clip = clip(host.top().getWindow().getDecorView());
        assertEquals("R1", ((ContentQueries.Attachment) clip.getTag(R.id.tag_obj)).getRemoteUri());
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
