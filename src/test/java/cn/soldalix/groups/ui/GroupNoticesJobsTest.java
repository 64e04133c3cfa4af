package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.ChatMessage;
import cn.soldalix.groups.ui.fragment.ShowMessageDetailFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

// A group's notices as a signed-in parent of Class 3A opens them (group app 10012; replies: start, then group-notices).
//
// The notice form (1006): a signed-in member of Class 3A (replies: start, then group-notices-form) opens the notice app's list
// from the group and presses its "+".
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class GroupNoticesJobsTest {
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void groupNoticesShowAndATappedFormNoticeOpensItsMessage() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("group-notices"), Host.replies("class-apps-meetings-courses-and-notices"));
        Host host = new Host(new File("target/host-screens/group-notices"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.openGroupApp("Class 3A", "Notices");
        assertNotNull("in front: " + host.top(), host.await(NotifyList.class));
        // the group's notices are asked for since the last sync, saved, and listed: the to-do (27) first, then "unread"
        assertTrue(host.awaitRequest("GET", "/business/message/query/todolist"));
        String query = Host.lastRequest("GET", "/business/message/query/todolist").get("query").getAsString();
        assertTrue(query, query.contains("groupId=G101") && query.contains("ts=0"));
        final ListView list = host.top().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> list.getCount() > 4));
        assertEquals(host.top().getString(R.string.wait_to_do), list.getItemAtPosition(0));
        assertEquals("7313", ((ChatMessage) list.getItemAtPosition(1)).getMsgId());
        assertEquals(host.top().getString(R.string.notify_list_section_unread), list.getItemAtPosition(2));
        assertTrue(host.awaitText("Ms Zhao replied to the leave form"));
        // the like comes with an empty parent id: it is saved and listed with the others
        assertTrue(host.awaitText("Li Lei liked your photo"));
        host.snapshot("notices");
        // the reply notice opens its form message (1157): fetched, then its detail with the message
        int row = -1;
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof ChatMessage && "7311".equals(((ChatMessage) item).getMsgId())) {
                row = p;
            }
        }
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7301.json"));
        assertTrue(host.waitUntil(() -> ShowMessageDetailFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitText("Two days off for a trip"));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/7301.json"));
        host.settle(500);
        assertEquals(ShowMessageDetailFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        host.snapshot("notice-message");
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void aNoticeOfAnAppTheGroupLacksLeavesTheNoticesOpen() {
        Host.useReplies(Host.replies("start"), Host.replies("group-notices"), Host.replies("class-apps-meetings-courses-and-notices"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.openGroupApp("Class 3A", "Notices");
        final ListView list = host.await(NotifyList.class).findViewById(R.id.list);
        // the notice (9000) offers app 1999, which the group doesn't have: opened, it offers nothing and the notices stay
        assertTrue(host.waitUntil(() -> rowOf(list, "7315") >= 0));
        int row = rowOf(list, "7315");
        list.performItemClick(list.getChildAt(row), row, row);
        host.settle(300);
        assertTrue("in front: " + host.top(), host.top() instanceof NotifyList);
        assertFalse(host.top().findViewById(R.id.publish_message_footer).isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void aWebPageOpensTheMessageItNames() {
        Host.useReplies(Host.replies("start"), Host.replies("group-notices"));
        Host host = new Host(new File("target/host-screens/group-notices"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a group's web page asks (through its bridge, as its script does) to open a form message of the group:
        // the message is fetched (stored in the group's messages), then its detail shows it
        host.open(ViewWebPage.newIntent(host.top(), "Leave forms", Host.serverUrl() + "/rest/page/leave"));
        WebView web = webIn(host.top().getWindow().getDecorView());
        // a password reset asked for one student and cancelled, then for another and confirmed, resets the other's
        MGWebView.ActionBridge bridge = (MGWebView.ActionBridge) Shadows.shadowOf(web).getJavascriptInterface("jsObj");
        bridge.jsAction("{\"action\":\"resetPassword\",\"student\":{\"userId\":\"7701\",\"openAccount\":\"1\"}}");
        host.settle(200);
        assertTrue(host.answerDialog(false));
        bridge.jsAction("{\"action\":\"resetPassword\",\"student\":{\"userId\":\"7702\",\"openAccount\":\"1\"}}");
        host.settle(200);
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/base/aas/group/resetPwd"));
        assertTrue(Host.lastRequest("POST", "/base/aas/group/resetPwd").get("body").getAsString().contains("7702"));
        ((MGWebView.ActionBridge) Shadows.shadowOf(web).getJavascriptInterface("jsObj"))
                .jsAction("{\"action\":\"queryMessageById\",\"groupNumber\":\"G101\",\"msgId\":\"7301\",\"appType\":\"1157\"}");
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/7301.json"));
        assertTrue(host.waitUntil(() -> ShowMessageDetailFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitText("Two days off for a trip"));
        host.snapshot("web-message");
        // an assessment summary naming a group opens the evaluation for that group
        bridge.jsAction("{\"action\":\"assess_summary\",\"userId\":\"7702\",\"groupNumber\":\"G102\"}");
        assertTrue(host.waitUntil(() -> "G102".equals(host.top().getIntent().getStringExtra("group_number"))));
    }

    private static int rowOf(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof ChatMessage && msgId.equals(((ChatMessage) item).getMsgId())) {
                return p;
            }
        }
        return -1;
    }

    private static WebView webIn(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webIn(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void noticeFormOpensWithoutPickerAndItsFileButtonOpensTheFilePicker() {
        Host.useReplies(Host.replies("start"), Host.replies("group-notices-form"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", "App1006");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen(host) != null && screen(host).getView() != null));
        final Activity form = host.top();
        View root = screen(host).getView();
        host.snapshot("group-notices-form-notice-form");
        assertTrue("the title field shows", root.findViewById(R.id.notice_title).isShown());
        assertTrue("the text field shows", root.findViewById(R.id.text).isShown());
        assertFalse("no date picker open", root.findViewById(R.id.date_picker).isShown());
        View file = root.findViewById(R.id.options).findViewById(R.id.file);
        assertTrue("the bar's File button shows", file.isShown());
        int[] at = new int[2];
        file.getLocationOnScreen(at);
        assertTrue("the File button lies on the screen", file.getWidth() > 0 && at[0] + file.getWidth() <= root.getWidth());
        file.performClick();
        Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(FileChooseMainTab.class.getName(), started.getComponent().getClassName());
    }

    private static Fragment screen(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
