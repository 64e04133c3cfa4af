package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment D–O as a signed-in parent of Class 3A (replies: start, then do-groups).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class FragmentsDOJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("do-groups"));
        host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void groupNoticesAskTheServer() {
        // The group page's notices, as CardMessageListFragment opens them.
        host.open(NotifyList.putShowOnlyNew(NotifyList.createIntent(host.top(), "101", "G101", "Class 3A", "2"), true));
        assertTrue(host.awaitRequest("GET", "/business/message/query/todolist"));
        String query = Host.lastRequest("GET", "/business/message/query/todolist").get("query").getAsString();
        assertTrue(query, query.contains("groupId=G101"));
        assertNotNull("the notices stay open; in front: " + host.top(), host.await(NotifyList.class));

    }
}
