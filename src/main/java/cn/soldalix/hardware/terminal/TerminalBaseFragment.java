/*
 * Drives a form for adding or editing one terminal device, shared by subclasses that tell add mode
 * from details mode by their own class. Callers set the terminal type, school id, group id and,
 * optionally, the terminal info before the activity is created. onViewCreated binds the rows, and
 * onActivityCreated then shows the rows for the terminal type and starts loading categories and
 * places. Replies reach handleResponse, which uses the request id to build pickers or store place
 * lists. Child screens report back through onActivityResult by request code, BLE callbacks fill in
 * the firmware version and IP settings, and the submit methods check the form and send it.
 */
package cn.soldalix.hardware.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.IpConfigurationInfo;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.ScanInfoData;
import cn.soldalix.groups.logic.transport.data.TerminalResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxsResp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp;
import cn.soldalix.groups.logic.transport.data.ScreenCategoriesResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.hardware.pen.cache.VPenHelper;
import cn.soldalix.hardware.terminal.vlocker.VLockerDetailsFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenTypeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives checkbox changes, picker selections and BLE events. Subclasses AddTerminalFragment,
 * TerminalDetailsFragment and VLockerDetailsFragment are detected with instanceof to pick add-mode
 * or details-mode behaviour.
 */
public abstract class TerminalBaseFragment extends TitleBarFragment implements
        CompoundButton.OnCheckedChangeListener,
        OptionPicker.OnOptionSelectedListener,
        BleClient.BleListener {

    /**
     * Static, so it is shared by every instance. onIpConfig sets it and onDestroyView clears it.
     * The 855 result case ignores the returned intent and reads this field instead. While it is
     * null, submitTerminal sends bluetooth "2" and no IP settings.
     */
    public static IpConfigurationInfo ipConfigInfo;

    /**
     * Selected screen category for screen terminals. It is set to the first loaded entry in add
     * mode, or from the 866 chooser result, and submitScreen refuses to send without it.
     */
    protected VScreenSpacesResp.Category vscreenCategory;

    protected EditText deviceNameEdit;
    protected EditText serialNumEdit;
    protected EditText macEdit;
    protected OptionPicker placeTypePicker;
    protected OptionPicker modePicker;
    /**
     * Required by both submitTerminal and submitBox. It is set by the first list entry in add mode
     * or by the place-type picker.
     */
    protected CategoryResp.Category placeTypeCategory;
    protected CategoryResp.Category modeCategory;
    protected OptionPicker volumePicker;
    protected CategoryResp.Category volumeCategory;
    /**
     * Place the terminal is bound to. It is filled by onPlacesLoaded or the 833 chooser result,
     * and every submit path stops with a toast while it is null.
     */
    protected PlacesResp.Place bindPlace;
    /**
     * Required by submitTerminal only for face-detect terminals whose mode value is "2".
     */
    protected CategoryResp.Category openDoorCategory;
    /**
     * Stays empty until onVersionText delivers a value. It is sent unchanged by submitTerminal and
     * submitBox.
     */
    private String firmwareVersion = "";

    protected View deviceNameItem;
    protected View bindPlaceItem;
    protected View schoolDoorNameItem;
    protected View schoolDoorDirectionItem;
    protected View versionItem;
    protected View rebootButton;
    protected View bluetoothItem;
    protected View netConfigItem;
    protected View macAddressItem;
    protected View volumeItem;

    protected View placeTypeItem;

    protected View vscreenDisplayItem;
    protected View attendanceView;
    protected View faceDetectView;
    protected View takeMealView;
    protected View attendanceTakePhotoView;

    protected CheckBox firstDirectionCheckBox;
    protected CheckBox secondDirectionCheckBox;

    protected CheckBox attendanceCheckBox;
    protected CheckBox faceDetectCheckBox;
    protected CheckBox takeMealCheckBox;
    protected CheckBox attendanceTakePhotoCheckBox;

    /**
     * Created in onActivityCreated, so no load or submit method can run before that point.
     */
    protected TerminalRequests requestManager;

    protected TextView placeTypeText;
    protected TextView volumeText;
    protected TextView versionText;
    protected TextView bluetoothText;
    protected TextView ipText;
    protected TextView bindPlaceText;
    protected TextView schoolDoorNameText;
    protected TextView modeText;
    protected TextView openDoorText;
    protected Button unbindButton;

    /**
     * Compared against fixed string codes by the isXxxType methods. A null or unmatched value
     * makes all of them false, so no type-specific rows are shown.
     */
    private String terminalType;

    private String schoolId;

    private String groupId;

    /**
     * Supplied through setTerminalInfo. When it is non-null, the open-door, mode and version
     * choices are also copied into it, and onPlacesLoaded keeps the place text instead of clearing
     * it.
     */
    private TerminalResp.TerminalInfo terminalInfo;

    /**
     * Static BLE client created lazily by connectBluetooth. It outlives this instance until
     * onDestroyView closes it and sets it to null.
     */
    @SuppressLint("StaticFieldLeak")
    public static BleClient bleConnector;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needs terminalType, schoolId and groupId already set, because every branch below reads
        // them.
        super.onActivityCreated(savedInstanceState);

        requestManager = new TerminalRequests(getActivity().getApplicationContext());

        if (isScreenType()) {
            ViewUtil.setGone(netConfigItem);
            ViewUtil.setVisible(bindPlaceItem);

        } else if (isAttendanceType()) {
            ViewUtil.setVisibilityIfNotNull(attendanceView, true);

        } else if (isFaceDetectType()) {
            ViewUtil.setInvisible(netConfigItem);
            ViewUtil.setVisibilityIfNotNull(faceDetectView, true);
            ViewUtil.setVisibilityIfNotNull(attendanceTakePhotoView, true);
            ViewUtil.setVisibilityIfNotNull(findViewInRoot(R.id.item_mode), true);

            // Face-detect terminals make two category requests: the mode list here, and the
            // place-type list through loadCategoriesByMode further down.
            loadModeCategories();

        } else if (isLockerType()) {
            ViewUtil.setVisible(deviceNameItem);
            ViewUtil.setVisible(volumeItem);
            ViewUtil.setVisible(bindPlaceItem);
            ViewUtil.setGone(netConfigItem);

            // Lockers load places here and two category lists (codes "219" and "197") through
            // loadCategoriesByMode.
            loadPlaces();
        }

        // Screen terminals use their own category endpoint. Every other type, matched or not, goes
        // through loadCategoriesByMode.
        if (isScreenType()) {
            loadScreenCategories();
            loadPlaces();

        } else {
            loadCategoriesByMode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed child screen changes nothing here and is passed to the parent
        // class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Each code matches the one passed when the child was started: 833 place chooser, 102
        // category list, 866 screen-type chooser, 844 scanner, 855 network config.
        switch (requestCode) {
            case 833:
                if (data == null) {
                    return;
                }
                // The bind-place row and the school-door-name row both launch with 833, so one
                // chosen place updates both texts.
                bindPlace = (PlacesResp.Place) data.getSerializableExtra("place_name");
                bindPlaceText.setText(bindPlace.name);
                schoolDoorNameText.setText(bindPlace.name);
                break;

            case 102:
                if (data == null) {
                    return;
                }
                openDoorCategory = (CategoryResp.Category) data.getSerializableExtra("category_name");
                openDoorText.setText(openDoorCategory.getName());

                // Mirrors the choice into the edited terminal so it is kept alongside the form.
                if (terminalInfo != null) {
                    terminalInfo.openDoorUser = openDoorCategory.getValue();
                    terminalInfo.openDoorUserName = openDoorCategory.getName();
                }
                break;

            case 866:
                if (data == null) {
                    return;
                }
                vscreenCategory = (VScreenSpacesResp.Category) data.getSerializableExtra("data");
                placeTypeText.setText(vscreenCategory.getName());
                break;

            case 844:
                if (data == null) {
                    return;
                }
                // A scan fills the serial number and, except for screen terminals, the MAC field,
                // then hands the full result to onScanResult.
                ScanInfoData scanData = (ScanInfoData) data.getSerializableExtra("data");
                if (scanData != null) {
                    serialNumEdit.setText(scanData.getClientId());
                    if (!isScreenType()) {
                        String mac = scanData.getMac();
                        macEdit.setText(mac);
                    }
                    onScanResult(scanData);
                }
                break;

            case 855:
                // The returned intent is not read. The IP is taken from the static field, and the
                // text stays unchanged if the field is null.
                if (ipConfigInfo != null) {
                    ipText.setText(ipConfigInfo.ip);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hook that subclasses can override to react to a scan. The base version does nothing.
     */
    protected void onScanResult(ScanInfoData scanData) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking does nothing, so both boxes can end up unchecked. submitTerminal then sends
        // orientation "2", because it only tests the first box.
        if (!isChecked) {
            return;
        }
        // The two direction boxes are mutually exclusive.
        switch (buttonView.getId()) {
            case R.id.checkbox_1:
                secondDirectionCheckBox.setChecked(false);
                break;
            case R.id.checkbox_2:
                firstDirectionCheckBox.setChecked(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Scanning needs the camera. Once the permission is granted, onPermissionsGranted opens
        // the scanner.
        if (vId == R.id.title_right_btn) {
            PermissionManager pmr = PermissionManager.getInstance();
            pmr.setFinishOnCancel(false);
            pmr.requestPermissions(this, Manifest.permission.CAMERA);
            return;
        }

        if (vId == R.id.item_net_cfg) {
            // With no IP config yet, this starts a BLE connection. A non-null tag on ipText first
            // shows a timeout toast. The network screen is still opened afterwards.
            if (ipConfigInfo == null) {
                if (ipText.getTag() != null) {
                    ToastUtils.show(getActivity(), R.string.smart_terminal_connect_ble_timeout);
                }
                connectBluetooth();

            } else {
                // An existing config marked UNASSIGNED blocks opening the network screen. Any
                // other config opens it directly.
                if (ipConfigInfo.ipAssignment == IpConfigurationInfo.IpAssignment.UNASSIGNED.ordinal()) {
                    ToastUtils.show(getActivity(), R.string.smart_terminal_info_network_config_error);
                    return;
                }
            }
            NetworkConfigFragment.launch(this, 855);
            return;
        }

        if (vId == R.id.item_place_type) {
            // The screen-type chooser receives the list that the 17157 reply stored as a tag.
            // Before that reply, the tag is null.
            if (isScreenType()) {
                VSreenTypeFragment.startForResult(this, 866,
                        (ArrayList<VScreenSpacesResp.Category>) placeTypeItem.getTag());

            } else {
                // The picker is only created when the category reply arrives. A click before then,
                // or while the picker is open, is ignored.
                if (placeTypePicker == null || placeTypePicker.isShowing()) {
                    return;
                }
                placeTypePicker.show();
            }
            return;
        }

        if (vId == R.id.item_volume) {
            if (volumePicker == null || volumePicker.isShowing()) {
                return;
            }
            volumePicker.show();
            return;
        }

        if (vId == R.id.item_bind_place) {
            // Both place rows open the same chooser with the place list that onPlacesLoaded tagged
            // on bindPlaceItem. They differ only by title and the "1" or "2" argument.
            SelectBindPlaceFragment.startWithPlaces(this,
                    AppResources.getString(R.string.smart_terminal_info_bind_place),
                    (ArrayList<PlacesResp.Place>) bindPlaceItem.getTag(), "1", schoolId,
                    833);
            return;
        }

        if (vId == R.id.item_school_door_name) {
            SelectBindPlaceFragment.startWithPlaces(this,
                    AppResources.getString(R.string.smart_terminal_info_school_door_name),
                    (ArrayList<PlacesResp.Place>) bindPlaceItem.getTag(), "2", schoolId,
                    833);
            return;
        }
        if (vId == R.id.item_mode) {
            if (modePicker == null || modePicker.isShowing()) {
                return;
            }
            modePicker.show();
            return;
        }
        if (vId == R.id.vpos_open_permission) {
            // Loads the category list with code "209" for the open permission. The choice comes
            // back as result 102.
            SelectCategoryListFragment.start(this,
                    AppResources.getString(R.string.vpos_open_perssion),
                    schoolId, groupId, "209", 102);
            return;
        }

        // Any click not handled above goes to the parent class.
        super.onClick(v);
    }

    @Override
    public void onDestroyView() {
        // Closes the pickers so their dialogs do not outlive the view. Then it drops the static
        // BLE client and IP config so the next instance starts with neither.
        super.onDestroyView();
        ViewUtil.closeDialog(placeTypePicker);
        ViewUtil.closeDialog(modePicker);
        ViewUtil.closeDialog(volumePicker);

        if (bleConnector != null) {
            bleConnector.close();
            bleConnector = null;
        }
        ipConfigInfo = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before onActivityCreated in the fragment lifecycle, which is why every view field
        // used there is already bound.
        deviceNameEdit = (EditText) findViewInRoot(R.id.device_name_edit_text);
        serialNumEdit = (EditText) findViewInRoot(R.id.serial_num_edit_text);
        macEdit = (EditText) findViewInRoot(R.id.mac_edit_text);

        deviceNameItem = findViewInRoot(R.id.item_device_name);
        versionItem = findViewInRoot(R.id.item_version);
        // Each row layout holds a child with id value that shows the current value. These
        // TextViews are the ones updated by results and pickers.
        versionText = versionItem.findViewById(R.id.value);
        rebootButton = findViewInRoot(R.id.reboot_btn);
        bluetoothItem = findViewInRoot(R.id.item_bluetooth);
        bluetoothText = bluetoothItem.findViewById(R.id.value);
        netConfigItem = findViewInRoot(R.id.item_net_cfg);
        ipText = netConfigItem.findViewById(R.id.value);
        placeTypeItem = findViewInRoot(R.id.item_place_type);

        volumeItem = findViewInRoot(R.id.item_volume);
        volumeItem.setOnClickListener(this);
        TextView tv = volumeItem.findViewById(R.id.key);
        volumeText = volumeItem.findViewById(R.id.value);

        vscreenDisplayItem = findViewInRoot(R.id.item_vscreen_display);

        TextView cn = placeTypeItem.findViewById(R.id.value);
        placeTypeText = cn;

        bindPlaceItem = findViewInRoot(R.id.item_bind_place);
        TextView bp = bindPlaceItem.findViewById(R.id.value);
        bindPlaceText = bp;

        schoolDoorNameItem = findViewInRoot(R.id.item_school_door_name);
        TextView sn = schoolDoorNameItem.findViewById(R.id.value);
        schoolDoorNameText = sn;

        schoolDoorDirectionItem = findViewInRoot(R.id.item_school_door_direction);
        firstDirectionCheckBox = (CheckBox) findViewInRoot(R.id.checkbox_1);
        secondDirectionCheckBox = (CheckBox) findViewInRoot(R.id.checkbox_2);

        attendanceView = findViewInRoot(R.id.is_attendance_view);
        faceDetectView = findViewInRoot(R.id.is_face_detect_view);
        takeMealView = findViewInRoot(R.id.is_take_meal_view);
        attendanceTakePhotoView = findViewInRoot(R.id.is_attendance_take_photo_view);

        attendanceCheckBox = (CheckBox) findViewInRoot(R.id.is_attendance_check_box);
        faceDetectCheckBox = (CheckBox) findViewInRoot(R.id.is_face_detect_check_box);
        takeMealCheckBox = (CheckBox) findViewInRoot(R.id.is_take_meal_check_box);
        attendanceTakePhotoCheckBox = (CheckBox) findViewInRoot(R.id.is_attendance_take_photo_check_box);
        unbindButton = (Button) findViewInRoot(R.id.unbind_btn);

        macAddressItem = findViewInRoot(R.id.item_mac_address);

        // setupTextView returns the TextView that later shows the chosen mode or open-permission
        // value.
        modeText = setupTextView(R.id.item_mode, R.string.viot_model, false);
        openDoorText = setupTextView(R.id.vpos_open_permission, R.string.vpos_open_perssion, false);

        // Overridable, so subclasses can change which rows respond to clicks.
        bindClickListeners();
    }

    /**
     * Layout used for every terminal type. Rows are shown or hidden per type instead of using
     * separate layouts.
     */
    @Override
    protected int popFragment() {
        return R.layout.fragment_terminal_details;
    }

    /**
     * Both direction checkboxes report here so onCheckedChanged can keep them exclusive.
     */
    protected void bindClickListeners() {
        findViewInRoot(R.id.item_serial_num).setOnClickListener(this);
        macAddressItem.setOnClickListener(this);
        versionItem.setOnClickListener(this);
        bluetoothItem.setOnClickListener(this);
        placeTypeItem.setOnClickListener(this);
        vscreenDisplayItem.setOnClickListener(this);
        findViewInRoot(R.id.item_bind_place).setOnClickListener(this);
        findViewInRoot(R.id.item_school_door_name).setOnClickListener(this);

        firstDirectionCheckBox.setOnCheckedChangeListener(this);
        secondDirectionCheckBox.setOnCheckedChangeListener(this);
    }

    private void loadScreenCategories() {
        // The reply is handled as request 17157, which preselects a category in add mode and tags
        // the list for the chooser.
        showProgressDialog(R.string.loading_data, true);
        ensureHandler();
        requestManager.getVScreenCategories(schoolId, new WeakRefResponseListener(this));
    }

    private void loadPlaces() {
        // Passes no filter, so the reply holds the school's unfiltered place list for
        // onPlacesLoaded.
        requestManager.getPlaceList(schoolId, null, new WeakRefResponseListener(this));
    }

    /**
     * Picks the category code from the terminal type. For lockers, "219" is requested first and
     * then "197". The two replies are told apart in handleResponse by the type stored in the
     * request data.
     */
    private void loadCategoriesByMode() {
        String type = null;
        if (isAttendanceType()) {
            type = "187";
        } else if (isFaceDetectType()) {
            type = "153";
        } else if (isLockerType()) {
            type = "197";
            loadCategories("219");
        }
        loadCategories(type);
    }

    private void loadModeCategories() {
        Map<String, String> params = new HashMap<>();
        // Mode list code "208". Unlike loadCategories, it sends no groupId and no terminal type,
        // and shows no progress dialog.
        params.put("type", "208");
        ensureHandler();
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        requestManager.getCategoryNewListWithDefault(params, getCurrentUserId(), 0L, "208", null, true,
                new WeakRefResponseListener(this));
    }

    /**
     * The local requestManager here is a new CategoryRequestManager and shadows the
     * TerminalRequests field of the same name.
     */
    private void loadCategories(String type) {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("type", type);

        showProgressDialog(R.string.loading_data, true);
        ensureHandler();
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        requestManager.getCategoryNewListWithDefault(params, getCurrentUserId(), 0L, type, terminalType, true,
                new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        Request requestInfo = response.getRequestInfo();

        BaseResp resp = (BaseResp) response.getData();
        // Any reply with no data or a code other than 1 is an error. The progress dialog is closed
        // and the server message is shown.
        if (resp == null || resp.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            // These request ids all end the screen with an OK result and an empty intent.
            case 17411:
            case 16385:
            case 16386:
            case 16389:
            case 16390:
            case 17156:
                dismissProgress();
                setResultAndFinish(new Intent());
                return;
            case 16393:
                onPlacesLoaded(response);
                return;
            case 17157:
                dismissProgress();
                List<VScreenSpacesResp.Category> screenCategories =
                        ((ScreenCategoriesResp) response.getData()).getCategories();
                // Only add mode preselects the first screen category. The full list is tagged
                // either way, even when empty, for the 866 chooser.
                if (Utility.isNotEmpty(screenCategories) && isAddMode()) {
                    vscreenCategory = screenCategories.get(0);
                    placeTypeText.setText(vscreenCategory.getName());
                }
                placeTypeItem.setTag(screenCategories);
                return;
            case 1280:
                dismissProgress();
                // One request id covers every category list, so the type code saved in the request
                // data chooses the branch. An empty list builds no picker, so clicks on that row
                // stay ignored.
                String type = ((CategoryRequestManager.CategoryData) requestInfo.getData()).getType();
                ArrayList<CategoryResp.Category> category1 = ((CategoryResp) response.getData()).getCategorys();
                if (Utility.isNotEmpty(category1)) {
                    if ("197".equals(type)) {
                        volumePicker = new OptionPicker(getActivity());
                        volumePicker.setOnOptionSelectedListener(TerminalBaseFragment.this);
                        for (int i = 0, size = category1.size(); i < size; i++) {
                            CategoryResp.Category category = category1.get(i);
                            String getName = category.getName();
                            // In add mode the first volume is preselected. Each entry's category
                            // object is stored as the picker item data for onOptionSelected.
                            if (i == 0 && isAddMode()) {
                                setVolume(category, getName);
                            }
                            volumePicker.addItem(i, getName, category);
                        }
                    } else if ("219".equals(type)) {
                        placeTypePicker = new OptionPicker(getActivity());
                        placeTypePicker.setOnOptionSelectedListener(TerminalBaseFragment.this);
                        for (int i = 0, size = category1.size(); i < size; i++) {
                            CategoryResp.Category category = category1.get(i);
                            String getName = category.getName();
                            // Locker place types preselect the first entry in add mode but do not
                            // call applyCategory, so no place reload happens.
                            if (i == 0 && isAddMode()) {
                                placeTypeCategory = category;
                                placeTypeText.setText(getName);
                            }
                            placeTypePicker.addItem(i, getName, category);
                        }

                    } else if ("187".equals(type) || "153".equals(type)) {
                        placeTypePicker = new OptionPicker(getActivity());
                        placeTypePicker.setOnOptionSelectedListener(TerminalBaseFragment.this);
                        for (int i = 0, size = category1.size(); i < size; i++) {
                            CategoryResp.Category category = category1.get(i);
                            String getName = category.getName();
                            // Example: in add mode, attendance type with first value "1". The
                            // entry is selected, and applyCategory hides the door rows and reloads
                            // unfiltered places. An edited terminal whose type equals an entry's
                            // value also gets applyCategory, but its text is not changed.
                            if (i == 0 && isAddMode()) {
                                placeTypeCategory = category;
                                placeTypeText.setText(getName);
                                applyCategory(category);
                            }
                            if (terminalInfo != null && terminalInfo.type.equals(category.getValue())) {
                                applyCategory(category);
                            }
                            placeTypePicker.addItem(i, getName, category);
                        }
                    } else if ("208".equals(type)) {
                        // The mode picker has no preselection, so modeCategory stays null until
                        // the user chooses. Face-detect submits are blocked until then.
                        modePicker = new OptionPicker(getActivity());
                        modePicker.setOnOptionSelectedListener(TerminalBaseFragment.this);
                        for (int i = 0, size = category1.size(); i < size; i++) {
                            CategoryResp.Category category = category1.get(i);
                            String getName = category.getName();
                            modePicker.addItem(i, getName, category);
                        }
                    }
                }
                return;
            default:
                super.handleResponse(response);
                return;
        }
    }

    protected void onPlacesLoaded(Response response) {
        PlacesResp resp = (PlacesResp) response.getData();
        // In add or details mode a non-empty list binds the first place, but the texts are only
        // filled in add mode. The list is tagged on both place rows in every case, even when null.
        if (Utility.isNotEmpty(resp.places) && (isAddMode() || isDetailsMode())) {
            bindPlace = resp.places.get(0);
            if (isAddMode()) {
                bindPlaceText.setText(bindPlace.name);
                schoolDoorNameText.setText(bindPlace.name);
            }
        } else {
            // With no places, a VLockerDetailsFragment only drops the binding. Other screens also
            // clear the texts, but only when no terminal is being edited.
            if (this instanceof VLockerDetailsFragment) {
                bindPlace = null;

            } else if (terminalInfo == null) {
                bindPlace = null;
                bindPlaceText.setText("");
                schoolDoorNameText.setText("");
                terminalInfo = null;
            }
        }
        bindPlaceItem.setTag(resp.places);
        schoolDoorNameItem.setTag(resp.places);
    }

    @Override
    public void onVersion(int type) {
    }

    @Override
    public void onVersionText(String res) {
        if (!isAdded()) {
            return;
        }
        // The version is the first comma-separated field.
        res = res.split(",")[0];
        if (terminalInfo != null) {
            terminalInfo.version = res;
        }
        firmwareVersion = res;
    }

    @Override
    public void onIpConfig(IpConfigurationInfo info) {
        // A null info still replaces the stored config with null but leaves ipText as it was.
        dismissProgress();
        ipConfigInfo = info;
        if (ipConfigInfo != null) {
            // An UNASSIGNED config shows the error text instead of an IP. It is still stored,
            // which makes the network-config click show a toast.
            if (ipConfigInfo.ipAssignment == IpConfigurationInfo.IpAssignment.UNASSIGNED.ordinal()) {
                ipText.setText(R.string.smart_terminal_info_network_config_error);
            } else {
                ipText.setText(ipConfigInfo.ip);
            }
        }
    }

    @Override
    public void onConfigStatus(int status) {
    }

    @Override
    public void onReboot() {
        ToastUtils.show(getActivity(), R.string.smart_terminal_is_reboot);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // The three pickers are told apart by identity. Each item's data is the category object
        // added when the picker was built.
        if (picker.equals(placeTypePicker)) {
            placeTypeCategory = (CategoryResp.Category) item.getData();
            String getName = placeTypeCategory.getName();
            placeTypeText.setText(getName);
            applyCategory(placeTypeCategory);


        } else if (picker.equals(volumePicker)) {
            volumeCategory = (CategoryResp.Category) item.getData();
            String getName = volumeCategory.getName();
            volumeText.setText(getName);
            applyCategory(volumeCategory);


        } else if (picker.equals(modePicker)) {
            modeCategory = (CategoryResp.Category) item.getData();
            String getName = modeCategory.getName();
            modeText.setText(getName);
            // Mode values: "1" shows take-meal and hides open permission, "2" does the reverse,
            // and "3" removes both with setGone. Any other value leaves the rows as they are.
            if ("1".equals(modeCategory.getValue())) {
                ViewUtil.setVisibilityIfNotNull(takeMealView, true);
                ViewUtil.setVisibilityIfNotNull(findViewInRoot(R.id.vpos_open_permission), false);

            } else if ("2".equals(modeCategory.getValue())) {
                ViewUtil.setVisibilityIfNotNull(takeMealView, false);
                ViewUtil.setVisibilityIfNotNull(findViewInRoot(R.id.vpos_open_permission), true);

            } else if ("3".equals(modeCategory.getValue())) {
                ViewUtil.setGone(takeMealView);
                ViewUtil.setGone(findViewInRoot(R.id.vpos_open_permission));
            }

            if (terminalInfo != null) {
                terminalInfo.modelType = modeCategory.getValue();
                terminalInfo.modelName = modeCategory.getName();
            }
        }
    }

    protected void applyCategory(CategoryResp.Category category) {
        // Reloads places after a category change, and the new reply rebinds bindPlace through
        // onPlacesLoaded. Locker and screen types do nothing here.
        if (isAttendanceType()) {
            if ("1".equals(category.getValue())) {
                ViewUtil.setGone(schoolDoorNameItem);
                ViewUtil.setGone(schoolDoorDirectionItem);
                ViewUtil.setVisible(bindPlaceItem);
                ensureHandler();
                requestManager.getPlaceList(schoolId, null, new WeakRefResponseListener(this));

            } else if ("2".equals(category.getValue())) {
                ViewUtil.setGone(bindPlaceItem);
                ViewUtil.setVisible(schoolDoorNameItem);
                ViewUtil.setVisible(schoolDoorDirectionItem);
                ensureHandler();
                requestManager.getPlaceList(schoolId, category.getFlag(), new WeakRefResponseListener(this));
            }

        } else if (isFaceDetectType()) {
            ViewUtil.setVisible(bindPlaceItem);
            ensureHandler();
            requestManager.getPlaceList(schoolId, category.getValue(), new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Only the first permission in the list is checked. A camera grant opens the scanner
        // asking for terminal info, which returns as result 844.
        String perm = perms.get(0);
        if (Manifest.permission.CAMERA.equals(perm)) {
            Intent intent = NormalActivity.newScanIntent(getActivity());
            intent.putExtra("scan_result", true);
            intent.putExtra("get_terminal_info", true);
            startActivityForResult(intent, 844);
        }
    }

    protected void connectBluetooth() {
        // Any existing pen connection is dropped before a terminal connection is opened.
        if (VPenHelper.getInstance().getPenComm().isConnected()) {
            VPenHelper.getInstance().getPenComm().disconnect();
        }
        String macAddress = macEdit.getText().toString().trim();
        // An empty MAC returns silently, while a malformed one shows a toast. Neither shows
        // progress.
        if (StringUtils.isEmpty(macAddress)) {
            return;
        }
        if (!StringUtils.isMacAddress(macAddress)) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_mac_error);
            return;
        }
        showProgressDialog(R.string.ble_conn, true);
        // The listener is added only when the client is created. A reused client is closed and
        // reconnected to the new MAC, and results arrive through the BleListener callbacks.
        if (bleConnector == null) {
            bleConnector = new BleClient();
            bleConnector.addListener(this);
        } else {
            bleConnector.close();
        }
        bleConnector.connect(macAddress);
    }

    public boolean isAddMode() {
        // Add and details mode depend only on the subclass, not on any field.
        return this instanceof AddTerminalFragment;
    }

    public void setTerminalInfo(TerminalResp.TerminalInfo terminalInfo) {
        this.terminalInfo = terminalInfo;
    }

    public boolean isDetailsMode() {
        return this instanceof TerminalDetailsFragment;
    }

    protected boolean isAttendanceType() {
        // Exact string compare, so a null terminalType makes this and the other type checks false.
        return "1227".equals(terminalType);
    }

    protected boolean isLockerType() {
        return "1221".equals(terminalType);
    }

    protected boolean isFaceDetectType() {
        return "1226".equals(terminalType);
    }

    protected boolean isScreenType() {
        return "1246".equals(terminalType);
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    protected void disableEditing() {
        serialNumEdit.setEnabled(false);
        macEdit.setEnabled(false);
    }

    protected void showRequiredItems() {
        // The version row is shown for attendance, locker and face-detect, but the bluetooth row
        // only for attendance. The reboot button is shown for every type.
        if (isAttendanceType() || isLockerType() || isFaceDetectType()) {
            if (isAttendanceType()) {
                bluetoothItem.setVisibility(View.VISIBLE);
            }
            versionItem.setVisibility(View.VISIBLE);

            versionItem.setOnClickListener(this);
        }
        rebootButton.setVisibility(View.VISIBLE);
        rebootButton.setOnClickListener(this);
    }

    protected void showUnbindButton() {
        unbindButton.setVisibility(View.VISIBLE);
        unbindButton.setOnClickListener(this);
    }

    protected void submitTerminal() {
        // Checks run in order: serial, place type, place, then for face-detect the mode and, for
        // mode "2", the open permission. The first missing field stops the submit with a toast.
        if (ViewUtil.isEmptyText(serialNumEdit)) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_serial_number_empty);
            return;
        }
        if (placeTypeCategory == null) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_place_type_empty);
            return;
        }
        if (bindPlace == null) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_bind_place_empty);
            return;
        }
        if (isFaceDetectType()) {
            if (modeCategory == null) {
                ToastUtils.show(getActivity(), R.string.smart_terminal_info_vpos_mode_empty);
                return;
            }
            if ("2".equals(modeCategory.getValue()) && openDoorCategory == null) {
                ToastUtils.show(getActivity(), R.string.smart_terminal_info_vpos_perssion_empty);
                return;
            }
        }
        TerminalResp.TerminalInfo info = new TerminalResp.TerminalInfo();
        // Long.valueOf requires a numeric schoolId; anything else throws NumberFormatException.
        info.schoolId = Long.valueOf(schoolId);
        info.placeId = bindPlace.id;
        // Example: " aa:bb:cc:dd:ee:ff " is sent as "AA:BB:CC:DD:EE:FF".
        info.macAddress = macEdit.getText().toString().trim().toUpperCase();
        if (ipConfigInfo != null) {
            info.bluetooth = "1";
            // isAutoIp is the ordinal of the assignment mode as text, and bluetooth "1" marks that
            // IP settings are included.
            info.isAutoIp = String.valueOf(ipConfigInfo.ipAssignment);
            info.ipAddress = ipConfigInfo.ip;
            info.netmask = ipConfigInfo.networkPrefix;
            info.gateway = ipConfigInfo.gateway;
            info.dns1 = ipConfigInfo.dns1;
            info.dns2 = ipConfigInfo.dns2;
        } else {
            info.bluetooth = "2";
        }
        info.version = firmwareVersion;
        info.orientation = firstDirectionCheckBox.isChecked() ? "1" : "2";
        showProgressDialog(R.string.submitting_data, true);
        ensureHandler();
        // Attendance sends the serial as serialNumber and the category value as type. Face-detect
        // sends the serial as code and the category id. Each uses add or modify depending on
        // isAddMode.
        if (isAttendanceType()) {
            info.isAttendance = UIAction.toCheckedFlag((Checkable) attendanceCheckBox);
            info.serialNumber = serialNumEdit.getText().toString().trim();
            info.type = placeTypeCategory.getValue();
            if (isAddMode()) requestManager.addBox(info, new WeakRefResponseListener(this)); else requestManager.modifyBox(info, new WeakRefResponseListener(this));
        } else if (isFaceDetectType()) {
            info.isFaceDetect = UIAction.toCheckedFlag((Checkable) faceDetectCheckBox);
            info.modelType = modeCategory.getValue();
            info.modelName = modeCategory.getName();
            if ("1".equals(modeCategory.getValue())) {
                info.isTakeMealModel = UIAction.toCheckedFlag((Checkable) takeMealCheckBox);
            } else if ("2".equals(modeCategory.getValue())) {
                // Safe to read here because the validation above guarantees openDoorCategory for
                // mode "2".
                info.openDoorUser = openDoorCategory.getValue();
                info.openDoorUserName = openDoorCategory.getName();
            }
            info.attendanceTakePhoto = UIAction.toCheckedFlag((Checkable) attendanceTakePhotoCheckBox);
            info.code = serialNumEdit.getText().toString().trim();
            info.categoryId = String.valueOf(placeTypeCategory.getId());
            if (isAddMode()) requestManager.addPos(info, new WeakRefResponseListener(this)); else requestManager.modifyPos(info, new WeakRefResponseListener(this));
        }
    }

    protected void submitBox() {
        // Lockers also require a device name and a volume. The request is always an add, whatever
        // the mode.
        if (ViewUtil.isEmptyText(deviceNameEdit)) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_device_name_empty);
            return;
        }
        if (ViewUtil.isEmptyText(serialNumEdit)) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_serial_number_empty);
            return;
        }
        if (placeTypeCategory == null) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_place_type_empty);
            return;
        }
        if (volumeCategory == null) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_place_volume_empty);
            return;
        }
        if (bindPlace == null) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_bind_place_empty);
            return;
        }
        showProgressDialog(R.string.submitting_data, true);
        ensureHandler();
        VLockerBoxsResp.Box vLockerBoxInfo = new VLockerBoxsResp.Box();
        vLockerBoxInfo.setName(deviceNameEdit.getText().toString().trim());
        vLockerBoxInfo.setBoxcode(serialNumEdit.getText().toString().trim());
        vLockerBoxInfo.setSchoolId(Long.valueOf(schoolId));
        vLockerBoxInfo.setPlaceId(bindPlace.id);
        vLockerBoxInfo.boxType = placeTypeCategory.getValue();
        vLockerBoxInfo.version = firmwareVersion;
        // The volume category's value becomes the total count, so it must parse as a long, for
        // example "24" gives 24.
        vLockerBoxInfo.setTotalCount(Long.valueOf(volumeCategory.getValue()));
        requestManager.addVLockerBox(vLockerBoxInfo, new WeakRefResponseListener(this));
    }

    protected void submitScreen() {
        // Screens need only serial, screen category and place. No MAC or firmware version is sent.
        if (ViewUtil.isEmptyText(serialNumEdit)) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_serial_number_empty);
            return;
        }
        if (vscreenCategory == null) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_place_type_empty);
            return;
        }
        if (bindPlace == null) {
            ToastUtils.show(getActivity(), R.string.smart_terminal_info_bind_place_empty);
            return;
        }
        showProgressDialog(R.string.submitting_data, true);
        ensureHandler();
        TerminalResp terminalResp = new TerminalResp();

        ArrayList<TerminalResp.TerminalInfo> screens = new ArrayList<>();
        TerminalResp.TerminalInfo vSreen = new TerminalResp.TerminalInfo();
        vSreen.serialNumber = serialNumEdit.getText().toString().trim();
        vSreen.categoryId = String.valueOf(vscreenCategory.getId());
        vSreen.placeId = bindPlace.id;
        vSreen.schoolId = Long.valueOf(schoolId);

        // The single screen is wrapped in a one-element list inside a TerminalResp, which is the
        // body editVScreen takes.
        screens.add(vSreen);
        terminalResp.screens = screens;
        requestManager.editVScreen(terminalResp, new WeakRefResponseListener(this));
    }

    /**
     * Sets the volume and its displayed text together. Subclasses can call it to show an existing
     * volume.
     */
    protected void setVolume(CategoryResp.Category category, String name) {
        volumeCategory = category;
        volumeText.setText(name);
    }
}
