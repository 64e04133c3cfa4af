package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.AnswerResultFragment;
import cn.soldalix.groups.ui.fragment.DictationAnswerFragment;
import cn.soldalix.groups.ui.fragment.EditGroupApplyFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs opened by a signed-in member of Class 3A (replies: start,
// then dictation-members-and-join-applications) the way their callers open them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class DictationMembersAndJoinApplicationsJobsTest {

    @Test
    public void dictationAnswered() {
        Host host = signIn();
        // an unread dictation (1208) among the group's cards, tapped: its answer sheet from the message
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        tapCard(host, "7208");
        assertEquals(DictationAnswerFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.shows("Dictation praxis 1 2"));
        host.snapshot("dictation-members-and-join-applications-dictation");
        // nothing typed yet: going back leaves the sheet without asking; tapped again, it opens afresh
        android.app.Activity sheet = host.top();
        host.click(R.id.title_left_img_btn);
        assertTrue("left without asking", sheet.isFinishing());
        tapCard(host, "7208");
        // each word typed on its page, then sent as the sheet's answer (120801) under the dictation
        host.type((EditText) host.find(R.id.text), "cat");
        // sent with a word left out, the sheet asks first; going back sends nothing
        host.click(R.id.title_right_img_btn);
        assertNotNull(Host.findText(host.showingDialog().getWindow().getDecorView(), "Praxis confirm"));
        assertTrue(host.answerDialog(false));
        assertTrue(Host.lastRequest("POST", "/business/message/add") == null);
        host.click(R.id.next);
        assertTrue(host.shows("Dictation praxis 2 2"));
        host.type((EditText) host.find(R.id.text), "dog");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertTrue(body, body.contains("120801") && body.contains("\\\"content\\\":\\\"cat\\\"")
                && body.contains("\\\"id\\\":820") && body.contains("\"parentId\":7208"));
        assertTrue(host.waitUntil(() -> AnswerResultFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
    }

    @Test
    public void memberAddedDirectly() {
        Host host = signIn();
        // the group page's "add members" entry: one person typed in, as a teacher
        host.open(NormalActivity.createAddMembersIntent(host.top(), "101", "G101", "Class 3A", "2", null));
        android.app.Activity add = host.top();
        host.click(R.id.title_right_img_btn);
        assertTrue("no identity: refused", host.shows("Add members entry") && Host.lastRequest("POST", "/base/group/relation.json") == null);
        host.click(R.id.identity_view);
        assertTrue(host.shows("Identity teacher"));
        ListView identities = listIn(host.top().getWindow().getDecorView());
        identities.performItemClick(null, 0, 0);
        host.settle(300);
        assertEquals(add, host.top());
        host.type((EditText) host.find(R.id.nick_name), "Zhao Min");
        host.type((EditText) host.find(R.id.mobile_num), "13900000007");
        host.snapshot("dictation-members-and-join-applications-add-member");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/relation.json"));
        String body = Host.lastRequest("POST", "/base/group/relation.json").get("body").getAsString();
        assertTrue(body, body.contains("Zhao Min") && body.contains("13900000007") && body.contains("G101"));
        assertTrue("added: the screen closes", host.waitUntil(() -> add.isFinishing()));
    }

    @Test
    public void joinApplicationsAudited() {
        Host.useReplies(Host.replies("start"), Host.replies("dictation-members-and-join-applications"), Host.replies("class-apps-meetings-courses-and-notices"), Host.replies("dictation-members-and-join-applications-to-dos"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a join application among the group's notices (its notices app), opened by its manager: agreed with a note
        host.openGroupApp("Class 3A", "Notices");
        host.tapRow("applied to join");
        assertTrue(host.waitUntil(() -> EditGroupApplyFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        android.app.Activity audit = host.top();
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Welcome to 3A");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/audit/join.json"));
        String body = Host.lastRequest("POST", "/base/group/audit/join.json").get("body").getAsString();
        assertTrue(body, body.contains("\"userId\":\"9003\"") && body.contains("\"groupId\":\"G101\"")
                && body.contains("\"isAudit\":1") && body.contains("Welcome to 3A"));
        assertTrue("agreed: the audit closes", host.waitUntil(() -> audit.isFinishing()));
        // a semi-open group's application (its notice "semiOpenApply"): the server's refusal is shown, the note kept
        host.open(NormalActivity.newSemiOpenApplyIntent(host.top(), "G101", "9004", true));
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Seats?");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/audit/join/semiOpen"));
        body = Host.lastRequest("POST", "/base/group/audit/join/semiOpen").get("body").getAsString();
        assertTrue(body, body.contains("\"userId\":\"9004\"") && !body.contains("9001"));
        assertTrue(host.awaitText("The group is full"));
        host.snapshot("dictation-members-and-join-applications-audit");
        assertEquals("Seats?", ((CountEditTextView) host.find(R.id.edit)).getEditText().getText().toString());
    }

    private static ListView listIn(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static void tapCard(Host host, String msgId) {
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        final ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        final int[] card = {-1};
        assertTrue(host.waitUntil(() -> {
            for (int p = 0; p < cards.getCount(); p++) {
                Object item = cards.getItemAtPosition(p);
                if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                    card[0] = p;
                }
            }
            return card[0] >= 0;
        }));
        cards.performItemClick(null, card[0], 0);
        host.settle(500);
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("dictation-members-and-join-applications"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
