package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

// Media sent through the publish base (BaseContentFragment): a signed-in member of Class 3A (replies: start, then
// leave-notice-photo) opens the leave notice app's list from the main screen (home → Class 3A → Apps → App1310), presses its "+",
// picks a photo and sends it.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class LeaveNoticePhotoJobsTest {

    @Test
    public void leaveNoticeWithPhotoIsUploadedAndSent() throws IOException {
        Host.useReplies(Host.replies("start"), Host.replies("leave-notice-photo"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A → its Apps pane → App1310 (the only app leave-notice-photo lists), then its list's "+"
        final Activity list = host.openGroupApp("Class 3A", "App1310");
        host.click(shown(list.getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen(host) != null && screen(host).getView() != null));
        final Activity form = host.top();
        host.type((EditText) host.find(R.id.text), "Bring water");
        // the bar's picture button asks the album for pictures (pressed without the host's settling, which would
        // follow the album's intent); the album hands one back
        shown(form.getWindow().getDecorView(), R.id.pick_image).performClick();
        ShadowActivity.IntentForResult album = shadowOf(form).getNextStartedActivityForResult();
        assertNotNull("the album is asked for pictures", album);
        File photo = picture();
        shadowOf(form).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_paths", new String[]{photo.getPath()}));
        host.settle(300);
        if (host.top() != form) {
            host.top().finish(); // the album the host opened closes, as it does once it hands its pick back
            host.settle(300);
        }
        assertEquals(form, host.top());
        host.snapshot("leave-notice-photo-notice-photo");
        Host.clearJournal();
        host.settle(1100);
        host.click(shown(form.getWindow().getDecorView(), R.id.title_right_img_btn));
        // the photo is uploaded first, then the notice is sent carrying the photo's file id
        assertTrue("photo uploaded", host.awaitRequest("POST", "/commons/file/upload.json"));
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        JsonObject sent = new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1310", sent.get("type").getAsString());
        assertEquals("the group the form was opened in", "\"G101\"", String.valueOf(sent.get("groupId")));
        JsonObject media = sent.getAsJsonArray("medias").get(0).getAsJsonObject();
        assertEquals("photo", media.get("type").getAsString());
        assertEquals(body, "f8photo", media.get("fileId").getAsString());
        assertTrue("closed once sent", host.waitUntil(() -> form.isFinishing()));
        assertTrue("back on the app's list", host.waitUntil(() -> host.top() == list));
    }

    private static Fragment screen(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static File picture() throws IOException {
        File f = File.createTempFile("album", ".png");
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(128, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** The shown view with this id under root that has a click listener, or null. */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners() && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
