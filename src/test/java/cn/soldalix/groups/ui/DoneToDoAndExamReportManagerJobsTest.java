package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;

import app.exam.ExamResultDetailFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ChatMessage;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A parent of Class 3A (replies: start, then done-to-do-and-exam-report-manager): a done to-do leaves the group's notices; the exam report asks
// whether its app's manager is the user in the group by number.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class DoneToDoAndExamReportManagerJobsTest {

    @Test
    public void aDoneToDoIsNotListedAsPending() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("done-to-do-and-exam-report-manager"));
        Host host = new Host(new File("target/host-screens/done-to-do-and-exam-report-manager"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("10012");
        app.setName("Notices");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        assertNotNull("in front: " + host.top(), host.await(NotifyList.class));
        assertTrue(host.awaitRequest("GET", "/business/message/query/todolist"));
        final ListView list = host.top().findViewById(R.id.list);
        assertTrue(host.awaitText("Li Lei liked your photo"));
        host.snapshot("notices-done");
        // the pending to-do (7313) heads the list; the done one (status "4", 7314) is not among them
        assertEquals(host.top().getString(R.string.wait_to_do), list.getItemAtPosition(0));
        assertEquals("7313", ((ChatMessage) list.getItemAtPosition(1)).getMsgId());
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            assertTrue(!(item instanceof ChatMessage) || !"7314".equals(((ChatMessage) item).getMsgId()));
        }
    }

    @Test
    public void anExamReportAsksForItsManagerInTheGroupByNumber() {
        Host.useReplies(Host.replies("start"), Host.replies("done-to-do-and-exam-report-manager"));
        Host host = new Host(new File("target/host-screens/done-to-do-and-exam-report-manager"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.open(ExamResultDetailFragment.newIntent(host.top(), "M88", "G101", "1123"));
        assertTrue(host.awaitRequest("GET", "/base/app/admin/101/1123.json"));
        String query = Host.lastRequest("GET", "/base/app/admin/101/1123.json").get("query").getAsString();
        assertTrue(query, query.contains("groupId=G101"));
        assertTrue(host.awaitText("Tom Li"));
        host.snapshot("exam-report");
    }
}
