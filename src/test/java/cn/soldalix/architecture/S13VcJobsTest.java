package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import cn.soldalix.architecture.vclib.TeacherInClassPraxisFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.ClassSession;

import org.eclipse.paho.client.mqttv3.MqttClient;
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
import java.util.ArrayList;
import java.util.List;

// In-class practice: a 1047 card's page inside the class session (replies: start, s13vc).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S13VcJobsTest {

    private Host host;

    @Before
    public void signIn() throws Exception {
        startBroker();
        Field manager = MessageManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("s13vc"));
        host = new Host(new File("target/s13vc"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aTeacherStartsThePracticeOfTheClassAndOpensItsAnswer() throws Exception {
        Activity main = host.top();
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6801", "9001") != null));
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6801", "1072", "9001", "Lesson 1", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        host.settle(1000);
        host.click(R.id.start);
        assertTrue(host.waitUntil(() -> screen() instanceof ClassSession));
        // the teacher turns to the class's 1047 card: its practice page asks how the class answered
        ViewPager pages = (ViewPager) host.find(R.id.pager);
        pages.setCurrentItem(1);
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/user/answer/situation/6203.json"));
        Fragment page = ((TabStatePagerAdapter) pages.getAdapter()).getItem(1);
        assertTrue(page instanceof TeacherInClassPraxisFragment);
        assertTrue(host.waitUntil(() -> Host.findText(page.getView(), "Wang Fang") != null));
        host.snapshot("practice");
        // the timer tapped starts the answering in the classroom; the answer's switch opens it to the class
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("text"));
            }
        }, new IntentFilter("cn.soldalix.classtree.action.START_ANSWER"));
        // the broker the server runs hands the classroom's messages to its members; mosquitto does not, so the test does
        classroomChannel().subscribe("sys/painter");
        host.click(page.getView().findViewById(R.id.timer_area));
        assertTrue(host.waitUntil(() -> sent.size() == 1));
        ClassroomMessage start = ClassroomMessage.parse(sent.get(0));
        assertEquals("6801", start.getCanvas());
        assertEquals(1, start.getBackground().getIndex().intValue());
    }

    @After
    public void leaveChannel() throws Exception {
        MqttManager mqtt = mqtt();
        if (mqtt != null) {
            mqtt.disableConnect(false);
        }
    }

    private static MqttManager mqtt() throws Exception {
        Field field = PainterManager.class.getDeclaredField("mqttManager");
        field.setAccessible(true);
        return (MqttManager) field.get(PainterManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    private static MqttClient classroomChannel() throws Exception {
        Field field = MqttManager.class.getDeclaredField("mqttClient");
        field.setAccessible(true);
        return (MqttClient) field.get(mqtt());
    }

    private Fragment screen() {
        if (!(host.top() instanceof FragmentActivity)) {
            return null;
        }
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    private static void startBroker() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 18830)) {
            return;
        } catch (IOException e) {
            new ProcessBuilder("/usr/sbin/mosquitto", "-d", "-p", "18830").inheritIO().start().waitFor();
            Thread.sleep(500);
        }
    }
}
