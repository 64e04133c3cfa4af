package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.fragment.ClassRecorderFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

// Classes sent as messages (replies: start, then class-apps-vr-recorded-practice-screen): a VR class (1077) and a recorded class (1074), opened as
// a member of Class 3A opens them.
//
// A recorded lesson posted (PublishAutoMessageFragment), from the online lessons app as StudentRecordJobsTest reaches
// a classroom's recording days (replies: start, then vr-and-recorded-class-recorded-lesson).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class VrAndRecordedClassJobsTest {
    private Host host;
    private Context context;

    @Test
    public void vrClassSentAsALiveWithItsCourseAndStart() {
        // the VR class app (1077), its "+": a name, a course and (live and record) a start asked for
        Fragment form = openForm("1077");
        View root = form.getView();
        Activity screen = host.top();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.publish_vr_class_err_empty_name), ShadowToast.getTextOfLatestToast());
        host.type((EditText) root.findViewById(R.id.name), "Solar system tour");
        host.settle(1100);
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.publish_vr_class_err_empty_course), ShadowToast.getTextOfLatestToast());
        pickFor(root.findViewById(R.id.course), "{\"id\":3301,\"name\":\"Astronomy\"}");
        assertEquals("Astronomy", ((TextView) root.findViewById(R.id.course).findViewById(R.id.value)).getText().toString());
        // the form: live and record shows the start row
        host.click(root.findViewById(R.id.form));
        String live = context.getString(R.string.publish_vr_class_form_live_and_record);
        assertTrue(host.waitUntil(() -> findInDialog(live) != null));
        host.click(findInDialog(live));
        assertTrue(host.waitUntil(() -> root.findViewById(R.id.start_time).isShown()));
        host.settle(1100);
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.publish_vr_class_err_empty_start_time), ShadowToast.getTextOfLatestToast());
        host.click(root.findViewById(R.id.start_time));
        DateHourPicker picker = (DateHourPicker) root.findViewById(R.id.date_picker);
        assertTrue(picker.isShown());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        picker.setDate(c.getTime());
        host.click(picker.findViewById(R.id.confirm));
        host.snapshot("class-apps-vr-recorded-practice-screen-vr-class");
        host.settle(1100);
        Host.clearJournal();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = body("/business/message/add").getAsJsonObject("message");
        assertEquals("1077", sent.get("type").getAsString());
        assertEquals("Solar system tour", sent.get("title").getAsString());
        assertEquals(3301, sent.get("categoryId").getAsLong());
        assertEquals("start", sent.getAsJsonArray("times").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("2", new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject().get("type").getAsString());
        assertTrue(host.waitUntil(screen::isFinishing));
    }

    @Test
    public void recordedClassSentWithItsVideoFromTheRecorder() throws Exception {
        openForm(null);
        // home tab → Class 3A → Apps → the recorded class app (1074) → "+" → the in-class menu's "create in class":
        // the class recorder, its start tip shown (it needs the SD card)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity list = host.openGroupApp("Class 3A", "App1074");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> findInDialog(context.getString(R.string.create_in_class)) != null));
        View create = findInDialog(context.getString(R.string.create_in_class));
        while (!create.hasOnClickListeners()) {
            create = (View) create.getParent();
        }
        host.click(create);
        assertTrue(host.waitUntil(() -> screen() instanceof ClassRecorderFragment
                && findInDialog(context.getString(R.string.class_recorder_act_start)) != null));
        // the class recorder's end: the recording handed to the 1074 form (ClassRecorderFragment.onScreenRecordComplete;
        // its MediaCodec encoder never ends a file under Robolectric, so the hand-over is made here)
        File video = new File(context.getCacheDir(), "rec-1.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[2048]);
        }
        Intent intent = PublishMessage.createIntentWithMessageType(context, "101", "G101", "Class 3A", "2", "1074");
        intent.putExtra("video_path", video.getPath());
        intent.putExtra("time", 125400L);
        intent.putExtra("message_type", "1074");
        // a course kept for this class's 1074 posts (as a category pick saves it) does not stop the form opening
        UserPrefsCache.saveCategory(context, "9001", "G101", "1074", CategoryResp.Category.fromJson("{\"id\":3301,\"name\":\"Astronomy\"}"));
        Activity screen = host.open(intent);
        assertTrue(host.waitUntil(() -> screen() != null && screen().getView() != null));
        View root = screen().getView();
        assertTrue(host.waitUntil(() -> "02:05".contentEquals(((TextView) root.findViewById(R.id.time)).getText())));
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.publish_recorded_class_err_empty_title), ShadowToast.getTextOfLatestToast());
        host.type((EditText) root.findViewById(R.id.class_title), "Lesson 3");
        host.type((EditText) root.findViewById(R.id.input_desc), "Fractions");
        host.snapshot("class-apps-vr-recorded-practice-screen-recorded-class");
        host.settle(1100);
        Host.clearJournal();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = body("/business/message/add").getAsJsonObject("message");
        assertEquals("1074", sent.get("type").getAsString());
        assertEquals("Lesson 3", sent.get("title").getAsString());
        assertEquals("Fractions", sent.get("content").getAsString());
        JsonObject media = sent.getAsJsonArray("medias").get(0).getAsJsonObject();
        assertEquals("video", media.get("type").getAsString());
        assertEquals("Lesson 3.mp4", media.get("fileName").getAsString());
        assertTrue(host.waitUntil(screen::isFinishing));
    }

    private TextView findInDialog(String text) {
        android.app.Dialog d = host.showingDialog();
        return d == null ? null : Host.findText(d.getWindow().getDecorView(), text);
    }

    /** Taps the row; the picker it opens hands back this "text" and closes. */
    private void pickFor(View row, String text) {
        Activity form = host.top();
        host.click(row);
        assertTrue(host.waitUntil(() -> host.top() != form));
        Activity picker = host.top();
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("text", text));
        picker.finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
    }

    private Fragment openForm(String type) {
        if (host == null) {
            Host.useReplies(Host.replies("start"), Host.replies("class-apps-vr-recorded-practice-screen"));
            host = new Host(new File("target/host-screens/class-apps-vr-recorded-practice-screen"));
            assertNotNull(host.signInToMain("13800000001", "secret1"));
            context = RuntimeEnvironment.getApplication();
        }
        if (type == null) {
            return null;
        }
        // home tab → Class 3A → its Apps pane → the app's entry, then its list's "+"
        Activity list = host.openGroupApp("Class 3A", "App" + type);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen() != null && screen().getView() != null));
        return screen();
    }

    private JsonObject body(String path) {
        return new JsonParser().parse(Host.lastRequest("POST", path).get("body").getAsString()).getAsJsonObject();
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void recordedLessonPostedWithItsRecording() {
        Host.useReplies(Host.replies("start"), Host.replies("vr-and-recorded-class-recorded-lesson"), Host.replies("vr-and-recorded-class-apps"));
        host = new Host(new File("target/host-screens/vr-and-recorded-class-recorded-lesson"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home tab → Class 3A → Apps → Online lessons (131501) → "+"
        Activity list = host.openGroupApp("Class 3A", "Online lessons");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitText("Room 204 Physics"));
        host.click(row("Room 204 Physics"));
        assertTrue(host.awaitText("2026-12-17"));
        // the day opened: its recorded lessons, one tapped opens the post with its recording
        host.click(row("2026-12-17"));
        assertTrue(host.awaitRequest("GET", "/business/tourclassroom/newtour/timetable/101/1315"));
        assertTrue(Host.lastRequest("GET", "/business/tourclassroom/newtour/timetable/101/1315").get("query")
                .getAsString().contains("date=2026-12-17"));
        assertTrue(host.awaitText("Ms Zhao,Class 3A"));
        Activity days = host.top();
        host.click(row("Ms Zhao,Class 3A"));
        assertTrue(host.waitUntil(() -> host.top() != days));
        Activity post = host.top();
        host.type((EditText) host.find(R.id.text), "Physics, lesson 3");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1315", sent.get("type").getAsString()); // the app 131501 lists, as its "+" hands it on
        assertEquals("Physics, lesson 3", sent.get("content").getAsString());
        assertTrue(sent.get("extension").getAsString().contains("\"recordingId\":880"));
        assertTrue(host.waitUntil(post::isFinishing));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void projectMoneyPredictedFromItsProducts() {
        Host.useReplies(Host.replies("start"), Host.replies("vr-and-recorded-class-recorded-lesson"), Host.replies("vr-and-recorded-class-apps"));
        host = new Host(new File("target/host-screens/vr-and-recorded-class-recorded-lesson"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a project (home tab → Class 3A → Apps → Projects (108501) → "+"): its money row opens the school's
        // products, one counted, the total brought back
        Activity list = host.openGroupApp("Class 3A", "Projects");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        host.click(R.id.crm_project_money_item);
        assertTrue(host.waitUntil(() -> host.top() != form));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/S301.json"));
        assertTrue(host.awaitText("Smart board"));
        host.type((EditText) host.find(R.id.crm_contract_num), "2");
        assertTrue(host.shows("200"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("200"));
    }

    private View row(String text) {
        View row = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
