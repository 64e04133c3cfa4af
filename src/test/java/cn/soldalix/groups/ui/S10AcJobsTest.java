package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment A–C: a class's auto-recording card (1313) tapped shows its classrooms under the card's business
// name (stored with the message); the me tab's about page and its "review us" dialog, whose tweet opens the support chat
// with its FAQ questions, and the FAQ's full list; a class created from the home "+" menu with its permissions set.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S10AcJobsTest {

    @Test
    public void autoRecordedLessonsTitledByTheirCard() {
        Host.useReplies(Host.replies("start"), Host.replies("s10ac"));
        Host host = signIn();
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View group = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(group.getParent() instanceof RecyclerView)) {
            group = (View) group.getParent();
        }
        host.click(group);
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> rowAt(cards, "Recorded lessons this week") >= 0));
        int at = rowAt(cards, "Recorded lessons this week");
        cards.performItemClick(cards.getAdapter().getView(at, null, cards), at, cards.getAdapter().getItemId(at));
        assertTrue(host.awaitRequest("GET", "/terminal/autorecording/groups/6902"));
        assertTrue(host.awaitText("Room 201"));
        // the classrooms' page is titled by the card's business name
        assertEquals("Lesson recording", String.valueOf(((TextView) host.find(R.id.title_text)).getText()));
        host.snapshot("s10ac-autorecord-title");
    }

    @Test
    public void meTabAboutPageAndReviewDialog() {
        Host.useReplies(Host.replies("start"), Host.replies("s10ac"));
        Host host = signIn();
        host.pressTab("me");
        assertTrue(host.awaitText("About class tree"));
        host.snapshot("s10ac-me-tab");
        Activity main = host.top();
        // about: the about page opens on its web address
        host.click(R.id.about_class_tree);
        assertTrue(host.waitUntil(() -> host.top() != main));
        Intent about = host.top().getIntent();
        assertEquals(ViewWebPage.class.getName(), about.getComponent().getClassName());
        assertEquals("http://about.example/", about.getStringExtra("page_url"));
        assertEquals("About class tree", about.getStringExtra("page_title"));
        host.top().finish();
        host.settle(300);
        // review: the dialog asks for a review; its tweet button opens the support chat (user "0")
        host.click(R.id.review_class_tree);
        Dialog dialog = host.showingDialog();
        assertNotNull("the review dialog", dialog);
        assertTrue(host.shows("Review class tree"));
        host.snapshot("s10ac-review-dialog");
        assertTrue(host.shows("Application evaluation tweet"));
        host.click(Host.findText(dialog.getWindow().getDecorView(), "Application evaluation tweet"));
        assertTrue(host.waitUntil(() -> host.top() instanceof Chat));
        Intent chat = host.top().getIntent();
        assertEquals("0", chat.getStringExtra("chat_user_id"));
        assertEquals("Contact stuff", chat.getStringExtra("chat_user_name"));
        // the support chat asks for the FAQ and shows its questions after an "All question" chip
        assertTrue(host.awaitRequest("GET", "/base/faq/list"));
        assertTrue(host.awaitText("How do I join a class?"));
        host.snapshot("s10ac-support-chat");
        Activity support = host.top();
        host.click(Host.findText(support.getWindow().getDecorView(), "All question"));
        assertTrue(host.waitUntil(() -> host.top() != support));
        assertTrue("the help list", host.awaitText("Ask its head teacher for the class number."));
        host.snapshot("s10ac-help-list");
    }

    @Test
    public void classCreatedFromHomeWithItsPermissions() {
        Host.useReplies(Host.replies("start"), Host.replies("s10ac"));
        Host host = signIn();
        Activity main = host.top();
        // home "+": the menu's rows are labelled; "Add class" opens the class form
        host.pressTab("home");
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseHomeFragment) {
                host.click(f.getView().findViewById(R.id.title_right_img_btn));
            }
        }
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no add menu", menu);
        assertNotNull(Host.findText(menu.getContentView(), "Join class"));
        host.click(Host.findText(menu.getContentView(), "Add class"));
        assertTrue(host.waitUntil(() -> host.top() != main));
        Activity create = host.top();
        host.type((EditText) create.findViewById(R.id.name_item).findViewById(R.id.value), "Class 4B");
        // the permission row: the column tab on, members may not leave; the form shows them as its own
        host.click(R.id.permission_item);
        assertTrue(host.waitUntil(() -> host.top() != create));
        assertTrue(host.awaitRequest("GET", "/base/category/queryByType.json"));
        host.click(R.id.column_item);
        host.click(R.id.person_exit_item);
        assertTrue(host.shows("Class permission exit"));
        host.snapshot("s10ac-class-permissions");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == create && host.shows("Class tree create personality")));
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        JsonObject added = new JsonParser().parse(Host.lastRequest("POST", "/base/group/add.json").get("body").getAsString())
                .getAsJsonObject().getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals("Class 4B", added.get("name").getAsString());
        assertEquals("4", added.get("viewType").getAsString());
        assertEquals(2, added.get("isWithdraw").getAsInt());
        assertEquals(1, added.get("isNew").getAsInt());
    }

    private static int rowAt(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean holds(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static Host signIn() {
        String out = System.getProperty("s10ac.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
