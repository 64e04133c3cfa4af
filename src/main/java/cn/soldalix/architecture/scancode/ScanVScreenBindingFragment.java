/*
 * Shows the bind state of a scanned screen device, parsed from the "text" argument JSON, and lets
 * the user bind, rebind or unbind it. Status "1" shows the place name, a tip with the serial
 * number, a change label and the unbind button; "0" shows the serial number and a bind-to-place
 * label; any other status shows an unavailable label, and OK then just closes. Binding opens
 * another screen with request code 1, and its OK result is passed back as this fragment's result.
 * Unbinding asks for confirmation first, then sends a request by serial number. A reply with
 * request id 17156 or 17170 closes the screen with an empty result.
 */
package cn.soldalix.architecture.scancode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

/**
 * 绑定
 */
@FragmentName("ScanVScreenBindingFragment")
public class ScanVScreenBindingFragment extends TitleBarFragment implements View.OnClickListener {

    /**
     * Created on the first confirmed unbind and reused after that.
     */
    private TerminalRequests unbindRequest;
    private TextView deviceView;
    private TextView tipView;
    private Button unbindButton;
    /**
     * Built once on first use, then shown again on later taps.
     */
    private BaseAlertDialog confirmDialog;
    private Button okButton;

    /**
     * Parsed in onCreate; null only when onCreate has already closed the screen.
     */
    private ScreenLoginData.ScreenInfo bindInfo;

    @Override
    protected int popFragment() {
        return R.layout.scan_v_screen_binding;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Both request ids end the same way: progress is dismissed and an empty result is set
        // before closing.
        if (requestId == 17156) {
            dismissProgress();
            setResultAndFinish(new Intent());
        } else if (requestId == 17170) {
            dismissProgress();
            setResultAndFinish(new Intent());
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so the views are already bound here.
        if (bindInfo == null) {
            return;
        }
        String status = bindInfo.getStatus();
        if ("1".equals(status)) {
            // 已绑定
            deviceView.setText(StringUtil.nullToEmpty(bindInfo.getPlaceName()));
            tipView.setText(getString(R.string.scan_v_screen_bind, bindInfo.getSerialNumber()));
            okButton.setText(R.string.scan_v_screen_binding_chang);
            // Only a bound screen offers the unbind button.
            unbindButton.setVisibility(View.VISIBLE);
        } else if ("0".equals(status)) {
            // 未绑定
            deviceView.setText(StringUtil.nullToEmpty(bindInfo.getSerialNumber()));
            tipView.setVisibility(View.GONE);
            okButton.setText(R.string.scan_v_screen_binding_place);
        } else {
            // status 类型不对
            deviceView.setText(StringUtil.nullToEmpty(bindInfo.getSerialNumber()));
            tipView.setVisibility(View.GONE);
            okButton.setText(R.string.scan_v_screen_binding_un_available);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
        // Request code 1 is the bind screen started from onClick; its data is passed straight up
        // as this screen's result.
        case 1:
            setResultAndFinish(data);
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // Back also sets an empty result and closes, the same as the reply handlers.
            setResultAndFinish(new Intent());
        } else if (id == R.id.ok) {
            if (bindInfo == null) {
                return;
            }
            String status = bindInfo.getStatus();
            // An unknown status leaves nothing to bind, so OK only closes the screen.
            if (!"1".equals(status) && !"0".equals(status)) {
                setResultAndFinish(new Intent());
            } else {
                // Serial number, extension and the current status go to the bind screen; its
                // result comes back in onActivityResult under request code 1.
                startActivityForResult(NormalActivity.createBindIntent(getActivity(), bindInfo.getSerialNumber(), bindInfo.getExtension(), status), 1);
            }
        } else if (id == R.id.unbind_btn) {
            showUnbindDialog();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        String scanText = data.getString("text");
        if (StringUtil.isEmpty(scanText)) {
            finishCurrent();
            return;
        }
        // Unparsable JSON also closes the screen, leaving bindInfo null for the guards in
        // onActivityCreated and onClick.
        bindInfo = ScreenLoginData.ScreenInfo.parseJson(scanText);
        if (bindInfo == null) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        UIAction.setTitleRes(this, R.string.scan_v_screen_binding_title);
        UIAction.setLeftImageButton(v, R.drawable.ic_back, this);
        deviceView = (TextView) v.findViewById(R.id.device);
        tipView = (TextView) v.findViewById(R.id.tip);
        okButton = (Button) v.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        unbindButton = (Button) v.findViewById(R.id.unbind_btn);
        // The unbind button has a listener whatever the status, but code makes it visible only for
        // status "1".
        unbindButton.setOnClickListener(this);
    }

    private void showUnbindDialog() {
        if (confirmDialog == null) {
            confirmDialog = UIAction.createCommonDialog(getActivity());
            confirmDialog.setMaxProgress(R.string.smart_terminal_unbind_confirm);
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each confirmed unbind reuses the same request object.
                    if (unbindRequest == null) {
                        unbindRequest = new TerminalRequests(getActivity().getApplicationContext());
                    }
                    // This progress dialog is dismissed in handleResponse when the reply arrives.
                    showLoadingWithId(R.string.smart_terminal_unbinding, true);
                    ensureHandler();
                    unbindRequest.unbindBySerNum(bindInfo.getSerialNumber(), new WeakRefResponseListener(ScanVScreenBindingFragment.this));
                }
            });
        }
        confirmDialog.show();
    }
}
