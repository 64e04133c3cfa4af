package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.GroupManagerDragFragment;
import cn.soldalix.groups.ui.fragment.SettingsFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Jobs as a signed-in teacher of Class 3A (replies: start, then class-files-schools-and-invites): a document and a video
// attached to a message form (1310) from the file picker, listed on the form and sent with it; the schools reordered
// from the settings; a class's unsigned members invited by SMS from its page's members tab.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ClassFilesSchoolsAndInvitesJobsTest {

    /** The device's media store, holding one document and one video. */
    public static class Media extends ContentProvider {
        static File document;
        static File video;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME});
            if (uri.equals(MediaStore.Files.getContentUri("external"))) {
                c.addRow(new Object[]{"31", document.getPath(), document.getName()});
            } else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                c.addRow(new Object[]{"32", video.getPath(), video.getName()});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void filesPickedForAFormAreSentWithIt() throws IOException {
        Host.useReplies(Host.replies("start"), Host.replies("class-files-schools-and-invites"), Host.replies("class-apps-reports-files-lessons-and-deploy"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        Media.document = new File(context.getFilesDir(), "plan.pdf");
        Media.video = new File(context.getFilesDir(), "clip.mp4");
        for (File f : new File[]{Media.document, Media.video}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[2048]);
            }
        }
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Activity list = host.openGroupApp("Class 3A", "Files form");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen(host) != null && screen(host).getView() != null));
        final Activity form = host.top();
        host.type((EditText) host.find(R.id.text), "Plan attached");
        host.snapshot("class-files-schools-and-invites-form");
        host.click(screen(host).getView().findViewById(R.id.options).findViewById(R.id.file));
        Activity picker = host.await(FileChooseMainTab.class);
        assertNotNull("the file picker opens", picker);
        host.settle(500);
        host.snapshot("class-files-schools-and-invites-picker");
        // the picker opens on its documents; the document tapped, then the video on the videos page
        View root = screen(host).getView();
        tap(host, root, "plan.pdf");
        ((ViewPager) root.findViewById(R.id.view_pager)).setCurrentItem(0);
        host.settle(300);
        tap(host, root, "clip.mp4");
        host.snapshot("class-files-schools-and-invites-picked");
        Button ok = (Button) root.findViewById(R.id.title_right_btn);
        assertTrue(String.valueOf(ok.getText()), ok.getText().toString().endsWith("(4.00K)"));
        host.click(ok);
        assertTrue("back on the form", host.waitUntil(() -> host.top() == form));
        host.settle(300);
        host.snapshot("class-files-schools-and-invites-form-file");
        assertNotNull("the form lists the document", Host.findText(form.getWindow().getDecorView(), "plan.pdf"));
        assertNotNull("and the video", Host.findText(form.getWindow().getDecorView(), "clip.mp4"));
        Host.clearJournal();
        host.click(screen(host).getView().findViewById(R.id.title_right_img_btn));
        assertTrue("document uploaded", host.awaitRequest("POST", "/commons/file/upload.json"));
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        JsonObject sent = new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
        assertEquals(body, "Plan attached", sent.get("content").getAsString());
        JsonArray medias = sent.getAsJsonArray("medias");
        assertEquals(body, 2, medias.size());
        assertEquals(body, "file", medias.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals(body, "f10doc", medias.get(0).getAsJsonObject().get("fileId").getAsString());
        assertEquals(body, "video", medias.get(1).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void schoolsReorderedFromTheSettings() {
        Host.useReplies(Host.replies("start"), Host.replies("class-files-schools-and-invites"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        host.answerDialog(false);
        // me (the settings) → manage groups: the schools listed, edit, South School dragged above North School, saved
        host.pressTab("me");
        host.click(settings(host).getView().findViewById(R.id.group_manger_layout));
        assertTrue("the groups' order opens", host.waitUntil(() -> host.top() != main));
        assertTrue(host.awaitText("South School"));
        host.snapshot("class-files-schools-and-invites-groups");
        View root = screen(host).getView();
        host.click(root.findViewById(R.id.title_right_btn));
        RecyclerView rows = (RecyclerView) root.findViewById(R.id.recycle_view);
        GroupManagerDragFragment order = (GroupManagerDragFragment) screen(host);
        int header = order.getDraggableAdapter().getHeaderLayoutCount();
        order.getDraggableAdapter().onItemDragMoving(rows.findViewHolderForAdapterPosition(header + 1),
                rows.findViewHolderForAdapterPosition(header));
        host.settle(200);
        host.snapshot("class-files-schools-and-invites-groups-moved");
        Host.clearJournal();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue("the order sent", host.awaitRequest("POST", "/base/group/user/order.json"));
        String body = Host.lastRequest("POST", "/base/group/user/order.json").get("body").getAsString();
        assertTrue(body, body.indexOf("S302") >= 0 && body.indexOf("S302") < body.indexOf("S301"));
        assertTrue("the screen closes once saved", host.waitUntil(() -> host.top() == main));
    }

    @Test
    public void unsignedMembersInvitedBySms() {
        Host.useReplies(Host.replies("start"), Host.replies("class-files-schools-and-invites"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the class page's members tab: the teacher manages the class, so its unsigned members' row is offered
        Context context = RuntimeEnvironment.getApplication();
        Activity page = host.open(NormalActivity.newGroupIntent(context, "101", "G101", "Class 3A", "2"));
        TabLayout tabs = tabs(page.getWindow().getDecorView());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (Integer.valueOf(3).equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        String unsignedText = context.getString(R.string.group_un_sign_members);
        assertTrue(host.awaitText("Lin Wei"));
        // scrolled down to the rows under the members
        View member = Host.findText(page.getWindow().getDecorView(), "Lin Wei");
        while (!(member instanceof ListView)) {
            member = (View) member.getParent();
        }
        ListView list = (ListView) member;
        list.setSelection(list.getCount() - 1);
        assertTrue(host.awaitText(unsignedText));
        host.snapshot("class-files-schools-and-invites-members");
        View unsigned = Host.findText(page.getWindow().getDecorView(), unsignedText);
        while (!unsigned.hasOnClickListeners()) {
            unsigned = (View) unsigned.getParent();
        }
        host.click(unsigned);
        assertTrue(host.awaitRequest("GET", "/base/group/user/unActive/G101.json"));
        assertTrue("the unsigned member listed", host.awaitText("Wang Fang"));
        assertTrue("her mobile shown", host.shows("13900000003"));
        host.snapshot("class-files-schools-and-invites-unsigned");
        // everyone is picked at first; Batch message → SMS → OK opens the SMS composer to her mobile
        host.click(screen(host).getView().findViewById(R.id.title_right_btn));
        View sms = Host.findText(host.showingDialog().getWindow().getDecorView(),
                context.getString(R.string.sms_message_active_title));
        while (!sms.hasOnClickListeners()) {
            sms = (View) sms.getParent();
        }
        host.click(sms);
        assertTrue(host.shows(context.getString(R.string.send_sms_remind)));
        Dialog ask = host.showingDialog();
        View ok = ask.findViewById(R.id.positive);
        if (ok == null) {
            ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ok.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the SMS composer asked for", compose);
        assertEquals(String.valueOf(compose), "smsto:13900000003", String.valueOf(compose.getData()));
    }

    private static TabLayout tabs(View root) {
        if (root instanceof TabLayout && root.isShown()) {
            return (TabLayout) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TabLayout found = tabs(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SettingsFragment settings(Host host) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                return (SettingsFragment) f;
            }
        }
        return null;
    }

    /** Taps the shown row holding this text on the picker's pages; its box is then checked. */
    private static void tap(Host host, View root, String text) {
        View row = Host.findText(root, text);
        assertNotNull(text + " listed", row);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int at = list.getPositionForView(row);
        list.performItemClick(row, at, list.getItemIdAtPosition(at));
        host.settle(200);
        assertTrue(text + " checked", ((CheckBox) list.getChildAt(at - list.getFirstVisiblePosition())
                .findViewById(R.id.checkbox)).isChecked());
    }

    private static Fragment screen(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
