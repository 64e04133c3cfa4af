/*
 * Handles the password step of registration, then logs the new user in. `submitPassword` sends the
 * register request with the mobile number and verify code from the fragment arguments. When that
 * reply (request id 1) succeeds, the mobile number and password are read back from the request's
 * data and a login is sent. The login reply (id 2) opens the login target on success and finishes
 * the activity in either case. The two flags, checked under `synchronized`, keep a second tap from
 * sending a duplicate request.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 输入密码, 用于注册
 */
@FragmentName("RegisterInputPwdFragment")
public class RegisterInputPwdFragment extends InputPwdFragment {

    private String mobileNum;
    private String verifyCode;
    private boolean isRegistering;
    private boolean isLoggingIn;

    /**
     * Nothing in this class sets `isLoggingIn` back to false, so at most one login request is sent
     * per fragment instance.
     */
    private synchronized void loginWithCredentials(String mobileNum, String password) {
        if (isLoggingIn) {
            return;
        }
        isLoggingIn = true;
        new UserManager(getActivity().getApplicationContext()).login2(mobileNum, password, 0L,
                true, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.login_logining, false);
    }

    /**
     * 新建一个注册输入密码实例
     *
     * @param mobileNum  电话号码
     * @param verifyCode 验证码
     * @return 注册输入密码实例
     */
    public static RegisterInputPwdFragment newInstance(String mobileNum, String verifyCode) {
        Bundle args = new Bundle(2);
        args.putString("mobile_num", mobileNum);
        args.putString("verify_code", verifyCode);
        RegisterInputPwdFragment fragment =
                new RegisterInputPwdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResponse(Response response) {
        // Replies arriving after the fragment is detached are dropped, because the code below
        // needs `getActivity()`.
        if (!isAdded()) {
            return;
        }
        dismissProgress();
        Request request = response.getRequestInfo();
        int reqId = request.getRequestId();
        switch (reqId) {
            // register request
            case 1: {
                // Cleared on both outcomes so a failed registration can be submitted again.
                isRegistering = false;
                BaseResp bs = (BaseResp) response.getData();
                if (bs != null && bs.getCode() == 1) {
                    showLongToast(R.string.register_successful);
                    Object data = request.getData();
                    // The request data is cast to `ModifyUserData`, which carries the mobile
                    // number and password that were registered.
                    final UserManager.ModifyUserData md = (UserManager.ModifyUserData) data;
                    loginWithCredentials(md.getMobileNum(), md.getPassword());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // login request
            case 2: {
                final BaseResp resp = (BaseResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    final Intent intent = MGApp.getInstance().getLoginIntent(getActivity(), true);
                    startActivity(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, R.string.login_err_login_error);
                }
                // The activity is finished after a failed login too, not only after a successful
                // one.
                getActivity().finish();
                break;
            }
            default: {
                super.onResponse(response);
                break;
            }
        }
    }

    @Override
    protected synchronized void submitPassword(String password) {
        if (isRegistering) {
            return;
        }
        isRegistering = true;
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        ensureHandler();
        new UserManager(getActivity().getApplicationContext()).
                registerUser(mobileNum, verifyCode, password, null, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.register_registering, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mobileNum = bundle.getString("mobile_num");
            verifyCode = bundle.getString("verify_code");
        }
    }
}
