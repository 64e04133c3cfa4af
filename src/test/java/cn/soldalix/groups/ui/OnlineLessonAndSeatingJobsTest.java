package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.PublishAutoMessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// start, online-lesson-and-seating; online-lessons-timetable): an online
// lesson recorded from its day's timetable and published; a student seated on the seating chart.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class OnlineLessonAndSeatingJobsTest {

    private Host host;

    @Test
    public void onlineLessonRecordedThenPublished() {
        Host.useReplies(Host.replies("start"), Host.replies("online-lessons-timetable"), Host.replies("online-lesson-and-seating"));
        host = new Host(new File("target/online-lesson-and-seating"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the online lessons app (131501) of Class 3A: its publish button lists the classrooms; a
        // classroom's day lists its lessons; a lesson tapped has its stream pushed for a recording,
        // which the publish page sends with the message (home tab → Class 3A → Apps)
        Activity list = host.openGroupApp("Class 3A", "Online lessons");
        host.click(list.findViewById(R.id.title_right_img_btn));
        // the classrooms' screen is titled in its title bar
        assertTrue(host.waitUntil(() -> list.getString(R.string.online_course_title)
                .equals(String.valueOf(((TextView) host.find(R.id.title_text)).getText()))));
        tapRow("Room 204 Physics");
        tapRow("2026-12-17");
        assertTrue(host.awaitRequest("GET", "/business/tourclassroom/newtour/timetable/101/1315"));
        assertEquals("date=2026-12-17", Host.lastRequest("GET", "/business/tourclassroom/newtour/timetable/101/1315")
                .get("query").getAsString());
        Host.clearJournal();
        tapRow("Mr Zhou,Class 3A");
        assertTrue(host.awaitRequest("POST", "/business/tourclassroom/notify/pushStream"));
        assertEquals("{\"id\":88,\"startTime\":\"2026-12-17 08:00:00\",\"placeId\":5,\"endTime\":\"2026-12-17 08:45:00\",\"appType\":\"1315\"}",
                Host.lastRequest("POST", "/business/tourclassroom/notify/pushStream").get("body").getAsString());
        assertTrue(host.waitUntil(() -> PublishAutoMessageFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        host.type((EditText) host.find(R.id.text), "Physics, lesson 3");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertTrue(sent, sent.contains("Physics, lesson 3") && sent.contains("live/88.m3u8") && sent.contains("3001"));
    }

    @Test
    public void studentSeatedOnAnEmptySeat() {
        Host.useReplies(Host.replies("start"), Host.replies("online-lesson-and-seating"));
        host = new Host(new File("target/online-lesson-and-seating"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the students entry (10003) of Class 3A's apps (home tab → Class 3A → Apps): the seat tab shows
        // the seating chart; an empty seat tapped lists the students not seated, and the one picked is seated there
        host.openGroupApp("Class 3A", "Students");
        assertTrue(host.awaitRequest("GET", "/business/seating/list/user/G101"));
        assertTrue(host.awaitText("Wang Fang"));
        host.click(R.id.rb_seat);
        RecyclerView seats = (RecyclerView) host.find(R.id.seat_view);
        assertEquals(4, seats.getChildCount());
        assertNotNull(Host.findText(seats.getChildAt(1), "Tom Lin"));
        Activity chart = host.top();
        host.click(seats.getChildAt(2));
        assertTrue(host.awaitRequest("GET", "/base/group/user/children/G101.json"));
        assertTrue(host.awaitText("Amy Lin"));
        assertFalse("already seated", host.shows("Wang Fang"));
        tapRow("Amy Lin");
        assertTrue(host.awaitRequest("POST", "/rest/seating/add.json"));
        assertEquals("{\"seatTable\":{\"groupId\":\"G101\",\"rowIndex\":2,\"columnIndex\":2,\"seatings\":"
                + "[{\"userId\":\"9103\",\"horizontal\":2,\"vertical\":1,\"status\":\"1\"}]},\"code\":0}",
                Host.lastRequest("POST", "/rest/seating/add.json").get("body").getAsString());
        assertTrue(host.waitUntil(() -> host.top() == chart && Host.findText(seats.getChildAt(2), "Amy Lin") != null));
    }

    /** Taps the list row that shows this text. */
    private void tapRow(String text) {
        assertTrue(text, host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        host.click(v);
    }
}
