/*
 * Checks whether the current user may open a scanned device's door and, if so, opens it. launch
 * puts the scan data into the intent under "datas", which fills mScanInfoData. onViewCreated shows
 * the device id and sends the permission check, and the check's reply shows or hides the button
 * row. OK sends the open request, and its reply updates the tip. Cancel and the left title button
 * both finish with an empty result intent. The fragment is its own response listener for both
 * requests.
 */
package cn.soldalix.architecture.scancode;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ScanManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ScanInfoData;
import cn.soldalix.groups.logic.transport.data.SignStateResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

/**
 * V等位开门界面
 */
@FragmentName("ScanVPosCheckOpenDoorFragment")
public class ScanVPosCheckOpenDoorFragment extends TitleBarFragment implements View.OnClickListener, Response.ResponseListener {

    /**
     * Filled from the "datas" extra that launch sets. It is read without a null check in both
     * onViewCreated and onClick.
     */
    @SimpleAutowire("datas")
    private ScanInfoData mScanInfoData;
    /**
     * Created in onViewCreated and reused for the open request that OK sends.
     */
    private ScanManager mOpenDoorLogic;
    private TextView mTipView;
    private View mButtonLayout;

    /**
     * Supplies the layout id to the title-bar base.
     */
    @Override
    protected int popFragment() {
        return R.layout.scan_v_pos_manager_door;
    }

    /**
     * Starts this screen for a result, so target receives requestCode back when the screen
     * finishes.
     */
    public static void  launch(@NonNull Fragment target, ScanInfoData scanInfoData, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(target.getActivity(), ScanVPosCheckOpenDoorFragment.class);
        intent.putExtra("datas", scanInfoData);
        target.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onLeftButtonClicked(View v, int title) {
        setResultAndFinish(new Intent());
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // The body is cast to BaseResp for every id before the switch; the check reply is then
        // cast further to SignStateResp.
        final BaseResp data = (BaseResp) response.getData();
        switch (requestId) {
            case 10763:
                dismissProgress();
                SignStateResp resp = (SignStateResp) data;
                // Code 1 with open true shows the buttons and the open-door tip. Code 1 with open
                // false hides the buttons and shows a no-permission tip in the warning colour. Any
                // other code shows only a failure toast.
                if (resp.getCode() == 1) {
                    final boolean open = resp.open;
                    ViewUtil.updateVisibility(mButtonLayout, open);
                    if (open) {
                        mTipView.setText(R.string.scan_code_open_door_tips);
                    } else {
                        mTipView.setTextColor(AppResources.getColor(R.color.text_warn));
                        mTipView.setText(R.string.scan_v_pos_open_door_no_permission);
                    }
                } else {
                    ToastUtil.show(getAppContext(), R.string.action_failed);
                }
                break;

            case 10764:
                dismissProgress();
                // The outcome is shown only in the tip, and the page stays open in both cases.
                if (data.getCode() == 1) {
                    mTipView.setText(R.string.scan_v_pos_open_door_opend);
                } else {
                    mTipView.setText(R.string.action_failed);
                }
                break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                setResultAndFinish(new Intent());
                break;

            case R.id.ok:
                showLoadingRes(R.string.submitting_data);
                // Sends the same terminal type, client id and sign time from the scan data as the
                // permission check did.
                mOpenDoorLogic.openVPosDoor(null, mScanInfoData.getTerminalType(), mScanInfoData.getClientId(), mScanInfoData.signTime, this);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.scan_v_pos_open_door_title);
        TextView tv = (TextView) view.findViewById(R.id.device_textView);
        tv.setText(mScanInfoData.getClientId());
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        mTipView = (TextView) view.findViewById(R.id.tip);
        mButtonLayout = view.findViewById(R.id.btn_layout);

        mOpenDoorLogic = new ScanManager(getActivity().getApplicationContext());
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        // The last argument is true only when the scan data's v field equals "3".
        mOpenDoorLogic.checkVPosAuth(null, mScanInfoData.getTerminalType(), getCurrentUserId(), mScanInfoData.getClientId(), mScanInfoData.signTime, "3".equals(mScanInfoData.v), this);
    }
}
