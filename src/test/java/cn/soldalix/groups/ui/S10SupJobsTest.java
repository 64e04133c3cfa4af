package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A supervisor's score for a school's item sent from its score form.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S10SupJobsTest {

    @Test
    public void supervisorScoreSent() {
        Host.useReplies(Host.replies("start"), Host.replies("s10sup"));
        Host host = new Host(new java.io.File("target/s10sup"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the evaluation search's item row (by item, type 2) opens the score form of item 31 under inspection 7
        Activity form = host.open(NormalActivity.newSupervisorEvaluationIntent(host.top(), 2, "Hygiene",
                "North School", "G101", "31", "7", "Inspections", "1160", null, 10));
        host.type((EditText) form.findViewById(R.id.number), "8");
        host.type((EditText) form.findViewById(R.id.text), "Clean rooms");
        host.snapshot("s10sup-score");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String sent = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        for (String part : new String[]{"\"type\":\"1168\"", "\"score\":8", "\"categoryId\":31",
                "\"content\":\"Clean rooms\"", "\"extension\":\"G101\"", "\"groupId\":\"7\""}) {
            assertTrue(part + " not in " + sent, sent.contains(part));
        }
        assertTrue("score form left open", host.waitUntil(form::isFinishing));
    }
}
