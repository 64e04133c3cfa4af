package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.architecture.course.PublishMediationCourseMessageFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// Course swap, AI English, CRM channel search and plan edits opened as their callers open them (replies s7ad).
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S7ArchADJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void courseSwapAskedAndSentForApproval() {
        signIn();
        // app 1234's list in the class; its "+" offers a swap or a substitute
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class,
                AppOperateDetailFragment.class, "Course swap", "Class 3A", "101", "1234", "G101", "2", true));
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.click(Host.findText(host.showingDialog().getWindow().getDecorView(), main.getString(R.string.create_adjust_class)));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishMediationCourseMessageFragment));
        // the week's periods, then the teacher's lessons of the first one
        assertTrue(host.awaitRequest("GET", "/rest/timetable/teacher/mediation/periods"));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/teacher/mediation"));
        assertTrue(host.awaitText("Week 16"));
        assertTrue(host.awaitText("Maths"));
        // the lesson to move, then the one to swap it with
        host.click(Host.findText(screen().getView(), "Maths"));
        assertTrue(host.awaitRequest("GET", "/rest/timetable/teacher/exchange"));
        assertTrue(host.awaitText("Music"));
        host.snapshot("course-swap");
        host.click(Host.findText(screen().getView(), "Music"));
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/rest/timetable/teacher/mediation/commit"));
        String commit = Host.lastRequest("POST", "/rest/timetable/teacher/mediation/commit").get("body").getAsString();
        assertTrue(commit, commit.contains("\"fromCellId\":\"701\"") && commit.contains("\"toCellId\":\"703\""));
        // sent for approval: an approver is needed first
        pressSend();
        assertEquals(main.getString(R.string.publish_approval_person_empty), ShadowToast.getTextOfLatestToast());
        screen().onActivityResult(16386, Activity.RESULT_OK, new Intent().putExtra("text", "[{\"userId\":\"9003\",\"name\":\"Wu Fan\"}]"));
        pressSend();
        JsonObject sent = sent();
        assertEquals("1234", sent.get("type").getAsString());
        assertEquals("1", sent.get("msgType").getAsString());
        assertTrue(sent.toString(), sent.toString().contains("9003"));
    }

    /** The message the screen sent to the stand-in. */
    private JsonObject sent() {
        StringBuilder b = new StringBuilder();
        boolean came = host.awaitRequest("POST", "/business/message/add");
        for (JsonObject j : Host.journal()) b.append(j.get("method")).append(j.get("path")).append(j.get("body")).append('\n');
        assertTrue("sent " + b, came);
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("message");
    }

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s7ad"));
        host = new Host(new File("target/s7ad"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Presses the title bar's send button, past the 1 s guard. */
    private void pressSend() {
        host.settle(1100);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        host.settle(300);
    }

    private static View wired(View root, int id) {
        if (root == null) {
            return null;
        }
        if (root.getId() == id && root.hasOnClickListeners()) {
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
