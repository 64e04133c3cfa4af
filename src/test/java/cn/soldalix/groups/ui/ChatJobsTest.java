package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

// A chat from a member's card (replies: start, chat: Class 3A's apps with "Member list", its members): the line
// sent shows in the chat once the server has answered with the delivered message (same refId, its own id); the
// chat's loading is gone once its answer has come.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ChatJobsTest {

    @Test
    public void aLineSentFromAMembersCardShowsOnceDelivered() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("chat"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity page = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), page);
        assertTrue(host.awaitText("Apps"));
        View tab = Host.findText(page.getWindow().getDecorView(), "Apps");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        host.tapRow("Member list");
        host.tapRow("Ms Zhao");
        assertTrue("her card's chat", host.waitUntil(() -> host.top().findViewById(R.id.chat_item) != null
                && host.top().findViewById(R.id.chat_item).isShown()));
        host.click(R.id.chat_item);
        Activity chat = host.await(Chat.class);
        assertNotNull("the chat; in front: " + host.top(), chat);
        assertTrue("no \"Please wait\" once the chat's answer has come", host.waitUntil(() -> host.showingDialog() == null));
        ChatInputPanel panel = (ChatInputPanel) chat.findViewById(R.id.im_footer_panel);
        host.type(panel.getEditText(), "Good morning");
        // The server answers with the delivered message under the refId the app gave it: the send queue is held
        // while the reply is written for the local row, as the server echoes it.
        Object queue = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(CoreService.class, "instance"),
                "sessionManager");
        synchronized (queue) {
            host.click(panel.getOkBtn());
            String refId = null;
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ClassTreeContract.ImUris.imUri,
                    new String[]{"refId"}, "content=?", new String[]{"Good morning"}, null)) {
                assertTrue("the line saved before it is sent", c.moveToFirst());
                refId = c.getString(0);
            }
            File reply = new File(System.getProperty("host.stub.replies"), "POST/im/chat.json");
            reply.getParentFile().mkdirs();
            Files.write(reply.toPath(), ("{\"code\":1,\"msg\":\"\",\"messages\":[{\"id\":8101,\"refId\":\"" + refId
                    + "\",\"type\":\"3003\",\"sessionType\":\"1009\",\"gno\":\"G101\",\"fromUserId\":9001,"
                    + "\"fromUserName\":\"Lin Wei\",\"toUserId\":9101,\"content\":\"Good morning\","
                    + "\"createTime\":\"2036-12-15 08:00:00.000 +0000\"}]}").getBytes("UTF-8"));
        }
        assertTrue(host.awaitRequest("POST", "/im/chat.json"));
        ListView list = (ListView) chat.findViewById(R.id.list);
        assertTrue("the delivered line in the chat", host.waitUntil(() -> holds(list, "8101")));
        host.settle(1000);
        assertTrue("the line shown", Host.findText(list, "Good morning") != null);
        assertFalse("shown as deleted", Host.findText(list, chat.getString(R.string.my_deleted_im_msg)) != null);
    }

    /** True when a row of the chat's list holds the text in a column. */
    private static boolean holds(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                for (int col = 0; col < c.getColumnCount(); col++) {
                    if (c.getType(col) == Cursor.FIELD_TYPE_STRING && text.equals(c.getString(col))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
