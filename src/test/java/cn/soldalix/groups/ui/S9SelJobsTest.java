package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.base.SetRemindFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The checkable pickers' rows (select_list_item), a course group's members and the remind picker's title.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S9SelJobsTest {

    @Test
    public void forwardPickerRowsAndCourseGroupMembers() {
        Host.useReplies(Host.replies("start"), Host.replies("s9sel"));
        Host host = new Host(new java.io.File("target/s9sel"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the forward picker lists the other groups, one compact checkable row each
        host.open(NormalActivity.createForwardIntent(host.top(), "5101", "G101", null));
        assertTrue(host.awaitText("Class 3B"));
        TextView name = Host.findText(host.top().getWindow().getDecorView(), "Class 3B");
        View row = name;
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        float dp = host.top().getResources().getDisplayMetrics().density;
        assertTrue("row height " + row.getHeight(), row.getHeight() < 80 * dp);
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(300);
        assertTrue(((android.widget.Checkable) row).isChecked());
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        host.snapshot("s9sel-forward");
        // a course group's members (the search page's avatar opens them by group type)
        host.open(NormalActivity.newGroupMembersIntent(host.top(), "301", "G301", "12"));
        assertTrue(host.awaitRequest("GET", "/base/group/user/G301.json"));
        assertTrue(host.awaitText("Ann Qiu"));
        assertTrue(host.awaitText("Ben Hu"));
        host.snapshot("s9sel-members");
        // an app's remind period picker (its settings' remind row) titled plainly
        host.open(SetRemindFragment.createIntent(host.top(), "1016", "200"));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertEquals("App remind", ((TextView) host.top().findViewById(R.id.title_text)).getText().toString());
    }
}
