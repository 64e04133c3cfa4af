package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A message praised from its detail: the praise goes out and the count the server answers with shows
// (replies: start, then praise).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class PraiseJobsTest {

    @Test
    public void praiseShowsTheCountTheServerAnswers() {
        Host.useReplies(Host.replies("start"), Host.replies("praise"));
        Host host = new Host(new File("target/host-screens/praise"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // Class 3A's "Notices" app, a reply's notice tapped: the message it replied to, with its like button
        host.openGroupApp("Class 3A", "Notices");
        host.tapRow("replied to the field trip form");
        assertTrue(host.awaitText("Museum visit on Friday"));
        host.click(host.find(R.id.like));
        assertTrue(host.awaitRequest("POST", "/base/praise/add"));
        JsonObject praise = new JsonParser().parse(Host.lastRequest("POST", "/base/praise/add").get("body")
                .getAsString()).getAsJsonObject();
        assertEquals(7402, praise.getAsJsonObject("praise").get("msgId").getAsInt());
        // the server's count (12) on the praises tab
        assertTrue(host.awaitText(main.getString(R.string.v_show_like_count_fmt, "12")));
    }
}
