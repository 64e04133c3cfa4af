package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.PublishAutoMessageFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// Jobs of the screens Q–Z left after session 11 (replies: start, s11do-online, s12qz2): an online
// lesson recorded from its day's timetable and published.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12Qz2JobsTest {

    private Host host;

    @Test
    public void onlineLessonRecordedThenPublished() {
        Host.useReplies(Host.replies("start"), Host.replies("s11do-online"), Host.replies("s12qz2"));
        host = new Host(new File("target/s12qz2"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the online lessons app (131501) of Class 3A: its publish button lists the classrooms; a
        // classroom's day lists its lessons; a lesson tapped has its stream pushed for a recording,
        // which the publish page sends with the message
        Activity list = host.open(ToolsMenuNavigator.getInstance(host.top()).buildIntent(SearchMessageFragment.class, null,
                "Online lessons", "Class 3A", "101", "131501", "G101", "2", false));
        host.click(list.findViewById(R.id.title_right_img_btn));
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
