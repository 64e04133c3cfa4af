/*
 * Edits the screen-off settings in a VscreenSets: a mode of "1" (single) or "2" (periods), a start
 * and end time, and, in periods mode, the power-off days. refreshUi maps the mode onto the views.
 * Single mode lets the shared picker choose a day and shows times through formatDateSmart; periods
 * mode picks hour-minute only and shows the days row. The stored time format follows the mode (a
 * GMT date-time string in single mode, hour-minute in periods mode), so switching mode clears both
 * times. Days are edited in VScreenPeriodsSettingsFragment, which submits and returns the sets
 * under request code 1; confirm here submits the sets and, on success, returns them to the caller.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Date;

@FragmentName("VScreenShutDownSettingsFragment")
public class VScreenShutDownSettingsFragment extends TitleBarFragment
        implements PickerBase.PickerEventListener,
        OptionPicker.OnOptionSelectedListener, KeyboardCallback {

    /**
     * Keyed to the "datas" extra; it is only passed on to the periods screen.
     */
    @SimpleAutowire("datas")
    private ArrayList<VScreenCategorySetsResp.DefaultPeriod> mDefaultPeriods;

    /**
     * The sets every handler mutates; the submit request and the success result both carry this
     * object.
     */
    @SimpleAutowire("data")
    private VScreenCategorySetsResp.VscreenSets mVscreenSets;

    protected LinearLayout modeItem;
    protected LinearLayout periodsItem;
    protected LinearLayout startTimeItem;
    protected LinearLayout endTimeItem;

    private DateHourPicker timePicker;

    private TerminalRequests requester;

    /**
     * Created once by the first refreshUi call; it stays null before that.
     */
    protected OptionPicker modeSelector;
    private DetectKeyboardRelativeLayout keyboardLayout;

    /**
     * Only type "2" counts as periods mode; any other value, including null, is handled as single
     * mode by onConfirm and onClick.
     */
    private boolean isPeriodsMode() {
        return "2".equals(mVscreenSets.getType());
    }

    private void submitSettings() {

        VScreenCategorySetsResp resp = new VScreenCategorySetsResp();
        resp.setVscreenSets(mVscreenSets);
        requester.modifyVScreenCategorySets(resp, new WeakRefResponseListener(this));
    }

    public static void openForResult(Fragment fragment, ArrayList<VScreenCategorySetsResp.DefaultPeriod> datas,
                                     VScreenCategorySetsResp.VscreenSets data, int reqCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VScreenShutDownSettingsFragment.class);
        intent.putExtra("datas", datas);
        intent.putExtra("data", data);
        fragment.startActivityForResult(intent, reqCode);
    }

    /**
     * Builds the mode picker once, with the labels for single and periods mapped to the values "1"
     * and "2". When firstEnter is false the time rows are rewritten from the sets; when it is true
     * they are left as they are. A type other than "1" or "2" changes neither the mode row nor the
     * time rows.
     */
    private void refreshUi(VScreenCategorySetsResp.VscreenSets sets, boolean firstEnter) {
        String single = AppResources.getString(R.string.smart_terminal_vscreen_periods_single);
        String periods = AppResources.getString(R.string.smart_terminal_vscreen_periods);
        if (modeSelector == null) {
            modeSelector = new OptionPicker(getActivity());
            modeSelector.setOnOptionSelectedListener(this);
            modeSelector.addOption(0, single, "1");
            modeSelector.addOption(1, periods, "2");
        }
        String type = sets.getType();
        String startTime = sets.getStartTime();
        String endTime = sets.getEndTime();

        // 单次关屏
        if ("1".equals(type)) {
            // Single mode lets the picker choose a day as well as a time, since its times are full
            // date-times.
            timePicker.setDayEnabled(true);
            ViewUtil.setGone(periodsItem);
            UIAction.setValueText(modeItem, single);
            if (!firstEnter) {
                // Stored single-mode times are GMT date-time strings, converted to display text by
                // formatDateSmart.
                UIAction.setValueText(startTimeItem, TimeFormatUtil.formatDateSmart(startTime));
                UIAction.setValueText(endTimeItem, TimeFormatUtil.formatDateSmart(endTime));
            }
        } else if ("2".equals(type)) {
            timePicker.setDayEnabled(false);
            ViewUtil.setVisible(periodsItem);
            UIAction.setValueText(modeItem, periods);
            if (!firstEnter) {
                // Periods-mode times are stored and shown as the same hour-minute string.
                UIAction.setValueText(startTimeItem, startTime);
                UIAction.setValueText(endTimeItem, endTime);
            }
        }
        // The hour column is on in both modes.
        timePicker.setHourEnabled(true);
        // Reads the field, not the parameter; in every call shown they are the same object. The
        // days row shows the raw stored string.
        UIAction.setValueText(periodsItem, mVscreenSets.getPowerOffDays());
    }

    /**
     * The picker's day and hour columns are set later by refreshUi, because they depend on the
     * mode.
     */
    private void bindViews(View view) {

        // Mode item
        modeItem = view.findViewById(R.id.item_periods_model);
        modeItem.setOnClickListener(this);
        periodsItem = view.findViewById(R.id.item_periods);
        periodsItem.setOnClickListener(this);
        startTimeItem = view.findViewById(R.id.item_start_time);
        startTimeItem.setOnClickListener(this);
        endTimeItem = view.findViewById(R.id.item_end_time);
        endTimeItem.setOnClickListener(this);
        timePicker = view.findViewById(R.id.date_hour_picker);
        timePicker.setPickerEventListener(this);
    }

    private void dismissPicker() {
        if (timePicker != null && timePicker.isShowing()) {
            timePicker.dismiss();
        }
    }

    @Override
    public void onConfirm() {
        dismissPicker();
        // The tag holds the id of the row tapped in onClick; any id other than the start row
        // updates the end time.
        final int id = (int) timePicker.getTag(R.id.key);
        Date date = timePicker.getDate();
        String timeStr, dateStr;
        // In periods mode one hour-minute string is both shown and stored. In single mode the
        // stored GMT date-time string is produced first and the display text is derived from it,
        // the same way refreshUi does.
        if (isPeriodsMode()) {
            dateStr = timeStr = TimeFormatUtil.formatHourMinute(getActivity(), date);
        } else {
            timeStr = TimeFormatUtil.formatGmtDateTime(getActivity(), date);
            dateStr = TimeFormatUtil.formatDateSmart(timeStr);
        }
        if (id == R.id.item_start_time) {
            UIAction.setValueText(startTimeItem, dateStr);
            mVscreenSets.setStartTime(timeStr);
        } else {
            UIAction.setValueText(endTimeItem, dateStr);
            mVscreenSets.setEndTime(timeStr);
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // The value is "1" or "2", as registered with addOption in refreshUi.
        String mode = (String) item.getValue();
        if (!mode.equals(mVscreenSets.getType())) {
            // Stored times follow the old mode's format, so they are cleared on a mode change.
            mVscreenSets.setStartTime(null);
            mVscreenSets.setEndTime(null);
            UIAction.setValueText(startTimeItem, "");
            UIAction.setValueText(endTimeItem, "");
        }
        mVscreenSets.setType(mode);
        // Passing true leaves the time rows as they are, either just cleared or unchanged when the
        // mode is the same.
        refreshUi(mVscreenSets, true);
    }

    @Override
    public void onLayoutChanged(boolean isHour, int first, int second, int third, int fourth) {
    }

    @Override
    public boolean onKeyboardHidden(int value) {
        return false;
    }

    @Override
    public void onKeyboardShown(int height) {
        if (timePicker != null) {
            timePicker.hide();
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        final int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            switch (requestId) {
                // modify category sets request
                case 17159:
                    // Unlike the bright screen, success here also finishes and returns the
                    // submitted sets to the caller.
                    dismissProgress();
                    ToastUtils.makeToast(getActivity(), R.string.text_update_success);

                    Intent intent = new Intent();
                    intent.putExtra("data", mVscreenSets);
                    setResultAndFinish(intent);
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

    @Override
    protected void onRightImageClicked(View v, int resId) {
        // Submits the sets as they are, with no check on the days or times.
        super.onRightImageClicked(v, resId);

        showLoadingRes(R.string.submitting_data);
        submitSettings();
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
        // timePicker is bound in onViewCreated, which runs before this, so refreshUi can configure
        // it; false fills the time rows from the sets.
        requester = new TerminalRequests(getAppContext());
        ensureHandler();
        refreshUi(mVscreenSets, false);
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
                    // In power-off mode the periods screen returns only after its own submit
                    // succeeds, so this sets already holds the new days; the rows are refilled
                    // from it.
                    mVscreenSets = (VScreenCategorySetsResp.VscreenSets)data.getSerializableExtra("data");
                    refreshUi(mVscreenSets, false);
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
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.item_periods_model) {
            // The tap is ignored before refreshUi has created the picker, or while it is already
            // showing.
            if (modeSelector != null) {
                if (!modeSelector.isShowing()) {
                    modeSelector.show();
                }
            }
        } else if (id == R.id.item_periods) {
            // 编辑关屏时间段
            VScreenPeriodsSettingsFragment.openForResult(this, mDefaultPeriods,
                    VScreenPeriodsSettingsFragment.TYPE_POWER_OFF, mVscreenSets, 1);
        } else if (id == R.id.item_start_time) {
            // Parsing follows the current mode: hour-minute in periods mode, date plus minute in
            // single mode. An empty value opens the picker at the current time.
            String startTime = mVscreenSets.getStartTime();
            if (!StringUtils.isNotEmpty(startTime)) {
                timePicker.setDate(new Date());
            } else {
                if (isPeriodsMode()) {
                    timePicker.setDate(TimeFormatUtil.parseHourMinute(startTime));
                } else {
                    timePicker.setDate(TimeFormatUtil.parseDateMinute(startTime));
                }
            }
            timePicker.show();
            // The tag must be set before confirm, because onConfirm casts it straight to int.
            timePicker.setTag(R.id.key, id);
        } else if (id == R.id.item_end_time) {
            String endTime = mVscreenSets.getEndTime();
            if (!StringUtils.isNotEmpty(endTime)) {
                timePicker.setDate(new Date());
            } else {
                if (isPeriodsMode()) {
                    timePicker.setDate(TimeFormatUtil.parseHourMinute(endTime));
                } else {
                    timePicker.setDate(TimeFormatUtil.parseDateMinute(endTime));
                }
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
        showShortToast2(R.string.smart_terminal_vscreen_category_setting_item_shut_down);

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        bindViews(view);
        keyboardLayout = view.findViewById(R.id.window);
        // Keyboard events hide the picker through onKeyboardShown.
        keyboardLayout.setCallback(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The mode picker is created with the activity rather than in the layout, so it is
        // dismissed here along with the view.
        if (modeSelector != null) {
            modeSelector.dismiss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int popFragment() {
        // The layout must contain every view id that bindViews and onViewCreated look up.
        return R.layout.fragment_vscreen_shut_down_settings;
    }

}
