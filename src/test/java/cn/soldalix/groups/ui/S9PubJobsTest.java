package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The notice form (1006): a signed-in member of Class 3A (replies: start, then s9pub) opens the notice app's list
// from the group and presses its "+".
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S9PubJobsTest {

    @Test
    public void noticeFormOpensWithoutPickerAndItsFileButtonOpensTheFilePicker() {
        Host.useReplies(Host.replies("start"), Host.replies("s9pub"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Activity list = host.openGroupApp("Class 3A", "App1006");
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen(host) != null && screen(host).getView() != null));
        final Activity form = host.top();
        View root = screen(host).getView();
        host.snapshot("s9pub-notice-form");
        assertTrue("the title field shows", root.findViewById(R.id.notice_title).isShown());
        assertTrue("the text field shows", root.findViewById(R.id.text).isShown());
        assertFalse("no date picker open", root.findViewById(R.id.date_picker).isShown());
        View file = root.findViewById(R.id.options).findViewById(R.id.file);
        assertTrue("the bar's File button shows", file.isShown());
        int[] at = new int[2];
        file.getLocationOnScreen(at);
        assertTrue("the File button lies on the screen", file.getWidth() > 0 && at[0] + file.getWidth() <= root.getWidth());
        file.performClick();
        Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(FileChooseMainTab.class.getName(), started.getComponent().getClassName());
    }

    private static Fragment screen(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
