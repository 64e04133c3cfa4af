package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.ui.fragment.GroupInfoFragment;
import cn.soldalix.groups.ui.fragment.PublishVcLibMessageFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;
import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

// Jobs opened by a signed-in manager of Class 3A (replies: start,
// then group-avatar-questionnaire-and-link) the way their callers open them: a group's avatar changed, a questionnaire card answered,
// a link added to an in-class message.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class GroupAvatarQuestionnaireAndLinkJobsTest {

    @Test
    public void groupAvatarChanged() throws IOException {
        Host host = signIn();
        // the group page's info (its title's right button): its manager taps the avatar row, picks a picture
        // from the album and crops it
        groupPage(host);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> GroupInfoFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.click(R.id.user_avatar);
        Activity info = host.top();
        // pressed without the host's settling, which would take the album's intent as one it can't follow
        Host.findText(host.showingDialog().getWindow().getDecorView(), "Choose image").performClick();
        ShadowActivity.IntentForResult album = shadowOf(info).peekNextStartedActivityForResult();
        assertNotNull("the album is asked for a picture", album);
        shadowOf(info).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // the crop screen opens on the picture; its OK hands the cropped picture back
        host.settle(300);
        assertEquals(CropImage.class, host.top().getClass());
        host.click(Host.findText(host.top().getWindow().getDecorView(), "OK"));
        // the cropped picture is uploaded, its file id saved as the group's logo
        assertTrue(host.awaitRequest("POST", "/commons/file/upload.json"));
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        String body = Host.lastRequest("POST", "/base/group/add.json").get("body").getAsString();
        assertTrue(body, body.contains("\"logo\":\"f6logo\"") && body.contains("\"id\":101"));
        // the info shows the new logo: tapped, it opens that picture
        assertEquals(info, host.top());
        assertTrue("the saving progress ends", host.waitUntil(() -> host.showingDialog() == null));
        host.click(info.findViewById(R.id.avatar));
        assertEquals(ViewImages.class, host.top().getClass());
        ArrayList<ViewImage> shown = host.top().getIntent().getParcelableArrayListExtra("images");
        assertEquals("f6logo", shown.get(0).getRemoteUri());
    }

    @Test
    public void questionnaireAnswered() {
        Host host = signIn();
        // a questionnaire (1018) among the group's cards, tapped: its questions from the stored message
        groupPage(host);
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        final ListView cards = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        final int[] card = {-1};
        assertTrue(host.waitUntil(() -> {
            for (int p = 0; p < cards.getCount(); p++) {
                Object item = cards.getItemAtPosition(p);
                if (item instanceof MessageItem && "5103".equals(((MessageItem) item).getMessageId())) {
                    card[0] = p;
                }
            }
            return card[0] >= 0;
        }));
        cards.performItemClick(null, card[0], 0);
        host.settle(500);
        assertEquals(Example.class, host.top().getClass());
        assertTrue(host.awaitText("Books a month?"));
        assertTrue(host.shows("Full score 10"));
        // an option picked and sent by its question and option ids
        View three = Host.findText(host.top().getWindow().getDecorView(), "Three");
        while (!three.hasOnClickListeners()) {
            three = (View) three.getParent();
        }
        host.click(three);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/rest/subscribe/submit/questionnaire.json"));
        String body = Host.lastRequest("POST", "/rest/subscribe/submit/questionnaire.json").get("body").getAsString();
        assertTrue(body, body.contains("\"id\":88") && body.contains("\"id\":89") && body.contains("\"id\":4}")
                && !body.contains("\"id\":3}"));
        // answered: the screen shows the score the server gave and no longer offers to send
        assertTrue(host.awaitText("Score 7"));
        assertEquals(View.GONE, host.find(R.id.title_right_img_btn).getVisibility());
    }

    @Test
    public void linkAddedToAnInClassMessage() {
        Host host = signIn();
        // an in-class message (1072) as the group's message search opens it; the class design's "+" offers a link
        host.open(NormalActivity.createInClass(host.top(), "101", "G101", "Class 3A", "2", "1072", false));
        View add = null;
        for (View v : viewsWithId(host.top().getWindow().getDecorView(), R.id.add_content, new ArrayList<View>())) {
            if (Integer.valueOf(R.id.class_design).equals(v.getTag(R.id.tag_id))) {
                add = v;
            }
        }
        host.click(add);
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), "Add resource url short"));
        // the link typed in the text editor comes back to the form, which shows it and sends it as a link child
        assertEquals(EditSingleTextFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "https://www.app.example/lesson/7");
        host.click(R.id.title_right_img_btn);
        assertEquals(PublishVcLibMessageFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitText("https://www.app.example/lesson/7"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertTrue(body, body.contains("\"type\":\"url\"") && body.contains("https://www.app.example/lesson/7")
                && body.contains("\"groupNumber\":\"G101\""));
    }

    private static List<View> viewsWithId(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                viewsWithId(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
        return out;
    }

    private static File picture() throws IOException {
        File f = File.createTempFile("album", ".png");
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(128, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** The home tab's row of Class 3A: the group's page. */
    private static void groupPage(Host host) {
        host.pressTab("home");
        Host.clearJournal();
        host.tapRow("Class 3A");
        assertNotNull("group page; in front: " + host.top(), host.await(OEMMainActivity.class));
        assertTrue("the page shows its group", host.awaitRequest("GET", "/base/group/app/G101.json"));
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("group-avatar-questionnaire-and-link"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
