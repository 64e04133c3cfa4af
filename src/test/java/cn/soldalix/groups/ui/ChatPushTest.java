package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.ui.fragment.IMSessionListFragment.SessionLoader.SessionItem;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.oem.SessionListFragment;

import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

// Chat and push for real. The sign-in reply names the channel server 127.0.0.1:18830, where .ci/run
// starts Debian's mosquitto (`mosquitto -d -p 18830`); the app's MQTT client (CoreService,
// MqttManager) connects there. A chat message goes to the server (POST /im/chat.json); a message
// published to the user's topic shows in the chat and the session list.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ChatPushTest {

    private static final String BROKER = "tcp://127.0.0.1:18830";

    private static final String PUSH = "{\"content\":["
            + "{\"id\":7001,\"type\":\"1008\",\"gno\":\"G101\",\"userName\":\"Class 3A\","
            + "\"createTime\":\"2036-12-15 08:00:00.000 +0000\",\"modifyTime\":\"2036-12-15 08:00:00.000 +0000\"},"
            + "{\"id\":7002,\"sId\":7001,\"type\":\"3003\",\"sessionType\":\"1008\",\"gno\":\"G101\",\"fromUserId\":9002,"
            + "\"fromUserName\":\"Zhao Min\",\"content\":\"Hello from Zhao\",\"createTime\":\"2036-12-15 08:00:00.000 +0000\"}]}";

    private static final String SECOND = "{\"content\":[{\"id\":7003,\"sId\":7001,\"type\":\"3003\",\"sessionType\":\"1008\","
            + "\"gno\":\"G101\",\"fromUserId\":9002,\"fromUserName\":\"Zhao Min\",\"content\":\"Second line\","
            + "\"createTime\":\"2036-12-15 08:01:00.000 +0000\"}]}";

    @Test
    public void chatSendsAndAPushShows() throws Exception {
        assumeBroker();
        Host.useReplies(Host.replies("start"), Host.replies("chat-push"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        final MqttManager mqtt = startCoreService();
        try {
            assertTrue("connected to the broker", host.waitUntil(new Host.Condition() {
                @Override
                public boolean holds() {
                    return mqtt.isConnected3();
                }
            }));
            host.pressTab("mes");
            assertTrue(host.awaitText("Class 3A"));
            openSession(host, "Class 3A");
            ChatInputPanel panel = (ChatInputPanel) host.top().findViewById(R.id.im_footer_panel);

            // blank text is not sent
            Host.clearJournal();
            host.type(panel.getEditText(), "   ");
            host.click(panel.getOkBtn());
            host.settle(1000);
            assertNull(Host.lastRequest("POST", "/im/chat.json"));

            host.type(panel.getEditText(), "Good morning");
            host.click(panel.getOkBtn());
            assertTrue(host.awaitRequest("POST", "/im/chat.json"));
            JsonObject sent = new com.google.gson.JsonParser().parse(
                    Host.lastRequest("POST", "/im/chat.json").get("body").getAsString()).getAsJsonObject()
                    .getAsJsonObject("message");
            assertEquals("Good morning", sent.get("content").getAsString());
            assertEquals("G101", sent.get("groupNumber").getAsString());

            // The broker the server runs subscribes each client to its user's topic; mosquitto
            // does not, so the test does it for the app's client, then publishes as the server.
            ((MqttClient) field(mqtt, "mqttClient")).subscribe("9001");
            MqttClient server = new MqttClient(BROKER, "chat-push-server", new MemoryPersistence());
            server.connect();
            server.publish("9001", PUSH.getBytes("UTF-8"), 1, false);
            server.disconnect();
            assertTrue("the pushed line in the chat", host.waitUntil(new Host.Condition() {
                @Override
                public boolean holds() {
                    return chatHolds(host, "Hello from Zhao");
                }
            }));
            host.settle(1500); // the chat marks what it shows read (after 500 ms)
            host.top().finish();
            host.settle(500);
            // the group's row is now the pushed session, with its time (2036-12-15 08:00 UTC)
            boolean pushed = false;
            for (SessionItem item : sessions(host).getSessions()) {
                pushed |= "G101".equals(item.getSessionId()) && item.getTime() == 2112940800000L;
            }
            assertTrue("the pushed session in the list", pushed);
            // its row shows the pushed line; every row has a name
            assertEquals("Class 3A|Hello from Zhao", row(host, "Class 3A"));
            // a line pushed while the chat is closed shows with the unread count
            server.connect();
            server.publish("9001", SECOND.getBytes("UTF-8"), 1, false);
            server.disconnect();
            assertTrue("the unread line on its row", host.waitUntil(new Host.Condition() {
                @Override
                public boolean holds() {
                    return "Class 3A (1)|Second line".equals(row(host, "Class 3A"));
                }
            }));
        } finally {
            mqtt.release();
        }
    }

    /** Nothing listens on the broker's port: it is started as .ci/run starts it. */
    private static void assumeBroker() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 18830)) {
            return;
        } catch (IOException e) {
            new ProcessBuilder("/usr/sbin/mosquitto", "-d", "-p", "18830").inheritIO().start().waitFor();
            Thread.sleep(500);
        }
    }

    /** Delivers the start of CoreService that the main screen asked for, as the system does. */
    private static MqttManager startCoreService() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("CoreService started", started);
        Field instance = CoreService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Service service = (Service) instance.get(null);
        service.onStartCommand(started, 0, 1);
        return (MqttManager) field(service, "mqttManager");
    }

    private static SessionListFragment sessions(Host host) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof SessionListFragment) {
                return (SessionListFragment) f;
            }
        }
        throw new AssertionError("no messages tab");
    }

    /** The name and line a row of the messages tab shows, for the row whose name starts so; no row shows a blank name. */
    private static String row(Host host, String name) {
        ListView list = (ListView) sessions(host).getView().findViewById(R.id.list);
        String found = null;
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String shown = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            assertFalse("a blank row", shown.trim().isEmpty() || shown.startsWith("null"));
            if (shown.startsWith(name)) {
                found = shown + "|" + ((TextView) row.findViewById(android.R.id.text2)).getText();
            }
        }
        return found;
    }

    /** Taps the row of the messages tab with this name. */
    private static void openSession(Host host, String name) {
        ListView list = (ListView) sessions(host).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SessionItem && name.equals(((SessionItem) item).getName())) {
                list.performItemClick(null, i, i);
                host.settle(500);
                return;
            }
        }
        throw new AssertionError("no session " + name);
    }

    /** True when a row of the chat's list holds the text. */
    private static boolean chatHolds(Host host, String text) {
        ListView list = (ListView) host.top().findViewById(R.id.list);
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

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
