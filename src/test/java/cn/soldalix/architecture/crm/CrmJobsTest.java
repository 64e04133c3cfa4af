package cn.soldalix.architecture.crm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.soldalix.architecture.crm.authorize.PublishAuthorizeFragment;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// CRM: the client list of workspace app 1046 asked for by its group and shown from the reply, a
// refused list's message; the app list's 1266 publish opens the client authorization form.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class CrmJobsTest {

    @Test
    public void clientListAndAuthorizationOpenAsTheirCallersOpenThem() {
        Host.useReplies(Host.replies("start"), Host.replies("crm-client-list"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context c = RuntimeEnvironment.getApplication();
        // ToolsMenuNavigator's 1046 entry: (groupId, groupNumber, groupName, userRole)
        host.open(NormalActivity.newCustomerListIntent(c, "101", "G101", "Class 3A", "2"));
        assertTrue("list asked for", host.awaitRequest("GET", "/rest/crm/query/client/list/G101.json"));
        assertTrue("client shown", host.awaitText("Acme School"));

        host.open(NormalActivity.newCustomerListIntent(c, "102", "G102", "Class 3B", "2"));
        assertTrue(host.awaitRequest("GET", "/rest/crm/query/client/list/G102.json"));
        assertTrue("refusal shown", host.waitUntil(() -> host.shows("No client rights")));

        // SearchMessageFragment's 1266 publish
        host.open(PublishAuthorizeFragment.newIntent(c, "G101", "101", "Class 3A"));
        assertTrue(host.waitUntil(() -> ((NormalActivity) host.top()).getSupportFragmentManager().getFragments()
                .stream().anyMatch(f -> f instanceof PublishAuthorizeFragment)));
    }
}
