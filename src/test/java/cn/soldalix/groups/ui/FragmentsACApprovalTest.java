package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.ApprovalSummaryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Approval setup: a group's approval summaries, as the publish panel's "__manager" entry opens them,
// and a summary opened from its row.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class FragmentsACApprovalTest {

    @Test
    public void approvalSummariesShowAndOpen() {
        Host.useReplies(Host.replies("start"), Host.replies("ac-approval"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Activity manager = host.open(NormalActivity.createAppManagerIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("GET", "/rest/approve/approveManage.json"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/rest/approve/approveManage.json").get("query").getAsString());
        ViewGroup rows = (ViewGroup) manager.findViewById(R.id.root_view);
        assertTrue("a row a summary", host.waitUntil(() -> rows.getChildCount() == 2));
        View byForm = rows.getChildAt(1);
        assertEquals("By form", ((TextView) byForm.findViewById(R.id.key)).getText().toString());
        assertEquals("2", ((TextView) byForm.findViewById(R.id.value)).getText().toString());

        host.click(byForm.findViewById(R.id.item));
        Activity summary = host.top();
        assertTrue(((FragmentActivity) summary).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof ApprovalSummaryFragment);
        assertTrue("the summary's title shows", host.awaitText("By form"));
    }
}
