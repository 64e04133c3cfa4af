package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.fragment.CommendPersonsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

// A commendation's people: the "etc." of a commendation card (ResourceMessageHelper.startRecipients, the message
// detail's span tap) opens its "to" people in the people list (CommendPersonsFragment, data type 1). The card itself
// shows no names in this build (MessageViewHolder's card stub is never looked up), so the list is opened by its factory.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11AcMessageJobsTest {

    @Test
    public void commendedStudentsListed() {
        Host.useReplies(Host.replies("start"), Host.replies("s11ac"));
        Host host = new Host(new java.io.File("target/host-screens/s11ac"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        ArrayList<MessageDetail.ApprovalItem> to = new ArrayList<>();
        for (String name : new String[]{"Li Lei", "Han Meimei", "Wang Fang"}) {
            MessageDetail.ApprovalItem item = new MessageDetail.ApprovalItem();
            item.setPersonId(String.valueOf(500 + to.size()));
            item.setPersonName(name);
            item.setType("to");
            to.add(item);
        }
        host.open(NormalActivity.newRecipientsIntent(host.top(), to, "Well done"));
        assertEquals(CommendPersonsFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue("the list stays open", !host.top().isFinishing());
        for (String name : new String[]{"Li Lei", "Han Meimei", "Wang Fang"}) {
            assertTrue(name, host.awaitText(name));
        }
        host.snapshot("s11ac-commended");
    }
}
