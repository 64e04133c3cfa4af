package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.ExerciseCategoryFragment;
import cn.soldalix.groups.ui.fragment.ExerciseListFragment;
import cn.soldalix.groups.ui.fragment.PracticeMessageListFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Practice (replies: start, then class-apps-vr-recorded-practice-screen), as a member of Class 3A reaches it from the practice app (1106).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class PracticeJobsTest {

    private Host host;
    private Context context;

    @Test
    public void practiceChosenItsChapterBrowsedAndSubscribed() {
        Host.useReplies(Host.replies("start"), Host.replies("class-apps-vr-recorded-practice-screen"));
        host = new Host(new File("target/host-screens/class-apps-vr-recorded-practice-screen-practice"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
        // the practice app's list (1106) from the main screen (Class 3A's page), its "+": the practices the class may
        // subscribe to
        Activity list = host.openGroupApp("Class 3A", "App1106");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof ExerciseListFragment));
        assertTrue(host.awaitRequest("GET", "/business/practice/query/suitable/teachbook/G101.json"));
        assertTrue(host.awaitText("Grade 3 arithmetic"));
        host.snapshot("class-apps-vr-recorded-practice-screen-practices");
        // a practice tapped: its chapters, and the subscribe button
        tapRow("Grade 3 arithmetic");
        assertTrue(host.waitUntil(() -> screen() instanceof ExerciseCategoryFragment));
        Activity chapters = host.top();
        assertTrue(host.awaitRequest("GET", "/business/practice/query/version/901.json"));
        assertTrue(host.awaitText("Chapter 1 Addition"));
        Button subscribe = (Button) chapters.findViewById(R.id.title_right_btn);
        assertEquals(context.getString(R.string.subscriber_practice_title), subscribe.getText().toString());
        // a chapter tapped: its practice messages
        tapRow("Chapter 1 Addition");
        assertTrue(host.waitUntil(() -> screen() instanceof PracticeMessageListFragment));
        assertTrue(host.awaitRequest("GET", "/business/practice/query/9101/801.json"));
        assertTrue(host.awaitText("Adding tens"));
        host.snapshot("class-apps-vr-recorded-practice-screen-practice-chapter");
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == chapters));
        // subscribed: the practice and the class sent, the chapters close
        Host.clearJournal();
        host.click(subscribe);
        assertTrue(host.awaitRequest("POST", "/business/practice/subscribe.json"));
        JsonObject practice = new JsonParser().parse(Host.lastRequest("POST", "/business/practice/subscribe.json")
                .get("body").getAsString()).getAsJsonObject().getAsJsonObject("practice");
        assertEquals(801, practice.get("id").getAsLong());
        assertEquals("G101", practice.get("groupId").getAsString());
        assertEquals(1, practice.get("isSubscribe").getAsInt());
        assertTrue(host.waitUntil(chapters::isFinishing));
    }

    private void tapRow(String text) {
        AbsListView list = (AbsListView) screen().getView().findViewById(R.id.list);
        TextView row = Host.findText(list, text);
        assertNotNull(text, row);
        int p = list.getPositionForView(row);
        list.performItemClick(row, p, list.getItemIdAtPosition(p));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
