/*
 * Edits an existing virtual road gate using the form inherited from AddVRoadGateFragment. A caller
 * opens it through start, which passes the school id, group number and gate entry as extras that
 * the SimpleAutowire fields receive. onViewCreated fills the form and attaches each direction's
 * bind entry as a tag on its reboot and unbind buttons. The buttons and the title-bar confirm send
 * TerminalRequests calls with this fragment as the listener. onResponse then either shows a reboot
 * notice or finishes with an empty result Intent. The apiClient field is created in
 * onActivityCreated, so button clicks need that step to have run.
 */
package cn.soldalix.hardware.terminal.vroadgate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.RoadGateData;
import cn.soldalix.groups.logic.transport.data.VRoadGateResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;

@FragmentName("VRoadGateDetailsFragment")
public class VRoadGateDetailsFragment extends AddVRoadGateFragment {

    /**
     * Gate being edited, read from the "data" extra set in start; when null, onViewCreated leaves
     * the parent's empty form alone and does not make the delete button visible.
     */
    @SimpleAutowire("data")
    private VRoadGateResp.VRoadGateEntry mVRoadGateEntry;
    @SimpleAutowire("school_id")
    private String mSchoolId;
    @SimpleAutowire("group_number")
    private String mGroupNumber;

    /**
     * Tagged in onViewCreated with the entry-direction bind entry (outOrIn "1");
     * onRightImageClicked reads this tag to reuse the existing bind id, and onClick reads it to
     * get the id to reboot.
     */
    protected Button enterRebootButton;

    protected Button enterUnbindButton;

    /**
     * Tagged with the exit-direction bind entry (outOrIn "0"), used the same way as
     * enterRebootButton for the exit device.
     */
    protected Button outRebootButton;

    protected Button outUnbindButton;

    protected Button delButton;

    /**
     * Built on first use and reused for later unbind and delete prompts; it is only dismissed in
     * onDestroyView.
     */
    private MessageDialog unbindDialog;

    private MessageDialog rebootDialog;

    /**
     * Set in onActivityCreated and used by onClick and the confirm listener of the unbind dialog.
     */
    private TerminalRequests apiClient;

    /**
     * The extra keys must match the SimpleAutowire names on the fields above, or the fields stay
     * null; the result comes back to the caller's onActivityResult under requestCode.
     */
    public static void start(Fragment fragment, String schoolId, String groupNumber,
                             VRoadGateResp.VRoadGateEntry roadGateEntry, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VRoadGateDetailsFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("data", roadGateEntry);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 显示解除绑定对话框
     */
    private void showUnbindDialog(final boolean isDelete, final Long id) {
        // The dialog and its cancel button are created once; later calls only replace the confirm
        // action.
        if (unbindDialog == null) {
            unbindDialog = UIAction.createCommonDialog(getActivity());
            unbindDialog.setMaxProgress(R.string.smart_terminal_unbind_confirm);
            unbindDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        }
        // The confirm listener is set again on every call, so the captured isDelete and id always
        // belong to the latest click; tapping unbind and then delete therefore deletes the gate,
        // not the bind.
        unbindDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoadingWithId(R.string.smart_terminal_unbinding, true);
                    // Delete sends the gate id as a string. Unbind wraps the bind id in
                    // RoadGateData.vRoadGateBind, and the other fields of that wrapper are left
                    // unset.
                    if (isDelete) {
                        apiClient.delVRoadGate(String.valueOf(id), VRoadGateDetailsFragment.this);
                    } else {
                        RoadGateData data = new RoadGateData();
                        VRoadGateResp.VRoadGateBindEntry vRoadGateEntry = new VRoadGateResp.VRoadGateBindEntry();
                        vRoadGateEntry.id = id;
                        data.vRoadGateBind = vRoadGateEntry;
                        apiClient.unBindVRoadGate(data, VRoadGateDetailsFragment.this);
                    }
                }
            });
        unbindDialog.show();
    }

    /**
     * Built once. The cancel button is hidden after it is added, so only the confirm button shows;
     * the cast throws ClassCastException if createCommonDialog returns anything other than
     * AlertDialog.
     */
    private void showRebootDialog() {
        if (rebootDialog == null) {
            rebootDialog = UIAction.createCommonDialog(getActivity());
            rebootDialog.setMaxProgress(R.string.smart_terminal_is_reboot);
            rebootDialog.setMessageResId(17);
            rebootDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), null);
            rebootDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), null);
            ((AlertDialog) rebootDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
        rebootDialog.show();
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because getActivity
        // and getString would fail once it is no longer added.
        if (!isAdded()) {
            return;
        }
        Intent intent = null;
        switch (response.getRequestInfo().getRequestId()) {
            // This request id keeps the screen open and shows the reboot notice instead of
            // finishing.
            case 16395:
                dismissProgress();
                showRebootDialog();
                break;
            // Only this id shows a success toast before finishing; the next two ids finish with
            // the same empty Intent and no toast.
            case 18179:
                dismissProgress();
                ToastUtils.showToast(getActivity(), R.string.action_successful);
                intent = new Intent();
                setResultAndFinish(intent);
                break;
            case 18180:
                dismissProgress();
                intent = new Intent();
                setResultAndFinish(intent);
                break;
            case 18181:
                dismissProgress();
                intent = new Intent();
                setResultAndFinish(intent);
                break;
            // Any other request id falls through to the parent form's handling.
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Checks in order name, place, entry serial and exit serial, stopping at the first empty one
     * with its own toast. It then sends one RoadGateData holding the gate info and exactly two
     * bind entries, entry first and exit second.
     */
    @Override
    protected void onRightImageClicked(View view, int id) {
        String name = mNameInput.getText().toString();
        if (StringUtils.isEmpty(name)) {
            ToastUtils.showToast(getActivity(), R.string.vroad_gate_name_empty);
            return;
        }
        if (mPlace == null) {
            ToastUtils.showToast(getActivity(), R.string.please_select_place);
            return;
        }
        String deviceSn = mEnterSerialInput.getText().toString();
        if (StringUtils.isEmpty(deviceSn)) {
            ToastUtils.showToast(getActivity(), R.string.vroad_gate_enter_serial_number_empty);
            return;
        }
        String deviceSn2 = mOutSerialInput.getText().toString();
        if (StringUtils.isEmpty(deviceSn2)) {
            ToastUtils.showToast(getActivity(), R.string.vroad_gate_out_serial_number_empty);
            return;
        }
        showLoadingRes(R.string.submitting_data);

        RoadGateData data = new RoadGateData();

        RoadGateData.RoadGateInfo roadGate = new RoadGateData.RoadGateInfo();
        // The existing gate id marks this as a change to that gate. Long.valueOf throws
        // NumberFormatException if mSchoolId is not numeric.
        roadGate.id = mVRoadGateEntry.id;
        roadGate.schoolId = Long.valueOf(mSchoolId);
        roadGate.name = name;
        // mCategory is either the one rebuilt in onViewCreated or one chosen later through the
        // parent form.
        roadGate.type = mCategory.getValue();
        roadGate.placeId = mPlace.id;
        roadGate.categoryId = mCategory.getId();
        roadGate.categoryName = mCategory.getName();
        roadGate.isFaceDetect = UIAction.toCheckedFlag((Checkable) mFaceDetectBox);
        roadGate.attendanceTakePhoto = UIAction.toCheckedFlag((Checkable) mTakePhotoBox);

        data.vRoadGate = roadGate;

        roadGate.vRoadGateBinds = new ArrayList<VRoadGateResp.VRoadGateBindEntry>();
        VRoadGateResp.VRoadGateBindEntry entry = new VRoadGateResp.VRoadGateBindEntry();
        // The tag is null when the gate had no entry bind, so entry.id stays unset and only the
        // typed serial code is sent.
        VRoadGateResp.VRoadGateBindEntry entryInfo = (VRoadGateResp.VRoadGateBindEntry) enterRebootButton.getTag();
        if (entryInfo != null) {
            entry.id = entryInfo.id;
        }
        entry.code = deviceSn;
        entry.outOrIn = "1";
        roadGate.vRoadGateBinds.add(entry);
        VRoadGateResp.VRoadGateBindEntry entryOut = new VRoadGateResp.VRoadGateBindEntry();
        VRoadGateResp.VRoadGateBindEntry entryInfoOut = (VRoadGateResp.VRoadGateBindEntry) outRebootButton.getTag();
        if (entryInfoOut != null) {
            entryOut.id = entryInfoOut.id;
        }
        entryOut.code = deviceSn2;
        entryOut.outOrIn = "0";
        roadGate.vRoadGateBinds.add(entryOut);
        ensureHandler();
        TerminalRequests apiClient = new TerminalRequests(getAppContext());
        apiClient.modifyBindVRoadGate(data, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        apiClient = new TerminalRequests(getAppContext());
    }

    @Override
    public void onClick(View v) {
        // Both reboot buttons show loading and send publishCmdToVPos with their tagged bind id;
        // the reply arrives in onResponse. Both unbind buttons ask for confirmation with the bind
        // id, and delete asks with the gate id.
        switch (v.getId()) {
            case R.id.enter_reboot_btn:
                showLoadingRes(R.string.submitting_data);
                VRoadGateResp.VRoadGateBindEntry entry = (VRoadGateResp.VRoadGateBindEntry) v.getTag();
                apiClient.publishCmdToVPos(String.valueOf(entry.id), new WeakRefResponseListener(this));
                break;
            case R.id.enter_unbind_btn:
                VRoadGateResp.VRoadGateBindEntry entry1 = (VRoadGateResp.VRoadGateBindEntry) v.getTag();
                showUnbindDialog(false, entry1.id);
                break;
            case R.id.out_reboot_btn:
                showLoadingRes(R.string.submitting_data);
                VRoadGateResp.VRoadGateBindEntry entryOut = (VRoadGateResp.VRoadGateBindEntry) v.getTag();
                apiClient.publishCmdToVPos(String.valueOf(entryOut.id), new WeakRefResponseListener(this));
                break;
            case R.id.out_unbind_btn:
                VRoadGateResp.VRoadGateBindEntry entryOut1 = (VRoadGateResp.VRoadGateBindEntry) v.getTag();
                showUnbindDialog(false, entryOut1.id);
                break;
            case R.id.del_btn:
                // Delete needs the gate entry; without it the click does nothing.
                if (mVRoadGateEntry != null) {
                    showUnbindDialog(true, mVRoadGateEntry.id);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Open dialogs are dismissed with the view so their windows do not outlive it.
        if (unbindDialog != null) {
            unbindDialog.dismiss();
        }
        if (rebootDialog != null) {
            rebootDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_device_details);
        // Passes the autowired ids to the parent form, which uses them in its own requests.
        setSchoolId(mSchoolId);
        setGroupNumber(mGroupNumber);
        enterRebootButton = (Button) view.findViewById(R.id.enter_reboot_btn);
        enterUnbindButton = (Button) view.findViewById(R.id.enter_unbind_btn);
        outRebootButton = (Button) view.findViewById(R.id.out_reboot_btn);
        outUnbindButton = (Button) view.findViewById(R.id.out_unbind_btn);
        delButton = (Button) view.findViewById(R.id.del_btn);
        ViewUtil.setClickListeners(this, enterRebootButton, enterUnbindButton, outRebootButton, outUnbindButton, delButton);
        // Prefills the inherited form from the entry passed in by the caller.
        if (mVRoadGateEntry != null) {
            ViewUtil.setVisible(delButton);
            mNameInput.setText(StringUtils.nullToEmpty(mVRoadGateEntry.name));
            mNameInput.requestFocus();
            UIAction.setCheckedFromFlag((Checkable) mFaceDetectBox, mVRoadGateEntry.isFaceDetect);
            UIAction.setCheckedFromFlag((Checkable) mTakePhotoBox, mVRoadGateEntry.attendanceTakePhoto);
            // Shows the category and place names separated by a space; for example, "Main" and
            // "North" give "Main North", and a null name becomes empty.
            mPlaceText.setText(String.format("%s %s", StringUtils.nullToEmpty(mVRoadGateEntry.categoryName),
                    StringUtils.nullToEmpty(mVRoadGateEntry.placeName)));
            // mPlace and mCategory are rebuilt from the entry so the null check on mPlace and the
            // reads of mCategory in onRightImageClicked work without a new choice.
            mPlace = new PlacesResp.Place();
            mPlace.id = mVRoadGateEntry.placeId;
            mPlace.name = mVRoadGateEntry.placeName;

            mCategory = new CategoryResp.Category();
            mCategory.setId(mVRoadGateEntry.categoryId);
            mCategory.setCategoryName(mVRoadGateEntry.categoryName);
            mCategory.setValue(mVRoadGateEntry.type);

            if (Utility.isNotEmpty(mVRoadGateEntry.vRoadGateBinds)) {
                for (VRoadGateResp.VRoadGateBindEntry entry : mVRoadGateEntry.vRoadGateBinds) {
                    // "1" is handled as the entry side and "0" as the exit side, and any other
                    // value is ignored. When there are several binds for one direction, the last
                    // one keeps the button tags, and the serial text comes from the last one with
                    // a non-empty code.
                    if ("1".equals(entry.outOrIn)) {
                        if (StringUtils.isNotEmpty(entry.code)) {
                            mEnterSerialInput.setText(StringUtils.nullToEmpty(entry.code));
                        }
                        enterRebootButton.setTag(entry);
                        enterUnbindButton.setTag(entry);
                        ViewUtil.showAll(new View[]{enterRebootButton, enterUnbindButton});
                    } else if ("0".equals(entry.outOrIn)) {
                        if (StringUtils.isNotEmpty(entry.code)) {
                            mOutSerialInput.setText(StringUtils.nullToEmpty(entry.code));

                        }
                        outRebootButton.setTag(entry);
                        outUnbindButton.setTag(entry);
                        ViewUtil.showAll(new View[]{outRebootButton, outUnbindButton});
                    }
                }
            }

        }
    }

}
