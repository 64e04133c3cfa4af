package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.QRCodeDetailFragment;
import cn.soldalix.groups.ui.fragment.RemoveGroupMembersFragment;
import cn.soldalix.groups.ui.fragment.SelectReportFragment;
import cn.soldalix.groups.ui.userselect.fragment.MultipleSelectUserFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of the screens Q–Z left after session 9: a class's manager removes members from the class
// chat's members list, opens a member's QR code from her card, and a home visit picks its parents in
// the member picker; a message reported from its detail's menu with a reason picked.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S10QzJobsTest {

    @Test
    public void classMembersRemovedShownAndPicked() {
        Host.useReplies(Host.replies("start"), Host.replies("s10qz"));
        Host host = signIn();
        // the class chat's info (messages tab → Class 3A → its title bar's info button) opens the members from its
        // members row; the stored relation makes the signed-in teacher a manager of the class, so the list ends
        // with the removal row
        host.pressTab("mes");
        assertTrue(host.awaitText("Class 3A"));
        tapListRow(host, "Class 3A");
        assertNotNull("the chat; in front: " + host.top(), host.await(Chat.class));
        Activity chat = host.top();
        host.click(chat.findViewById(R.id.title_right_btn).getVisibility() == View.VISIBLE
                ? R.id.title_right_btn : R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() != chat));
        assertEquals(GroupChatBaseInfoFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        host.click(R.id.member_item);
        host.settle(500);
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        Activity members = host.top();
        String remove = members.getString(R.string.group_members_remove_members);
        final Object[] hit = new Object[2];
        assertTrue(host.waitUntil(() -> findRow(members.getWindow().getDecorView(), remove, hit)));
        AbsListView list = (AbsListView) hit[0];
        View footer = list.getAdapter().getView((Integer) hit[1], null, list);
        host.click(footer.getId() == R.id.item ? footer : footer.findViewById(R.id.item));
        host.settle(300);
        assertEquals(RemoveGroupMembersFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        Activity picker = host.top();
        assertTrue(host.awaitText("Mr Qian"));
        // nothing ticked: refused with its prompt, nothing sent
        String ask = picker.getString(R.string.group_members_delete_batch_confirm_msg);
        host.click(R.id.title_right_btn);
        assertTrue(host.shows(picker.getString(R.string.group_members_err_delete_empty_select)));
        assertTrue(host.showingDialog() == null
                || Host.findText(host.showingDialog().getWindow().getDecorView(), ask) == null);
        tapListRow(host, "Ms Zhao");
        assertEquals(picker.getString(R.string.ok_with_count, 1),
                ((TextView) picker.findViewById(R.id.title_right_btn)).getText().toString());
        host.snapshot("s10qz-remove");
        host.click(R.id.title_right_btn);
        Dialog confirm = host.showingDialog();
        assertNotNull("asked to confirm", confirm);
        assertNotNull(Host.findText(confirm.getWindow().getDecorView(), ask));
        assertNull(Host.lastRequest("POST", "/base/group/relation.json"));
        host.answerDialog(true);
        assertTrue(host.awaitRequest("POST", "/base/group/relation.json"));
        JsonArray relations = new JsonParser().parse(Host.lastRequest("POST", "/base/group/relation.json")
                .get("body").getAsString()).getAsJsonObject().getAsJsonArray("relations");
        assertEquals(relations.toString(), 1, relations.size());
        JsonObject relation = relations.get(0).getAsJsonObject();
        assertEquals(7002, relation.get("id").getAsInt());
        assertEquals("d", relation.get("status").getAsString());
        assertTrue("back on the members once removed", host.waitUntil(() -> host.top() == members));
        // a member's card (her row tapped) opens the QR code of her record in the class
        tapListRow(host, "Mr Qian");
        assertEquals(PersonInfoFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        host.click(R.id.qr_code_view);
        assertEquals(QRCodeDetailFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("QR-9102", host.top().getIntent().getStringExtra("extra_qrcode"));
        assertTrue(host.awaitText("Mr Qian"));
        host.snapshot("s10qz-qrcode");
        // a home visit (1260, from its app's "+") picks the parents it visits in the member picker (its
        // roles name the lists left out)
        Activity form = host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A",
                "2", "1260"));
        host.click(R.id.home_visit_taget);
        host.settle(300);
        assertEquals(MultipleSelectUserFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/business/seating/list/user/G101"));
        assertTrue(host.awaitText("Amy Sun"));
        View amy = Host.findText(host.top().getWindow().getDecorView(), "Amy Sun");
        while (!amy.isClickable()) {
            amy = (View) amy.getParent();
        }
        host.click(amy);
        host.snapshot("s10qz-visit-pick");
        host.click(R.id.title_right_img_btn);
        assertTrue("back on the form once picked", host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText(form.getString(R.string.select_taget_fmt, 1)));
    }

    @Test
    public void messageReportedFromItsDetail() {
        Host.useReplies(Host.replies("start"), Host.replies("s10qz"));
        Host host = signIn();
        // a notice tapped among the group's cards (home tab → Class 3A) opens its detail; its menu reports it
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapListRow(host, "Sports day on Friday");
        Activity detail = host.await(ViewOfficalAccountMessage.class);
        assertNotNull(detail);
        assertTrue(host.awaitText("Sports day on Friday"));
        host.click(R.id.more);
        Dialog menu = host.showingDialog();
        assertNotNull("a menu is shown", menu);
        View item = Host.findText(menu.getWindow().getDecorView(), detail.getString(R.string.report));
        assertNotNull(item);
        host.click(item);
        host.settle(300);
        assertEquals(SelectReportFragment.class.getName(),
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Rude words"));
        host.snapshot("s10qz-report");
        tapListRow(host, "Rude words");
        assertTrue(host.awaitRequest("POST", "/rest/complain/new.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/rest/complain/new.json")
                .get("body").getAsString()).getAsJsonObject();
        assertEquals(sent.toString(), "5101", sent.get("msgId").getAsString());
        assertEquals(sent.toString(), "Rude words", sent.get("complainReason").getAsString());
        assertEquals(sent.toString(), "4", sent.get("complainType").getAsString());
        assertEquals(sent.toString(), "1", sent.get("msgType").getAsString());
        assertTrue("back on the detail once reported", host.waitUntil(() -> host.top() == detail));
    }

    /** Taps the row of the screen's list whose view holds the text (its rows as the adapter binds them). */
    private static void tapListRow(Host host, String text) {
        final Object[] hit = new Object[2];
        assertTrue(text, host.waitUntil(() -> findRow(host.top().getWindow().getDecorView(), text, hit)));
        AbsListView list = (AbsListView) hit[0];
        int position = (Integer) hit[1];
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle(300);
    }

    private static boolean findRow(View root, String text, Object[] hit) {
        if (root instanceof AbsListView && ((AbsListView) root).getAdapter() != null) {
            AbsListView list = (AbsListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (holds(list.getAdapter().getView(i, null, list), text)) {
                    hit[0] = list;
                    hit[1] = i;
                    return true;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (findRow(((ViewGroup) root).getChildAt(i), text, hit)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean holds(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Host signIn() {
        Host host = new Host(new java.io.File("target/s10qz"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
