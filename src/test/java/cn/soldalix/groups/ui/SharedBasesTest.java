package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.appraisal.TeacherAppraisalSelectChildFragment;
import app.homework.PublishHomeworkFragment;
import c.a.a.schoolauth.SchoolAuthFragment;
import cn.soldalix.architecture.scan.ScanCaptureFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.scanner.zxing.ZxingScanFrame;
import cn.soldalix.groups.ui.fragment.SettingsFragment;
import cn.soldalix.oem.CourseHomeFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

// The shared bases screens rest on, through the main screen: the camera permission and the
// scanner, dialogs' text, input prompts, a picked template (replies: start) and replies read as
// their calls send and return them (replies: shared-bases).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class SharedBasesTest {

    private Host host;

    private Context context;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"));
        host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeScanAsksForTheCameraAndDecodesWhatItShows() throws Exception {
        // the device plays the scanner's beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // the four tabs tell themselves apart
        for (String label : Arrays.asList("Home", "Discover", "Messages", "Me")) {
            assertTrue("tab " + label, host.shows(label));
        }
        // the tip over the main screen after signing in has its text, with room for it
        assertTrue("password tip", host.shows(context.getString(R.string.login_input_error_month)));
        View tip = host.showingDialog().getWindow().getDecorView();
        tip.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue("the tip's width", Host.findText(tip, context.getString(R.string.login_input_error_month)).getMeasuredWidth() > 100);
        host.answerDialog(false);
        host.pressTab("home");

        // allowing the camera opens the scanner
        pressScanOnHome();
        assertTrue(host.answerPermissions(true));
        assertTrue("scanner opened", host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return fragment(host.top(), ScanCaptureFragment.class) != null;
            }
        }));
        host.answerPermissions(true);
        host.settle(500);

        // the camera's preview shows a QR code: its text goes to the server as a group id
        Activity scan = host.top();
        SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        Field frame = ScanCaptureFragment.class.getDeclaredField("scanner");
        frame.setAccessible(true);
        Field cam = ZxingScanFrame.class.getDeclaredField("camera");
        cam.setAccessible(true);
        Camera camera = (Camera) cam.get(frame.get(fragment(scan, ScanCaptureFragment.class)));
        assertNotNull("camera open", camera);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(nv21(320, 240, "12345"));
        assertTrue("decoded code acted on", host.awaitRequest("GET", "/base/group/12345.json"));
    }

    @Test
    public void dialogsPromptsAndTemplatesShowTheirText() {
        host.answerDialog(false);
        // refusing the camera for the home tab's scan shows the prompt that leads to the settings
        host.pressTab("home");
        pressScanOnHome();
        assertTrue(host.answerPermissions(false));
        assertTrue("settings prompt", host.shows(context.getString(R.string.permission_setting)));
        host.answerDialog(false);

        // me (the settings) → log out: the confirmation says what it asks
        host.pressTab("me");
        host.click(fragment(host.top(), SettingsFragment.class).getView().findViewById(R.id.logout));
        assertTrue("logout confirmation", host.shows(context.getString(R.string.settings_logout_confirm)));
        host.answerDialog(false);

        // a to-do list with no one picked to do it: it says what is missing
        host.open(PublishMessage.createIntentWithMessageType(context, "101", "G101", "Class 3A", "2", "1289"));
        host.type((EditText) host.find(R.id.text), "Tidy the classroom");
        View overlay = host.find(R.id.opacity_view);
        if (overlay != null && overlay.isShown()) {
            // the apps panel's overlay (shown by the layout from the start) takes the first tap
            host.click(overlay);
        }
        host.click(R.id.title_right_img_btn);
        assertTrue("prompt for the empty field", host.shows(context.getString(R.string.please_select_fmt,
                context.getString(R.string.todo_list_duty_item))));

        // homework: a picked template fills the editor and the course
        final Activity homework = host.open(PublishMessage.createIntentWithMessageType(context, "101", "G101", "Class 3A", "2", "1002"));
        // the template as the picker (SelectTemplateFragment, request 209) hands it back
        Intent picked = new Intent().putExtra("json_string",
                "{\"title\":\"Algebra\",\"content\":\"Do page 5\",\"type\":\"1002\"}");
        fragment(homework, PublishHomeworkFragment.class).onActivityResult(209, Activity.RESULT_OK, picked);
        host.settle(300);
        assertEquals("Algebra", ((TextView) homework.findViewById(R.id.course)).getText().toString());
        assertEquals("Do page 5", ((TextView) homework.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void repliesAreReadUnderTheIdAndTypeTheirCallsGive() {
        Host.useReplies(Host.replies("start"), Host.replies("shared-bases"));
        // a school's groups waiting for authorization come as a group reply and show by name
        host.open(SchoolAuthFragment.newIntent(context, "77"));
        assertTrue(host.awaitRequest("GET", "/base/school/group/uncertified/77.json"));
        assertTrue("waiting group listed", host.awaitText("Grade 7 Unverified"));

        // a teacher appraisal's children: the screen waits for the child list (335), so that is
        // the call it makes, and the children are listed to pick from
        host.open(TeacherAppraisalSelectChildFragment.newIntent(context, "M9", "0", null, "G1"));
        assertTrue(host.awaitRequest("GET", "/business/teacherappraisal/list/childs/M9"));
        assertTrue("child listed", host.awaitText("Li Lei"));
    }

    private void pressScanOnHome() {
        View home = fragment(host.top(), CourseHomeFragment.class).getView();
        host.click(home.findViewById(R.id.title_right_img_btn));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        host.click(menu.getContentView().findViewById(R.id.scan_item));
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** A camera frame (NV21: the luminance plane, then grey chroma) showing a QR code of text. */
    private static byte[] nv21(int width, int height, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        int left = (width - 200) / 2;
        int top = (height - 200) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + 200 && y >= top && y < top + 200 && code.get(x - left, y - top);
                data[y * width + x] = dark ? (byte) 0 : (byte) 255;
            }
        }
        return data;
    }
}
