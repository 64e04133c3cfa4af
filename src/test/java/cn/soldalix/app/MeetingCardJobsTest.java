package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.meeting.MeetingDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewMessage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A meeting (1040) its publisher sees on the meetings app's list: the card's sign-in detail button opens the
// meeting's sign-in detail with its report tabs (replies: start, then meeting-card); the card itself tapped shows
// the meeting's message with its room and times (replies: start, meeting-card, meeting-card-times).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MeetingCardJobsTest {

    @Test
    public void signInDetailOpensFromTheMeetingsCard() {
        Host.useReplies(Host.replies("start"), Host.replies("meeting-card"));
        final Host host = new Host(new File("target/host-screens/meeting-card"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // home → Class 3A → Apps → Staff meetings: the meeting 9001 (the signed-in user) published, with its button
        Activity list = host.openGroupApp("Class 3A", "Staff meetings");
        final View screen = list.getWindow().getDecorView();
        final String detail = main.getString(R.string.meeting_sign_in_detail);
        assertTrue("no sign-in detail on the meeting's card",
                host.waitUntil(() -> Host.findText(screen, "Sports day planning") != null && button(screen, detail) != null));
        host.click(button(screen, detail));
        assertTrue("in front: " + inFront(host), host.waitUntil(() -> MeetingDetailFragment.class.getName().equals(inFront(host))));
        // the meeting's own sign-in report: its tabs asked for this meeting, and shown
        assertTrue(host.awaitRequest("GET", "/report/business/tab/1040/G101.json"));
        assertEquals("msgId=6311", Host.lastRequest("GET", "/report/business/tab/1040/G101.json").get("query").getAsString());
        assertTrue(host.awaitText("Not arrived"));
    }

    @Test
    public void meetingsOpenForAMemberOfAClassWithoutSchool() {
        Host.useReplies(Host.replies("start"), Host.replies("meeting-card"), Host.replies("meeting-list"));
        final Host host = new Host(new File("target/host-screens/meeting-list"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A (no school above it) → Apps → Meetings, an app not open to all: the class is asked
        // whether the member manages it, then the meetings list opens
        Activity list = host.openGroupApp("Class 3A", "Meetings");
        assertTrue(host.awaitRequest("GET", "/base/app/admin/101/1040.json"));
        assertTrue("in front: " + list, host.awaitText("Sports day planning"));
    }

    @Test
    public void meetingsOfASchoolAskForItsManagersAtTheSchoolLevel() {
        Host.useReplies(Host.replies("start"), Host.replies("meeting-list-school"));
        final Host host = new Host(new File("target/host-screens/meeting-list-school"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Elm school → Apps → Meetings, an app not open to all: its managers are asked for without a group
        host.openGroupApp("Elm school", "Meetings");
        assertTrue(host.awaitRequest("GET", "/base/app/admin/103/1040.json"));
        String query = Host.lastRequest("GET", "/base/app/admin/103/1040.json").get("query").getAsString();
        assertFalse(query, query.contains("groupId"));
    }

    @Test
    public void meetingCardTappedShowsItsTimesAndRoom() {
        Host.useReplies(Host.replies("start"), Host.replies("meeting-card"), Host.replies("meeting-card-times"));
        final Host host = new Host(new File("target/host-screens/meeting-card-times"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A → Apps → Staff meetings: the meeting's card tapped opens its message
        host.openGroupApp("Class 3A", "Staff meetings");
        host.tapRow("Bring the timetable");
        assertNotNull("in front: " + host.top(), host.await(ViewMessage.class));
        // the meeting's room and times, as its reply gave them
        assertTrue(host.awaitText(host.top().getString(R.string.meeting_address_fmt, "Room 204")));
        TextView times = (TextView) host.find(R.id.meeting_time);
        assertTrue(String.valueOf(times.getText()), times.isShown() && times.getText().toString().contains("2027-01-05"));
    }

    private static String inFront(Host host) {
        return host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT);
    }

    /** The shown text view with this text under root that has a click listener, or null. */
    private static View button(View root, String text) {
        if (root instanceof TextView && root.isShown() && root.hasOnClickListeners()
                && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = button(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
