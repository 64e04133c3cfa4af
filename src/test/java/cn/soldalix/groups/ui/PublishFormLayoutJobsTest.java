package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.MessageAudiosView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

// The publish form's footer panels (publish_message): Face, Apps and Record open their panels, and a
// press-and-hold on the record button adds an audio that the summary (app 1036) sends.
//
// The publish form's layout (publish_message, the base layout of the plain publish forms): a
// summary (app 1036) shows its editor, image grid and message bar in that order and sends its text and photo.
//
// Screens whose layouts held other screens' views: the user picker's list page and the evaluate form
// (encouraging a class's students, app 1005), and a publish form's image grid (a period, 1310).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class PublishFormLayoutJobsTest {
    @Test
    public void aSummaryOpensItsPanelsAndSendsARecording() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("publish-form-layout-panels"));
        Host host = new Host(new File("target/publish-form-layout-panels"));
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

    @Test
    public void aSummaryFormShowsItsTextGridAndBarInOrderAndSendsTheText() throws IOException {
        Host.useReplies(Host.replies("start"), Host.replies("publish-form-layout"));
        Host host = new Host(new File("target/publish-form-layout"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity form = host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", "1036"));
        EditText text = (EditText) host.find(R.id.text);
        host.type(text, "Week summary: all tasks done");
        form.findViewById(R.id.pick_image).performClick();
        ShadowActivity.IntentForResult album = shadowOf(form).getNextStartedActivityForResult();
        assertNotNull("the album is asked for pictures", album);
        shadowOf(form).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_paths", new String[]{picture().getPath()}));
        host.settle(300);
        if (host.top() != form) {
            host.top().finish();
            host.settle(300);
        }
        host.snapshot("summary");
        // the editor, then the image grid's tiles in a row, then the bar at the window's foot; no loose box
        View root = form.getWindow().getDecorView();
        GridView grid = (GridView) host.find(R.id.image_grid);
        View bar = host.find(R.id.options);
        assertTrue(grid.isShown() && grid.getHeight() > 0);
        assertTrue(bottom(text) <= top(grid));
        assertTrue(bottom(grid) <= top(bar));
        assertTrue(bottom(bar) > root.getHeight() * 3 / 4);
        assertEquals(top(grid.getChildAt(0)), top(grid.getChildAt(1)));
        assertTrue(host.find(R.id.pick_image).isShown());
        assertEquals(0, shownBoxes(root));
        // sent with its type, text and uploaded photo
        Host.clearJournal();
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1036", sent.get("type").getAsString());
        assertTrue(sent.toString().contains("Week summary: all tasks done"));
        assertTrue(Host.lastRequest("POST", "/commons/file/upload.json") != null);
        assertTrue(sent.toString().contains("f10sum"));
    }

    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }

    private static int bottom(View view) {
        return top(view) + view.getHeight();
    }

    private static int shownBoxes(View root) {
        int n = root instanceof CheckBox && root.isShown() ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += shownBoxes(((ViewGroup) root).getChildAt(i));
            }
        }
        return n;
    }

    private static File picture() throws IOException {
        File f = File.createTempFile("album", ".png");
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(128, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    @Test
    public void thePickerAndTheEvaluateFormShowTheirOwnViews() {
        Host host = signIn();
        host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", "1005"));
        assertTrue(host.awaitRequest("GET", "/business/seating/list/user/G101"));
        assertTrue(host.awaitText("Amy Lin"));
        host.snapshot("picker");
        // one title bar on screen (the picker's), the list page's search bar above its list
        View decor = host.top().getWindow().getDecorView();
        assertEquals(1, onScreenCount(decor, R.id.title_bar));
        assertTrue(top(host.find(R.id.search_bar)) < top(host.find(R.id.recycle_view)));
        View row = Host.findText(decor, "Amy Lin");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("GET", "/business/evaluation/list/category/user/G101.json"));
        assertTrue(host.awaitText("Helpful"));
        host.snapshot("form");
        // the compact form: Amy and the medals above the message bar, which lies at the window's foot
        // with its range button; the editor hidden
        assertTrue(host.shows("@Amy Lin "));
        View bar = host.find(R.id.options);
        assertTrue(bottom(host.find(R.id.medals)) <= top(bar));
        assertTrue(bottom(bar) <= host.top().getWindow().getDecorView().getHeight());
        assertTrue(host.find(R.id.visual_range).isShown());
        assertFalse(host.find(R.id.text).isShown());
    }

    @Test
    public void aPickedPhotoIsATileThatDeleteModeRemoves() throws IOException {
        Host host = signIn();
        Activity form = host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", "1310"));
        host.type((EditText) host.find(R.id.text), "Bring water");
        shown(form.getWindow().getDecorView(), R.id.pick_image).performClick();
        ShadowActivity.IntentForResult album = shadowOf(form).getNextStartedActivityForResult();
        assertNotNull("the album is asked for pictures", album);
        shadowOf(form).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_paths", new String[]{picture().getPath()}));
        host.settle(300);
        if (host.top() != form) {
            host.top().finish();
            host.settle(300);
        }
        host.snapshot("photo");
        // the photo's tile first: its image, a hidden delete badge, nothing of other screens; the
        // delete tile last
        GridView grid = (GridView) form.findViewById(R.id.image_grid);
        int tiles = grid.getAdapter().getCount();
        assertNotNull(grid.getAdapter().getItem(0));
        View photo = grid.getChildAt(0);
        assertTrue(photo.findViewById(R.id.image).isShown());
        assertFalse(photo.findViewById(R.id.del).isShown());
        assertNull(photo.findViewById(R.id.title_bar));
        assertTrue(photo.getHeight() < grid.getRootView().getHeight() / 4);
        // the delete tile shows the photo's badge; the photo tapped then is removed
        grid.performItemClick(grid.getChildAt(tiles - 1), tiles - 1, tiles - 1);
        host.settle(200);
        assertTrue(grid.getChildAt(0).findViewById(R.id.del).isShown());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.settle(200);
        assertEquals(tiles - 2, grid.getAdapter().getCount());
        // sent with its text and no photo
        Host.clearJournal();
        host.settle(1100);
        host.click(shown(form.getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        assertNull(Host.lastRequest("POST", "/commons/file/upload.json"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1310", sent.get("type").getAsString());
        assertTrue(sent.toString().contains("Bring water"));
        assertTrue(!sent.has("medias") || sent.getAsJsonArray("medias").size() == 0);
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("publish-form-layout-picker-and-grid"));
        Host host = new Host(new File("target/publish-form-layout-picker-and-grid"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }



    private static int onScreenCount(View root, int id) {
        int n = root.getId() == id && root.getGlobalVisibleRect(new Rect()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += onScreenCount(((ViewGroup) root).getChildAt(i), id);
            }
        }
        return n;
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
