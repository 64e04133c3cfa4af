package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.GroupInvitationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A class open to invitations shows its number on the class chat's info; the number row tapped opens
// the invitation of that class.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class GroupNumberInvitationJobsTest {

    @Test
    public void groupNumberOpensInvitation() {
        Host.useReplies(Host.replies("start"), Host.replies("group-number-invitation"));
        Host host = new Host(new java.io.File("target/group-number-invitation"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        // the class chat's info (its title bar's info button)
        host.open(GroupChatBaseInfoFragment.newIntent(host.top(), "G101", "Class 3A", "2"));
        assertTrue(host.awaitText("G101"));
        View row = host.find(R.id.group_number_view);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue("the number row is a row one can tap", row.getHeight() > 1);
        host.snapshot("group-number-invitation-number");
        host.click(row);
        host.settle(300);
        assertEquals(GroupInvitationFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
    }
}
