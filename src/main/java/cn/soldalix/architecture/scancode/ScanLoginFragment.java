/*
 * Confirms a login on another client from a scanned token. Once the page is ready,
 * onActivityCreated sends a first, unconfirmed request with the token. The OK button sets
 * mConfirmed and sends the request again with confirmation, and Cancel closes the page. A
 * successful reply finishes the page with a result only after the user has confirmed, so the first
 * reply on its own never closes it. The tip text and icon depend on the "clientName" argument.
 */
package cn.soldalix.architecture.scancode;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ScanManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

/**
 * 扫码登录 界面
 */
@FragmentName("ScanLoginFragment")
public class ScanLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 扫码值
     */
    private String mLoginToken;

    /**
     * Only the exact value "client" selects the other-client tip. Any other value, or none,
     * selects the PC tip and the ico_win icon.
     */
    private String mClientName;

    /**
     * Set by the OK button before the confirmed request is sent. A successful reply closes the
     * page only while this is true.
     */
    private boolean mConfirmed = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The unconfirmed request is sent without a loading dialog.
        requestLogin(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mLoginToken = bundle.getString("text");
        mClientName = bundle.getString("clientName");
        // An empty token is checked again in requestLogin, which then sends nothing.
        if (StringUtil.isEmpty(mLoginToken)) {
            return;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {

            case 39:

                // Code 1 is success for this reply. A null body or any other code goes to
                // handleError.
                BaseResp baseResp = (BaseResp) response.getData();
                if (baseResp == null || baseResp.getCode() != 1) {
                    handleError(response);
                    return;
                }

                // Before confirmation a successful reply only passes on to the base handler, and
                // the page stays open.
                if (mConfirmed) {
                    showShortToast(R.string.action_successful);
                    setResultAndFinish(new Intent());
                }
                // a successful result is also passed on to the base handler
                super.handleResponse(response);
                break;
            case 10757:

                ScreenLoginData tempData = (ScreenLoginData) response.getData();
                // Closes the dialog that a confirmed request shows, before the reply is checked.
                dismissProgress();

                if (tempData == null || tempData.getCode() != 1) {
                    handleError(response);
                    return;
                }

                if (mConfirmed) {
                    showShortToast(R.string.action_successful);
                    setResultAndFinish(new Intent());
                }
                break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.scan_login_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        int id = R.drawable.ico_vp;
        TextView tip = (TextView) view.findViewById(R.id.tip);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // For example, null or "pc" gives the PC tip with ico_win, while "client" keeps the ico_vp
        // icon and shows the other-client tip.
        if (StringUtil.isEmpty(mClientName) || !"client".equals(mClientName)) {
            tip.setText(getStringWithArg(R.string.scan_login_pc_tip, R.string.app_name));
            id = R.drawable.ico_win;
        } else {
            tip.setText(getStringWithArg(R.string.scan_login_other_client_tip, R.string.app_name));
        }
        imageView.setImageResource(id);
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
    }

    /**
     * Sends the token and the confirmed flag through ScanManager. Only a confirmed request shows a
     * dialog, which the reply handling later closes. An empty token means nothing is sent and no
     * dialog is shown.
     */
    private void requestLogin(boolean confirmed) {
        if (StringUtil.isEmpty(mLoginToken)) {
            return;
        }

        ensureHandler();

        if (confirmed) {
            showLoadingWithId(R.string.submitting_data, false);
        }

        ScanManager logic = new ScanManager(getActivity().getApplicationContext());
        logic.loadScanDetail(mLoginToken, confirmed, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.ok:
                // The flag is set before the request is sent, so the reply sees it whichever id
                // that reply comes back with.
                mConfirmed = true;
                requestLogin(true);
                break;
            case R.id.cancel:
                finishCurrent();
                break;

            default:
                break;
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scan_login, container, false);
    }

}
