package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.MessageVisualRangeFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A notice sent to chosen members (replies: start, receivers: Class 3A's notices app 1006, its members): the form's
// range, "part publish", two members picked; the notice goes out private, with those two as its visible targets.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ReceiversJobsTest {

    @Test
    public void aNoticeSentToTwoPickedMembersCarriesThemAsItsTargets() {
        Host.useReplies(Host.replies("start"), Host.replies("receivers"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", "Notices");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen(host) != null && screen(host).getView() != null));
        Activity form = host.top();
        host.type((EditText) screen(host).getView().findViewById(R.id.notice_title), "Trip money");
        host.type((EditText) screen(host).getView().findViewById(R.id.text), "Bring it on Monday");
        host.click(screen(host).getView().findViewById(R.id.visual_range));
        assertTrue(host.waitUntil(() -> screen(host) instanceof MessageVisualRangeFragment));
        Activity range = host.top();
        host.tapRow(range.getString(R.string.message_visual_part_publish));
        assertTrue(host.waitUntil(() -> host.top() instanceof GroupMembers));
        pick(host, "Xiao Ming");
        pick(host, "Li Hua");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == range));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() == form));
        Host.clearJournal();
        host.settle(1100); // the send button takes one press a second
        host.click(screen(host).getView().findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertTrue("sent as private: " + sent, sent.has("isPrivate") && "1".equals(sent.get("isPrivate").getAsString()));
        JsonArray targets = sent.getAsJsonArray("visibleTargets");
        assertNotNull(sent.toString(), targets);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < targets.size(); i++) {
            ids.add(targets.get(i).getAsJsonObject().get("id").getAsString());
        }
        assertEquals(new HashSet<>(Arrays.asList("9201", "9202")), ids);
    }

    /** Ticks the picker's row of this member. */
    private static void pick(Host host, String name) {
        assertTrue(name, host.awaitText(name));
        View row = Host.findText(host.top().getWindow().getDecorView(), name);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> members = (AdapterView<?>) row.getParent();
        int position = members.getPositionForView(row);
        members.performItemClick(row, position, members.getItemIdAtPosition(position));
        host.settle(100);
    }

    private static Fragment screen(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
