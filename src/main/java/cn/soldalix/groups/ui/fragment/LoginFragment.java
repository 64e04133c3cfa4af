/*
 * Runs the sign-in screen. onViewCreated wires the account and password fields, the agreement
 * checkbox, the SMS or password mode toggle and the third-party buttons. onActivityCreated
 * restores the last account and makes a first-time user accept the agreement. Taps and the
 * keyboard's done action go to login, which checks network, agreement and non-empty input, then
 * asks UserManager for a password or SMS-code login through a weak listener. Every reply comes
 * back to onResponse, keyed by request id, and leads to success, a forced password change, error
 * counting, captcha, or third-party account binding. Child screens report back through
 * onActivityResult by small request codes, and the QQ SDK result is routed there too.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.UserAgreementFragment;
import cn.soldalix.architecture.third_login.BindingThirdPartAcctFragment;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.LoginResp;
import cn.soldalix.groups.logic.transport.data.LoginTokenResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ChangePwd;
import cn.soldalix.groups.ui.ForgetPwd;
import cn.soldalix.groups.ui.LoginQRCode;
import cn.soldalix.groups.ui.OVStart;
import cn.soldalix.groups.ui.Register;
import cn.soldalix.groups.ui.SwipeCaptchaConfirm;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ClearableEditView;
import cn.soldalix.groups.ui.view.GetVerifyCodeButton;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.MiuiUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.ui.comm_view.CheckPhoneEditText;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in fragment that is its own click, editor-action and touch listener. Every wired control
 * therefore reaches the single onClick, which branches on the view id.
 */
@FragmentName("LoginFragment")
public class LoginFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, View.OnTouchListener {

    /**
     * In SMS mode this field holds the verification code rather than a password; login reads it
     * the same way in both modes.
     */
    protected EditText passwordEdit;
    /**
     * Holds an account name in password mode and a mobile number in SMS mode; the get-code button
     * also reads it as the phone number.
     */
    protected EditText accountEdit;
    protected Button loginButton;
    /**
     * Mirrors the checkbox and the persisted "user_protocol" preference; password, WeChat and QQ
     * login all stop with a toast while it is false.
     */
    protected boolean agreementChecked;
    /**
     * Selects loginWithVerifyCode2 or login2 in login and picks the field hints; it is flipped by
     * the toggle in onClick or set by setLoginMode.
     */
    protected boolean smsLoginMode;
    protected CheckBox agreementCheckBox;

    private View accountLayout;
    private TextView scanLoginView;
    /**
     * Counts replies with code 27 since the last onResume or since the dialog's "no" button; the
     * third one in a row shows errorDialog.
     */
    private int errorCount;
    /**
     * Created on first need and then reused, with its buttons set again each time; onDestroyView
     * dismisses it and sets it to null, so a new one is built later.
     */
    private MessageDialog errorDialog;

    /**
     * Holds the notice dialog built by showNoticeDialog so that onDestroyView can dismiss it.
     */
    private MessageDialog alertDialog;

    private UserManager userManager;

    private TextView loginModeText;
    private GetVerifyCodeButton verifyCodeButton;

    /**
     * Re-entry guard for login: set true once a request is sent and set back to false only on the
     * failure paths of onResponse. On success it stays true because the activity finishes.
     */
    private boolean loggingIn;

    /**
     * Set by a code-132 reply or a "132" token error; while true, the login button opens the
     * captcha screen before logging in. onLoginSuccess clears it.
     */
    private boolean needCaptcha;

    /**
     * Created in onActivityCreated; used for WeChat login and for the WeChat auth code passed to
     * the binding screen, and its receiver is stopped in onDestroyView.
     */
    private SocialShare thirdPartyLogin;

    /**
     * Set by QqLoginListener.onComplete and passed as the "search_keyword" extra when the QQ
     * binding screen is opened from onResponse.
     */
    private String accessToken;

    /**
     * Returns false and shows a long toast when offline; onActivityCreated calls it only for that
     * toast and ignores the result.
     */
    private boolean checkNetwork() {
        if (!Utility.isNetworkConnected(getActivity())) {
            showLongToast(R.string.network_broken_should_check);
            return false;
        }
        return true;
    }

    /**
     * Gate for every login path; it only reads the field, so the checkbox listener must keep the
     * field current.
     */
    private boolean checkAgreementChecked() {
        if (agreementChecked) {
            return true;
        } else {
            showShortToast(R.string.please_select_agreenment);
            return false;
        }
    }

    /**
     * Puts the caret after the existing text in both fields, so typing after a restored account
     * appends rather than inserts at the start.
     */
    private void moveCursorToEnd() {
        EditText editText = accountEdit;
        editText.setSelection(editText.length());
        editText = passwordEdit;
        editText.setSelection(editText.length());
    }

    /**
     * Request code 4 comes back in onActivityResult, which retries login when the captcha screen
     * returns a true "text" extra.
     */
    private void startCaptchaConfirm() {
        startActivityForResult(new Intent(getActivity(), SwipeCaptchaConfirm.class), 4);
    }

    /**
     * Builds a state list for a login icon: the pressed state maps to the first drawable, and an
     * empty state set, which matches any state, maps to the second. The pressed entry is added
     * first so that it is matched before the catch-all.
     */
    private void setImageSelector(ImageView imageView, final int checked, final int un_checked) {
        DrawableBuilder.ShapeBuilder shapeBuilder = DrawableBuilder.create();
        shapeBuilder.setView(imageView);
        shapeBuilder.createStateList();
        shapeBuilder.addState2(new DrawableBuilder.DrawableProvider() {
            @Override
            public Drawable provide() {
                return getResources().getDrawable(checked);
            }
        }, new int[]{android.R.attr.state_pressed});
        shapeBuilder.addState2(new DrawableBuilder.DrawableProvider() {
            @Override
            public Drawable provide() {
                return getResources().getDrawable(un_checked);
            }
        }, new int[0]);
        shapeBuilder.apply();
    }

    /**
     * Shared entry for the button, the captcha result and the keyboard's done action. The
     * synchronized modifier plus the loggingIn flag keep a second call from sending another
     * request while one is in flight.
     */
    private synchronized void login(boolean hint, boolean isSmsMode) {
        if (loggingIn) {
            return;
        }
        // When offline it only hides the keyboard and clears the flag, so the user can tap again
        // after reconnecting.
        if (!checkNetwork()) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());
            loggingIn = false;
            return;
        }
        // Both fields are assigned in onViewCreated; before that, or without them, the call does
        // nothing.
        if (accountEdit == null || passwordEdit == null) {
            return;
        }
        // The input is trimmed before the length check, so "  abc " is sent as "abc" and input
        // made only of spaces counts as empty.
        String accountName = accountEdit.getText().toString().trim();
        if (accountName.length() < 1) {
            // With hint false (the keyboard path, which has already checked both lengths) an empty
            // field returns silently without a toast.
            if (hint) {
                showShortToast(isSmsMode ? R.string.register_input_mobile_hint_mobile_num
                        : R.string.login_hint_err_empty_account_name);
            }
            return;
        }
        String password = passwordEdit.getText().toString().trim();
        if (password.length() < 1) {
            if (hint) {
                showShortToast(isSmsMode ? R.string.register_input_mobile_hint_verify_code
                        : R.string.login_hint_err_empty_password);
            }
            return;
        }
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        // Set before the request is sent, so a repeated tap returns at the top of this method
        // until onResponse clears it.
        loggingIn = true;
        if (isSmsMode) {
            userManager.loginWithVerifyCode2(accountName, password, getWeakListener());
        } else {
            // Password login passes the same 0L and true arguments that case 36 passes to
            // loginWithSchoolRegion.
            userManager.login2(accountName, password, 0L, true, getWeakListener());
        }
        // This loading view is removed by dismissProgress in the matching onResponse branch or in
        // onActivityResult.
        showLoadingWithId(R.string.login_logining, false);
    }

    /**
     * Shows the back button when the activity was started with the IS_FROM_VINK extra or the
     * persisted start-from-other-app flag is set. Showing it persists the flag as true; tapping
     * back or the title clears it.
     */
    private void showBackButtonIfNeeded(View view) {
        Intent intent = getActivity().getIntent();
        boolean startFromVink = (intent != null && intent.hasExtra("IS_FROM_VINK"))
                || AppPrefs.isStartFromOtherApp();
        if (startFromVink) {
            View back = view.findViewById(R.id.back);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(this);
            AppPrefs.setStartFromOtherApp(true);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    /**
     * One listener instance receives both the loginQq call and the Tencent.onActivityResultData
     * callback, so both report to the same callbacks and share accessToken.
     */
    private QqLoginListener qqLoginListener = new QqLoginListener();

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Subclasses may supply another layout; every id that onViewCreated looks up without a null
     * check must exist in it.
     */
    protected int getLayoutRes() {
        return R.layout.login;
    }

    @Override
    protected boolean shouldAdjustNotch() {
        return false;
    }

    /**
     * Runs from a posted Runnable, so it checks isAdded because the fragment may be gone by then.
     * The stored kick-out message is cleared only by the OK button of this non-cancelable dialog;
     * until then it shows again on the next start.
     */
    private void showNoticeDialog() {
        if (!isAdded()) {
            return;
        }
        String kickOutMessage = AppPrefs.getKickOutMessage(getActivity());
        if (!StringUtils.isEmpty(kickOutMessage)) {
            alertDialog = UIAction.createCommonDialog((Context) getActivity());
            UIAction.configureNonCancelable(alertDialog);
            alertDialog.setTitle(R.string.tip);
            alertDialog.setMessage(kickOutMessage);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppPrefs.clearKickOutMessage(getActivity());
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void setResultAndFinish(Intent data) {
        super.setResultAndFinish(data);
    }

    /**
     * Does nothing unless domain config is enabled. Item 0 is warning text that is ignored on
     * selection; any other item sets the API host at once and persists it.
     */
    public void showDomainConfigDialog() {
        if (AppConfig2.domainConfigEnabled) {
            OptionPicker opt = OptionPicker.create(getActivity());
            opt.addItem(0, "如不是开发人员，请不要设置。会导致一些意外！");
            opt.addItem(1, "https://m.campus-app.example");
            opt.addItem(2, "http://m.partner-one.example");
            opt.addItem(3, "http://test.campus-app.example");
            opt.addItem(4, "http://portal.edu-partner.example:9008");
            opt.addItem(5, "http://dev.partner-one.example:7060");
            opt.addItem(6, "https://m.edu-partner.example");
            opt.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem selection) {
                    if (selection.getId() == 0) {
                        return;
                    }
                    // The value is applied only when it is non-blank and passes the URL check;
                    // otherwise the selection is dropped with no message.
                    String value = (String) selection.getValue();
                    if (StringUtils.isNotBlank(value) && StringUtils.isValidUrl(value)) {
                        AppPrefs.setDomainConfigUrl(value);
                        UrlHelper.ApiUrls.setHostUrl(value);
                        ToastUtils.showToast(getActivity(), R.string.action_successful);
                    }
                }
            });
            opt.show();
        }
    }

    /**
     * Unlike the toggle in onClick, this also changes the input type, so an SMS code is shown as
     * plain text and a password is masked. It does not update loginModeText and always returns
     * true.
     */
    protected boolean setLoginMode(boolean isSmsMode) {
        smsLoginMode = isSmsMode;

        verifyCodeButton.setVisibility(smsLoginMode ? View.VISIBLE : View.GONE);
        accountEdit.setHint(smsLoginMode ? R.string.login_hint_mobile : R.string.login_hint_account_name);
        passwordEdit.setHint(smsLoginMode ? R.string.login_hint_sms : R.string.login_hint_password);
        if (smsLoginMode) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        return true;
    }

    /**
     * Runs after onViewCreated, so the views exist, and creates userManager and thirdPartyLogin;
     * taps that use those two need this method to have run first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The last account is restored only on a fresh start; after recreation onViewStateRestored
        // puts back the saved field text instead.
        if (savedInstanceState == null && !UserInfo.getInstance().pending) {
            // 恢复最后一次登录的用户
            restoreLastAccount();
        }

        checkNetwork();

        // When UserInfo is not pending, the cached login is cleared and the notice dialog is
        // posted to run after the current main-thread work.
        if (!UserInfo.getInstance().pending) {
            UserManager.clearCachedLogin();

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showNoticeDialog();
                }
            });
        }
        ensureHandler();
        userManager = new UserManager(getActivity().getApplicationContext());

        thirdPartyLogin = SocialShare.create(getActivity().getApplicationContext());
        // If the agreement was accepted before, the box is checked. Otherwise the agreement screen
        // opens with request code 3 when no saved account exists; if a saved account exists, the
        // agreement counts as accepted and is persisted.
        if (UserPrefsCache.isUserAgreementProtocol(getActivity(), "user_protocol")) {
            agreementCheckBox.setChecked(true);
            agreementChecked = true;
            UserPrefsCache.saveUserAgreementProtocol(getActivity(), "user_protocol", agreementChecked);
        } else {
            if (!ContentQueries.LoginAccount.hasAccount(getActivity())) {
                startActivityForResult(UserAgreementFragment.newIntent(getActivity(), getString(R.string.user_agreenment), "https://www.campus-app.example/m/agreement.html"), 3);
            } else {
                agreementCheckBox.setChecked(true);
                agreementChecked = true;
                UserPrefsCache.saveUserAgreementProtocol(getActivity(), "user_protocol", agreementChecked);
            }
        }
    }

    /**
     * Request codes: 1 clears the password after ChangePwd; 2 fills the account from a "text"
     * extra; 3 stores the agreement answer; 4 retries login after the captcha; the two larger
     * codes go to the QQ SDK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Any returning result first clears the loading view, including the one shown by
        // QqLoginListener.onComplete.
        dismissProgress();
        // A non-OK result of any code goes to super, so cancelling a child screen leaves the
        // fields and flags unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {//修改密码
                passwordEdit.setText("");
                break;
            }
            // The block has no break, so after filling the account it falls through to clear the
            // password; a null intent returns before either step.
            case 2: {
                if (data == null) {
                    return;
                }
                String myCode = data.getStringExtra("text");
                accountEdit.setText(StringUtils.nullToEmpty(myCode));
            }
            // Reached only from case 2, because case 1 breaks before it.
            passwordEdit.setText("");
            break;
            case 3: {//用户协议
                // The agreement screen reports acceptance in this extra, and a missing value means
                // declined. The answer is persisted and copied to the box, so a decline unchecks
                // it.
                agreementChecked = data.getBooleanExtra("result_operate_type", false);
                UserPrefsCache.saveUserAgreementProtocol(getActivity(), "user_protocol", agreementChecked);
                agreementCheckBox.setChecked(agreementChecked);
                break;
            }
            case 4: {//验证码确认
                // A true "text" extra means the captcha passed, and login runs again with hints in
                // the current mode.
                boolean isVerified = data.getBooleanExtra("text", false);
                if (isVerified) {
                    login(true, smsLoginMode);
                }
                break;
            }
            // QQ 登录回调
            case 10102:
            // Both QQ SDK request codes are handed to the SDK, which calls qqLoginListener.
            case 11101:
                Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Dispatches on the view id. Login and the two third-party buttons all pass
     * checkAgreementChecked first.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login) {
            if (!checkAgreementChecked())
                return;
            // After a 132 reply the captcha screen runs first, and login continues from
            // onActivityResult with request code 4.
            if (needCaptcha) {
                startCaptchaConfirm();
            } else {
                login(true, smsLoginMode);
            }
        } else if (id == R.id.register) {
            startActivity(Register.createIntent(getActivity()));
        } else if (id == R.id.forget_pwd) {
            startActivity(ForgetPwd.newIntent(getActivity()));
        } else if (id == R.id.account_name_layout) {
            if (!accountEdit.isFocused()) {
                accountEdit.requestFocus();
            }
            KeyboardUtils.showKeyboard(getActivity(), accountEdit);
        } else if (id == R.id.password_layout) {
            if (!passwordEdit.isFocused()) {
                passwordEdit.requestFocus();
            }
            KeyboardUtils.showKeyboard(getActivity(), passwordEdit);
        } else if (id == R.id.tour) {
            startActivityAndFinish(OVStart.createIntent(getActivity()));
        } else if (id == R.id.scan_login) {
            startActivity(LoginQRCode.createIntent(getActivity()));
        } else if (id == R.id.domain_config_image_view) {
            showDomainConfigDialog();
        } else if (id == R.id.login_wechat) {
            // WeChat login passes this fragment as both the context and the listener; its reply
            // arrives in onResponse.
            if (!checkAgreementChecked())
                return;
            //微信登录
            thirdPartyLogin.loginWeChat(this, this, false);
        } else if (id == R.id.login_qq) {
            if (!checkAgreementChecked())
                return;
            // QQ login builds a new SocialShare here instead of using thirdPartyLogin; its results
            // reach qqLoginListener through onActivityResult.
            SocialShare.create(getActivity().getApplicationContext()).loginQq(this, qqLoginListener);
        } else if (id == R.id.back || id == R.id.title) {
            // Finishing here clears the start-from-other-app flag that showBackButtonIfNeeded
            // persisted.
            getActivity().finish();
            AppPrefs.setStartFromOtherApp(false);
        } else if (id == R.id.login_with_code) {
            // Flips between password and SMS mode and updates the toggle text and hints; unlike
            // setLoginMode, it leaves the password field's input type as it is.
            smsLoginMode = !smsLoginMode;
            verifyCodeButton.setVisibility(smsLoginMode ? View.VISIBLE : View.GONE);
            loginModeText.setText(smsLoginMode ? R.string.login_with_pwd : R.string.login_with_code);
            accountEdit.setHint(smsLoginMode ? R.string.login_hint_mobile : R.string.login_hint_account_name);
            passwordEdit.setHint(smsLoginMode ? R.string.login_hint_sms : R.string.login_hint_password);
        } else if (id == R.id.login_with_pwd) {
            smsLoginMode = true;
            verifyCodeButton.setVisibility(smsLoginMode ? View.VISIBLE : View.GONE);
            loginModeText.setText(smsLoginMode ? R.string.login_with_pwd : R.string.login_with_code);
            accountEdit.setHint(smsLoginMode ? R.string.login_hint_mobile : R.string.login_hint_account_name);
            passwordEdit.setHint(smsLoginMode ? R.string.login_hint_sms : R.string.login_hint_password);
        } else if (id == R.id.btn_get_pic) {
            // The code is requested for the trimmed account field: an empty field gets a toast,
            // and an invalid number returns without a request.
            String mobile = accountEdit.getText().toString().trim();
            if (mobile.length() < 1) {
                showShortToast(R.string.login_hint_err_empty_account_name);
                return;
            }
            if (!CheckPhoneEditText.isValidPhone(getActivity(), mobile)) {
                return;
            }

            // The loading view stays until onResponse dismisses it in case 0, 32 or 38, or in the
            // branch that handles the request.
            showLoadingRes(R.string.please_wait);
            if (CommCheck.isSpecialAccount()) {
                userManager.sendVerifyCode(mobile, 0, getWeakListener());
            } else {
                userManager.checkPhoneAndSendCode2(mobile, getWeakListener());
            }
        }
    }

    /**
     * Replies are routed by the id of the request they answer; unknown ids go to super.
     */
    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached; they are ignored then.
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        Intent intent;
        switch (requestId) {
            // These ids are treated as "verification code sent": the loading view closes and the
            // code button starts its sent state.
            case 0:
            case 32:
            case 38: {
                dismissProgress();
                verifyCodeButton.onCodeSent();
                break;
            }

            // Password and SMS login replies. The same logic is repeated in case 37, so a change
            // here must be made in both places.
            case 2:
            case 33:
                LoginResp resp = (LoginResp) response.getData();
                dismissProgress();

                // Code 1 with status "u", on the reply itself or on its nested account, sends the
                // user to ChangePwd with the request's own credentials and request code 1. If the
                // token is empty, flow falls through and code 1 still leads to onLoginSuccess.
                if ((resp != null && resp.getCode() == 1
                        && ("u".equalsIgnoreCase(resp.getAccountStatus())
                        || (resp.getAccount() != null && "u".equalsIgnoreCase(resp.getAccount().getStatus()))))) {//验证是否为未激活账号
                    loggingIn = false;
                    String token = resp.getTokenId();
                    if (!StringUtils.isEmpty(token)) {
                        UserManager.LoginData loginData = (UserManager.LoginData) r.getData();
                        startActivityForResult(ChangePwd.newIntent(getActivity(), loginData.getAccountName(), loginData.getPassword(), token), 1);
                        return;
                    }
                }

                // An update-account flag of "1", on either level, is saved for the current user id
                // before success handling, so it is stored before the main screen starts.
                if ((resp != null && "1".equals(resp.getUpdateAccount())) ||
                        (resp != null && resp.getAccount() != null && "1".equals(resp.getAccount().getUpdateAccount()))) {
                    UserPrefsCache.saveShowChangePwd(getActivity(), MGApp.getUserId(getActivity()), true);
                }

                // For example, with errorCount at 0, two code-27 replies raise it to 2 with no
                // dialog; the third raises it to 3 and shows the dialog. The dialog's "no" button
                // resets the count to 0, and the other button opens ForgetPwd.
                if (resp != null && resp.getCode() == 27) {
                    ++errorCount;
                    if (errorCount > 2) {
                        if (errorDialog == null) {
                            errorDialog = UIAction.createCommonDialog((Context) getActivity());
                        }
                        errorDialog.setMaxProgress(R.string.login_input_error_more_than_thirt);
                        errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                errorCount = 0;
                                errorDialog.dismiss();
                            }
                        });

                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.login_input_error_reset), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(ForgetPwd.newIntent(getActivity()));
                            }
                        });
                        errorDialog.show();
                    }
                } else if (resp != null && resp.getCode() == 132) {
                    // 需要验证码
                    needCaptcha = true;
                }

                // Only code 1 counts as success; every other code clears loggingIn and shows the
                // server message, or the generic login error string.
                if (resp != null && resp.getCode() == 1) {
                    onLoginSuccess(response);
                } else {
                    loggingIn = false;
                    UIAction.showResponseMessage(this, getActivity(), response, R.string.login_err_login_error);
                }
                break;

            // Reply to the request with id 37 that case 36 sends; it is handled exactly like cases
            // 2 and 33.
            case 37: {
                LoginResp resp1 = (LoginResp) response.getData();
                dismissProgress();

                if (resp1 != null && resp1.getCode() == 1
                        && ("u".equalsIgnoreCase(resp1.getAccountStatus())
                        || (resp1.getAccount() != null && "u".equalsIgnoreCase(resp1.getAccount().getStatus())))) {//验证是否为未激活账号

                    loggingIn = false;
                    String token = resp1.getTokenId();
                    if (!StringUtils.isEmpty(token)) {
                        UserManager.LoginData loginData = (UserManager.LoginData) r.getData();
                        startActivityForResult(ChangePwd.newIntent(getActivity(), loginData.getAccountName(), loginData.getPassword(), token), 1);
                        return;
                    }
                }

                if ((resp1 != null && "1".equals(resp1.getUpdateAccount())) ||
                        (resp1 != null && resp1.getAccount() != null && "1".equals(resp1.getAccount().getUpdateAccount()))) {
                    UserPrefsCache.saveShowChangePwd(getActivity(), MGApp.getUserId(getActivity()), true);
                }

                if (resp1 != null && resp1.getCode() == 27) {
                    ++errorCount;
                    if (errorCount > 2) {
                        if (errorDialog == null) {
                            errorDialog = UIAction.createCommonDialog((Context) getActivity());
                        }
                        errorDialog.setMaxProgress(R.string.login_input_error_more_than_thirt);
                        errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                errorCount = 0;
                                errorDialog.dismiss();
                            }
                        });

                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.login_input_error_reset), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(ForgetPwd.newIntent(getActivity()));
                            }
                        });
                        errorDialog.show();
                    }
                } else if (resp1 != null && resp1.getCode() == 132) {
                    // 需要验证码
                    needCaptcha = true;
                }

                if (resp1 != null && resp1.getCode() == 1) {
                    onLoginSuccess(response);
                } else {
                    loggingIn = false;
                    UIAction.showResponseMessage(this, getActivity(), response, R.string.login_err_login_error);
                }
                break;
            }

            // A token reply with no error description and a user id starts the session and sends a
            // second login with id 37 and a Bearer header. loggingIn stays true until that reply
            // arrives.
            case 36: {
                LoginTokenResp tokenResp = (LoginTokenResp) response.getData();
                if (tokenResp != null && StringUtils.isEmpty(tokenResp.getErrorDescription())
                        && tokenResp.getUserId() != null) {
                    MGApp.getInstance().onSessionStart(getActivity());
                    // The fields are read again here, so text edited while the token request was
                    // in flight is what the second request sends.
                    userManager.loginWithSchoolRegion(accountEdit.getText().toString().trim(), passwordEdit.getText().toString().trim(), 0L, true, String.valueOf(tokenResp.getUserId()), "Bearer " + tokenResp.getAccessToken(), 37, getWeakListener());
                    break;
                }

                // From here the token step has failed, so the guard is cleared and the login type
                // comes from the request data; it is an empty string when the request had none.
                loggingIn = false;
                UserManager.LoginData loginData = (UserManager.LoginData) r.getData();
                String type;
                if (loginData != null) {
                    type = loginData.getLoginType();
                } else {
                    type = "";
                }
                if (tokenResp != null) {
                    // Error "18" means the third-party account needs binding. QQ binding gets
                    // openId and accessToken; WeChat binding gets the SDK's auth code. Any other
                    // type opens nothing.
                    if (String.valueOf(18).equals(tokenResp.getError())) {//需要绑定第三方信息
                        if (tokenResp.getObj() != null) {
                            if ("QQ".equals(type)) {
                                //绑定QQ
                                LoginResp.QqUserInfo qqUserInfo = tokenResp.getObj().getQqUserInfo();
                                intent = BindingThirdPartAcctFragment.newIntent(getActivity(), qqUserInfo.figureurl_2, null, qqUserInfo.openId, true, true);
                                intent.putExtra("info", true);
                                intent.putExtra("search_keyword", accessToken);
                                BindingThirdPartAcctFragment.handleQqUserInfo(qqUserInfo);
                                startActivity(intent);
                            } else if ("WX".equals(type)) {
                                //绑定微信
                                LoginResp.WeixinUserInfo weixinUserInfo = tokenResp.getObj().getWeixinUserInfo();
                                intent = BindingThirdPartAcctFragment.newIntent(getActivity(), weixinUserInfo.headimgurl, thirdPartyLogin.getAuthCode(), weixinUserInfo.openId, true, false);
                                intent.putExtra("info", true);
                                BindingThirdPartAcctFragment.handleWeixinUserInfo(weixinUserInfo);
                                startActivity(intent);
                            }
                        }
                    } else {
                        // Other errors show their description; "132" also turns on the captcha
                        // route for the next login tap.
                        if (!StringUtils.isEmpty(tokenResp.getErrorDescription())) {
                            showShortToast(tokenResp.getErrorDescription());
                            if (String.valueOf(132).equals(tokenResp.getError())) {
                                // 需要验证码
                                needCaptcha = true;
                            }
                        }
                    }
                }
                dismissProgress();
                break;
            }
            // QQ login reply: code 1 succeeds. Code 18, or a pending UserInfo, opens QQ binding
            // with the access token saved by onComplete; anything else shows the auth failure
            // toast.
            case 26://腾讯qq登录
            {
                LoginResp loginResp = (LoginResp) response.getData();
                if (loginResp == null) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                int code = loginResp.getCode();
                if (code == 1) {
                    onLoginSuccess(response);
                } else {
                    if (code == 18 || UserInfo.getInstance().pending) {
                        LoginResp.QqUserInfo qqUserInfo = loginResp.qqUserInfo;
                        intent = BindingThirdPartAcctFragment.newIntent(getActivity(), qqUserInfo.figureurl_2, null, qqUserInfo.openId, true, true);
                        intent.putExtra("info", true);
                        intent.putExtra("search_keyword", accessToken);
                        startActivity(intent);
                    } else {
                        showShortToast(getString(R.string.auth_fail));
                    }
                }
                dismissProgress();
                break;
            }
            // WeChat login reply: code 1 succeeds. Code 18 opens WeChat binding with the SDK's
            // auth code; other codes show the auth failure toast.
            case 22://微信登录
            {
                LoginResp loginResp = (LoginResp) response.getData();
                if (loginResp == null) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                int code = loginResp.getCode();

                if (code == 1) {
                    onLoginSuccess(response);
                } else {
                    if (code == 18) {
                        LoginResp.WeixinUserInfo weixinUserInfo = loginResp.weixinUserInfo;
                        intent = BindingThirdPartAcctFragment.newIntent(getActivity(), weixinUserInfo.headimgurl, thirdPartyLogin.getAuthCode(), weixinUserInfo.openId, true, false);
                        intent.putExtra("info", true);
                        startActivity(intent);
                    } else {
                        showShortToast(getString(R.string.auth_fail));
                    }
                }
                dismissProgress();
                break;
            }
            // Ids not listed here go to the base fragment's handling.
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * 登录成功
     */
    protected void onLoginSuccess(Response response) {
        // Clears the captcha flag, binds the core service, resets the current user's time locker
        // to an empty string, opens the main screen and finishes the host activity. loggingIn is
        // not reset because this screen closes.
        needCaptcha = false;
        MGApp.getInstance().bindCoreService();

        UserPrefsCache.saveUserTimeLocker(getActivity(), this.getCurrentUserId(), "");
        startActivity(MGApp.getInstance().getMainIntent(getActivity(), false));
        getActivity().finish();
    }

    /**
     * Showing dialogs are dismissed and both fields set to null, so the next use builds a dialog
     * for the new view; the third-party receiver is also stopped here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }

        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }

        if (thirdPartyLogin != null) {
            thirdPartyLogin.stopReceiver();
        }
    }

    /**
     * Only the done action on the password field triggers login, and only with both fields
     * non-empty. Hints are off because the lengths were just checked. Returning false lets the
     * keyboard's default handling continue.
     */
    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        if (view == passwordEdit && i == EditorInfo.IME_ACTION_DONE) {
            if ((accountEdit.length() > 0) && (passwordEdit.length() > 0)) {
                login(false, smsLoginMode);
            }
        }
        return false;
    }

    /**
     * Returning to this screen starts the three-strike count from zero again.
     */
    @Override
    public void onResume() {
        super.onResume();
        errorCount = 0;
    }

    /**
     * Saves the raw text of both fields, password or code included, so onViewStateRestored can put
     * them back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state_account_name", accountEdit.getText().toString());
        outState.putString("state_password", passwordEdit.getText().toString());
    }

    /**
     * Any touch-down on the root window hides the keyboard. Returning false lets the touch
     * continue to the views.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());
        }
        return false;
    }

    /**
     * Finds and wires the views. The ids used without a null check (window, the two field layouts,
     * login, check, scan_login, tour, key, login_with_code, btn_get_pic, back) must exist in
     * getLayoutRes().
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.window).setOnTouchListener(this);
        accountLayout = view.findViewById(R.id.account_name_layout);
        accountLayout.setOnClickListener(this);
        ((ClearableEditView) accountLayout).setHideVisibility(View.INVISIBLE);
        // Each field is the child with id text inside a ClearableEditView layout; tapping the
        // layout itself focuses that field and shows the keyboard.
        accountEdit = (EditText) accountLayout.findViewById(R.id.text);
        View passwordLayout = view.findViewById(R.id.password_layout);
        passwordLayout.setOnClickListener(this);
        ((ClearableEditView) passwordLayout).setHideVisibility(View.GONE);
        passwordEdit = (EditText) passwordLayout.findViewById(R.id.text);
        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        loginButton = (Button) view.findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        agreementCheckBox = (CheckBox) view.findViewById(R.id.check);
        // The box starts from the stored answer; onActivityCreated may then check it and persist
        // that.
        agreementChecked = UserPrefsCache.isUserAgreementProtocol(getActivity(), "user_protocol");
        agreementCheckBox.setChecked(agreementChecked);
        // Every change is persisted right away and copied into agreementChecked, which is the
        // value the login gates read.
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                agreementCheckBox.setChecked(b);
                UserPrefsCache.saveUserAgreementProtocol(getActivity(), "user_protocol", b);
                agreementChecked = b;
            }
        });
        scanLoginView = (TextView) view.findViewById(R.id.scan_login);
        // The scan-login view is hidden and gets no click listener here.
        scanLoginView.setVisibility(View.GONE);
        view.findViewById(R.id.tour).setOnClickListener(this);

        View registerView = view.findViewById(R.id.register);
        if (registerView != null) {
            registerView.setOnClickListener(this);
        }
        View forgetPwdView = view.findViewById(R.id.forget_pwd);
        if (forgetPwdView != null) {
            forgetPwdView.setOnClickListener(this);
        }
        passwordEdit.setOnEditorActionListener(this);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Builds whose version is not DEFAULT hide registration and the footer divider; both are
        // null-checked because a layout may lack them.
        if (AppConfig2.version != Versions.DEFAULT) {
            if (registerView != null) {
                registerView.setVisibility(View.GONE);
            }

            View footerDivider = view.findViewById(R.id.footer_divider);
            if (footerDivider != null) {
                footerDivider.setVisibility(View.GONE);
            }
        }

        // ----- 沉浸式状态栏
        if (AppConfig2.devMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucent status bar, only in dev mode on KitKat or later: the logo's top margin
            // grows by the status bar height, for example 24 px added to the margin, so it clears
            // the bar.
            String version = MiuiUtil.getMiuiVersionName();

            // 不是MIUI或者是MIUI版本
            if (version == null || MiuiUtil.isMiuiVersion(version)) {
                int statusBarHeight = KeyboardUtils.getStatusBarHeight(getActivity());
                if (statusBarHeight > 0) {
                    View logo = view.findViewById(R.id.logo);
                    if (logo != null) {
                        ((ViewGroup.MarginLayoutParams) logo.getLayoutParams()).topMargin += statusBarHeight;
                        ((MGRelativeLayout) view).setTranslucentStatus(statusBarHeight);

                        // The status bar text colour is changed only when the version name passes
                        // the vendor version check; a null name skips this but still gets the
                        // translucent bar.
                        if (MiuiUtil.isMiuiVersion(version)) {
                            MiuiUtil.setStatusBarTextColor(getActivity(), 1);
                        }
                        UIAction.applyTranslucentStatus(getActivity(), true);
                    }
                }
            }
        }
        // ---- end 沉浸式状态栏

        if (AppConfig2.domainConfigEnabled) {
            // The domain picker icon is shown and wired only when domain config is enabled; the
            // onClick branch for it is reachable only then.
            View domainConfigView = view.findViewById(R.id.domain_config_image_view);
            ViewUtil.setVisibleIfHidden(domainConfigView);
            domainConfigView.setOnClickListener(this);
        }

        if (!CommCheck.isGroupFeatureOn()) {
            //微信
            ImageView loginWechat = (ImageView) view.findViewById(R.id.login_wechat);
            // The WeChat and QQ buttons get listeners and press drawables only when the group
            // feature is off; otherwise taps on them do nothing here.
            loginWechat.setOnClickListener(this);
            //QQ
            ImageView loginQq = (ImageView) view.findViewById(R.id.login_qq);
            loginQq.setOnClickListener(this);

            setImageSelector(loginWechat, R.drawable.ic_wechat_press, R.drawable.ic_wechat_nor);

            setImageSelector(loginQq, R.drawable.ic_qq_press, R.drawable.ic_qq_nor);
        }

        /** 用户协议 */
        TextView key = (TextView) view.findViewById(R.id.key);
        // ClickableSpan only receives taps when the TextView has a link movement method, so this
        // must be set for the two links to work.
        key.setMovementMethod(LinkMovementMethod.getInstance());
        String str = getString(R.string.agreement_fmt);
        final SpannableString viewStr = new SpannableString(str);
        key.setVisibility(View.VISIBLE);

        // Character offsets into agreement_fmt: this span covers characters 2 to 7 and opens the
        // agreement page; the second runs from 9 to the end and opens the privacy page. If that
        // string's text changes, these offsets must change with it.
        viewStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.user_agreenment), "https://www.campus-app.example/m/agreement.html"));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.link_text));
                ds.setUnderlineText(false);
            }
        }, 2, 8, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The privacy span ends at the string's length, so with a 15-character string it covers
        // characters 9 to 14.
        viewStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.helper_privacy_policy), UrlHelper.ApiUrls.getPrivacyUrl()));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.link_text));
                ds.setUnderlineText(false);
            }
        }, 9, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        key.setText(viewStr);
        // The view with id login_with_code is the mode toggle; its text is switched by the toggle
        // in onClick.
        loginModeText = (TextView) view.findViewById(R.id.login_with_code);
        loginModeText.setOnClickListener(this);
        verifyCodeButton = (GetVerifyCodeButton) view.findViewById(R.id.btn_get_pic);
        verifyCodeButton.setOnClickListener(this);

        // A pending UserInfo also shows the back button below, but without persisting the
        // start-from-other-app flag.
        showBackButtonIfNeeded(view);

        if (UserInfo.getInstance().pending) {
            View back = view.findViewById(R.id.back);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(this);
        }
        KeyboardUtils.applyStatusBarStyle(getActivity(), false, R.color.transparent, true);
        if (CommCheck.isChatFeatureOn()) {
            ((ImageView) view.findViewById(R.id.logo)).setImageResource(R.drawable.ic_login_logo);
        }
    }

    /**
     * Runs after the views restore their own state and overwrites both fields with the values
     * saved in onSaveInstanceState.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            accountEdit.setText(StringUtils.nullToEmpty(savedInstanceState.getString("state_account_name")));
            passwordEdit.setText(StringUtils.nullToEmpty(savedInstanceState.getString("state_password")));
        }
    }

    /**
     * Prefills the last account and moves focus to the password field; the caret is moved to the
     * end of both fields even when nothing was restored.
     */
    protected void restoreLastAccount() {
        String lastLoginAccount = AppPrefs.getLastLoginAccountName(getActivity());
        if (!StringUtils.isEmpty(lastLoginAccount)) {
            accountEdit.setText(lastLoginAccount);
            passwordEdit.requestFocus();
        }
        moveCursorToEnd();
    }

    /**
     * Receives the QQ SDK's login outcome and turns a success into a server login.
     */
    private class QqLoginListener implements IUiListener {

        @Override
        public void onCancel() {
            showShortToast(getString(R.string.user_cancal));
        }

        @Override
        public void onComplete(Object o) {
            // The loading view is shown first; a null result returns without sending a request.
            showLoadingRes(R.string.please_wait);
            if (null == o)
                return;
            // Reads access_token and openid from the SDK's JSON. The token is also kept on the
            // fragment for the binding screen. A missing key is only printed, and no request is
            // sent.
            JSONObject jsonResponse = (JSONObject) o;
            try {
                String uid;
                accessToken = jsonResponse.getString("access_token");
                uid = jsonResponse.getString("openid");
                // A new weak listener wraps this fragment, so the reply reaches onResponse only
                // while the fragment is still referenced.
                userManager.loginWithQqCode(uid, accessToken, new WeakRefResponseListener(LoginFragment.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
            showShortToast(getString(R.string.login_fail));
        }

    }
}
