/*
 * Form that creates a virtual road gate for a school from a name, a place, face detection and
 * attendance photo flags, and one serial number each for the enter and exit side. The place and
 * its category come back together from SelectCategoryListFragment under request 101. The scanner
 * button opens an OptionPicker to choose which side to fill, kept in mCameraTarget, and a scan
 * result under request 844 writes the scanned client id into that side's field. Tapping confirm
 * checks the form, builds a RoadGateData with two bind entries and sends it with bindVRoadGate;
 * the reply with request id 18178 closes the screen with an empty result.
 */
package cn.soldalix.hardware.terminal.vroadgate;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.RoadGateData;
import cn.soldalix.groups.logic.transport.data.ScanInfoData;
import cn.soldalix.groups.logic.transport.data.VRoadGateResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.hardware.terminal.SelectCategoryListFragment;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("AddVRoadGateFragment")
public class AddVRoadGateFragment extends TitleBarFragment implements OptionPicker.OnOptionSelectedListener {

    /**
     * Filled from the extras set by launch; the setters below can assign these fields directly
     * instead.
     */
    @SimpleAutowire("group_number")
    private String mGroupNumber;

    @SimpleAutowire("school_id")
    private String mSchoolId;

    protected EditText mNameInput;
    protected CheckBox mFaceDetectBox;
    protected CheckBox mTakePhotoBox;
    protected TextView mPlaceText;
    protected EditText mEnterSerialInput;
    protected EditText mOutSerialInput;

    protected OptionPicker mActionPopup;

    /**
     * -1 until an option is picked; 0 selects the enter field and 1 the exit field, matching the
     * item ids added in onRightTextClicked. If a scan result arrives while it is still -1, neither
     * field is filled.
     */
    private int mCameraTarget = -1;

    /**
     * Both are set from the request 101 result; mPlace is shown in mPlaceText, and mCategory
     * supplies the type, category id and category name when the gate is submitted.
     */
    protected PlacesResp.Place mPlace;
    protected CategoryResp.Category mCategory;

    /**
     * 使用指定的参数启动此页面
     *
     * @param fragment    启动页面的 fragment
     * @param schoolId    学校Id
     * @param groupNumber 学校的群号
     * @param requestCode 请求码
     */
    public static void launch(Fragment fragment, String schoolId, String groupNumber, int requestCode) {
        Intent intent = newNormalIntent(fragment.getActivity(), AddVRoadGateFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onOptionSelected(OptionPicker optionPicker, OptionPicker.OptionItem optionItem) {
        // The chosen side is stored before the permission request because the scan result only
        // comes back later, in onActivityResult.
        mCameraTarget = optionItem.getId();
        PermissionManager manager = PermissionManager.getInstance();
        manager.setFinishOnCancel(false);
        manager.requestPermissionsFragment(this, Manifest.permission.CAMERA);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // get(0) reads only the first denied permission, so this needs a non-empty list. The scan
        // screen is started here with request code 844 and the "scan_result" and
        // "get_terminal_info" flags set.
        if (Manifest.permission.CAMERA.equals(perms.get(0))) {
            Intent intent = NormalActivity.newScanIntent(getActivity());
            intent.putExtra("scan_result", true);
            intent.putExtra("get_terminal_info", true);
            startActivityForResult(intent, 844);
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 18178:
                dismissProgress();
                // On the bind reply, the progress dialog is closed and the caller receives an
                // empty result intent.
                setResultAndFinish(new Intent());
                break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    protected void onRightTextClicked(View v, int menuId) {
        super.onRightTextClicked(v, menuId);
        // The picker is built once and reused; its two items carry the ids 0 and 1 that
        // onOptionSelected copies into mCameraTarget.
        if (mActionPopup == null) {
            mActionPopup = new OptionPicker(getActivity());
            mActionPopup.setOnOptionSelectedListener(this);
            mActionPopup.addItem(0, R.string.smart_terminal_vroad_gate_enter, null);
            mActionPopup.addItem(1, R.string.smart_terminal_vroad_gate_out, null);
        }
        // Repeated taps while the picker is open do not show it a second time.
        if (!mActionPopup.isShowing()) {
            mActionPopup.show();
        }
    }

    @Override
    protected void onRightImageClicked(View v, int menuId) {
        super.onRightImageClicked(v, menuId);
        String name = mNameInput.getText().toString();

        // The checks run in order, name, place, enter serial and then exit serial, and the first
        // one that fails shows its toast and returns, so nothing is sent.
        if (StringUtils.isEmpty(name)) {
            ToastUtil.show(getActivity(), R.string.vroad_gate_name_empty);
            return;
        }

        if (mPlace == null) {
            ToastUtil.show(getActivity(), R.string.please_select_place);
            return;
        }

        String enterSerialNum = mEnterSerialInput.getText().toString();
        if (StringUtils.isEmpty(enterSerialNum)) {
            ToastUtil.show(getActivity(), R.string.vroad_gate_enter_serial_number_empty);
            return;
        }

        String outSerialNum = mOutSerialInput.getText().toString();
        if (StringUtils.isEmpty(outSerialNum)) {
            ToastUtil.show(getActivity(), R.string.vroad_gate_out_serial_number_empty);
            return;
        }

        showLoadingRes(R.string.submitting_data);
        RoadGateData data = new RoadGateData();
        RoadGateData.RoadGateInfo gate = new RoadGateData.RoadGateInfo();
        // mSchoolId must hold a decimal number; Long.valueOf throws NumberFormatException for
        // anything else, including null.
        gate.schoolId = Long.valueOf(mSchoolId);
        gate.name = name;
        gate.type = mCategory.getValue();
        gate.placeId = mPlace.id;
        gate.categoryId = mCategory.getId();
        gate.categoryName = mCategory.getName();
        gate.isFaceDetect = UIAction.toCheckedFlag((Checkable) mFaceDetectBox);
        gate.attendanceTakePhoto = UIAction.toCheckedFlag((Checkable) mTakePhotoBox);
        data.vRoadGate = gate;
        // Creating the list after data.vRoadGate is assigned still reaches data, because data
        // refers to this same gate object.
        gate.vRoadGateBinds = new ArrayList<>();
        VRoadGateResp.VRoadGateBindEntry enterEntry = new VRoadGateResp.VRoadGateBindEntry();
        enterEntry.code = enterSerialNum;
        // The enter binding is added first, with outOrIn "1", and the exit binding second, with
        // "0".
        enterEntry.outOrIn = "1";
        gate.vRoadGateBinds.add(enterEntry);
        VRoadGateResp.VRoadGateBindEntry outEntry = new VRoadGateResp.VRoadGateBindEntry();
        outEntry.code = outSerialNum;
        outEntry.outOrIn = "0";
        gate.vRoadGateBinds.add(outEntry);
        ensureHandler();
        TerminalRequests request = new TerminalRequests(getAppContext());
        // The fragment itself is passed as the listener, so the reply comes straight to
        // onResponse.
        request.bindVRoadGate(data, this);
    }

    public void setGroupNumber(String mGroupNumber) {
        this.mGroupNumber = mGroupNumber;
    }

    public void setSchoolId(String mSchoolId) {
        this.mSchoolId = mSchoolId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    if (data != null) {
                        // Despite their keys, both extras hold Serializable Place and Category
                        // objects rather than names.
                        PlacesResp.Place place = (PlacesResp.Place) data.getSerializableExtra("place_name");
                        if (place != null) {
                            mPlace = place;
                            mPlaceText.setText(StringUtils.nullToEmpty(mPlace.name));
                        }
                        // mCategory is replaced from the result even when no place came back, and
                        // it can become null if the extra is missing.
                        mCategory = (CategoryResp.Category) data.getSerializableExtra("category_name");
                    }
                    break;
                case 844:
                    if(data == null) {
                        break;
                    }
                    ScanInfoData scanData = (ScanInfoData) data.getSerializableExtra("data");
                    if(scanData == null) {
                        break;
                    }
                    // mCameraTarget decides which field receives the scanned client id, and focus
                    // moves to that field.
                    switch (mCameraTarget) {
                        case 0:
                            mEnterSerialInput.setText(StringUtils.nullToEmpty(scanData.getClientId()));
                            mEnterSerialInput.requestFocus();
                            scanData.getMac();
                            break;
                        case 1:
                            mOutSerialInput.setText(StringUtils.nullToEmpty(scanData.getClientId()));
                            mOutSerialInput.requestFocus();
                            scanData.getMac();
                            break;
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_gate_place) {
            // Opens the place and category picker with the type "153" under request code 101,
            // which onActivityResult handles above.
            SelectCategoryListFragment.start(this, AppResources.getString(R.string.smart_terminal_info_bind_place), mSchoolId, mGroupNumber, "153", 101);
        }
        else
        {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The picker is dismissed together with the view so it is not left showing over a
        // destroyed layout.
        if (mActionPopup != null) {
            mActionPopup.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.smart_terminal_add_vroad_gate);
        UIAction.setRightTitleButton(view, R.string.smart_terminal_sanner_title, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // setupTextView's result is cast to EditText, so the layout items for the name and both
        // serial fields must contain EditText views.
        mNameInput = (EditText) setupTextView(R.id.item_gate_name, R.string.v_group_info_group_name, false);
        View faceDetectView = findBarView(R.id.item_gate_face_detect, R.string.smart_terminal_v_pos_face_detect_switch);
        mFaceDetectBox = (CheckBox) faceDetectView.findViewById(R.id.chk_is_work_on);
        View takePhotoView = findBarView(R.id.item_gate_take_photo, R.string.smart_terminal_v_pos_attendance_take_photo_switch);
        mTakePhotoBox = (CheckBox) takePhotoView.findViewById(R.id.chk_is_work_on);
        mPlaceText = setupTextView(R.id.item_gate_place, R.string.smart_terminal_info_bind_place, false);
        View enterSectionView = findViewInRoot(R.id.enter_section_item);
        ((TextView) enterSectionView.findViewById(R.id.section_title)).setText(R.string.smart_terminal_vroad_gate_enter);
        View outSectionView = findViewInRoot(R.id.out_section_item);
        ((TextView) outSectionView.findViewById(R.id.section_title)).setText(R.string.smart_terminal_vroad_gate_out);
        mEnterSerialInput = (EditText) setupTextView(R.id.item_gate_enter_serial_num, R.string.smart_terminal_info_serial_number, false);
        mOutSerialInput = (EditText) setupTextView(R.id.item_gate_out_serial_num, R.string.smart_terminal_info_serial_number, false);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_bind_vroad_gate;
    }
}
