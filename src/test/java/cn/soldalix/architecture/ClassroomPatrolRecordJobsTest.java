package cn.soldalix.architecture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A classroom patrol's record from the class's cards (replies class-apps-devices-and-meetings). Its app list's "+" is refused:
// Utility.checkModuleAvailable does not list 1286.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ClassroomPatrolRecordJobsTest {

    @Test
    public void aPatrolsCardOpensItsRecord() {
        Host.useReplies(Host.replies("start"), Host.replies("class-apps-devices-and-meetings"));
        Host host = new Host(new File("target/host-screens/class-apps-devices-and-meetings"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "5401") >= 0));
        cards.performItemClick(null, cardAt(cards, "5401"), 0);
        // the patrol's classroom, teacher and course asked for by the message, shown above its ratings
        assertTrue(host.awaitRequest("GET", "/business/tourclassroom/detail/5401"));
        assertTrue(host.awaitText(group.getString(R.string.patrol_item_teacher_fmt, "Ms Li")));
        assertTrue(host.shows(group.getString(R.string.patrol_item_course_fmt, "Math")));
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
}
