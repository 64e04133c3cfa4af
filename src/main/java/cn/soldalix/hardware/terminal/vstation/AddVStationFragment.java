/*
 * Binds a virtual station to a place of a school by its serial number. The place comes from
 * SelectBindPlaceFragment through request code 4107, and the serial is typed in or filled from a
 * scan. The scan is launched from the onPermissionsDenied callback of the camera permission
 * request made by the right text button. The right image button validates the place and then the
 * serial, and calls bindHardwareDevices with "vstation". Replies 17172 and 17173 close the screen
 * with a result. VStationDetailFragment reuses this layout and these fields for its read-only
 * view.
 */
package cn.soldalix.hardware.terminal.vstation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.ScanInfoData;
import cn.soldalix.groups.logic.transport.data.TerminalResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.hardware.terminal.SelectBindPlaceFragment;

import com.soldalix.SimpleAutowire;

import java.io.Serializable;
import java.util.List;

/**
 * 添加关联虚拟终端窗口
 */
@FragmentName("AddVStationFragment")
public class AddVStationFragment extends TitleBarFragment {

    /**
     * Parsed with Long.parseLong on submit, so a non-numeric value throws a NumberFormatException.
     */
    @SimpleAutowire("school_id")
    String schooId;
    /**
     * Stays null until the place picker returns, and validation stops a submit while it is null.
     */
    private PlacesResp.Place selectedPlace;
    /**
     * Protected so the detail subclass can fill in and disable the form.
     */
    protected EditText serialNumberEdit;
    protected TextView placeTextView;

    public static Intent newIntent(Context context, String schoolId) {
        Intent intent = NormalActivityIntents.createIntent(context, AddVStationFragment.class);
        ArgumentInjector.injectIntent(intent, AddVStationFragment.class, schoolId);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.add_vstation_layout;
    }

    /**
     * Protected hook; the detail subclass overrides it with an empty body, so neither button is
     * set there.
     */
    protected void initActionBar(View view){
        UIAction.setRightTitleButton(view, R.string.smart_terminal_sanner_title, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.vstation_add_title);
        initActionBar(view);
        // The place item uses this as its click listener, and the R.id.place_item case in onClick
        // handles it.
        placeTextView = UIAction.bindRequiredValueItem(view, R.id.place_item, R.string.smart_terminal_info_bind_place, this,false);
        serialNumberEdit = (EditText) UIAction.bindRequiredItem(view, R.id.serial_number_item, R.string.smart_terminal_info_serial_number,false);

    }

    @Override
    protected void onRightTextClicked(View v, int resId) {
        super.onRightTextClicked(v, resId);

        PermissionManager manager = PermissionManager.getInstance();
        manager.setFinishOnCancel(false);
        manager.requestPermissionsFragment(this, "android.permission.CAMERA");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        Intent i = NormalActivity.createScanIntent(getActivity());
        i.putExtra("scan_result", true);
        i.putExtra("get_terminal_info", true);
        // Request code 36867 is for the scan. The callback reads the "data" extra as a
        // ScanInfoData and writes its client id into the serial field.
        startActivityWithCallback(i, 36867, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                Serializable s = data.getSerializableExtra("data");
                // If the scan returns no data, the serial field is left unchanged.
                if (s == null) {
                    return;
                }
                ScanInfoData dt = (ScanInfoData) s;
                String sn = dt.getClientId();
                serialNumberEdit.setText(sn);
                if (StringUtils.isNotEmpty(sn)) {
                    // Puts the cursor after the scanned text.
                    serialNumberEdit.setSelection(sn.length());
                }
            }
        });
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        String serialNumber = serialNumberEdit.getText().toString().trim();
        // The request is sent only when both validateInput calls return false. Because of the &&,
        // the serial is checked only after the place check returns false.
        if (!validateInput(selectedPlace, 1, R.string.smart_terminal_info_bind_place)
                && !validateInput(serialNumber, 0, R.string.smart_terminal_info_serial_number)) {
            TerminalResp data = new TerminalResp();
            TerminalResp.TerminalInfo terminal = new TerminalResp.TerminalInfo();
            data.terminal = terminal;
            terminal.schoolId = Long.parseLong(schooId);
            terminal.placeId = selectedPlace.id;
            terminal.serialNumber = serialNumber;
            showLoadingRes(R.string.please_wait);
            TerminalRequests logic = new TerminalRequests(getAppContext());
            // The reply comes back through handleResponse.
            logic.bindHardwareDevices(data, "vstation", getWeakListener());
        }
    }

    @Override
    public void onClick(View v) {
       switch (v.getId()){
            case R.id.place_item:
                startActivityWithCallback(SelectBindPlaceFragment.createIntent(getActivity(), AppResources.getString(R.string.smart_terminal_info_bind_place), schooId, null),4107, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent intent) {
                        // The picker returns the place under the "place_name" key, and its name
                        // becomes the row label.
                        selectedPlace = (PlacesResp.Place) intent.getSerializableExtra("place_name");
                        placeTextView.setText(selectedPlace.name);
                    }
                });
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            // Both request ids close the progress indicator and finish with the result intent.
            case 17172:
            case 17173:
                dismissProgress();
                setResultAndFinish(createResultIntent());
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

}
