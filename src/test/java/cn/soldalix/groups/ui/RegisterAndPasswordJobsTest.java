package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.TimeRecord;
import cn.soldalix.groups.logic.services.TimeLockJobServer;
import cn.soldalix.groups.ui.view.ClearableEditView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Register and the forgotten password, reached from Login as a person signed out reaches them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class RegisterAndPasswordJobsTest {

    @Test
    public void registerFromLogin() {
        Host host = toLogin();
        host.click(R.id.register);
        assertNotNull("Register opens", host.await(Register.class));
        // the name is asked for first
        host.click(R.id.title_right_btn);
        assertTrue(host.shows(text(R.string.hint_input_what, text(R.string.register_input_info_name))));
        host.type(field(host, R.id.name), "Wang Fang");
        host.type(field(host, R.id.pwd), "Wf7k2Lm9");
        // a number the server knows is refused with its prompt
        host.type(field(host, R.id.mobile), "13900000008");
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitText(text(R.string.register_input_info_err_registered, "13900000008")));
        host.type(field(host, R.id.mobile), "13900000009");
        host.settle(600);
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitRequest("GET", "/base/aas/check/account/13900000009.json"));
        host.settle(500);
        host.type(((ClearableEditView) front(host, R.id.verify_code)).getEditText(), "1234");
        host.click(front(host, R.id.title_right_btn));
        assertTrue(host.awaitRequest("POST", "/base/user/add.json"));
        JsonObject user = body("POST", "/base/user/add.json").getAsJsonObject("user");
        assertEquals("Wang Fang", user.get("name").getAsString());
        assertEquals("13900000009", user.get("mobile").getAsString());
        assertEquals("1234", user.get("validateCode").getAsString());
        // then signed in with the new account, back on the sign-in page
        assertTrue(host.awaitRequest("GET", "/base/aas/auth.json"));
        assertNotNull(host.await(Login.class));
        assertEquals("9001", UserInfo.getInstance().getUserId());
    }

    @Test
    public void forgottenPasswordFromLogin() {
        Host host = toLogin();
        host.click(R.id.login_with_pwd);
        host.click(R.id.forget_pwd);
        assertNotNull("ForgetPwd opens", host.await(ForgetPwd.class));
        host.settle(300);
        // the number is asked for first
        host.click(front(host, R.id.title_right_btn));
        assertTrue(host.awaitText(text(R.string.register_mobile_stuNo_hint_mobile_num)));
        host.type((EditText) front(host, R.id.mobile_num).findViewById(R.id.text), "13900000009");
        host.type((EditText) front(host, R.id.pic_verify_code).findViewById(R.id.text), "ab12");
        host.click(front(host, R.id.title_right_btn));
        assertTrue(host.awaitRequest("GET", "/base/aas/checkAccount/13900000009"));
        // the SMS code is asked for with the picture code, then checked
        assertTrue(host.awaitRequest("GET", "/base/aas/verifycode/13900000009/ab12"));
        host.settle(300);
        host.type((EditText) front(host, R.id.verify_code).findViewById(R.id.text), "5678");
        host.click(front(host, R.id.title_right_btn));
        assertTrue(host.awaitRequest("GET", "/base/aas/vcode/check/13900000009/5678.json"));
        host.settle(300);
        // the new password, repeated
        host.type((EditText) front(host, R.id.pwd).findViewById(R.id.text), "Wf7k2Lm9");
        host.type((EditText) front(host, R.id.confirm_pwd).findViewById(R.id.text), "Wf7k2Lm8");
        host.click(front(host, R.id.title_right_img_btn));
        assertTrue(host.shows(text(R.string.register_input_pwd_err_not_equals)));
        assertNull(Host.lastRequest("POST", "/base/aas/forgetPwd"));
        host.type((EditText) front(host, R.id.confirm_pwd).findViewById(R.id.text), "Wf7k2Lm9");
        host.click(front(host, R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/base/aas/forgetPwd"));
        JsonObject validate = body("POST", "/base/aas/forgetPwd").getAsJsonObject("validate");
        assertEquals("13900000009", validate.get("mobile").getAsString());
        assertEquals("5678", validate.get("vcode").getAsString());
        assertEquals("Wf7k2Lm9", validate.get("newPwd").getAsString());
        // the success page; its button closes it, back to Login
        View done = null;
        for (int i = 0; i < 50 && done == null; i++) {
            host.settle(200);
            done = host.top() instanceof ForgetPwd ? null : front(host, R.id.btn);
        }
        assertNotNull("success page", done);
        host.click(done);
        assertTrue(host.top() instanceof Login);
    }

    @Test
    public void timeLockSetThenUnlocked() {
        Host.useReplies(Host.replies("start"), Host.replies("register-and-password"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("me");
        host.click(R.id.time_locker_item);
        host.settle(300);
        host.click(front(host, R.id.time_locker_switch_item));
        host.click(front(host, R.id.title_right_img_btn));
        // saving asks for the password first; an empty one is refused
        Dialog dialog = host.showingDialog();
        host.click(dialog.findViewById(R.id.negative));
        assertTrue(host.shows(text(R.string.register_input_pwd_hint_pwd)));
        Host.clearJournal();
        host.type((EditText) dialog.findViewById(R.id.text), "secret1");
        host.click(dialog.findViewById(R.id.negative));
        assertTrue(host.awaitRequest("GET", "/base/aas/verify"));
        host.settle(300);
        TimeRecord record = UserPrefsCache.loadUserTimeLocker(RuntimeEnvironment.getApplication(), "9001");
        assertTrue(record.getCheck());
        assertEquals(60, record.getUserTime());
        assertEquals(0, record.getTotalTime());
        // the lock job ticks once a minute while the app is in front; after the user time the lock shows
        TimeLockJobServer job = Robolectric.setupService(TimeLockJobServer.class);
        for (int i = 0; i < 60; i++) {
            assertFalse(host.top() instanceof TimeLockConfirm);
            job.onStartJob(null);
            host.settle(20);
        }
        assertTrue(host.top() instanceof TimeLockConfirm);
        host.click(R.id.negative);
        assertNotNull(host.await(TimeUnLockConfirm.class));
        host.type((EditText) host.find(R.id.text), "secret1");
        Host.clearJournal();
        host.click(R.id.negative);
        assertTrue(host.awaitRequest("GET", "/base/aas/verify"));
        assertEquals("9001", Host.lastRequest("GET", "/base/aas/verify").get("query").getAsString().replaceAll(".*userId=([0-9]+).*", "$1"));
        host.settle(300);
        assertNull("lock cleared", UserPrefsCache.loadUserTimeLocker(RuntimeEnvironment.getApplication(), "9001"));
    }

    /** Login as it shows after a sign-out, with its first dialog answered. */
    private static Host toLogin() {
        Host.useReplies(Host.replies("start"), Host.replies("register-and-password"));
        Host host = new Host(null);
        host.toLogin();
        host.settle(300);
        host.answerDialog(true);
        Host.clearJournal();
        return host;
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static JsonObject body(String method, String path) {
        return new JsonParser().parse(Host.lastRequest(method, path).get("body").getAsString()).getAsJsonObject();
    }

    /** The view with this id in the fragment shown last (the one in front). */
    private static View front(Host host, int id) {
        java.util.List<android.support.v4.app.Fragment> all =
                ((android.support.v4.app.FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            View v = all.get(i).getView() == null ? null : all.get(i).getView().findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The value field of a labelled row. */
    private static EditText field(Host host, int row) {
        View v = host.find(row);
        EditText e = (EditText) v.findViewById(R.id.value);
        return e != null ? e : (EditText) v.findViewById(R.id.text);
    }
}
