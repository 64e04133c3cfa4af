package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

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

// The publish form's layout (publish_message, the base layout of the plain publish forms): a
// summary (app 1036) shows its editor, image grid and message bar in that order and sends its text and photo.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S10PmsgJobsTest {

    @Test
    public void aSummaryFormShowsItsTextGridAndBarInOrderAndSendsTheText() throws IOException {
        Host.useReplies(Host.replies("start"), Host.replies("s10pmsg"));
        Host host = new Host(new File("target/s10pmsg"));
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
}
