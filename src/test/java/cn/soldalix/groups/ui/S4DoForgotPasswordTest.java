package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.ForgetPwdInputPwdFragment;
import cn.soldalix.groups.ui.fragment.MobileVerifyFragment;
import cn.soldalix.architecture.login_forget_psw.StuModifyPwsSuccessFragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

// A forgotten password, from Login: the mobile proved by a picture code, then an SMS code, then a new
// password (replies: start, then s4do-pwd, whose account check names the mobile to verify).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S4DoForgotPasswordTest {

    private Host host;

    @Test
    public void newPasswordSetThroughPictureAndSmsCodes() {
        Host.useReplies(Host.replies("start"), Host.replies("s4do-pwd"));
        host = new Host(null);
        host.toLogin();
        host.settle(300);
        // On a machine where su runs, Login first warns of a rooted device; OK goes on.
        host.answerDialog(true);
        View pwdMode = host.find(R.id.login_with_pwd);
        if (pwdMode != null && pwdMode.isShown()) {
            host.click(pwdMode);
        }
        host.click(R.id.forget_pwd);
        assertNotNull("forgotten password; in front: " + host.top(), host.await(ForgetPwd.class));

        // the mobile and the picture's code
        type(front().findViewById(R.id.mobile_num), "13800000001");
        type(front().findViewById(R.id.pic_verify_code), "ab12");
        host.click(front().findViewById(R.id.title_right_btn));
        assertTrue(host.awaitRequest("GET", "/base/aas/checkAccount/13800000001"));
        assertTrue(Host.lastRequest("GET", "/base/aas/checkAccount/13800000001").get("query").getAsString()
                .contains("vcode=ab12"));

        // the SMS code for the mobile the server named
        assertTrue(host.waitUntil(() -> frontFragment() instanceof MobileVerifyFragment));
        type(front().findViewById(R.id.verify_code), "2468");
        host.click(front().findViewById(R.id.title_right_btn));
        assertTrue(host.awaitRequest("GET", "/base/aas/vcode/check/13800000001/2468.json"));

        // the new password, refused while the two differ, then sent
        assertTrue(host.waitUntil(() -> frontFragment() instanceof ForgetPwdInputPwdFragment));
        type(front().findViewById(R.id.pwd), "newSecret9");
        type(front().findViewById(R.id.confirm_pwd), "newSecret8");
        host.click(front().findViewById(R.id.title_right_img_btn));
        assertTrue(host.shows("Register input pwd err not equals"));
        type(front().findViewById(R.id.confirm_pwd), "newSecret9");
        host.click(front().findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/base/aas/forgetPwd"));
        JsonObject sent = Host.lastRequest("POST", "/base/aas/forgetPwd");
        String body = sent.get("body").getAsString();
        assertTrue(body, body.contains("13800000001") && body.contains("2468") && body.contains("newSecret9"));
        // the success page
        assertTrue(host.waitUntil(() -> StuModifyPwsSuccessFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
    }

    private void type(View row, String text) {
        host.type((EditText) row.findViewById(R.id.text), text);
    }

    /** The form in front: the last fragment with a view that the screen added. */
    private Fragment frontFragment() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) != null && list.get(i).getView() != null) {
                return list.get(i);
            }
        }
        return null;
    }

    private View front() {
        return frontFragment().getView();
    }
}
