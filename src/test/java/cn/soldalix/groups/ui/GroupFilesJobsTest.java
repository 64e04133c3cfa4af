package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A group's files (its "Files" app entry): the files its messages carry, listed by their names.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class GroupFilesJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("group-files"));
        host = new Host(new File("target/host-screens/group-files"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aGroupsFilesListedByTheirNames() {
        // home → Class 3A → Apps → Files: the group's file messages, each row naming its file
        host.openGroupApp("Class 3A", "Files");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertTrue(host.awaitText("reading-list.pdf"));
        assertFalse(host.shows("Here is what we read this term"));
    }
}
