package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.DictationAnswerFragment;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.groups.ui.fragment.VoiceAnswerFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// A read-aloud answer sheet's factory opening the screen their keys are read by, reached by a signed-in member of
// Class 3A (replies: start, then read-aloud-answer-sheet) the way their callers open them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ReadAloudAnswerSheetJobsTest {

    @Test
    public void readAloudAnswerSheetsNextStepReadsItAloud() {
        Host.useReplies(Host.replies("start"), Host.replies("read-aloud-answer-sheet"));
        Host host = new Host(new File("target/host-screens/read-aloud-answer-sheet"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // an unread read-aloud activity (1208, activity type 2) tapped: its answer sheet, with a next step
        host.open(NormalActivity.newGroupIntent(host.top(), "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        final ListView cards = ((MessageListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .getFragments().get(0)).getListView();
        final int[] card = {-1};
        assertTrue(host.waitUntil(() -> {
            for (int p = 0; p < cards.getCount(); p++) {
                Object item = cards.getItemAtPosition(p);
                if (item instanceof MessageItem && "7209".equals(((MessageItem) item).getMessageId())) {
                    card[0] = p;
                }
            }
            return card[0] >= 0;
        }));
        cards.performItemClick(null, card[0], 0);
        host.settle(500);
        assertEquals(DictationAnswerFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        host.click(R.id.title_right_btn);
        host.settle(500);
        // the next step reads the activity's text aloud: the voice answer screen, with the message's text
        assertEquals(VoiceAnswerFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("7209", host.top().getIntent().getStringExtra("msg_id"));
        assertTrue(host.shows("Action start voice"));
        assertTrue(host.waitUntil(() -> host.shows("Spring comes early")));
        host.snapshot("read-aloud");
        // recording starts an evaluation; the stand-in engine fails it, which offers recording again
        host.click(R.id.press_to_record);
        assertEquals("Action start voice", ShadowToast.getTextOfLatestToast());
        assertEquals("Action start voice btn", ((TextView) host.find(R.id.record_text)).getText().toString());
    }
}
