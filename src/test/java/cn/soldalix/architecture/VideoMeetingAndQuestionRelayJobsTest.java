package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.architecture.relay.RelayDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A video meeting sent and a question relay answered, each up to its result (replies video-meeting-and-question-relay).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class VideoMeetingAndQuestionRelayJobsTest {

    private Host host;

    @Test
    public void videoMeetingSentFromItsAppList() {
        Activity form = openPlus("Video meetings");
        host.type((EditText) host.find(R.id.video_meeting_name_item).findViewById(R.id.value), "Term plan");
        host.click(R.id.video_meeting_person_item);
        Activity picker = host.top();
        assertNotSame("no member picker", form, picker);
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("text",
                "[{\"id\":9001,\"userId\":\"9001\",\"name\":\"Lin Wei\"}]"));
        picker.finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
        host.click(R.id.video_meeting_start_time_item);
        ((DateHourPicker) host.find(R.id.date_picker)).setDate(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        host.click(R.id.confirm);
        host.type((EditText) host.find(R.id.text), "For parents");
        View cover = host.find(R.id.opacity_view);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            host.click(cover);
        }
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("1293", sent.get("type").getAsString());
        assertEquals("Term plan", sent.get("title").getAsString());
        assertTrue(sent.toString(), sent.toString().contains("9001") && sent.toString().contains("\"start\""));
        assertTrue(host.waitUntil(form::isFinishing));
    }

    @Test
    public void questionRelayAnsweredFromTheGroupsCards() {
        Host.useReplies(Host.replies("start"), Host.replies("video-meeting-and-question-relay"));
        host = new Host(new File("target/host-screens/video-meeting-and-question-relay"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        host.click(row(Host.findText(host.top().getWindow().getDecorView(), "Class 3A")));
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6611") >= 0));
        cards.performItemClick(null, cardAt(cards, "6611"), 0);
        // an unread multiple-choice relay (its msgType 3): its question and options, two picked and sent, then the chain
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/6611"));
        assertTrue(host.awaitText("2\u3001Friday"));
        assertTrue(host.shows("Which day?"));
        host.click(row(Host.findText(host.top().getWindow().getDecorView(), "1\u3001Monday")));
        host.click(row(Host.findText(host.top().getWindow().getDecorView(), "2\u3001Friday")));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/questionnaire/submit/answer"));
        String body = Host.lastRequest("POST", "/business/questionnaire/submit/answer").get("body").getAsString();
        assertTrue(body, body.contains("Friday") && body.contains("Monday"));
        assertTrue(host.waitUntil(() -> fragment() instanceof RelayDetailFragment));
    }

    @Test
    public void questionRelayConfirmedWithNothingPickedLeavesTheFormUsable() {
        Host.useReplies(Host.replies("start"), Host.replies("video-meeting-and-question-relay"));
        host = new Host(new File("target/host-screens/video-meeting-and-question-relay"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        host.click(row(Host.findText(host.top().getWindow().getDecorView(), "Class 3A")));
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6611") >= 0));
        cards.performItemClick(null, cardAt(cards, "6611"), 0);
        assertTrue(host.awaitText("2\u3001Friday"));
        assertTrue(host.waitUntil(() -> host.showingDialog() == null));
        // confirmed with no option picked: nothing is sent, and no "submitting" dialog is left over the form
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        host.settle(1500);
        assertNull(Host.lastRequest("POST", "/business/questionnaire/submit/answer"));
        assertNull("a dialog left over the form", host.showingDialog());
    }

    private static int cardAt(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    /** The list row holding this view. */
    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private Fragment fragment() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Signed in, the app's entry on Class 3A's page (from the home tab), then its list's "+". */
    private Activity openPlus(String title) {
        Host.useReplies(Host.replies("start"), Host.replies("class-apps-devices-and-meetings"), Host.replies("video-meeting-and-question-relay"));
        host = new Host(new File("target/host-screens/video-meeting-and-question-relay"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", title);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        return host.top();
    }
}
