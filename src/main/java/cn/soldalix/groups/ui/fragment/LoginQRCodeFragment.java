/*
 * Runs a QR-code login screen: it repeatedly queries the server through ScanManager and reacts in
 * onResponse, which dispatches on the request id of each reply. A reply with id 10756 carries
 * ScreenLoginData: it may replace the displayed QR image, show the avatar of the user who scanned
 * it, start a token login through UserManager, or trigger another query. A reply with id 2 carries
 * LoginResp: success opens the main screen or, for accounts of type "u" with a token, the
 * password-change screen, while code 27 counts failures. requestSerial is shared by both request
 * paths, and onActivityCreated starts the first query with empty code and user id.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ScanManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.CommonContactInfo;
import cn.soldalix.groups.logic.transport.data.LoginResp;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ChangePwd;
import cn.soldalix.groups.ui.ForgetPwd;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.MiuiUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 登录二维码
 */
@FragmentName("LoginQRCodeFragment")
public class LoginQRCodeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Serial sent with each request and post-incremented, so the first request gets 0, the next 1,
     * and so on; both requestLogin and the token login draw from it.
     */
    private long requestSerial;

    private ImageView qrCodeView;

    /**
     * Last non-empty QR code received; it is kept when a reply has none and is reused for later
     * queries and the token login.
     */
    private String qrCode;

    private TextView tipView;

    /**
     * Id of the user who scanned the code, or "" when the contact has no id; it keeps its previous
     * value when a reply carries no user.
     */
    private String userId;

    private MessageDialog errorDialog;

    /**
     * Count of code-27 replies since the last reset; the dialog appears from the third one on, and
     * only the dialog's negative button sets it back to 0.
     */
    private int errorCount;

    private ScanManager loginService;

    /**
     * ensureHandler runs before each request so the listener has a handler to deliver on; empty
     * arguments are used at start and after a failed 10756 reply.
     */
    private void requestLogin(String qrCode, String userId) {
        ensureHandler();
        getScanManager()
                .fetchQrCodeInfo(qrCode, userId, requestSerial++, new WeakRefResponseListener(this));
    }

    /**
     * Created once on first use with the application context, so getActivity() must be non-null on
     * that first call.
     */
    private ScanManager getScanManager() {
        if (loginService == null) {
            loginService = new ScanManager(getActivity().getApplicationContext());
        }
        return loginService;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_qr_code, container, false);
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment has left its activity are dropped, because the
        // steps below call getActivity().
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 2:
                LoginResp resp = (LoginResp) response.getData();
                // Redirects to the password change only when the code is 1, the account type
                // equals "u" ignoring case and the token is non-empty; the request data must be a
                // UserManager.LoginData carrying the name and password.
                if (resp != null && resp.getCode() == 1 && resp.getAccount() != null && "u".equalsIgnoreCase(resp.getAccount().getType())) {
                    String token = resp.getTokenId();
                    if (!StringUtils.isEmpty(token)) {
                        UserManager.LoginData ld = (UserManager.LoginData) request.getData();
                        startActivityAndFinish(ChangePwd.newIntent(getActivity(), ld.getAccountName(), ld.getPassword(), token));
                        return;
                    }
                }
                // Example: the first and second code-27 replies only raise errorCount to 1 and 2;
                // the third makes it 3 (> 2) and shows the dialog, which is created once and
                // reused.
                if (resp != null && resp.getCode() == 27) {
                    errorCount++;
                    if (errorCount > 2) {
                        if (errorDialog == null) {
                            errorDialog = UIAction.createCommonDialog(getActivity());
                        }
                        errorDialog.setMaxProgress(R.string.login_input_error_more_than_thirt);
                        errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resetting the counter means two more code-27 replies pass before
                                // the dialog shows again.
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
                }
                // A code-1 reply that did not go to the password change reaches here and opens the
                // main screen; every other reply, including null and code 27, shows the server
                // message, with login_err_login_error as the fallback.
                if (resp != null && resp.getCode() == 1) {
                    handleBizError(response);
                    return;
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, R.string.login_err_login_error);
                }
                break;
            case 10756: {
                ScreenLoginData responseData = (ScreenLoginData) response.getData();
                // A null or unsuccessful reply restarts the query with empty arguments and
                // restores the original tip.
                if (responseData == null || responseData.getCode() != 1) {
                    requestLogin("", "");
                    tipView.setText(getStringWithArg(R.string.scan_login_vx_tip, R.string.app_name));
                } else {
                    String qrCode = responseData.getQrcode();
                    if (!StringUtils.isEmpty(qrCode)) {
                        this.qrCode = qrCode;
                        String iconPath = ApiUrls.getFileUrl(this.qrCode);
                        ImageLoaderUtils.displayImage(qrCodeView, iconPath);
                    }
                    // A non-empty access token ends the query cycle: no further requestLogin is
                    // issued, and a token login runs with the stored QR code.
                    String sessionToken = responseData.getAccessToken();
                    if (!StringUtils.isEmpty(sessionToken)) {
                        showProgress(R.string.scan_login_data);
                        UserManager userManager = new UserManager(getActivity().getApplicationContext());
                        userManager.loginWithToken(this.qrCode, sessionToken, requestSerial++, true, new WeakRefResponseListener(this));
                    } else {
                        // Without a token, a scanning user (if any) replaces the QR image with
                        // their avatar, and the query repeats with the stored code and user id.
                        CommonContactInfo contactInfo = responseData.getUser();
                        if (contactInfo != null) {
                            tipView.setText(R.string.scan_login_scan_success);
                            if (!StringUtils.isEmpty(contactInfo.getAvatar())) {
                                ImageLoaderUtils.displayAvatar(qrCodeView, contactInfo.getAvatar());
                            }
                            userId = contactInfo.getId() != null ? String.valueOf(contactInfo.getId()) : "";
                        }
                        requestLogin(this.qrCode, userId);
                    }
                }
            }
            break;
        }
    }

    /**
     * 登录成功后进入主界面
     */
    protected void handleBizError(Response response) {
        MGApp.getInstance().bindCoreService();
        startActivity(MGApp.getInstance().getMainIntent(getActivity(), true));
        // Finishing the host activity keeps Back from returning to the QR screen after the main
        // screen opens.
        getActivity().finish();
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first query uses empty code and user id; later queries are driven by onResponse.
        requestLogin("", "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.account:
                finishCurrent();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tipView = (TextView) view.findViewById(R.id.tip);
        // The tip string is formatted with the app name as its argument.
        tipView.setText(getStringWithArg(R.string.scan_login_vx_tip, R.string.app_name));
        view.findViewById(R.id.account).setOnClickListener(this);
        qrCodeView = (ImageView) view.findViewById(R.id.icon);

        // The logo is moved below a translucent status bar only when the config flag is set, the
        // API level is at least KITKAT, the MIUI version is null or a MIUI version, the bar height
        // is positive, and the logo exists. Example: a 24 px margin with a 72 px bar becomes 96
        // px.
        if (AppConfig2.TRANSLUCENT_STATUS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String miuiVersion = MiuiUtil.getMiuiVersionName();
                if (miuiVersion == null || MiuiUtil.isMiuiVersion(miuiVersion)) {
                    int statusBarHeight = KeyboardUtils.getStatusBarHeight(getActivity());
                    if (statusBarHeight > 0) {
                        View logoView = view.findViewById(R.id.logo);
                        if (logoView != null) {
                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
                            lp.topMargin += statusBarHeight;

                            ((MGRelativeLayout) view).setTranslucentStatus(statusBarHeight);
                            // The status bar text colour call is made only when a MIUI version was
                            // detected.
                            if (MiuiUtil.isMiuiVersion(miuiVersion)) {
                                MiuiUtil.setStatusBarTextColor(getActivity(), 1);
                            }
                            UIAction.applyTranslucentStatus(getActivity(), true);
                        }
                    }
                }
            }
        }
    }
}
