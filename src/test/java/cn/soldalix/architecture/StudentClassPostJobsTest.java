package cn.soldalix.architecture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;

import cn.soldalix.architecture.student_records.SelectStudenPositionFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.StudentRecordFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A student's class posts set from her record (members app → her card → record → class post row), as a signed-in
// teacher of Class 3A (replies: start, student-record for the class and the student, then event-live-and-class-posts for the school's posts).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class StudentClassPostJobsTest {

    private Host host;

    @Test
    public void aStudentsClassPostPickedAndSavedFromHerRecord() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("student-record"), Host.replies("event-live-and-class-posts"));
        host = new Host(new File("target/host-screens/event-live-and-class-posts-record"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the class's member list among Class 3A's apps (from the home tab), a student, her record
        host.openGroupApp("Class 3A", "Member list");
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        tapListRow("Xiao Ming");
        assertTrue(host.waitUntil(() -> screen() instanceof PersonInfoFragment));
        host.click(R.id.record_layout);
        assertTrue(host.waitUntil(() -> screen() instanceof StudentRecordFragment));
        assertTrue(host.awaitRequest("GET", "/base/user/9201.json"));
        final FragmentActivity record = (FragmentActivity) host.top();

        // the class post row: the school's posts listed to pick from
        host.click(R.id.class_job_layout);
        assertTrue(host.waitUntil(() -> screen() instanceof SelectStudenPositionFragment));
        assertTrue(host.awaitRequest("GET", "/base/school/positions"));
        assertTrue("the posts listed", host.awaitText("Class monitor") && host.shows("Study leader"));
        host.snapshot("posts");

        // none ticked: OK is refused with its prompt and nothing is sent
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows("Input what Student class job"));
        host.settle(500);
        assertNull(Host.lastRequest("POST", "/base/user/add.json"));

        // one ticked, then OK: her class post is saved as new, and the picker closes
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class monitor");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        host.click(R.id.title_right_img_btn);
        assertTrue("sent", host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("9201") && body.contains("classPost") && body.contains("Class monitor")
                && !body.contains("Study leader"));
        assertTrue("the picker closes once saved", host.waitUntil(() -> host.top() == record));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void tapListRow(final String name) {
        final int[] found = {-1};
        host.waitUntil(() -> {
            AbsListView list = listIn(host.top().getWindow().getDecorView());
            for (int i = 0; list != null && i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                try {
                    if (item != null && name.equals(item.getClass().getMethod("getName").invoke(item))) {
                        found[0] = i;
                        return true;
                    }
                } catch (ReflectiveOperationException e) {
                    // a row without a name
                }
            }
            return false;
        });
        assertTrue("no row " + name, found[0] >= 0);
        AbsListView list = listIn(host.top().getWindow().getDecorView());
        list.performItemClick(null, found[0], list.getItemIdAtPosition(found[0]));
        host.settle(500);
    }

    private static AbsListView listIn(View v) {
        if (v instanceof AbsListView && v.isShown()) {
            return (AbsListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AbsListView found = listIn(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
