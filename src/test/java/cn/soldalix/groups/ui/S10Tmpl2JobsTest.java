package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Issue 23: publish forms' layouts (replies: start, then s10pub's group apps), opened as a member of Class 3A.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S10Tmpl2JobsTest {

    @Test
    public void formsOpenWithoutPickerAndHideTheirBarButtons() {
        Host.useReplies(Host.replies("start"), Host.replies("s10pub"));
        Host host = new Host(new File("target/s10tmpl2"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the meeting form (1040): its date picker opens only from a time row
        View meeting = open(host, "1040");
        assertTrue("picker open", !meeting.findViewById(R.id.date_picker).isShown());
        host.snapshot("s10tmpl2-meeting");
        host.click(meeting.findViewById(R.id.start_time_item));
        assertTrue(host.waitUntil(() -> meeting.findViewById(R.id.date_picker).isShown()));
        host.top().finish();
        host.settle(300);
        // the to-do list's form (1289) opens without its picker too, and hides the bar's own visual range button (no loose copy takes the hiding)
        View todo = open(host, "1289");
        View bar = todo.findViewById(R.id.options);
        host.snapshot("s10tmpl2-todo");
        assertTrue(bar.isShown() && bar.findViewById(R.id.pick_image).isShown() && !todo.findViewById(R.id.date_picker).isShown());
        assertTrue(todo.findViewById(R.id.visual_range).getParent() == bar && !bar.findViewById(R.id.visual_range).isShown());
    }

    private static View open(Host host, String type) {
        host.open(PublishMessage.createIntentWithMessageType(host.top(), "101", "G101", "Class 3A", "2", type));
        assertTrue(host.waitUntil(() -> form(host) != null && form(host).getView() != null));
        return form(host).getView();
    }

    private static Fragment form(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
