package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import cn.soldalix.architecture.vclib.StudentInClassPraxisFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.fragment.ClassSession;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// In-class practice: the student's page of a 1047 card, with the teacher's device standing in on the channel
// (replies: start, s13vc, s13vc-student).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S13Vc2JobsTest {

    private Host host;

    @Before
    public void startChannel() throws Exception {
        S13VcJobsTest.startBroker();
    }

    @Test
    public void aStudentAnswersThePracticeAndSeesTheAnswerRevealed() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("s13vc"), Host.replies("s13vc-student"));
        host = new Host(new File("target/s13vc-student"));
        S13VcJobsTest.openLesson(host, "13800000002", "9002");
        // the teacher's device turns the class to its practice card: the student's lesson opens on that page
        assertTrue(host.waitUntil(() -> S13VcJobsTest.connected()));
        S13VcJobsTest.channel().subscribe("sys/painter");
        MqttClient teacher = new MqttClient("tcp://127.0.0.1:18830", "s13vc-teacher", new MemoryPersistence());
        teacher.connect();
        String turn = "{\"command\":\"3\",\"canvas\":\"6801\",\"role\":\"1\",\"background\":{\"index\":1}}";
        teacher.publish("sys/painter", turn.getBytes("UTF-8"), 1, false);
        assertTrue(host.waitUntil(() -> S13VcJobsTest.screen(host) instanceof ClassSession));
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/6203.json"));
        ViewPager pages = (ViewPager) host.find(R.id.pager);
        Fragment page = ((TabStatePagerAdapter) pages.getAdapter()).getItem(1);
        assertTrue(page instanceof StudentInClassPraxisFragment);
        assertEquals(1, pages.getCurrentItem());
        // the teacher starts the answering: the question and its options show
        String start = "{\"command\":\"27\",\"canvas\":\"6801\",\"background\":{\"index\":1}}";
        assertTrue(sends(teacher, start, () -> Host.findText(page.getView(), "Four") != null));
        // the student picks an option and submits it
        host.click(Host.findText(page.getView(), "Four"));
        assertTrue(host.waitUntil(() -> host.find(R.id.submit).isShown()));
        Host.clearJournal();
        host.click(R.id.submit);
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        String body = Host.lastRequest("POST", "/business/message/update").get("body").getAsString();
        assertTrue(body, body.contains("6203"));
        // the page reloads the answered question before the teacher reveals it
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/6203.json"));
        // the teacher opens the answer and its explanation to the class: the student's page shows them
        String reveal = "{\"command\":\"24\",\"canvas\":\"6801\",\"background\":{\"index\":1},"
                + "\"extensionJson\":\"{\\\"openAnswer\\\":true,\\\"openAnalysis\\\":true}\"}";
        assertTrue(sends(teacher, reveal, () -> page.getView().findViewById(R.id.analyze_area).isShown()
                && page.getView().findViewById(R.id.answer_area).isShown()));
        teacher.disconnect();
    }

    /**
     * The teacher's command to the class, until the student's page shows it: on a slow machine the app's channel can
     * drop and come back (the app tells MQTT_CONNECT_STATUS_CHANGED) without the class's topic, which the server's
     * broker, not mosquitto, would hand it again.
     */
    private boolean sends(MqttClient teacher, String command, Host.Condition shown) throws Exception {
        for (int i = 0; i < 3; i++) {
            assertTrue(host.waitUntil(() -> S13VcJobsTest.connected()));
            S13VcJobsTest.channel().subscribe("sys/painter");
            teacher.publish("sys/painter", command.getBytes("UTF-8"), 1, false);
            if (host.waitUntil(shown)) {
                return true;
            }
        }
        return false;
    }

    @After
    public void leaveChannel() throws Exception {
        S13VcJobsTest.leave();
    }
}
