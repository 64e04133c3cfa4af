package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.ui.fragment.ClassSession;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;

// The in-class session, started by its teacher from the class message detail (replies: start, in-class-session).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class InClassSessionJobsTest {

    private Host host;

    @Before
    public void signIn() throws Exception {
        startBroker();
        // an earlier test's message manager holds that test's app (and its cache folder): a fresh process starts without it
        Field manager = MessageManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("in-class-session"));
        host = new Host(new File("target/in-class-session"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aTeacherStartsTheClassAndItsCardsShow() {
        Activity main = host.top();
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6801", "9001") != null));
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6801", "1072", "9001", "Lesson 1", null));
        // the detail asks for the class's cards; they are kept on the device for the session
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        host.settle(1000);
        Host.clearJournal();
        host.click(R.id.start);
        // the teacher's Start joins the class's channel, sends the enter message and opens the session
        assertTrue(host.waitUntil(() -> screen() instanceof ClassSession));
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        JsonObject enter = JsonParser.parseString(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("6801", enter.get("id").getAsString());
        assertEquals("1072", enter.get("messageType").getAsString());
        // the session reads the cards the detail kept, and asks for the class's members
        assertTrue(host.awaitRequest("GET", "/base/group/account/G101.json"));
        host.settle(1000);
        host.snapshot("class-session");
        assertTrue("the session stays open", screen() instanceof ClassSession && !host.top().isFinishing());
        ViewPager pages = (ViewPager) host.find(R.id.pager);
        assertEquals(2, pages.getAdapter().getCount());
        // the pages take the screen, under the session's bars (the chapter bar starts hidden)
        assertTrue(pages.getHeight() >= host.top().getWindow().getDecorView().getHeight() / 2);
        // the teacher opens the toolbar: its chapter bar lists the class's cards
        host.click(R.id.open_toolbar);
        RecyclerView chapters = (RecyclerView) host.find(R.id.chapter_bar);
        assertTrue(host.waitUntil(() -> Host.findText(chapters, "Slide one") != null
                && Host.findText(chapters, "Slide two") != null));
        // a chapter a page: the praxis card with nothing to show has neither (header, two cards, footer)
        assertEquals(4, chapters.getAdapter().getItemCount());
        host.snapshot("class-session-chapters");
    }

    /** The session's channel connection is closed, so nothing of it reaches a later test. */
    @After
    public void leaveChannel() throws Exception {
        Field field = PainterManager.class.getDeclaredField("mqttManager");
        field.setAccessible(true);
        MqttManager mqtt = (MqttManager) field.get(PainterManager.getInstance(RuntimeEnvironment.getApplication()));
        if (mqtt != null) {
            mqtt.disableConnect(false);
        }
    }

    private Fragment screen() {
        if (!(host.top() instanceof FragmentActivity)) {
            return null;
        }
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    /** The channel server the sign-in reply names, started as .ci/run starts it when nothing listens. */
    private static void startBroker() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 18830)) {
            return;
        } catch (IOException e) {
            new ProcessBuilder("/usr/sbin/mosquitto", "-d", "-p", "18830").inheritIO().start().waitFor();
            Thread.sleep(500);
        }
    }
}
