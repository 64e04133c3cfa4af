package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.EditGroupNickNameFragment;
import cn.soldalix.groups.ui.fragment.EditTeacherCourseFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.QRCodeDetailFragment;
import cn.soldalix.groups.ui.fragment.RemoveGroupMembersFragment;
import cn.soldalix.groups.ui.fragment.SelectReportFragment;
import cn.soldalix.groups.ui.userselect.fragment.MultipleSelectUserFragment;
import cn.soldalix.groups.ui.view.CountEditTextTipView;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

// Jobs as a signed-in teacher who manages Class 3A (replies: start, then class-members-and-managers): a member's
// card (its labelled header rows, nickname, head teacher, teacher courses, removal) and the class's managers (compact tiles
// ). (A form sent with a picked photo: LeaveNoticePhotoJobsTest.)
//
// a class's manager removes members from the class
// chat's members list, opens a member's QR code from her card, and a home visit picks its parents in
// the member picker; a message reported from its detail's menu with a reason picked; a person's memo name
// sent for her, which the server refuses.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ClassMembersAndManagersJobsTest {
    @Test
    public void classMembersAndManagersManaged() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null); // the navigator keeps the first application context it is given
        Host.useReplies(Host.replies("start"), Host.replies("class-members-and-managers"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the group's members app (as its entry on the group page opens it); the signed-in teacher manages the class
        for (int round = 0; round < 2; round++) {
            ContentQueries.GroupApp app = new ContentQueries.GroupApp();
            app.setType("10001");
            app.setName("Members");
            ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                    "Class 3A", "9001", false, "token-9001", null, null);
            host.settle(500);
            assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
            AbsListView list = (AbsListView) host.find(R.id.list);
            int row = rowNamed(host, list, "Ms Zhao");
            assertTrue("Ms Zhao listed", row >= 0);
            list.performItemClick(null, row, list.getItemIdAtPosition(row));
            host.settle(500);
            final Activity card = host.top();
            assertEquals(PersonInfoFragment.class.getName(), card.getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
            assertTrue(host.awaitText("Teacher info"));
            if (round == 0) {
                // each shown row of the card's header carries its label beside its value
                View header = host.find(R.id.person_header_view);
                assertTrue(((TextView) header.findViewById(R.id.nick_name)).getText().toString().contains("Ms Zhao"));
                assertTrue(host.shows(host.top().getString(R.string.info_group_nick_name)));
                int labels = assertLabelled(header);
                assertTrue("labelled rows: " + labels, labels >= 3);
                assertNull("no stray answer box on the card", host.top().findViewById(R.id.answer_text));
            }
            host.click(R.id.title_right_img_btn);
            assertTrue(host.shows("Setting class teacher") && host.shows("Remove class"));
            if (round == 0) {
                host.snapshot("class-members-and-managers-member-menu");
                host.answerDialog(false);
                // her nickname in the class, edited from her card: sent for her relation in this group
                host.click(R.id.nick_name_layout);
                assertEquals(EditGroupNickNameFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
                host.type(((CountEditTextTipView) host.find(R.id.edit)).getEditText(), "Zhao Li");
                host.click(R.id.title_right_img_btn);
                assertTrue(host.awaitRequest("POST", "/base/group/user.json"));
                JsonObject user = new JsonParser().parse(Host.lastRequest("POST", "/base/group/user.json").get("body")
                        .getAsString()).getAsJsonObject().getAsJsonArray("userInfos").get(0).getAsJsonObject();
                assertEquals(user.toString(), "Zhao Li", user.get("name").getAsString());
                assertEquals(user.toString(), "G101", user.get("groupId").getAsString());
                assertEquals("9101", user.get("userId").getAsString());
                assertTrue("back on her card", host.waitUntil(() -> host.top() == card));
                host.click(R.id.title_right_img_btn);
            }
            Host.clearJournal();
            View option = Host.findText(host.showingDialog().getWindow().getDecorView(),
                    round == 0 ? "Setting class teacher" : "Remove class");
            while (!option.isClickable()) {
                option = (View) option.getParent();
            }
            host.click(option);
            assertTrue(host.awaitRequest("POST", "/base/group/relation.json"));
            JsonObject relation = new JsonParser().parse(Host.lastRequest("POST", "/base/group/relation.json")
                    .get("body").getAsString()).getAsJsonObject().getAsJsonArray("relations").get(0).getAsJsonObject();
            assertEquals(7002, relation.get("id").getAsInt());
            assertEquals(relation.toString(), round == 0 ? "1" : "d",
                    relation.get(round == 0 ? "isHeadteacher" : "status").getAsString());
            assertTrue("the card closes once the server agrees", host.waitUntil(() -> card.isFinishing()));
            host.top().finish(); // the members list
            host.settle(300);
        }
        // the class's managers (the group info's managers row): a teacher picked from the class's accounts is made one
        Activity managers = host.open(NormalActivity.managersIntent(host.top(), "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("GET", "/base/group/admin/G101.json"));
        assertTrue(host.awaitText("Lin Wei"));
        host.snapshot("class-members-and-managers-managers");
        AbsListView grid = (AbsListView) host.find(R.id.grid);
        // one tile a manager, then the add tile, each a compact avatar over its name
        assertTrue(grid.getCount() >= 2);
        for (int i = 0; i < 2; i++) {
            View tile = grid.getChildAt(i);
            assertTrue("tile " + i + " compact: " + tile.getHeight(), tile.getHeight() > 0 && tile.getHeight() < 200);
            assertTrue(tile.findViewById(R.id.icon).isShown());
            assertNull(tile.findViewById(R.id.search_bar));
        }
        grid.performItemClick(null, 1, 0); // the add tile after the one manager
        host.settle(500);
        assertTrue(host.awaitRequest("GET", "/base/group/account/G101.json"));
        AbsListView accounts = (AbsListView) host.find(R.id.list);
        int row = rowNamed(host, accounts, "Ms Zhao");
        assertTrue("Ms Zhao offered", row >= 0);
        Host.clearJournal();
        accounts.performItemClick(null, row, accounts.getItemIdAtPosition(row));
        assertTrue(host.awaitRequest("POST", "/base/group/relation.json"));
        JsonObject manager = new JsonParser().parse(Host.lastRequest("POST", "/base/group/relation.json")
                .get("body").getAsString()).getAsJsonObject().getAsJsonArray("relations").get(0).getAsJsonObject();
        assertEquals(manager.toString(), "9101", manager.get("userId").getAsString());
        assertEquals(manager.toString(), "G101", manager.get("groupId").getAsString());
        assertEquals(manager.toString(), "1", manager.get("type").getAsString());
        assertTrue("the managers asked for again", host.awaitRequest("GET", "/base/group/admin/G101.json"));
        assertEquals(managers, host.top());
    }

    /** The position of the list's row whose item has this name, or -1. */
    private static int rowNamed(Host host, AbsListView list, String name) {
        int[] found = {-1};
        host.waitUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                try {
                    if (item != null && name.equals(item.getClass().getMethod("getName").invoke(item))) {
                        found[0] = i;
                        return true;
                    }
                } catch (ReflectiveOperationException e) {
                    // a row without a name
                }
            }
            return false;
        });
        return found[0];
    }

    /** Counts the shown rows' labels under a view, each a shown key with its text. */
    private static int assertLabelled(View v) {
        if (!v.isShown()) {
            return 0;
        }
        if (v.getId() == R.id.key || v.getId() == R.id.nick_name_key) {
            assertTrue("a shown row without its label", ((TextView) v).getText().length() > 0);
            return 1;
        }
        int n = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += assertLabelled(((ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }

    @Test
    public void classMembersRemovedShownAndPicked() {
        Host.useReplies(Host.replies("start"), Host.replies("class-members-and-managers-members"));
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
        // the do-not-disturb row itself tapped (not its box) turns the setting on
        Host.clearJournal();
        host.click(R.id.group_chat_off);
        assertTrue(host.awaitRequest("POST", "/base/group/user.json"));
        assertTrue(Host.lastRequest("POST", "/base/group/user.json").get("body").getAsString().contains("\"obj\":\"true\""));
        host.click(R.id.member_item);
        host.settle(500);
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        Activity members = host.top();
        String remove = members.getString(R.string.group_members_remove_members);
        final Object[] hit = new Object[2];
        assertTrue(host.waitUntil(() -> findRow(members.getWindow().getDecorView(), remove, hit)));
        AbsListView list = (AbsListView) hit[0];
        View footer = list.getAdapter().getView((Integer) hit[1], null, list);
        // a search hides the removal row; clearing it brings the row back
        View removal = footer.getId() == R.id.item ? footer : footer.findViewById(R.id.item);
        SearchBar search = (SearchBar) members.findViewById(R.id.search_bar);
        host.type(search.getEditText(), "Zhao");
        host.type(search.getEditText(), "");
        assertEquals(View.VISIBLE, removal.getVisibility());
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
        host.snapshot("class-members-and-managers-members-remove");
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
        host.snapshot("class-members-and-managers-members-qrcode");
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
        host.snapshot("class-members-and-managers-members-visit-pick");
        host.click(R.id.title_right_img_btn);
        assertTrue("back on the form once picked", host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText(form.getString(R.string.select_taget_fmt, 1)));
    }

    @Test
    public void memoNameSentForThePersonAndItsRefusalShown() {
        Host.useReplies(Host.replies("start"), Host.replies("class-members-and-managers"));
        Host host = signIn();
        // a person's memo name, as her memo info's name row opens it; the server refuses the new name
        Intent memo = EditSingleText.newPersonIntent(host.top(), "9101");
        EditSingleText.putTextExtras(memo, "Memo name", "Ms Zhao", null, 0, null, 1, false, 12);
        Activity editor = host.open(memo);
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Zhao Li");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/im/modify/nickname.json"));
        // sent as the signed-in user's name for her
        JsonObject nickname = new JsonParser().parse(Host.lastRequest("POST", "/im/modify/nickname.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("userNickname");
        assertEquals(nickname.toString(), 9101, nickname.get("operatorId").getAsInt());
        assertEquals(nickname.toString(), 9001, nickname.get("userId").getAsInt());
        // the wait closes and the server's reason is shown; the editor stays to try again
        assertTrue("the reason shown", host.awaitText("Memo name not saved"));
        assertTrue("the wait closes", host.waitUntil(() -> host.showingDialog() == null));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void teacherCoursesSentAgainAlikeAfterAFailedSubmit() {
        Host.useReplies(Host.replies("start"), Host.replies("class-members-and-managers-members"),
                Host.replies("class-members-and-managers-teacher-courses"));
        Host host = signIn();
        // Mr Qian's card (messages tab → Class 3A → the chat's info → members) shows his stored Math and Music
        host.pressTab("mes");
        assertTrue(host.awaitText("Class 3A"));
        tapListRow(host, "Class 3A");
        Activity chat = host.await(Chat.class);
        host.click(chat.findViewById(R.id.title_right_btn).getVisibility() == View.VISIBLE
                ? R.id.title_right_btn : R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() != chat));
        host.click(R.id.member_item);
        tapListRow(host, "Mr Qian");
        assertEquals(PersonInfoFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitText("Math") && host.shows("Music"));
        // his courses: Art added; the server refuses, and done is pressed again
        host.click(R.id.my_teacher_course_layout);
        assertEquals(EditTeacherCourseFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        tapListRow(host, "Art");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/user.json"));
        String first = Host.lastRequest("POST", "/base/group/user.json").get("body").getAsString();
        assertTrue(first, first.contains("\"key\":\"33\"") && !first.contains("\"key\":\"31\""));
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/user.json"));
        assertEquals(first, Host.lastRequest("POST", "/base/group/user.json").get("body").getAsString());
    }

    @Test
    public void messageReportedFromItsDetail() {
        Host.useReplies(Host.replies("start"), Host.replies("class-members-and-managers-members"));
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
        host.snapshot("class-members-and-managers-members-report");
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
        Host host = new Host(new java.io.File("target/class-members-and-managers-members"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
