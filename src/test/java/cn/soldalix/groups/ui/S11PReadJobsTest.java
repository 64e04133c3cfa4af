package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.BookDetailFragment2;
import cn.soldalix.groups.ui.fragment.PublishReadTaskFragment;
import cn.soldalix.groups.ui.view.FaceEditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Issue 23's reading task (replies: start, s11p-read, then s15p/read), as a teacher of Class 3A sets one from the book
// app (1189).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S11PReadJobsTest {

    private Host host;
    private Context context;

    @Test
    public void readingTaskSetForABookFromItsDetail() {
        Host.useReplies(Host.replies("start"), Host.replies("s11p-read"), Host.replies("s15p/read"));
        host = new Host(new File("target/host-screens/s11p-read"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
        // the reading-task app (1189) from the main screen (home tab → Class 3A → Apps), its list's "+": the books listed
        Activity tasks = host.openGroupApp("Class 3A", "Reading tasks");
        host.click(tasks.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("GET", "/business/readingtask/query/book.json"));
        assertTrue(host.awaitText("Charlotte's Web"));
        View row = Host.findText(screen().getView(), "Charlotte's Web");
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        int p = list.getPositionForView(row);
        list.performItemClick(row, p, list.getItemIdAtPosition(p));
        // its detail, then its reading task: the book shown, a comment typed, sent with the book and the day
        assertTrue(host.waitUntil(() -> screen() instanceof BookDetailFragment2 && screen().getView() != null));
        host.click(screen().getView().findViewById(R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishReadTaskFragment && screen().getView() != null));
        Activity task = host.top();
        View root = screen().getView();
        assertTrue(host.awaitText("A pig and a spider"));
        // under its bar, no picker open until the date row is tapped
        int[] bar = new int[2];
        int[] book = new int[2];
        root.findViewById(R.id.title_bar).getLocationOnScreen(bar);
        root.findViewById(R.id.book_name).getLocationOnScreen(book);
        assertTrue("the book below the bar", book[1] >= bar[1] + root.findViewById(R.id.title_bar).getHeight());
        View picker = root.findViewById(R.id.date_picker);
        assertTrue(!picker.isShown());
        host.click(root.findViewById(R.id.read_task_date_item));
        assertTrue(picker.isShown());
        host.click(picker.findViewById(R.id.cancel));
        assertTrue(!picker.isShown());
        host.type((FaceEditText) root.findViewById(R.id.text), "Read chapters 1-3");
        host.snapshot("s11p-read-task");
        Host.clearJournal();
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1089", sent.get("type").getAsString());
        assertEquals("Read chapters 1-3", sent.get("content").getAsString());
        assertNotNull(sent.get("extension"));
        assertEquals(4401, new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("book").get("id").getAsLong());
        assertTrue(host.waitUntil(task::isFinishing));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
