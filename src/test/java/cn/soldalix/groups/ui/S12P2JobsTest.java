package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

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

// Issue 23's recorded lesson posted (PublishAutoMessageFragment), from the online lessons app as S11DoJobsTest reaches
// a classroom's recording days (replies: start, then s12p2).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12P2JobsTest {

    private Host host;

    @Test
    public void recordedLessonPostedWithItsRecording() {
        Host.useReplies(Host.replies("start"), Host.replies("s12p2"), Host.replies("s16p/apps"));
        host = new Host(new File("target/host-screens/s12p2"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home tab → Class 3A → Apps → Online lessons (131501) → "+"
        Activity list = host.openGroupApp("Class 3A", "Online lessons");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitText("Room 204 Physics"));
        host.click(row("Room 204 Physics"));
        assertTrue(host.awaitText("2026-12-17"));
        // the day opened: its recorded lessons, one tapped opens the post with its recording
        host.click(row("2026-12-17"));
        assertTrue(host.awaitRequest("GET", "/business/tourclassroom/newtour/timetable/101/1315"));
        assertTrue(Host.lastRequest("GET", "/business/tourclassroom/newtour/timetable/101/1315").get("query")
                .getAsString().contains("date=2026-12-17"));
        assertTrue(host.awaitText("Ms Zhao,Class 3A"));
        Activity days = host.top();
        host.click(row("Ms Zhao,Class 3A"));
        assertTrue(host.waitUntil(() -> host.top() != days));
        Activity post = host.top();
        host.type((EditText) host.find(R.id.text), "Physics, lesson 3");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1315", sent.get("type").getAsString()); // the app 131501 lists, as its "+" hands it on
        assertEquals("Physics, lesson 3", sent.get("content").getAsString());
        assertTrue(sent.get("extension").getAsString().contains("\"recordingId\":880"));
        assertTrue(host.waitUntil(post::isFinishing));
    }

    @Test
    public void projectMoneyPredictedFromItsProducts() {
        Host.useReplies(Host.replies("start"), Host.replies("s12p2"), Host.replies("s16p/apps"));
        host = new Host(new File("target/host-screens/s12p2"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // a project (home tab → Class 3A → Apps → Projects (108501) → "+"): its money row opens the school's
        // products, one counted, the total brought back
        Activity list = host.openGroupApp("Class 3A", "Projects");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        Activity form = host.top();
        host.click(R.id.crm_project_money_item);
        assertTrue(host.waitUntil(() -> host.top() != form));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/S301.json"));
        assertTrue(host.awaitText("Smart board"));
        host.type((EditText) host.find(R.id.crm_contract_num), "2");
        assertTrue(host.shows("200"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText("200"));
    }

    private View row(String text) {
        View row = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
