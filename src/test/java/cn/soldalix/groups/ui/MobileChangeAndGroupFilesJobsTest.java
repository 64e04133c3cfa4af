package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// A mobile changed and a group's files (replies: start, then mobile-change-and-group-files: Class 3A's apps; the rest the stand-in's empty success).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MobileChangeAndGroupFilesJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("mobile-change-and-group-files"));
        host = new Host(new File("target/mobile-change-and-group-files"));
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
    public void aGroupsFilesAskForItsFiles() {
        // a group's files (app entry 10016): home → Class 3A → Apps → Files, a list of no message type asking for files
        Host.clearJournal();
        host.openGroupApp("Class 3A", "Files");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertEquals("queryType=file", Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString());
        host.settle(300);
        assertTrue("the file list stays open: " + host.top(), host.top() instanceof SearchMessage);
        host.top().finish();

        // an AI practice answered from its list (SearchPracticeMessageListFragment, which no caller opens with its ids:
        // README) shows its words
        host.open(NormalActivity.practiceAnswerIntent(host.top(), "G101", "5002", "apple tree"));
        assertTrue(host.awaitText("apple tree"));
    }
}
