/*
 * Final registration step: it submits the SMS verification code and then signs the new user in.
 * The name, mobile number and password come from the arguments, and the code button's countdown
 * starts as soon as the page opens. Done sends registerUser with the trimmed code. A response with
 * request id 1 and code 1 triggers login2 with the mobile number and password carried by that
 * request. A successful response with id 2 opens the login intent and finishes the Login
 * activities, and the host activity finishes after any id 2 response. The verifying and
 * registering flags drop repeated submissions.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.view.ClearableEditView;
import cn.soldalix.groups.ui.view.GetVerifyCodeButton;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 注册->验证手机号码
 */
@FragmentName("RegisterVerifyMobileFragment")
public class RegisterVerifyMobileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Numeric input for the code, taken from the ClearableEditView bound in onViewCreated.
     */
    private EditText verifyCodeEdit;
    private TextView smsSentView;
    private GetVerifyCodeButton verifyCodeButton;

    private String userName;
    private String mobileNumber;
    private String password;
    /**
     * Set when the code is submitted and cleared on the registration response, so a failed
     * registration can be retried.
     */
    private boolean verifying;
    /**
     * Set on the first login after registration and never cleared here, so that login runs at most
     * once per fragment instance.
     */
    private boolean registering;
    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_verify_mobile, container, false);
    }

    /**
     * Responses that arrive after the fragment is detached are dropped.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        switch (requestId) {
            case 1: {
                verifying = false;
                //1注册
                BaseResp data = (BaseResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    showLongToast(R.string.register_successful);
                    // The login uses the mobile number and password stored in the registration
                    // request, not the fragment's fields.
                    UserManager.ModifyUserData modifyUserData = (UserManager.ModifyUserData) r.getData();
                    // 注册成功，作登录请求
                    loginAfterRegister(modifyUserData.getMobileNum(), modifyUserData.getPassword());
                } else {
                    // On failure the progress dialog is dismissed and the server message is shown;
                    // verifying is already false, so Done works again.
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            case 2: {
                //2登录
                BaseResp data = (BaseResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    startActivity(MGApp.getInstance().getLoginIntent(getActivity(), true));
                    MGBaseActivity.finishActivitiesOf(getActivity(), Login.class);
                } else {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, R.string.login_err_login_error);
                }
                // Runs after both successful and failed login responses, closing the registration
                // screen either way.
                getActivity().finish();
                break;
            }

            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * 提交验证码
     *
     * @param verifyCode 验证码
     */
    private synchronized void submitVerifyCode(String verifyCode) {
        // Being synchronized and checking this flag, repeated taps on Done while a registration is
        // pending do nothing. ensureHandler is called before the request is sent with a
        // weak-reference listener.
        if (verifying) {
            return;
        }
        verifying = true;
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        ensureHandler();
        new UserManager(getActivity().getApplicationContext()).registerUser(mobileNumber, verifyCode, password, userName, new WeakRefResponseListener(this));
        showProgress(R.string.register_registering, false);
    }

    /**
     * Called only from a successful registration response; later calls return at once because
     * registering stays true.
     */
    private synchronized void loginAfterRegister(String name, String password) {
        if (registering) {
            return;
        }
        registering = true;
        new UserManager(getActivity().getApplicationContext()).login2(name, password, 0L, true, new WeakRefResponseListener(this));
    }

    /**
     * Relies on the views bound in onViewCreated, which runs first. The button starts disabled
     * with its countdown running, and the sent-SMS text shows the formatted mobile number.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        verifyCodeButton.setEnabled(false);
        verifyCodeButton.startTimer();
        smsSentView.setText(getString(R.string.register_verify_mobile_sms_sent, StringUtils.formatText(mobileNumber)));
        verifyCodeEdit.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), verifyCodeEdit);
    }

    /**
     * Done rejects an input that is empty after trimming; the code button asks for a new code for
     * the same mobile number.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn: {
                String verifyCodeInput = verifyCodeEdit.getText().toString().trim();
                if (verifyCodeInput.length() < 1) {
                    showShortToast(getStringWithArg(R.string.hint_input_what,
                            R.string.register_verify_mobile_hint_verify_code));
                    return;
                }
                submitVerifyCode(verifyCodeInput);
                break;
            }
            case R.id.btn:
                verifyCodeButton.requestVerifyCode(mobileNumber, true);
                break;
        }
    }

    /**
     * Without arguments the name, mobile number and password stay null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userName = args.getString("name");
            mobileNumber = args.getString("mobile");
            password = args.getString("pwd");
        }
    }

    /**
     * Stops the countdown so it does not keep running after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (verifyCodeButton != null) {
            verifyCodeButton.stop();
        }
    }

    /**
     * Binds the title bar, the numeric code field and the code button. The button gets this
     * fragment as its click listener and RemainTimeFormatter for its countdown text.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.register_verify_mobile_title);
        UIAction.setRightTitleButton(view, R.string.register_verify_mobile_act_done, this);
        view.findViewById(R.id.window).setClickable(true);

        smsSentView = (TextView) view.findViewById(R.id.sms_sent);

        ClearableEditView verifyCodeView = (ClearableEditView) view.findViewById(R.id.verify_code);
        verifyCodeEdit = verifyCodeView.getEditText();
        verifyCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        verifyCodeEdit.setHint(R.string.register_verify_mobile_hint_verify_code);

        verifyCodeButton = (GetVerifyCodeButton) verifyCodeView.findViewById(R.id.btn);
        verifyCodeButton.setOnClickListener(this);
        verifyCodeButton.setTickFormatter(new RemainTimeFormatter());
        verifyCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_26));

        UIAction.setBackgroundKeepPadding(verifyCodeView, R.drawable.bg_input_line_divider_none);
    }

    /**
     * 生成"xx秒后重获取"文本的实现类
     */
    private class RemainTimeFormatter implements GetVerifyCodeButton.TickFormatter {
        /**
         * Whole seconds come from integer division, so 59 500 ms remaining shows 59.
         */
        @Override
        public CharSequence format(long millisUntilFinished) {
            return getString(R.string.register_verify_mobile_get_verify_code_remain,
                    millisUntilFinished / 1000L);
        }
    }
}
