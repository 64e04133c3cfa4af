package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MessageAudiosView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

// The publish form's footer panels (publish_message): Face, Apps and Record open their panels, and a
// press-and-hold on the record button adds an audio that the summary (app 1036) sends.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S10PanelJobsTest {

    @Test
    public void aSummaryOpensItsPanelsAndSendsARecording() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("s10panel"));
        Host host = new Host(new File("target/s10panel"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", "1036"));
        host.type((EditText) host.find(R.id.text), "Summary with a voice note");
        host.click(R.id.face);
        assertTrue(host.find(R.id.face_panel_stub).isShown());
        host.click(R.id.apps);
        assertTrue(host.find(R.id.apps_entry_panel_stub).isShown());
        assertTrue(!host.find(R.id.face_panel_stub).isShown());
        host.click(R.id.record);
        host.answerPermissions(true);
        View button = host.find(R.id.press_to_record);
        assertTrue(button.isShown() && host.find(R.id.record_tip).isShown());
        host.snapshot("record-panel");
        // press and hold over a second (storage mounted), the recorder's file written as the microphone would
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.settle(1300);
        Object recorder = field(button, "recorder");
        FileOutputStream out = new FileOutputStream((String) field(recorder, "filePath"));
        out.write(new byte[]{35, 33, 65, 77, 82, 10});
        out.close();
        t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        host.settle(300);
        MessageAudiosView audios = (MessageAudiosView) host.find(R.id.audios);
        assertTrue(audios.isShown() && audios.getChildCount() == 1);
        // held about a second and a third: its row shows whole seconds
        assertEquals("1\"", ((TextView) audios.getChildAt(0).findViewById(R.id.duration)).getText().toString());
        host.snapshot("recorded");
        Host.clearJournal();
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1036", sent.get("type").getAsString());
        assertTrue(sent.toString().contains("f10rec"));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
