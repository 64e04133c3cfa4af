/*
 * Collects an SMS verification code, plus a mobile number when popFragment returns true, checks it
 * with the server and then pushes a password-entry screen. newInstance builds the fragment, and
 * onCreate copies its arguments into nextStep, title and phone. onViewCreated lays out the inputs,
 * and onActivityCreated creates the UserManager and clicks the code button once to request the
 * first code. Requests go through UserManager with a WeakRefResponseListener and come back in
 * onResponse, which dispatches on request id. A successful code check leads to showStep, while a
 * successful send starts the button's resend countdown.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GetVerifyCodeButton;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 手机号码验证输入界面.
 */
@FragmentName("InputMobileFragment")
public class MobileVerifyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Null until onActivityCreated; the send and check requests made from onClick and
     * submitVerification both depend on it.
     */
    protected UserManager userManager;
    /**
     * Only assigned in register mode and stays null otherwise, which the next-button branch of
     * onClick guards against.
     */
    protected EditText mobileInput;
    protected EditText verifyCodeInput;

    private GetVerifyCodeButton verifyCodeButton;
    /**
     * Decides whether the number sent for checking comes from mobileInput or from the phone
     * argument.
     */
    private boolean registerMode;
    private String title;
    /**
     * Value of the "next" argument: 1 selects the forgot-password flow in showStep, and any other
     * value selects the register flow.
     */
    private int nextStep;
    /**
     * Number passed in by newInstance; it is always used to request the code, and outside register
     * mode it is also the number checked.
     */
    private String phone;

    /**
     * 获取实例
     *
     * @param type 下一步类型
     * @param title 标题
     * @param phone 电话号码
     *
     * @return {@link MobileVerifyFragment}
     */
    public static MobileVerifyFragment newInstance(int type, String title, String phone) {
        // The keys "next", "title" and "phone" must match the ones read back in onCreate.
        Bundle arg = new Bundle(2);
        arg.putInt("next", type);
        arg.putString("title", title);
        arg.putString("phone", phone);
        MobileVerifyFragment f = new MobileVerifyFragment();
        f.setArguments(arg);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: nextStep 0 (register flow in
        // showStep), and title and phone null.
        Bundle args = getArguments();
        if (args != null) {
            nextStep = args.getInt("next", 0);
            title = args.getString("title");
            phone = args.getString("phone");
            args.getBoolean("isRegister", false);
        }
    }

    /**
     * Builds the next screen from the number and code the server just accepted. For example,
     * nextStep 1 gives ForgetPwdInputPwdFragment titled with the step-2 string, while nextStep 0
     * or 2 gives RegisterInputPwdFragment.
     */
    private void showStep(String mobileNum, String verifyCode) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        InputPwdFragment f;
        if (nextStep == 1) {
            f = ForgetPwdInputPwdFragment.newInstance(mobileNum, verifyCode,
                    getString(R.string.input_mobile_title_step_2), null);
        } else {
            f = RegisterInputPwdFragment.newInstance(mobileNum, verifyCode);
        }
        // add plus addToBackStack keeps this fragment underneath, so pressing back returns to code
        // entry.
        ft.add(R.id.content_frame, f).addToBackStack(null).commit();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.input_mobile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // Set title bar
        setupTitleBar(view, title);

        // popFragment returns false in this class, so the number field stays hidden unless a
        // subclass overrides it.
        registerMode = popFragment();
        View mobileNum = view.findViewById(R.id.mobile_num);
        // Hidden first and shown again only in register mode.
        mobileNum.setVisibility(View.GONE);
        if (registerMode) {
            mobileNum.setVisibility(View.VISIBLE);

            mobileInput = (EditText) mobileNum.findViewById(R.id.text);

            mobileInput.setHint(R.string.register_input_mobile_hint_mobile_num);
            mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
            Utility.setPhoneInputFilter(mobileInput);

            UIAction.setBackgroundKeepPadding(mobileNum, R.drawable.bg_input_line_divider);
        } else {
            TextView sectionTtile = (TextView) view.findViewById(R.id.section_title);
            sectionTtile.setGravity(Gravity.CENTER_HORIZONTAL);
            // Outside register mode no number field is shown, so the section title displays the
            // target number through the modify_hint format.
            sectionTtile.setText(getString(R.string.modify_hint, phone));
        }
        final View verifyCode = view.findViewById(R.id.verify_code);

        verifyCodeInput = (EditText) verifyCode.findViewById(R.id.text);

        verifyCodeInput.setHint(R.string.register_input_mobile_hint_verify_code);
        verifyCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        UIAction.setBackgroundKeepPadding(verifyCode, R.drawable.bg_input_line_divider);

        verifyCodeButton = (GetVerifyCodeButton) verifyCode.findViewById(R.id.btn);
        verifyCodeButton.setText(R.string.register_input_mobile_act_get_verify_code);
        // Clicks on the button come back to onClick under R.id.btn.
        verifyCodeButton.setOnClickListener(this);
    }

    /**
     * Overridable title setup; the right-hand "next" button is wired to this fragment's onClick.
     */
    protected void setupTitleBar(View view, String title) {
        ((TextView)view.findViewById(R.id.title_text)).setText(StringUtils.emptyIfNull(title));
        ((TextView)view.findViewById(R.id.title_text_1)).setText(R.string.input_mobile_title_step_1);
        UIAction.setRightTitleButton(view, R.string.register_input_mobile_act_next, this);
    }

    /**
     * A body code of 1 counts as success; a missing body or any other code shows the server
     * message and stays on this screen. The number and code passed on are read back from the
     * request's CheckVerifyCodeData, so they are the values actually sent, not what is typed now.
     */
    protected void handleVerifyResult(Response response, Request request) {
        BaseResp data = (BaseResp) response.getData();
        if (data == null || data.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        UserManager.CheckVerifyCodeData checkData = (UserManager.CheckVerifyCodeData) request.getData();
        showStep(checkData.getMobileNum(), checkData.getVerifyCode());
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped before any view or
        // activity is touched.
        if (!isAdded()) {
            return;
        }
        // The wait dialog opened by showLoadingWithId is closed for every response, including
        // those passed to super.
        dismissProgress();
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 3:
                handleVerifyResult(response, request);
                break;

            // Both requests start the resend countdown once the server confirms a code was sent.
            case 14:
            case 38: {
                BaseResp sendData = (BaseResp) response.getData();
                if (sendData == null || sendData.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    break;
                }
                UIAction.makeToast(getActivity(), R.string.register_input_mobile_get_verify_code_ok, Toast.LENGTH_SHORT).show();
                verifyCodeButton.onCodeSent();
                break;
            }

            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Overridable switch, read once in onViewCreated; true turns on the mobile number field.
     */
    public boolean popFragment() {
        return false;
    }

    /**
     * Shows a cancellable wait dialog; the result arrives in onResponse and is handled by
     * handleVerifyResult.
     */
    public void submitVerification(String mobileNum, String verifyCode) {
        ensureHandler();
        showLoadingWithId(R.string.please_wait, true);
        userManager.checkVerifyCode2(mobileNum, verifyCode,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // userManager must exist before the performClick below, because the R.id.btn branch of
        // onClick uses it.
        userManager = new UserManager(getActivity().getApplicationContext());
        // Requests the first code automatically as soon as the screen opens.
        verifyCodeButton.performClick();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.btn: {
                // The code and time stored in AppPrefs are sent together with phone; if no code is
                // stored, the click does nothing and no request is made.
                long time = AppPrefs.getTime();
                String code = AppPrefs.getCode();
                if (StringUtils.isEmpty(code)) {
                    return;
                }
                ensureHandler();
                showLoadingWithId(R.string.please_wait, true);
                userManager.sendPicVerifyCheck(phone, code, time,
                        new WeakRefResponseListener(MobileVerifyFragment.this));
                break;
            }

            case R.id.title_right_btn:
            case R.id.title_right_img_btn: {
                // Stays null outside register mode, where phone is used instead.
                String mobileNum = null;
                if (registerMode) {
                    EditText mobileInput = this.mobileInput;
                    if (mobileInput == null) {
                        return;
                    }
                    EditText verifyCodeInput = this.verifyCodeInput;
                    if (verifyCodeInput == null) {
                        return;
                    }
                    // Trimmed, so input made only of spaces counts as empty and shows the hint
                    // toast.
                    mobileNum = mobileInput.getText().toString().trim();
                    if (mobileNum.length() < 1) {
                        showShortToast(R.string.register_input_mobile_hint_mobile_num);
                        return;
                    }
                } else {
                    EditText verifyCodeInput = this.verifyCodeInput;
                    if (verifyCodeInput == null) {
                        return;
                    }
                }
                // Reads the field, which both branches above have already null-checked.
                String verifyCode = verifyCodeInput.getText().toString().trim();
                if (verifyCode.length() < 1) {
                    showShortToast(R.string.register_input_mobile_hint_verify_code);
                    return;
                }

                // Hides the keyboard before the wait dialog appears.
                KeyboardUtils.hideSoftInput(getActivity(), getView());

                // For example, in register mode the typed number is sent; otherwise the phone
                // argument is sent.
                String mobile = registerMode ? mobileNum : phone;
                submitVerification(mobile, verifyCode);
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null if the view was never fully set up; otherwise the code button is stopped along with
        // the view.
        GetVerifyCodeButton verifyCodeButton = this.verifyCodeButton;
        if (verifyCodeButton != null) {
            verifyCodeButton.stop();
        }
    }

}
