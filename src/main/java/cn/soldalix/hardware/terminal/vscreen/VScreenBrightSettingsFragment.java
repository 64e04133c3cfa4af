/*
 * Edits the bright-screen settings held in a VscreenSets passed in through the intent: the
 * selected days, a start and end hour-minute, and two on/off flags. onViewCreated binds the views,
 * then onActivityCreated creates the requester and fills the views from the sets through showSets.
 * After that, every edit writes straight into mVscreenSets. Days are edited in
 * VScreenPeriodsSettingsFragment, opened with request code 1, and the sets it returns replace the
 * field. Both times come from one shared DateHourPicker, whose tag records which row opened it.
 * The confirm button sends the whole sets to the server, and back returns the edited sets to the
 * caller.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Date;

@FragmentName("VScreenBrightSettingsFragment")
public class VScreenBrightSettingsFragment extends TitleBarFragment
        implements CompoundButton.OnCheckedChangeListener,
        PickerBase.PickerEventListener, Selectable, KeyboardCallback {

    /**
     * Keyed to the "datas" extra that openForResult puts; this screen never changes it and only
     * passes it on to the periods screen.
     */
    @SimpleAutowire("datas")
    private ArrayList<VScreenCategorySetsResp.DefaultPeriod> mDefaultPeriods;

    /**
     * Keyed to the "data" extra. It is the one object every handler here mutates, and both the
     * submit request and the back result carry it. A result from the periods screen replaces it
     * wholesale.
     */
    @SimpleAutowire("data")
    private VScreenCategorySetsResp.VscreenSets mVscreenSets;

    protected LinearLayout periodsItem;
    protected LinearLayout startTimeItem;
    protected LinearLayout endTimeItem;
    protected CheckBox closeInClassCheckBox;
    protected LinearLayout closeInClassView;
    protected CheckBox allDayCloseCheckBox;
    protected LinearLayout allDayCloseView;

    /**
     * Created in onActivityCreated, so submitSettings can only work once that has run.
     */
    private TerminalRequests requester;
    /**
     * One picker serves both time rows; the R.id.key tag set in onClick tells onConfirm which row
     * to update.
     */
    private DateHourPicker timePicker;
    private DetectKeyboardRelativeLayout keyboardLayout;

    /**
     * The request method takes a response-shaped wrapper, so the sets are put in a fresh
     * VScreenCategorySetsResp; the reply comes back to onResponse through the weak-reference
     * listener.
     */
    private void submitSettings() {
        VScreenCategorySetsResp resp = new VScreenCategorySetsResp();
        resp.setVscreenSets(mVscreenSets);
        requester.modifyVScreenCategorySets(resp, new WeakRefResponseListener(this));
    }

    public static void openForResult(Fragment fragment, ArrayList<VScreenCategorySetsResp.DefaultPeriod> datas,
                                     VScreenCategorySetsResp.VscreenSets data, int reqCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VScreenBrightSettingsFragment.class);
        intent.putExtra("datas", datas);
        intent.putExtra("data", data);
        NormalActivity.prepareIntent(intent);
        fragment.startActivityForResult(intent, reqCode);
    }

    /**
     * A null sets leaves the views as they are. The days row shows a count, not the days: "1,3,5"
     * splits into 3 pieces, so item_fmt is formatted with 3. An empty string clears the row.
     */
    private void showSets(VScreenCategorySetsResp.VscreenSets sets) {
        if (sets == null) {
            return;
        }
        String selectPeriods = sets.getBrightDays();
        if (StringUtils.isNotEmpty(selectPeriods)) {
            String[] periods = selectPeriods.split(",");
            UIAction.setValueText(periodsItem,
                    AppResources.getFormattedString(R.string.item_fmt, periods.length));
        } else {
            UIAction.setValueText(periodsItem, "");
        }
        UIAction.setValueText(startTimeItem, sets.getBrightStartTime());
        UIAction.setValueText(endTimeItem, sets.getBrightEndTime());
        UIAction.setCheckedFromFlag(closeInClassCheckBox, sets.getCloseInClass());
        UIAction.setCheckedFromFlag(allDayCloseCheckBox, sets.getAllDayClose());
        // The listeners are attached only after the boxes are set, so the first fill does not call
        // onCheckedChanged.
        closeInClassCheckBox.setOnCheckedChangeListener(this);
        allDayCloseCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Rows send clicks to this fragment's onClick. The picker is limited to hours with no day
     * part, because bright times are stored as hour-minute strings with no date.
     */
    private void bindViews(View view) {
        periodsItem = view.findViewById(R.id.item_periods);
        periodsItem.setOnClickListener(this);
        startTimeItem = view.findViewById(R.id.item_start_time);
        startTimeItem.setOnClickListener(this);
        endTimeItem = view.findViewById(R.id.item_end_time);
        endTimeItem.setOnClickListener(this);
        closeInClassCheckBox = view.findViewById(R.id.close_in_class_check_box);
        closeInClassView = view.findViewById(R.id.close_in_class_view);
        ViewUtil.bindToggle(closeInClassView, closeInClassCheckBox);
        allDayCloseCheckBox = view.findViewById(R.id.all_day_close_check_box);
        allDayCloseView = view.findViewById(R.id.all_day_close_view);
        ViewUtil.bindToggle(allDayCloseView, allDayCloseCheckBox);
        timePicker = view.findViewById(R.id.date_hour_picker);
        timePicker.setDayEnabled(false);
        timePicker.setHourEnabled(true);
        timePicker.setPickerEventListener(this);
    }

    /**
     * Dismisses only when showing, so it can be called from any picker callback.
     */
    private void dismissPicker() {
        if (timePicker != null && timePicker.isShowing()) {
            timePicker.dismiss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onBackPressed() {
        // Returns the current sets whether or not they were submitted, so the caller sees local
        // edits even when nothing was sent. The fragment finishes before returning false.
        Intent intent = new Intent();
        intent.putExtra("data", mVscreenSets);
        setResultAndFinish(intent);
        return false;
    }

    @Override
    public void onConfirm() {
        dismissPicker();
        // Holds the id of the row tapped in onClick; any id other than the start row is treated as
        // the end row.
        final int id = (int) timePicker.getTag(R.id.key);
        Date date = timePicker.getDate();
        // The same hour-minute string is shown in the row and stored in the sets.
        String dateStr = TimeFormatUtil.formatHourMinute(getActivity(), date);
        if (id == R.id.item_start_time) {
            UIAction.setValueText(startTimeItem, dateStr);
            mVscreenSets.setBrightStartTime(dateStr);
        } else {
            UIAction.setValueText(endTimeItem, dateStr);
            mVscreenSets.setBrightEndTime(dateStr);
        }
    }

    @Override
    public void onLayoutChanged(boolean isHour, int first, int second, int third, int fourth) {
    }

    @Override
    public boolean onKeyboardHidden(int value) {
        return false;
    }

    /**
     * The picker is hidden when the soft keyboard appears.
     */
    @Override
    public void onKeyboardShown(int height) {
        if (timePicker != null) {
            timePicker.hide();
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        final int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        // Only a response with code 1 takes the success path; a null body or any other code
        // dismisses the progress and shows the response message. Successes for other request ids
        // go to the superclass.
        if (resp != null && resp.getCode() == 1) {
            switch (requestId) {
                // modify category sets request
                case 17159:
                    // The screen stays open after a successful update; the edited sets go back to
                    // the caller only on back.
                    dismissProgress();
                    ToastUtils.makeToast(getActivity(), R.string.text_update_success);
                    break;
                default:
                    super.onResponse(response);
                    break;
            }
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    /**
     * Submits only when at least one bright day is set; otherwise it shows a toast and nothing is
     * sent. A null sets does nothing beyond the superclass call.
     */
    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        if (mVscreenSets != null) {
            String selectPeriods = mVscreenSets.getBrightDays();
            if (StringUtils.isNotEmpty(selectPeriods)) {
                showLoadingRes(R.string.submitting_data);
                submitSettings();
            } else {
                showLongToast(R.string.smart_terminal_vscreen_select_periods_empty);
            }
        }
    }

    @Override
    public boolean isNormalActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The requester is built here, before showSets, and stays in place for every later submit.
        requester = new TerminalRequests(getAppContext());
        ensureHandler();
        showSets(mVscreenSets);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1:
                if (data != null) {
                    // Request code 1 is the periods screen opened from onClick. In bright mode
                    // that screen changes only the bright days on the sets it was given, so the
                    // other fields come back as they were sent.
                    mVscreenSets = (VScreenCategorySetsResp.VscreenSets)data.getSerializableExtra("data");
                    showSets(mVscreenSets);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCancel() {
        dismissPicker();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the two flag boxes are handled; their checked state is converted to the flag string
        // the sets store.
        final int id = buttonView.getId();
        if (id == R.id.all_day_close_check_box) {
            String value = UIAction.toCheckedFlag(buttonView);
            mVscreenSets.setAllDayClose(value);
        } else if (id == R.id.close_in_class_check_box) {
            String value = UIAction.toCheckedFlag(buttonView);
            mVscreenSets.setCloseInClass(value);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Opens the periods screen in bright mode with request code 1, which is the code
        // onActivityResult expects.
        if (id == R.id.item_periods) {
            // 编辑亮屏时间段
            VScreenPeriodsSettingsFragment.openForResult(this, mDefaultPeriods,
                    VScreenPeriodsSettingsFragment.TYPE_BRIGHT, mVscreenSets, 1);
        } else if (id == R.id.item_start_time) {
            // With no stored start time the picker opens at the current time; otherwise it opens
            // at the parsed hour-minute.
            String startTime = mVscreenSets.getBrightStartTime();
            if (!StringUtils.isNotEmpty(startTime)) {
                timePicker.setDate(new Date());
            } else {
                timePicker.setDate(TimeFormatUtil.parseHourMinute(startTime));
            }
            timePicker.show();
            // The tag must be set before the user confirms, because onConfirm casts it straight to
            // int.
            timePicker.setTag(R.id.key, id);
        } else if (id == R.id.item_end_time) {
            String endTime = mVscreenSets.getBrightEndTime();
            if (!StringUtils.isNotEmpty(endTime)) {
                timePicker.setDate(new Date());
            } else {
                timePicker.setDate(TimeFormatUtil.parseHourMinute(endTime));
            }
            timePicker.show();
            timePicker.setTag(R.id.key, id);
        } else {
            super.onClick(v);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_vscreen_category_setting_item_bright);
        // The OK image in the title bar routes to onRightImageClicked, which does the submit.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        bindViews(view);
        // Registers for keyboard show and hide events so the picker can be hidden.
        keyboardLayout = view.findViewById(R.id.window);
        keyboardLayout.setCallback(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int popFragment() {
        // The layout this fragment inflates; it must contain every view id bindViews looks up.
        return R.layout.fragment_vscreen_bright_settings;
    }

}
