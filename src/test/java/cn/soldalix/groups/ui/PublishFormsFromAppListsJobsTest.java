package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// An app list's "+" opens the app's own publish form
// (1266 → PublishAuthorizeFragment, 1341 → architecture.live.meeting.PublishMeetingFragment,
// 1004/1128 → ui.fragment.PublishAttendanceFragment) and it sends the post.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class PublishFormsFromAppListsJobsTest {

    private Host host;

    @Test
    public void clientAuthorizationSentFromItsAppList() {
        Activity form = openPlus("Client authorization");
        host.click(R.id.project_item);
        answerPicker(form, "{\"id\":71,\"name\":\"Smart campus\"}");
        host.click(R.id.approval_item);
        assertTrue(host.waitUntil(() -> host.top() instanceof GroupMembers));
        assertTrue(host.awaitText("Lin Wei"));
        View member = Host.findText(host.top().getWindow().getDecorView(), "Lin Wei");
        while (!(member.getParent() instanceof AdapterView)) {
            member = (View) member.getParent();
        }
        AdapterView<?> members = (AdapterView<?>) member.getParent();
        members.performItemClick(member, members.getPositionForView(member), 0);
        assertTrue(host.waitUntil(() -> host.top() == form));
        host.click(R.id.authorize_price_item);
        assertTrue(host.awaitText("Smart board"));
        host.type((EditText) host.find(R.id.crm_contract_num), "2");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.shows("Smart campus"));
        JsonObject sent = send("Two licences");
        assertEquals("1266", sent.get("type").getAsString());
        assertEquals("G101", sent.get("groupNumber").getAsString());
        String json = sent.get("msgJson").getAsString();
        assertTrue(json, json.contains("\"projectId\":71") && json.contains("\"requestPrice\":\"200.0\""));
        assertTrue(sent.toString(), sent.toString().contains("Lin Wei"));
        assertTrue(host.waitUntil(form::isFinishing));
    }

    @Test
    public void liveMeetingSentFromItsAppList() {
        Activity form = openPlus("Live meetings");
        assertTrue("not the meeting form", host.shows(form.getString(R.string.meeting_settings)));
        host.type((EditText) host.find(R.id.live_name_item).findViewById(R.id.value), "Term plan");
        host.click(R.id.start_time_item);
        DateHourPicker picker = (DateHourPicker) host.find(R.id.date_picker);
        picker.setDate(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        host.click(R.id.confirm);
        host.click(R.id.person_item);
        answerPicker(form, "[{\"id\":9001,\"userId\":\"9001\",\"name\":\"Lin Wei\"}]");
        JsonObject sent = send("For parents");
        assertEquals("1341", sent.get("type").getAsString());
        assertTrue(sent.get("msgJson").getAsString().contains("Term plan"));
        assertTrue(sent.toString(), sent.toString().contains("Lin Wei"));
        assertTrue(host.waitUntil(form::isFinishing));
    }

    @Test
    public void classAttendanceSentFromItsAppList() {
        Activity form = openPlus("Class attendance");
        assertTrue(host.awaitRequest("GET", "/base/group/query/student/G101.json"));
        assertTrue(Host.lastRequest("GET", "/base/group/query/student/G101.json").get("query").getAsString().contains("type=1128"));
        assertTrue(host.awaitText("Wang Fang"));
        assertTrue(host.awaitText("Present"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("1128", sent.get("type").getAsString());
        String table = sent.get("table").toString();
        assertTrue(table, table.contains("Wang Fang") && table.contains("\\\"status\\\":\\\"1\\\""));
        assertTrue(host.waitUntil(form::isFinishing));
    }

    /** Signed in, the app's entry on Class 3A's page (from the home tab), then its list's "+". */
    private Activity openPlus(String title) {
        Host.useReplies(Host.replies("start"), Host.replies("publish-forms-from-app-lists"));
        host = new Host(new File("target/host-screens/publish-forms-from-app-lists"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", title);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        return host.top();
    }

    private void answerPicker(Activity form, String text) {
        Activity picker = host.top();
        assertNotSame("no picker opened", form, picker);
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("text", text));
        picker.finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
    }

    private JsonObject send(String text) {
        host.type((EditText) host.find(R.id.text), text);
        View cover = host.find(R.id.opacity_view);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            host.click(cover);
        }
        host.settle(1100);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        return new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
    }
}
