package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.soldalix.app.HomeworkJobsTest;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.fragment.PublishPicTextMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishTextMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishSettingFragment;
import cn.soldalix.groups.ui.fragment.PublishVideoMessageFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Screen messages (replies: start, then class-apps-vr-recorded-practice-screen): the kinds of the screen message app (1292) in Class 3A, and
// the school's publish setting (1051) as its manager sets it.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ScreenMessagesJobsTest {

    private Host host;
    private Context context;

    @Test
    public void screenKindsOpenTheirFormsAndTheVideoFormsTimeRowsAreLabelled() {
        // the screen message app (1292) from the main screen (Class 3A's page), its "+": the kinds come from categories of type 26
        Fragment kinds = openForm("1292");
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        Activity kindList = host.top();
        AbsListView list = (AbsListView) kinds.getView().findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> position(list, "Video") >= 0));
        host.snapshot("class-apps-vr-recorded-practice-screen-vscreen-kinds");
        // the video kind opens the video form, its start and end rows labelled and tapped open the picker
        tap(list, "Video");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVideoMessageFragment && screen().getView() != null));
        View video = screen().getView();
        assertEquals("1292", host.top().getIntent().getStringExtra("message_type"));
        assertEquals("G101", host.top().getIntent().getStringExtra("group_number"));
        View start = video.findViewById(R.id.pub_video_item);
        View end = video.findViewById(R.id.pub_time_item);
        assertEquals(context.getString(R.string.meeting_start_time), ((TextView) start.findViewById(R.id.key)).getText().toString());
        assertEquals(context.getString(R.string.meeting_end_time), ((TextView) end.findViewById(R.id.key)).getText().toString());
        assertNull("no bar inside a time row", ((View) start.getParent()).findViewById(R.id.options));
        host.click(start);
        assertTrue(((DateHourPicker) video.findViewById(R.id.date_picker)).isShown());
        host.snapshot("class-apps-vr-recorded-practice-screen-vscreen-video");
        // no video picked: refused with its prompt
        host.click(video.findViewById(R.id.title_right_btn));
        assertEquals(context.getString(R.string.publish_video_empty_tip), ShadowToast.getTextOfLatestToast());
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == kindList));
        // the picture-and-text kind opens its own form
        tap(list, "Picture and text");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishPicTextMessageFragment));
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == kindList));
        // the plain text kind opens the text form: no text, refused with its prompt
        tap(list, "Plain text");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishTextMessageFragment && screen().getView() != null));
        host.click(screen().getView().findViewById(R.id.title_right_btn));
        assertEquals("screen text asked for", context.getString(R.string.publish_text_message_hint),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schoolsPublishApprovalSwitchedOffFromItsAppSetting() {
        Host.useReplies(Host.replies("start"), Host.replies("class-apps-vr-recorded-practice-screen"), Host.replies("screen-messages-publish-setting"));
        host = new Host(new File("target/host-screens/class-apps-vr-recorded-practice-screen-screen"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
        // the school's screen app (1051; home tab → Elm school → Apps → Screens, its list's settings tile), the
        // rule row: the publish setting, asked for by the school
        HomeworkJobsTest.openSettings(host, "Elm school", "Screens");
        Activity entry = host.top();
        assertTrue(host.waitUntil(() -> entry.findViewById(R.id.app_rule_layout) != null));
        host.click(entry.findViewById(R.id.app_rule_layout));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishSettingFragment && screen().getView() != null));
        assertTrue(host.awaitRequest("GET", "/business/vscreen/publish/setting/S103"));
        CheckBox approve = (CheckBox) screen().getView().findViewById(R.id.setting_items)
                .findViewById(R.id.chk_is_work_on);
        assertTrue(host.shows(context.getString(R.string.publish_need_manager_approve)));
        assertTrue("on as the school's setting says", host.waitUntil(approve::isChecked));
        host.snapshot("class-apps-vr-recorded-practice-screen-vscreen-setting");
        // switched off: the setting sent back as "0"
        Host.clearJournal();
        host.click(approve);
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        JsonObject meta = new JsonParser().parse(Host.lastRequest("POST", "/base/group/metadata.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonArray("metaDatas").get(0).getAsJsonObject();
        assertEquals(7301, meta.get("id").getAsLong());
        assertEquals("0", meta.get("obj").getAsString());
    }

    private static int position(AbsListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CategoryResp.Category && name.equals(((CategoryResp.Category) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    private void tap(AbsListView list, String name) {
        int p = position(list, name);
        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
    }

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("class-apps-vr-recorded-practice-screen"));
        host = new Host(new File("target/host-screens/class-apps-vr-recorded-practice-screen-screen"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
    }

    private Fragment openForm(String type) {
        signIn();
        Activity list = host.openGroupApp("Class 3A", "App" + type);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() != list && screen() != null && screen().getView() != null));
        return screen();
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
