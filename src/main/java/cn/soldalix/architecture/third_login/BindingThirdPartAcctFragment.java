/*
 * Lets a user link a QQ or WeChat identity, given by openId, to an existing account by entering
 * that account's name and password. onClick checks the input and sends either a QQ or a WeChat
 * bind request, chosen by isQQ, and onResponse handles each reply by its request id. After a
 * successful bind, toHome decides the next step: either open the main screen and finish the host
 * activity, or return the nickname and id as result extras. isLoggingIn blocks repeated taps while
 * a request is outstanding. Replies 36, 37, 42 and 43 form a token-then-login chain that can also
 * end on the main screen.
 */
package cn.soldalix.architecture.third_login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.LoginResp;
import cn.soldalix.groups.logic.transport.data.LoginTokenResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Register;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ClearableEditView;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

/**
 * 将第三方账号（QQ / 微信）绑定到已有账号
 */
@FragmentName("BindingThirdPartAcctFragment")
public class BindingThirdPartAcctFragment extends TitleBarFragment {

    private View accountLayout;
    private EditText accountEdit;
    private EditText passwordEdit;
    private Button loginButton;

    @SimpleAutowire("msg_id")//openid
    String openId;

    @SimpleAutowire("extra_url")//头像链接
    String headerUrl;

    /**
     * Chooses between bindQq and bindWeixin in onClick.
     */
    @SimpleAutowire("isBn")
    boolean isQQ;

    /**
     * When true, a successful bind opens the main screen instead of returning a result. It also
     * gates loginWithAccount after replies 42 and 43.
     */
    @SimpleAutowire("is_new")
    boolean toHome;

    /**
     * Set just before a bind request is sent. It is cleared by replies 23, 27 and 37, by a failed
     * reply 36, and on every call to isErrorHandlingEnabled.
     */
    private boolean isLoggingIn;

    private UserManager userManager;

    /**
     * Not autowired; onCreate reads it from the "search_keyword" argument. Only the QQ bind
     * request uses it.
     */
    private String searchKeyword;

    /**
     * The values go to ArgumentInjector in the order openId, headerUrl, searchKeyword, isQQ,
     * toHome, which differs from this method's parameter order.
     */
    public static Intent newIntent(Context context, String headerUrl, String openId, String searchKeyword,boolean isQQ,boolean toHome) {
        Intent intent = TitleBarFragment.newNormalIntent(context, BindingThirdPartAcctFragment.class);
        ArgumentInjector.injectIntent(intent, BindingThirdPartAcctFragment.class,openId, headerUrl, searchKeyword,isQQ,toHome);
        return intent;
    }

    /**
     * The clickable span starts at the first occurrence of registerHint inside the formatted
     * content and runs to the end of the content.
     */
    private void setRegisterLink(TextView registerLink) {
        String registerHint = getString(R.string.regist_now);
        String content = getString(R.string.without_account, getString(R.string.app_name), registerHint);
        SpannableStringBuilder text = new SpannableStringBuilder(content);
        int i = content.indexOf(registerHint);

        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = Register.createIntent(getActivity());
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from the default span styling but removes the underline.
                ds.setUnderlineText(false);
            }
        }, i, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        registerLink.setText(text);
        // Without a movement method the TextView does not pass taps to the ClickableSpan.
        registerLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void handleQqUserInfo(LoginResp.QqUserInfo qqUserInfo) {

    }

    public static void handleWeixinUserInfo(LoginResp.WeixinUserInfo weixinUserInfo) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this,getString(R.string.binding_v_xiao_acc,getString(R.string.app_name)));

        TextView registerLink = (TextView) view.findViewById(R.id.register);
        // The link is fully configured below but stays hidden.
        registerLink.setVisibility(View.GONE);
        setRegisterLink(registerLink);
        view.findViewById(R.id.window).setOnClickListener(this);

        accountLayout = view.findViewById(R.id.account_name_layout);
        accountLayout.setOnClickListener(this);
        ((ClearableEditView) accountLayout).setHideVisibility(View.INVISIBLE);
        accountEdit = (EditText) accountLayout.findViewById(R.id.text);
        View passwordLayout = view.findViewById(R.id.password_layout);
        passwordLayout.setOnClickListener(this);
        ((ClearableEditView) passwordLayout).setHideVisibility(View.INVISIBLE);
        passwordEdit = (EditText) passwordLayout.findViewById(R.id.text);
        // Masks the password field; the layout is shared with the account field, so the type is
        // set here.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        loginButton = (Button) view.findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        ImageView headImg = (ImageView) view.findViewById(R.id.logo);
        ImageLoader.loadHeadImage(getActivity(),headerUrl,headImg);

        // Uses the application context so the manager does not hold the fragment's activity; all
        // bind and login calls go through this instance.
        userManager = new UserManager(getActivity().getApplicationContext());
    }

    @Override
    protected int popFragment() {
        return R.layout.binding_third_part_layout;
    }

    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            // This reply carries WeChat user info; a code of 1 counts as success.
            case 23: {
                dismissProgress();
                LoginResp respData = (LoginResp) response.getData();
                isLoggingIn = false;
                if (respData.getCode() == 1) {
                    showShortToast(R.string.bind_succ);
                    // handleBizError here means success: it opens the main screen.
                    if (this.toHome){
                        handleBizError(response);
                    }else {
                        LoginResp.WeixinUserInfo weixinUserInfo = respData.weixinUserInfo;
                        // Without WeChat user info the progress is already dismissed, but the
                        // screen stays open and returns no result.
                        if (weixinUserInfo == null)
                            return;
                        Intent intent = new Intent();
                        intent.putExtra("text", weixinUserInfo.nickName);
                        // The caller receives the WeChat unionId under "msg_id" and the nickname
                        // under "text".
                        intent.putExtra("msg_id", weixinUserInfo.unionId);
                        setResultAndFinish(intent);
                    }
                } else {
                    onResponseError(response);
                }
                break;
            }

            // Same flow as 23, but it reads the QQ user info and returns its openId instead of a
            // unionId.
            case 27: {
                dismissProgress();
                LoginResp respData = (LoginResp) response.getData();
                isLoggingIn = false;
                if (respData.getCode() == 1) {
                    showShortToast(R.string.bind_succ);
                    if (this.toHome){
                        handleBizError(response);
                    }else {
                        LoginResp.QqUserInfo qqUserInfo = respData.qqUserInfo;
                        if (qqUserInfo == null)
                            return;
                        Intent intent = new Intent();
                        intent.putExtra("text", qqUserInfo.nickname);
                        intent.putExtra("msg_id", qqUserInfo.openId);
                        setResultAndFinish(intent);
                    }
                } else {
                    onResponseError(response);
                }
                break;
            }

            // Token step. It fails if there is no reply, if an error description is present, or if
            // there is no user id, and only a description is shown to the user. On success it logs
            // in with the trimmed fields, region 0L, the user id as a string and a "Bearer "
            // token, and the reply comes back as 37. Progress and isLoggingIn stay set until then.
            case 36: {
                UserManager.LoginData loginData = (UserManager.LoginData) request.getData();
                LoginTokenResp loginTokenResp = (LoginTokenResp) response.getData();
                if (loginTokenResp == null || !StringUtils.isEmpty(loginTokenResp.getErrorDescription()) || loginTokenResp.getUserId() == null) {
                    isLoggingIn = false;
                    if (loginTokenResp != null && !StringUtils.isEmpty(loginTokenResp.getErrorDescription())) {
                        showMessage(loginTokenResp.getErrorDescription());
                    }
                    dismissProgress();
                } else {
                    userManager.loginWithSchoolRegion(accountEdit.getText().toString().trim(), passwordEdit.getText().toString().trim(), 0L, true,
                            String.valueOf(loginTokenResp.getUserId()), "Bearer " + loginTokenResp.getAccessToken(),
                            37,
                            getWeakListener());
                }
                break;
            }

            // Final step of the token chain: on success it always opens the main screen, whatever
            // toHome says.
            case 37: {
                dismissProgress();
                LoginResp respData = (LoginResp) response.getData();
                isLoggingIn = false;
                if (respData.getCode() == 1) {
                    showShortToast(R.string.bind_succ);
                    handleBizError(response);
                } else {
                    onResponseError(response);
                }
                break;
            }

            // Neither progress nor isLoggingIn is touched here. On success without toHome, nothing
            // further happens.
            case 42:
            case 43: {
                LoginTokenResp loginTokenResp = (LoginTokenResp) response.getData();
                if (loginTokenResp != null && loginTokenResp.getCode() == 1) {
                    if (toHome){
                        loginWithAccount();
                    }
                } else {
                    onResponseError(response);
                }
                break;
            }
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Ignores its argument. It binds the core service before starting the main screen, then
     * finishes the host activity so the bind screen cannot be returned to.
     */
    protected void handleBizError(Response response) {
        MGApp.getInstance().bindCoreService();
        startActivity(MGApp.getInstance().getMainIntent(getActivity(), true));
        getActivity().finish();
    }

    /**
     * Has a side effect: any call re-enables the login button by clearing isLoggingIn, while
     * returning false.
     */
    @Override
    protected boolean isErrorHandlingEnabled() {
        isLoggingIn = false;
        return false;
    }

    /**
     * Reads the same trimmed fields that were used for the bind, so the user types nothing again.
     */
    private void loginWithAccount() {
        userManager.loginWithPassword(accountEdit.getText().toString().trim(), passwordEdit.getText().toString().trim(), true, getWeakListener());
    }

    /**
     * Shows a toast and returns false when offline; otherwise returns true.
     */
    private boolean checkNetwork() {
        if (!Utility.isNetworkConnected(getActivity())) {
            showShortToast(R.string.network_broken_should_check);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login) {

            // Drops taps while a bind or login chain is in progress.
            if (isLoggingIn) {
                return;
            }

            // 检查网络
            if (!checkNetwork()) {
                // Hides the keyboard so the offline toast is not covered.
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                return;
            }

            // Guards against taps arriving before onViewCreated has assigned the fields.
            if (null == accountEdit || null == passwordEdit) {
                return;
            }

            String account = accountEdit.getText().toString().trim();
            // Input is trimmed first, so "   " becomes "" with length 0 and is rejected as empty.
            if (account.length() < 1) {
                showShortToast(R.string.login_hint_err_empty_account_name);
                return;
            }
            String password = passwordEdit.getText().toString().trim();
            if (password.length() < 1) {
                showShortToast(R.string.login_hint_err_empty_password);
                return;
            }

            KeyboardUtils.hideSoftInput(getActivity(), getView());
            // Set before dispatch so a second tap that arrives during the request is ignored.
            isLoggingIn = true;
            ensureHandler();
            if (this.isQQ){
                userManager.bindQq(account, password, openId, searchKeyword, getWeakListener());
            }else {
                // The WeChat call takes no search keyword and uses a new weak listener instead of
                // getWeakListener.
                userManager.bindWeixin(account, password, openId, new WeakRefResponseListener(this));
            }
            // Shown after dispatch and not cancelable; the reply handlers dismiss it.
            showLoadingWithId(R.string.login_logining,false);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchKeyword = getArguments().getString("search_keyword");
    }
}
