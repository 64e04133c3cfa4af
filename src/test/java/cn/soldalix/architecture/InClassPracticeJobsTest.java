package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.architecture.class_util.ClassUtilActivity;
import cn.soldalix.architecture.class_util.view.OptionView;
import cn.soldalix.architecture.vclib.StudentInClassPraxisFragment;
import cn.soldalix.architecture.vclib.TeacherInClassPraxisFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.services.ClassUtilsService;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.fragment.ClassSession;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

// In-class practice: the teacher's page of a 1047 card inside the class session (replies: start, in-class-practice).
//
// In-class practice: the student's page of a 1047 card, with the teacher's device standing in on the channel
// (replies: start, in-class-practice, in-class-practice-student).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class InClassPracticeJobsTest {
    private Host host;

    @Before
    public void startChannel() throws Exception {
        startBroker();
    }

    /** Signed in, the class's lesson message opened from its group: its cards are kept for the session. */
    static Activity openLesson(Host host, String account, String userId) {
        Activity main = host.signInToMain(account, "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.waitUntil(() -> ContentQueries.ContentRecord.query(main,
                MessageManager.getGroupMessageUri("G101"), "6801", userId) != null));
        host.open(NormalActivity.createMessageDetailIntent(main, "101", "G101", "2", "Class 3A",
                "6801", "1072", "9001", "Lesson 1", null));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        host.settle(1000);
        return main;
    }

    @Test
    public void aTeacherStartsThePracticeOfTheClassAndOpensItsAnswer() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("in-class-practice"));
        host = new Host(new File("target/in-class-practice"));
        Activity main = openLesson(host, "13800000001", "9001");
        host.click(R.id.start);
        assertTrue(host.waitUntil(() -> screen(host) instanceof ClassSession));
        // the teacher turns to the class's 1047 card: its practice page asks how the class answered
        ViewPager pages = (ViewPager) host.find(R.id.pager);
        pages.setCurrentItem(1);
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/user/answer/situation/6203.json"));
        Fragment page = ((TabStatePagerAdapter) pages.getAdapter()).getItem(1);
        assertTrue(page instanceof TeacherInClassPraxisFragment);
        assertTrue(host.waitUntil(() -> Host.findText(page.getView(), "Wang Fang") != null));
        // the timer tapped starts the answering in the classroom
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("text"));
            }
        }, new IntentFilter("cn.soldalix.classtree.action.START_ANSWER"));
        List<String> revealed = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                revealed.add(intent.getStringExtra("text"));
            }
        }, new IntentFilter("cn.soldalix.classtree.action.SHOW_EXPLAIN"));
        // the broker the server runs hands the classroom's messages to its members; mosquitto does not, so the test does
        assertTrue(host.waitUntil(() -> connected()));
        channel().subscribe("sys/painter");
        host.click(page.getView().findViewById(R.id.timer_area));
        assertTrue(host.waitUntil(() -> sent.size() == 1));
        ClassroomMessage start = ClassroomMessage.parse(sent.get(0));
        assertEquals("6801", start.getCanvas());
        assertEquals(1, start.getBackground().getIndex().intValue());
        // the answer card's switch turned on reveals the answer to the class
        ViewGroup answerHeader = (ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.answer_area)).getChildAt(0);
        host.click(answerHeader.getChildAt(3));
        assertTrue(host.waitUntil(() -> revealed.size() == 1));
        assertTrue(ClassroomMessage.parse(revealed.get(0)).getData().contains("\"openAnswer\":true"));
        // a student's device tells the class it has answered: the teacher's page asks again how the class answered
        Host.clearJournal();
        MqttClient student = new MqttClient("tcp://127.0.0.1:18830", "in-class-practice-student", new MemoryPersistence());
        student.connect();
        student.publish("sys/painter", "{\"command\":\"26\",\"canvas\":\"6801\",\"background\":{\"index\":1}}"
                .getBytes("UTF-8"), 1, false);
        student.disconnect();
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/user/answer/situation/6203.json"));
    }

    @After
    public void leaveChannel() throws Exception {
        leave();
    }

    /** The session's channel connection is closed, so nothing of it reaches a later test. */
    static void leave() throws Exception {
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

    static boolean connected() {
        try {
            return channel() != null && channel().isConnected();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static MqttClient channel() throws Exception {
        Field field = MqttManager.class.getDeclaredField("mqttClient");
        field.setAccessible(true);
        return mqtt() == null ? null : (MqttClient) field.get(mqtt());
    }

    static Fragment screen(Host host) {
        if (!(host.top() instanceof FragmentActivity)) {
            return null;
        }
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }

    /** The channel server the sign-in reply names, started as .ci/run starts it when nothing listens. */
    static void startBroker() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 18830)) {
            return;
        } catch (IOException e) {
            new ProcessBuilder("/usr/sbin/mosquitto", "-d", "-p", "18830").inheritIO().start().waitFor();
            Thread.sleep(500);
        }
    }

    @Test
    public void aStudentAnswersThePracticeAndSeesTheAnswerRevealed() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("in-class-practice"), Host.replies("in-class-practice-student"));
        host = new Host(new File("target/in-class-practice-student"));
        InClassPracticeJobsTest.openLesson(host, "13800000002", "9002");
        // the teacher's device turns the class to its practice card: the student's lesson opens on that page
        assertTrue(host.waitUntil(() -> InClassPracticeJobsTest.connected()));
        InClassPracticeJobsTest.channel().subscribe("sys/painter");
        MqttClient teacher = new MqttClient("tcp://127.0.0.1:18830", "in-class-practice-teacher", new MemoryPersistence());
        teacher.connect();
        String turn = "{\"command\":\"3\",\"canvas\":\"6801\",\"role\":\"1\",\"background\":{\"index\":1}}";
        teacher.publish("sys/painter", turn.getBytes("UTF-8"), 1, false);
        assertTrue(host.waitUntil(() -> InClassPracticeJobsTest.screen(host) instanceof ClassSession));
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

    @Test
    public void aClassToolsQuestionSubmittedWithNoPickStaysOpenForAnAnswer() {
        Host.useReplies(Host.replies("start"));
        host = new Host(null);
        Context context = RuntimeEnvironment.getApplication();
        // the class tools' one-answer question (type 2, A to D) on the student's screen, its service's binder at hand
        Intent service = new Intent(context, ClassUtilsService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                service.getComponent(), Robolectric.buildService(ClassUtilsService.class, service).get().onBind(service));
        Activity question = host.open(new Intent(context, ClassUtilActivity.class).putExtra("praxis_type", 2));
        View root = question.getWindow().getDecorView();
        View submit = Host.findText(root, context.getString(R.string.submit));
        host.click(submit);
        assertEquals(context.getString(R.string.please_select_option), ShadowToast.getTextOfLatestToast());
        // the options and submit still take an answer
        host.click(Host.findText(root, "B"));
        assertTrue(((OptionView) Host.findText(root, "B")).isChecked());
        assertTrue(submit.isEnabled());
    }

    /**
     * The teacher's command to the class, until the student's page shows it: on a slow machine the app's channel can
     * drop and come back (the app tells MQTT_CONNECT_STATUS_CHANGED) without the class's topic, which the server's
     * broker, not mosquitto, would hand it again.
     */
    private boolean sends(MqttClient teacher, String command, Host.Condition shown) throws Exception {
        for (int i = 0; i < 3; i++) {
            assertTrue(host.waitUntil(() -> InClassPracticeJobsTest.connected()));
            InClassPracticeJobsTest.channel().subscribe("sys/painter");
            teacher.publish("sys/painter", command.getBytes("UTF-8"), 1, false);
            if (host.waitUntil(shown)) {
                return true;
            }
        }
        return false;
    }
}
