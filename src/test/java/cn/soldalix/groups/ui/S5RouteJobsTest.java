package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// Main-screen jobs and the factories their callers use (replies: start; the rest the stand-in's empty success).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S5RouteJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"));
        host = new Host(new File("target/s5route"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void mobileChangedThenSignedOutToLogin() {
        host.pressTab("me");
        assertTrue(host.awaitText("Lin Wei"));
        final int before = host.started().size();
        host.click(R.id.user_mobile);
        host.type((EditText) host.find(R.id.mobile_num).findViewById(R.id.text), "13900000002");
        host.type((EditText) host.find(R.id.verify_code).findViewById(R.id.text), "2468");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("13900000002") && body.contains("2468"));
        // the changed number signs the user out: Login is shown
        assertTrue("Login after the change: " + host.started(), host.waitUntil(() -> {
            for (Activity a : host.started().subList(before, host.started().size())) {
                if (a instanceof Login) {
                    return true;
                }
            }
            return false;
        }));
        host.snapshot("after-mobile");
    }

    @Test
    public void factoriesOpenTheirScreensWithTheirKeys() {
        Activity main = host.top();
        Host.clearJournal();
        // a class's medal wall (ClassGroupMemberFragment) asks for its group's medals
        host.open(NormalActivity.medalWall(main, "G101", "Class 3A", "7"));
        assertTrue(host.awaitRequest("POST", "/rest/vshow/medal.json"));
        String medal = Host.lastRequest("POST", "/rest/vshow/medal.json").get("body").getAsString();
        assertTrue(medal, medal.contains("\"groupId\":\"G101\""));
        host.top().finish();

        // a question option's answers (PraxisTeacherFragment) ask by praxis and option
        host.open(NormalActivity.buildAnswerDetailIntent(main, "801", "9", "G101"));
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/answer/detail/801/9.json"));
        host.top().finish();

        // a scanned message's read list (ScanCaptureFragment) opens in its group and asks who read it
        host.open(NormalActivity.readStatusIntent(main, "G101", "5001", "1006"));
        assertTrue(host.awaitRequest("GET", "/base/readed/query/5001.json"));
        host.top().finish();

        // another member's card from a person card (PersonCardHeaderView) asks for that member in the group
        host.open(NormalActivity.createPersonCardIntent(main, "9002", "G101", "Wang Fang", false));
        assertTrue(host.awaitRequest("GET", "/base/group/query/user/G101/9002.json"));
        host.top().finish();

        // an AI practice answered from its list (SearchPracticeMessageListFragment) shows its words
        host.open(NormalActivity.practiceAnswerIntent(main, "G101", "5002", "apple tree"));
        assertTrue(host.awaitText("apple tree"));
        host.top().finish();

        // the next level of the course picker (AddCourseFragment) is titled by the category picked
        Intent level = AddCourse.createIntent(main, "7");
        AddCourse.putCourseName("Maths", level);
        host.open(level);
        assertTrue("the level is titled by the course picked", host.awaitText("Maths"));
        host.snapshot("add-course");
        host.top().finish();

        // a group's files (app entry 10016): a list of no message type opens and asks for its files
        SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions("101", "G101", "2", "Class 3A");
        p.setCategory(6);
        host.open(SearchMessage.createIntentWithOptions(main, p));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("queryType=file", Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString());
        host.settle(300);
        assertTrue("the file list stays open: " + host.top(), host.top() instanceof SearchMessage);
    }
}
