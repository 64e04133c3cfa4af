package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.fragment.ApprovalManagerFragment;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment2;
import cn.soldalix.groups.ui.fragment.CommendPersonsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

// The people of approvals and commendations. A group's approval management (the publish panel's "__manager" entry):
// its default approvers by form, a form's recipients opened from its row. A commendation's people: the "etc." of a commendation card (ResourceMessageHelper.startRecipients, the message
// detail's span tap) opens its "to" people in the people list (CommendPersonsFragment, data type 1). The card itself
// shows no names in this build (MessageViewHolder's card stub is never looked up), so the list is opened by its factory.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11AcPeopleJobsTest {

    @Test
    public void defaultApproversByForm() {
        Host.useReplies(Host.replies("start"), Host.replies("s14panels"), Host.replies("s11ac"));
        Host host = new Host(new java.io.File("target/host-screens/s11ac"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // Class 3A → Apps → Approvals → "+" → the form's apps panel → "Approval setup" (the "__manager" entry, reply set s14panels)
        Activity list = host.openGroupApp("Class 3A", "Approvals");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        host.click(R.id.apps);
        host.tapRow("Approval setup");
        assertTrue(host.waitUntil(() -> ApprovalManagerFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitRequest("GET", "/rest/approve/approveManage.json"));
        host.click(R.id.approval_default_person_item);
        assertTrue(host.waitUntil(() -> ApprovalPersonFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitRequest("GET", "/business/approve/treatDetails.json"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/business/approve/treatDetails.json").get("query").getAsString());
        // a row a form: its one recipient by name, its two approvers counted
        assertTrue(host.awaitText("Leave form"));
        assertTrue(host.shows("Lin Ke"));
        assertTrue(host.shows("Publish notice members 2"));
        host.snapshot("s11ac-default-approvers");
        Host.clearJournal();
        host.click(host.find(R.id.to_item));
        assertTrue(host.waitUntil(() -> ApprovalPersonFragment2.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitRequest("GET", "/business/approve/treatDetails.json"));
        String query = Host.lastRequest("GET", "/business/approve/treatDetails.json").get("query").getAsString();
        assertTrue(query, query.contains("categoryId=31") && query.contains("type=1") && query.contains("groupId=G101"));
        assertTrue(host.awaitText("Work to"));
        assertTrue(host.awaitText("Lin Ke"));
    }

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
