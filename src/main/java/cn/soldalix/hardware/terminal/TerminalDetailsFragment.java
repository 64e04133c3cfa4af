/*
 * Shows one terminal's details and saves edits to it. launch puts the values into intent extras,
 * and the SimpleAutowire fields receive them. onViewCreated passes those values to the base
 * fragment, and onActivityCreated, which Android calls afterwards, fills the rows that match the
 * terminal kind (screen, attendance or face detect). onClick copies checkbox and IP settings into
 * mTerminalInfo and sends it through requestManager. Unbind and reboot also send requests, and the
 * unbind one is sent from a confirmation dialog. onResponse routes each successful reply by
 * request id, either finishing with a result or showing the reboot dialog.
 */
package cn.soldalix.hardware.terminal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.TerminalResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.utils.AppDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ResUtil;
import cn.soldalix.groups.utils.TextUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;

/**
 * 详情
 */
@FragmentName("TerminalDetailsFragment")
public class TerminalDetailsFragment extends TerminalBaseFragment {

    /**
     * Filled from the "group_number" extra that launch puts, then handed to setGroupId in
     * onViewCreated.
     */
    @SimpleAutowire("group_number")
    private String mGroupNumber;

    /**
     * Passed to setTerminalType, and compared with "1227" and "1226" when the unbind dialog is
     * confirmed.
     */
    @SimpleAutowire("message_type")
    private String mMessageType;

    @SimpleAutowire("school_id")
    private String mSchoolId;

    /**
     * The terminal on screen. onClick, onActivityResult and onOptionSelected all edit this one
     * object in place, and save sends it whole, so earlier edits are kept. When it is null, no
     * rows are filled and save returns early.
     */
    @SimpleAutowire("data")
    private TerminalResp.TerminalInfo mTerminalInfo;

    /**
     * Both dialogs are built on first show and then reused, and onDestroyView dismisses them.
     */
    private AppDialog unbindDialog;//解绑弹框
    private AppDialog rebootDialog;//重启弹框

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mTerminalInfo != null) {
            macEdit.setText(mTerminalInfo.macAddress);
            showUnbindButton();
            // Screen types return early from this block, so the version, Bluetooth and shared name
            // lines at the end never run for screens, and screens set bindPlaceText here instead.
            if (isScreenType()) {
                serialNumEdit.setText(mTerminalInfo.serialNumber);
                placeTypeText.setText(mTerminalInfo.categoryName);
                bindPlaceText.setText(mTerminalInfo.name);
                ViewUtil.setVisibleIfHidden(bindPlaceItem);
                // The running status shows online only when extension is exactly "1", in the
                // normal color. Any other value, null included, shows offline in the warning
                // color.
                TextView tv = UIAction.bindRightAlignedItem(getView(), R.id.running_status, R.string.running_ststus_hint);
                tv.setText("1".equals(mTerminalInfo.extension) ? R.string.smart_terminal_online : R.string.smart_terminal_offline);
                tv.setTextColor("1".equals(mTerminalInfo.extension) ? ResUtil.getColor2(R.color.pref_item_value_normal) :
                        ResUtil.getColor2(R.color.text_warn));
                TextView tp = UIAction.bindRightAlignedItem(getView(), R.id.item_resident_place, R.string.resident_place_name);
                tp.setText(TextUtil.emptyIfNull(mTerminalInfo.residentPlaceName));
                return;
            }
            // For attendance, type "1" shows the bind-place row and "2" shows the door name and
            // direction rows. Any other type value leaves the visibility of these rows as it was.
            if (isAttendanceType()) {
                attendanceCheckBox.setChecked("1".equals(mTerminalInfo.isAttendance));
                serialNumEdit.setText(mTerminalInfo.serialNumber);
                placeTypeText.setText(mTerminalInfo.typeName);
                if ("1".equals(mTerminalInfo.type)) {
                    ViewUtil.hideIfVisible(schoolDoorNameItem);
                    ViewUtil.hideIfVisible(schoolDoorDirectionItem);
                    ViewUtil.setVisibleIfHidden(bindPlaceItem);
                } else if ("2".equals(mTerminalInfo.type)) {
                    ViewUtil.hideIfVisible(bindPlaceItem);
                    ViewUtil.setVisibleIfHidden(schoolDoorNameItem);
                    ViewUtil.setVisibleIfHidden(schoolDoorDirectionItem);
                    // Orientation "1" checks firstDirectionCheckBox and "2" checks secondDirectionCheckBox;
                    // onClick writes it back with the same mapping.
                    firstDirectionCheckBox.setChecked("1".equals(mTerminalInfo.orientation));
                    secondDirectionCheckBox.setChecked("2".equals(mTerminalInfo.orientation));
                }
                ipText.setText(TextUtil.emptyIfNull(mTerminalInfo.ipAddress));
                // Only the attendance branch opens the Bluetooth connection here.
                connectBluetooth();
            } else
            if (isFaceDetectType()) {
                faceDetectCheckBox.setChecked("1".equals(mTerminalInfo.isFaceDetect));
                takeMealCheckBox.setChecked("1".equals(mTerminalInfo.isTakeMealModel));
                attendanceTakePhotoCheckBox.setChecked("1".equals(mTerminalInfo.attendanceTakePhoto));
                // Face-detect terminals show code as their serial number, whereas attendance
                // terminals use serialNumber.
                serialNumEdit.setText(mTerminalInfo.code);
                placeTypeText.setText(mTerminalInfo.categoryName);
                ViewUtil.setVisibleIfHidden(bindPlaceItem);
                modeText.setText(TextUtil.emptyIfNull(mTerminalInfo.modelName));
                // modelType "1" shows the take-meal view and hides the open-permission row. "2"
                // does the reverse and also shows openDoorUserName, and other values change
                // neither view.
                if ("1".equals(mTerminalInfo.modelType)) {
                    ViewUtil.updateVisibility(takeMealView, true);
                    View v = findViewInRoot(R.id.vpos_open_permission);
                    ViewUtil.updateVisibility(v,false);
                } else if ("2".equals(mTerminalInfo.modelType)) {
                    ViewUtil.updateVisibility(takeMealView, false);
                    View v = findViewInRoot(R.id.vpos_open_permission);
                    ViewUtil.updateVisibility(v,true);
                    openDoorText.setText(mTerminalInfo.openDoorUserName);
                }
                ipText.setText(TextUtil.emptyIfNull(mTerminalInfo.ipAddress));
            }
            // Reached by every non-screen type. String.valueOf turns the version into text
            // whatever its type.
            versionText.setText(String.valueOf(mTerminalInfo.version));
            // Only "1" counts as working Bluetooth. onClick writes "1" or "2" back, so the display
            // matches what was last saved.
            boolean hasBluetooth = "1".equals(mTerminalInfo.bluetooth);
            bluetoothText.setText(hasBluetooth ? R.string.smart_terminal_device_bluetooth_normal : R.string.smart_terminal_device_bluetooth_error);
            bluetoothText.setTextColor(hasBluetooth ? ResUtil.getColor2(R.color.pref_item_value_normal) :
                    ResUtil.getColor2(R.color.text_warn));
            // Both the place row and the door-name row get the same name, though the type branches
            // above usually make only one of them visible.
            bindPlaceText.setText(mTerminalInfo.name);
            schoolDoorNameText.setText(mTerminalInfo.name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK go straight to the base class and leave mTerminalInfo unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 833: {
                // super runs before bindPlace.id is read, so whatever the base class does for
                // request code 833 happens first.
                super.onActivityResult(requestCode, resultCode, data);
                if (mTerminalInfo != null) {
                    mTerminalInfo.placeId = bindPlace.id;
                }
                break;
            }
            case 866: {
                // Same order as above: the base class handles request code 866 before
                // vscreenCategory's id is copied into categoryId as a string.
                super.onActivityResult(requestCode, resultCode, data);
                if (mTerminalInfo != null) {
                    mTerminalInfo.categoryId = String.valueOf(vscreenCategory.getId());
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     *
     * @param fragment current context
     * @param schoolId school Id
     * @param groupNumber groupNumber
     * @param data TerminalInfo
     * @param messageType message type
     * @param requestCode request code
     */
    public static void launch(Fragment fragment, String schoolId, String groupNumber, TerminalResp.TerminalInfo data, String messageType, int requestCode) {
        // Each extra key equals a SimpleAutowire name above, which is how the new fragment
        // receives these four values.
        Intent intent = NormalActivity.newIntent(fragment.getActivity(), TerminalDetailsFragment.class);
        intent.putExtra("data", data);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("school_id", schoolId);
        // Started from the caller fragment, so that fragment's onActivityResult gets requestCode
        // when setResultAndFinish ends this screen.
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.unbind_btn) {
            showUnbindDialog();
        } else if (id == R.id.title_right_img_btn) {
            if (mTerminalInfo == null) {
                return;
            }
            // The progress indicator stays up until onResponse dismisses it, either on failure or
            // for ids 16386 and 16390.
            showLoadingWithId(R.string.submitting_data, true);
            if (isScreenType()) {
                // Screens are sent as a one-item screens list, the same shape the unbind dialog
                // uses with a status of "d".
                TerminalResp resp = new TerminalResp();
                ArrayList<TerminalResp.TerminalInfo> list = new ArrayList<>();
                list.add(mTerminalInfo);
                resp.screens = list;
                ensureHandler();
                requestManager.editVScreen(resp, new WeakRefResponseListener(this));
            } else {
                // With ipConfigInfo present, bluetooth becomes "1" and the network settings are
                // copied over. Without it, bluetooth becomes "2" and the loaded IP fields are sent
                // unchanged.
                if (ipConfigInfo != null) {
                    mTerminalInfo.bluetooth = "1";
                    mTerminalInfo.isAutoIp = String.valueOf(ipConfigInfo.ipAssignment);
                    mTerminalInfo.ipAddress = ipConfigInfo.ip;
                    mTerminalInfo.netmask = ipConfigInfo.networkPrefix;
                    mTerminalInfo.gateway = ipConfigInfo.gateway;
                    mTerminalInfo.dns1 = ipConfigInfo.dns1;
                    mTerminalInfo.dns2 = ipConfigInfo.dns2;
                } else {
                    mTerminalInfo.bluetooth = "2";
                }
                // Written for every non-screen type. If the first direction box is unchecked the
                // value is "2", even when the second box is unchecked too.
                mTerminalInfo.orientation = firstDirectionCheckBox.isChecked() ? "1" : "2";
                ensureHandler();
                // Attendance terminals save through modifyBox with the attendance flag, and
                // face-detect terminals save through modifyPos with three flags.
                if (isAttendanceType()) {
                    mTerminalInfo.isAttendance = UIAction.toCheckedFlag(attendanceCheckBox);
                    requestManager.modifyBox(mTerminalInfo, new WeakRefResponseListener(this));
                } else if (isFaceDetectType()) {
                    mTerminalInfo.isFaceDetect = UIAction.toCheckedFlag(faceDetectCheckBox);
                    mTerminalInfo.isTakeMealModel = UIAction.toCheckedFlag(takeMealCheckBox);
                    mTerminalInfo.attendanceTakePhoto = UIAction.toCheckedFlag(attendanceTakePhotoCheckBox);
                    requestManager.modifyPos(mTerminalInfo, new WeakRefResponseListener(this));
                }
            }
        } else if (id == R.id.item_version) {
            // The version request is sent only when bleConnector exists, and the answer comes back
            // through onVersion.
            if (bleConnector != null) {
                bleConnector.requestVersion(1);
            }
        } else if (id == R.id.reboot_btn) {
            // The reboot command is chosen by terminal type. A success reply with id 16395, 16396
            // or 16397 opens the reboot dialog.
            if (isFaceDetectType()) {
                requestManager.publishCmdToVPos(String.valueOf(mTerminalInfo.id), new WeakRefResponseListener(this));
            } else if (isAttendanceType()) {
                requestManager.publishCmdToVBox(String.valueOf(mTerminalInfo.id), new WeakRefResponseListener(this));
            } else if (isScreenType()) {
                requestManager.publishCmdToVScreen(String.valueOf(mTerminalInfo.id), new WeakRefResponseListener(this));
            }

        } else if (id == R.id.item_vscreen_display) {
            // not handled here and not passed to the base class
        } else {
            // Any id not handled above falls through to the base class.
            super.onClick(v);
        }
    }

    /**
     * 显示解绑设备对话框
     */
    private void showUnbindDialog() {
        if (unbindDialog == null) {
            unbindDialog = UIAction.createDialog(getActivity());
            unbindDialog.setMessageRes(R.string.smart_terminal_unbind_confirm);
            unbindDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            unbindDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener reads requestManager, mMessageType and mTerminalInfo at
                            // click time, not when the dialog is built. A missing manager is
                            // created from the application context so it holds no reference to the
                            // activity.
                            if (requestManager == null) {
                                requestManager = new TerminalRequests(getActivity().getApplicationContext());
                            }
                            showLoadingWithId(R.string.smart_terminal_unbinding, true);
                            ensureHandler();
                            // The "1227" and "1226" message types are checked first, so they take
                            // priority over the screen-type unbind.
                            if ("1227".equals(mMessageType)) {
                                requestManager.getDesktopConfig(String.valueOf(mTerminalInfo.id), new WeakRefResponseListener(TerminalDetailsFragment.this));
                            } else if ("1226".equals(mMessageType)) {
                                requestManager.getVPadInternetWhiteList(String.valueOf(mTerminalInfo.id), new WeakRefResponseListener(TerminalDetailsFragment.this));
                            } else if (isScreenType()) {
                                TerminalResp resp = new TerminalResp();
                                ArrayList<TerminalResp.TerminalInfo> list = new ArrayList<TerminalResp.TerminalInfo>();
                                // A fresh TerminalInfo carries only the id and status "d", instead
                                // of the full mTerminalInfo that save sends.
                                TerminalResp.TerminalInfo tmp = new TerminalResp.TerminalInfo();
                                tmp.id = mTerminalInfo.id;
                                tmp.status = "d";
                                list.add(tmp);
                                resp.screens = list;
                                requestManager.editVScreen(resp, new WeakRefResponseListener(TerminalDetailsFragment.this));
                            }
                        }
                    });
        }
        unbindDialog.show();
    }

    /**
     * 显示重启对话框
     */
    private void showRebootDialog() {
        // Built once like the unbind dialog, with its message centered.
        if (rebootDialog == null) {
            rebootDialog = UIAction.createDialog(getActivity());
            rebootDialog.setMessageRes(R.string.smart_terminal_is_reboot);
            rebootDialog.setMessageGravity(Gravity.CENTER);
            rebootDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
            rebootDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
            // The cast relies on createDialog returning an AlertDialog. Hiding the negative button
            // leaves a single OK button.
            AlertDialog rDialog = (AlertDialog) rebootDialog;
            rDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
        rebootDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed when the view goes so that neither dialog outlives the view it was shown over.
        if (unbindDialog != null) {
            unbindDialog.dismiss();
        }
        if (rebootDialog != null) {
            rebootDialog.dismiss();
        }
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached. Returning early avoids using
        // getActivity() when there is no activity.
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        BaseResp data = (BaseResp) response.getData();
        // A null body or any code other than 1 counts as failure: the progress indicator is
        // dismissed and the response message is shown.
        if (data == null || data.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        switch (r.getRequestId()) {
            case 16386:
            case 16390:
                // Ids 16386 and 16390 finish with an empty result Intent, which signals success to
                // the fragment that called launch.
                dismissProgress();
                ToastUtil.show(getActivity(), R.string.action_successful);
                setResultAndFinish(new Intent());
                break;
            case 16395:
            case 16396:
            case 16397:
                // The reboot path never shows a progress indicator, so none is dismissed here.
                showRebootDialog();
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onVersion(int type) {
        if (!isAdded()) {
            return;
        }
        // Only type 0 shows the update hint, and other types are ignored.
        if (type == 0) {
            ToastUtil.show(getActivity(), R.string.smart_terminal_check_version_update);
        }
    }

    @Override
    protected int popFragment() {
        // Supplies the layout resource for this screen.
        return R.layout.fragment_terminal_details;
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // super runs first, then the picked value is read from placeTypeCategory. Attendance
        // stores its value as type, face detect stores its id as categoryId, and screens store
        // nothing here.
        super.onOptionSelected(picker, item);
        if (picker.equals(placeTypePicker)) {
            if (null != mTerminalInfo) {
                if (isAttendanceType()) {
                    mTerminalInfo.type = placeTypeCategory.getValue();
                } else if (isFaceDetectType()){
                    mTerminalInfo.categoryId = String.valueOf(placeTypeCategory.getId());
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The autowired values go to the base class before anything else, because the type checks
        // made here and later in onActivityCreated follow the message type set on this line.
        setGroupId(mGroupNumber);
        setTerminalType(mMessageType);
        setSchoolId(mSchoolId);
        setTerminalInfo(mTerminalInfo);

        showShortToast2(R.string.smart_terminal_device_details);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // Keeps the soft keyboard hidden when the screen opens, since editing is switched off on
        // the next line.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        disableEditing();
        showRequiredItems();
        // Only screens show the running status and resident place rows that onActivityCreated
        // fills.
        if (isScreenType()) {
            ViewUtil.showViews(view, R.id.running_status, R.id.item_resident_place);
        }
    }
}
