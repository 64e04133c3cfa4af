/*
 * Lets the user register a vpad for a school by device code and device number, or remove one that
 * is already bound. When the intent carries a vpad, the fields are filled and locked and an unbind
 * button appears. Otherwise an OK button in the title bar submits the typed values. Both paths
 * wrap one vpad in a request through bindVpad. handleResponse then finishes the screen with a
 * result on code 1, or shows the server message.
 */
package cn.soldalix.hardware.terminal.vpad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VPadSpaceResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("BindVpadFragment")
public class BindVpadFragment extends TitleBarFragment {

    /**
     * Both edit fields are assigned in onViewCreated, so onRightImageClicked and the bound-state
     * setup need the view to exist first.
     */
    private EditText deviceCodeEdit;
    private EditText deviceNumberEdit;

    /**
     * Non-null only when the launching intent carried a vpad under "data". isBound tests exactly
     * this, and its answer decides which controls onViewCreated shows.
     */
    private VPadSpaceResp.Vpad boundVpad;


    public Long schoolId;
    public String subTitle;

    public static final Intent newIntent(Context context, Long schoolId,String subTitle) {
        Intent intent = TitleBarFragment.newNormalIntent(context, BindVpadFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("sub_title",subTitle);
        return intent;
    }

    /**
     * Used for an already bound vpad: putting it under "data" makes onCreate restore it, so the
     * screen opens in unbind mode.
     */
    public static final Intent newIntentWithVpad(Context context, Long schoolId, String subTitle, VPadSpaceResp.Vpad vpad) {
        Intent intent = newIntent(context, schoolId,subTitle);
        intent.putExtra("data", vpad);
        return intent;
    }


    /**
     * Sends a one-element vpad list. The same call serves both binding and unbinding, which differ
     * only by the op type set on the vpad beforehand. ensureHandler runs before the request is
     * issued.
     */
    private void bindVpad(VPadSpaceResp.Vpad vpad) {
        showLoadingRes(R.string.submitting_data);
        VPadSpaceResp resp = new VPadSpaceResp();
        resp.vpads = new ArrayList<>(1);
        resp.vpads.add(vpad);
        ensureHandler();
        TerminalRequests t = new TerminalRequests(getAppContext());
        t.bindVpad(resp, new WeakRefResponseListener(this));
    }

    /**
     * Only request id 16399 is handled here, and the progress dialog is dismissed before the
     * result is checked, so it closes on success and on failure alike. A code of 1 ends the screen
     * with an empty result intent. Anything else, including a null body, shows the response
     * message and keeps the screen open for another try.
     */
    @Override
    protected void handleResponse(Response response) {
        int result = response.getRequestInfo().getRequestId();

        if (result == 16399) {
            BaseResp baseResp = (BaseResp) response.getData();
            dismissProgress();
            if (baseResp != null && baseResp.getCode() == 1) {
                setResultAndFinish(new Intent());
            } else {
                UIAction.showResponseMessage(this, this.getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * The code is checked before the number, so when both are empty only the device code prompt
     * shows. The new vpad gets the school id read in onCreate and no op type, which is what
     * separates a bind from the unbind in onClick.
     */
    @Override
    protected void onRightImageClicked(View rightImage, int tag) {
        String deviceCode = (deviceCodeEdit).getText().toString();
        String deviceNumber = (deviceNumberEdit).getText().toString();
        if (StringUtils.isEmpty(deviceCode)) {
            showShortToast(getString(R.string.please_input_fmt) + getString(R.string.device_code));
            return;
        }
        if (StringUtils.isEmpty(deviceNumber)) {
            showShortToast(getString(R.string.please_input_fmt) + getString(R.string.hardware_number));
            return;
        }
        VPadSpaceResp.Vpad vpad = new VPadSpaceResp.Vpad();
        vpad.setSchoolId(schoolId);
        vpad.setDeviceCode(deviceCode);
        vpad.setDeviceNumber(deviceNumber);
        bindVpad(vpad);
    }

    @Override
    protected int popFragment() {
        return R.layout.bind_vpad_fragment;
    }

    /**
     * Only reachable in bound mode, because the un_bind view gets this listener only in that
     * branch, so boundVpad is non-null here.
     */
    @Override
    public void onClick(View v) {
        int r = v.getId();
        if (r == R.id.un_bind) {
            // "d" marks the bound vpad for removal
            boundVpad.setOpType("d");
            bindVpad(boundVpad);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle intentArgs = getArguments();
        // Reads the same keys that newIntent and newIntentWithVpad write. A missing "data" entry
        // leaves boundVpad null, which means bind mode.
        schoolId = intentArgs.getLong("school_id");
        subTitle = intentArgs.getString("sub_title");
        boundVpad = (VPadSpaceResp.Vpad) intentArgs.getSerializable("data");
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        UIAction.setSubTitleText(this, subTitle);
        showShortToast2(R.string.bind);

        deviceCodeEdit = (EditText) UIAction.bindRequiredItem(v, R.id.device_code, R.string.device_code, false);
        deviceNumberEdit = (EditText) UIAction.bindRequiredItem(v, R.id.device_number, R.string.hardware_number, false);
        // In bound mode the fields show the stored values but are disabled, and no OK button is
        // set up, so unbinding is the only action offered.
        if (isBound()) {
            deviceCodeEdit.setEnabled(false);
            deviceNumberEdit.setEnabled(false);
            deviceCodeEdit.setText(boundVpad.getDeviceCode());
            deviceNumberEdit.setText(boundVpad.getDeviceNumber());
            View unBind = findViewInRoot(R.id.un_bind);
            unBind.setVisibility(View.VISIBLE);
            unBind.setOnClickListener(this);
        } else {
            UIAction.setRightImageButton(v, R.drawable.ic_ok, this);
        }

    }

    public boolean isBound() {
        return boundVpad != null;
    }
}
