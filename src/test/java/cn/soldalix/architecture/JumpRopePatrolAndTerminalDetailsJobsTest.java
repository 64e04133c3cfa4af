package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.architecture.patrol_class.PatrolClassLiveDetailFragment;
import cn.soldalix.architecture.sport_measure.PublishSportMeasureFragment;
import cn.soldalix.architecture.streaming_console.SteamingConsoleActivity;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.fragment.MessageListFragment;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.hardware.jumping_rope.JumpinRopeReportsContainerFragment;
import cn.soldalix.hardware.terminal.TerminalDetailsFragment;
import cn.soldalix.hardware.terminal.TerminalGroupListFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of devices and terminals, opened as their callers open them (replies jump-rope-patrol-and-terminal-details).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class JumpRopePatrolAndTerminalDetailsJobsTest {

    private Host host;
    private ServerSocket vbox;

    @Test
    public void aJumpRopeMessageOpensItsRankOfTheGroup() {
        Activity main = signIn();
        // a jump-rope message (132901) tapped among the class's cards: the rope report of the class, for that message
        host.open(NormalActivity.newGroupIntent(main, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard(host.top(), "5301");
        assertTrue(host.waitUntil(() -> screen() instanceof JumpinRopeReportsContainerFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/templet/G101/1329.json"));
        assertEquals("msgId=5301", Host.lastRequest("GET", "/report/business/templet/G101/1329.json").get("query").getAsString());
        // its rank page asks for the class's skips of that message and lists them
        assertTrue(host.awaitRequest("GET", "/report/business/1329/G101"));
        assertTrue(Host.lastRequest("GET", "/report/business/1329/G101").get("query").getAsString().contains("msgId=5301"));
        assertTrue(host.awaitText("Tom Li"));
        assertTrue(host.shows("320"));
        host.snapshot("jump-rope-rank");
    }

    @Test
    public void aClassroomPatrolledRatedAndItsRecordSent() throws Exception {
        Activity main = signIn();
        // the classroom's console box answers each command it is sent (a stand-in on the place's control address)
        List<String> commands = new CopyOnWriteArrayList<>();
        vbox = new ServerSocket(20006, 1, InetAddress.getByName("127.0.0.1"));
        Thread box = new Thread(() -> answerCommands(commands));
        box.setDaemon(true);
        box.start();
        // app 1286's "+" in the class: the school's classrooms to patrol
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1286"));
        assertTrue(host.awaitRequest("GET", "/business/tourclassroom/group/77"));
        assertTrue(host.awaitText("Class 3A"));
        host.click(row("Class 3A"));
        // the classroom's place and its 1286 rating template's categories
        assertTrue(host.waitUntil(() -> screen() instanceof PatrolClassLiveDetailFragment));
        assertTrue(host.awaitRequest("GET", "/terminal/vision/place/detail"));
        assertEquals("groupId=G101", Host.lastRequest("GET", "/terminal/vision/place/detail").get("query").getAsString());
        assertTrue(host.awaitRequest("GET", "/business/course/query/template/list/G101"));
        assertTrue(host.awaitRequest("GET", "/business/course/query/template/61"));
        assertTrue(host.awaitText("Discipline"));
        assertTrue(host.shows("Front camera" + main.getString(R.string.evrovex_camera_focus_hint)));
        assertTrue(host.waitUntil(() -> commands.size() > 0));
        // a category tapped and rated 3
        host.click(row("Teaching"));
        assertTrue(host.waitUntil(() -> host.showingDialog() != null));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "3"));
        assertTrue(host.awaitText("3分"));
        host.snapshot("patrol-rate");
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.btn_ok));
        // the recording saved, the box told to stop it, then the patrol record sent as a 1286 message
        assertTrue(host.awaitRequest("POST", "/business/streaming/footage/add.json"));
        assertTrue(Host.lastRequest("POST", "/business/streaming/footage/add.json").get("body").getAsString().contains("\"placeId\":31"));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String record = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        JsonObject message = new JsonParser().parse(record).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1286", message.get("type").getAsString());
        assertEquals("[{\"categoryId\":\"71\",\"isLast\":false,\"score\":\"5\"},{\"categoryId\":\"72\",\"isLast\":false,\"score\":\"3\"}]",
                message.get("datas").toString());
        assertTrue(message.get("extension").getAsString().contains("\"recordingId\":\"81\""));
        assertTrue(commands.toString(), commands.stream().anyMatch(c -> c.contains("\"cmd\":4") && c.contains("81")));
        // sent, the patrol closes
        assertTrue(host.waitUntil(() -> !(screen() instanceof PatrolClassLiveDetailFragment)));
    }

    @Test
    public void aClassroomWithNoRatingTemplatePatrolledAndItsRecordSent() throws Exception {
        Activity main = signIn();
        // the class has no 1286 rating template
        Host.useReplies(Host.replies("start"), Host.replies("jump-rope-patrol-and-terminal-details"),
                Host.replies("patrol-class-without-template"));
        List<String> commands = new CopyOnWriteArrayList<>();
        vbox = new ServerSocket(20006, 1, InetAddress.getByName("127.0.0.1"));
        Thread box = new Thread(() -> answerCommands(commands));
        box.setDaemon(true);
        box.start();
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1286"));
        assertTrue(host.awaitText("Class 3A"));
        host.click(row("Class 3A"));
        assertTrue(host.waitUntil(() -> screen() instanceof PatrolClassLiveDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/course/query/template/list/G101"));
        assertTrue(host.waitUntil(() -> commands.size() > 0));
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.btn_ok));
        // the patrol record is still sent as a 1286 message, with no categories rated
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject message = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("1286", message.get("type").getAsString());
        assertTrue(message.get("extension").getAsString().contains("\"recordingId\":\"81\""));
        assertTrue(host.waitUntil(() -> !(screen() instanceof PatrolClassLiveDetailFragment)));
    }

    @Test
    public void aClassroomBoxsRepliesReadWhenTheyArriveInPieces() throws Exception {
        Activity main = signIn();
        // the box's replies reach the app in two reads each, as a reply longer than one read does
        List<String> commands = new CopyOnWriteArrayList<>();
        vbox = new ServerSocket(20006, 1, InetAddress.getByName("127.0.0.1"));
        Thread box = new Thread(() -> answerCommands(commands, true));
        box.setDaemon(true);
        box.start();
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1286"));
        assertTrue(host.awaitText("Class 3A"));
        host.click(row("Class 3A"));
        assertTrue(host.waitUntil(() -> screen() instanceof PatrolClassLiveDetailFragment));
        // the connect reply (0) read whole: the recording is started (1) after it
        assertTrue(commands.toString(), host.waitUntil(() -> commands.stream().anyMatch(c -> c.contains("\"cmd\":1,"))));
    }

    @Test
    public void aStreamingConsolesRecordingPausedAndNotEnded() throws Exception {
        Activity main = signIn();
        List<String> commands = new CopyOnWriteArrayList<>();
        vbox = new ServerSocket(20006, 1, InetAddress.getByName("127.0.0.1"));
        Thread box = new Thread(() -> answerCommands(commands));
        box.setDaemon(true);
        box.start();
        // the class's place picked (SelectPlaceFragment): its streaming console, a recording started
        host.open(SteamingConsoleActivity.newIntent(main, -1L, "G101", "1280"));
        assertTrue(host.awaitRequest("GET", "/terminal/vision/place/detail"));
        assertTrue(host.waitUntil(() -> commands.stream().anyMatch(c -> c.contains("\"cmd\":0,"))));
        host.click(R.id.start_record);
        assertTrue(host.awaitRequest("POST", "/business/streaming/footage/add.json"));
        assertTrue(host.waitUntil(() -> host.find(R.id.pause_record).isEnabled()));
        // paused: the box told to pause, the recording kept (it can still be stopped) and no save dialog
        host.click(R.id.pause_record);
        assertTrue(host.waitUntil(() -> !host.find(R.id.pause_record).isEnabled()));
        assertTrue(commands.toString(), commands.stream().noneMatch(c -> c.contains("\"cmd\":14,")));
        assertTrue(host.find(R.id.stop_record).isEnabled());
    }

    @Test
    public void aTerminalsDetailsShowWhatEachRowHolds() {
        Activity main = signIn();
        // app 1246 for a school manager (ToolsMenuNavigator): the school's screens; one tapped shows its rows
        // labelled, those of its kind only
        host.open(TerminalGroupListFragment.createIntent(main, entity("1246", "Screens")));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/spaces/77"));
        host.click(row("Main hall"));
        assertTrue(host.waitUntil(() -> screen() instanceof TerminalDetailsFragment));
        assertTrue(host.awaitRequest("GET", "/terminal/vscreen/categories/77"));
        assertTrue(host.shows(main.getString(R.string.smart_terminal_info_bind_place)) && host.shows("Main hall"));
        assertTrue(host.shows(main.getString(R.string.smart_terminal_info_place_type)) && host.shows("Hall screens"));
        assertTrue(host.shows(main.getString(R.string.smart_terminal_info_serial_number)) && host.shows("VS001"));
        assertTrue(host.shows(main.getString(R.string.smart_terminal_online)));
        assertFalse(host.shows(main.getString(R.string.smart_terminal_info_network_config)));
        assertFalse(host.shows(main.getString(R.string.viot_model)));
        host.snapshot("screen-details");
        while (host.top() != main) {
            host.top().finish();
            host.settle(300);
        }
        // app 1227: the school's boxes; one tapped shows its serial number, bluetooth, version and network rows
        host.open(TerminalGroupListFragment.createIntent(main, entity("1227", "Boxes")));
        assertTrue(host.awaitRequest("GET", "/terminal/vbox/list/77"));
        host.click(row("Gate box"));
        assertTrue(host.waitUntil(() -> screen() instanceof TerminalDetailsFragment));
        assertTrue(host.awaitText("VB001"));
        assertTrue(host.shows(main.getString(R.string.smart_terminal_device_bluetooth_error)));
        assertTrue(host.shows(main.getString(R.string.smart_terminal_info_network_config)));
        assertTrue(host.shows("Attendance") && host.shows("Version") && host.shows("3.2"));
        assertFalse(host.shows(main.getString(R.string.smart_terminal_online)));
        host.snapshot("box-details");
    }

    @Test
    public void aFinishedSportMeasureSentUnderItsSendersName() {
        Activity main = signIn();
        // app 1252 "+" in a class group (SearchMessageFragment): the measure the box finished is sent as a 125201
        PublishSportMeasureFragment.start(main, null, "G101");
        host.answerPermissions(true);
        assertTrue(host.awaitRequest("GET", "/business/sportdetermination/detail/88"));
        assertTrue(host.awaitText("Tom Li"));
        host.snapshot("sport-measure");
        Host.clearJournal();
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject message = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("125201", message.get("type").getAsString());
        assertEquals("88", message.get("relatedId").getAsString());
        assertEquals(UserInfo.getInstance().getUserName(), message.get("fromUserName").getAsString());
        assertTrue(host.waitUntil(() -> !(screen() instanceof PublishSportMeasureFragment)));
    }

    private static ParameterEntity entity(String app, String title) {
        return new ParameterEntity.ParameterEntityBuilder().setGroupId("101").setGroupNumber("G101")
                .setGroupName("Class 3A").setUserRole("5").setManager(true).setTitle(title).setAppType(app).build();
    }

    @After
    public void closeTheBox() throws Exception {
        if (vbox != null) {
            vbox.close();
        }
    }

    private void answerCommands(List<String> commands) {
        answerCommands(commands, false);
    }

    /** In pieces: each reply is written in two parts, the second a moment after the first. */
    private void answerCommands(List<String> commands, boolean inPieces) {
        try (Socket s = vbox.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            OutputStream out = s.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                commands.add(line);
                Matcher m = Pattern.compile("\"cmd\":(\\d+)").matcher(line);
                if (m.find()) {
                    byte[] reply = ("{\"cmd\":" + m.group(1) + ",\"code\":1}").getBytes("UTF-8");
                    int cut = inPieces ? reply.length / 2 : reply.length;
                    out.write(reply, 0, cut);
                    out.flush();
                    if (cut < reply.length) {
                        Thread.sleep(300);
                        out.write(reply, cut, reply.length - cut);
                        out.flush();
                    }
                }
            }
        } catch (Exception closed) {
            // the test is over
        }
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("jump-rope-patrol-and-terminal-details"));
        host = new Host(new File("target/host-screens/jump-rope-patrol-and-terminal-details"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Host.clearJournal();
        return main;
    }

    private Fragment screen() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the group's card of this message, as its card list hands the tap on. */
    private void tapCard(Activity group, String msgId) {
        ListView cards = ((MessageListFragment) ((FragmentActivity) group).getSupportFragmentManager()
                .getFragments().get(0)).getListView();
        assertTrue(host.waitUntil(() -> cardAt(cards, msgId) >= 0));
        cards.performItemClick(null, cardAt(cards, msgId), 0);
        host.settle(500);
    }

    private static int cardAt(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    /** The list row of the screen in front showing this text, its list scrolled to it. */
    private View row(String text) {
        View root = host.top().getWindow().getDecorView();
        View v = Host.findText(root, text);
        RecyclerView rv = recycler(root);
        for (int i = 0; v == null && rv != null && i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            host.settle(200);
            v = Host.findText(rv, text);
        }
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getAdapter() != null) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View wired(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners() && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = wired(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
