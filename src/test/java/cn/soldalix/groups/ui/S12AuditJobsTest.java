package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// Parts earlier sessions left unjoined, re-judged: a group page's search entry (replies: start, s12audit).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12AuditJobsTest {

    @Test
    public void aGroupPagesSearchEntryOpensItsAppsSummedUp() {
        Host.useReplies(Host.replies("start"), Host.replies("s12audit"));
        Host host = new Host(new File("target/host-screens/s12audit"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        Host.clearJournal();
        host.click(group.findViewById(R.id.search_entry_wrapper));
        assertTrue(host.awaitRequest("GET", "/report/business/app/summarys"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/report/business/app/summarys").get("query").getAsString());
        assertTrue(host.awaitText("Homework"));
        assertTrue(host.shows("Notices") && host.shows("Signed"));
    }
}
