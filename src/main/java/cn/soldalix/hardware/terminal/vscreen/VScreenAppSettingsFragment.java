/*
 * Lets the user edit one school screen app passed in through intent extras, then submits it and
 * returns the saved copy to the caller. onViewCreated fills each row from mSchoolScreenApp. The
 * checkbox, frame picker, hour picker and click callbacks then write each change straight back
 * into that same object and its TimeSet. Choosing periods opens a separate screen whose result
 * comes back under request code 750. The confirm button adds the nickname and metro size, wraps
 * the app in a one-element VScreenCategorySetsResp and sends it with the TerminalRequests created
 * in onActivityCreated. onResponse then finishes with the first app in the reply.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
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
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Date;

/**
 * The fragment is its own listener for the size and top-display checkboxes, the frame picker, the
 * hour picker and the keyboard layout, so each callback tells its source apart by view id or tag.
 */
@FragmentName("VScreenAppSettingsFragment")
public class VScreenAppSettingsFragment extends TitleBarFragment implements
        CompoundButton.OnCheckedChangeListener, OptionPicker.OnOptionSelectedListener,
        PickerBase.PickerEventListener, KeyboardCallback {

    /**
     * Filled from the "datas" extra that start puts in; this screen only passes it on to the
     * periods screen.
     */
    @SimpleAutowire("datas")
    private ArrayList<VScreenCategorySetsResp.DefaultPeriod> mDefaultPeriods;

    /**
     * Filled from the "data" extra; onViewCreated reads it without a null check, and every edit
     * mutates this object in place before it is submitted.
     */
    @SimpleAutowire("data")
    private VScreenCategorySetsResp.SchoolScreenApp mSchoolScreenApp;
    private TerminalRequests requestService;
    private TextView periodsText;
    private View periodsItem;
    private TextView startText;
    private TextView endText;
    private EditText customerNameEdit;
    private CheckBox bigSizeCheckbox;
    private CheckBox mediumSizeCheckbox;
    private CheckBox smallSizeCheckbox;
    private DetectKeyboardRelativeLayout keyboardLayout;
    private View startItem;
    private View endItem;
    private TextView frameNameView;
    /**
     * Built lazily on the first frame-row click and dismissed in onDestroyView.
     */
    protected OptionPicker framePicker;
    /**
     * One picker serves both the start and end rows; the row id stored as its R.id.key tag tells
     * onConfirm which one to update.
     */
    private DateHourPicker datePicker;
    private View personSortItem;

    /**
     * The extra keys "data" and "datas" match the SimpleAutowire keys on the two fields; the
     * caller receives the edited app in onActivityResult under reqCode.
     */
    public static void start(Fragment fragment, int reqCode,
                             VScreenCategorySetsResp.SchoolScreenApp schoolScreenApp,
                             ArrayList<VScreenCategorySetsResp.DefaultPeriod> defaultPeriods) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VScreenAppSettingsFragment.class);
        intent.putExtra("data", schoolScreenApp);
        intent.putExtra("datas", defaultPeriods);
        fragment.startActivityForResult(intent, reqCode);
    }

    @Override
    public boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.main_left_menu_act_setting);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        findClickableBarText(R.id.item_app_name, R.string.smart_terminal_vscreen_system_name).
                setText(StringUtil.nullToEmpty(mSchoolScreenApp.getAppName()));

        customerNameEdit = (EditText) findClickableBarText(R.id.item_customer_name, R.string.smart_terminal_vscreen_customer_name);
        customerNameEdit.setHint(R.string.hint_optional);
        customerNameEdit.setText(StringUtil.nullToEmpty(mSchoolScreenApp.getNickname()));

        frameNameView = findClickableBarText(R.id.item_frame_name, R.string.smart_terminal_vscreen_frame);
        frameNameView.setText(StringUtil.nullToEmpty(mSchoolScreenApp.getFrame()));

        View topDisplayView = findBarView(R.id.item_top_display, R.string.smart_terminal_vscreen_top_display);
        CheckBox isWorkOnCheckBox = (CheckBox) topDisplayView.findViewById(R.id.chk_is_work_on);
        ViewUtil.bindToggle(topDisplayView, isWorkOnCheckBox);

        periodsItem = findViewInRoot(R.id.item_top_periods);
        startItem = findViewInRoot(R.id.item_top_start);
        endItem = findViewInRoot(R.id.item_top_end);
        periodsItem.setOnClickListener(this);
        startItem.setOnClickListener(this);
        startItem.setOnClickListener(this);
        periodsText = findClickableBarText(R.id.item_top_periods, R.string.smart_terminal_vscreen_top_periods);
        startText = findClickableBarText(R.id.item_top_start, R.string.smart_terminal_vscreen_top_start);
        endText = findClickableBarText(R.id.item_top_end, R.string.smart_terminal_vscreen_top_end);

        // The top-display box is checked only when the time set has days and status "1"; for
        // example, status "1" with an empty day list leaves it unchecked and hides the three time
        // rows.
        VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet = mSchoolScreenApp.getTimeSet();
        if (timeSet != null) {
            boolean hasDays = Utility.isNotEmpty(timeSet.getDays());
            isWorkOnCheckBox.setChecked(hasDays && "1".equals(timeSet.getStatus()));
            if (hasDays) {
                String days = Utility.joinIntegers(timeSet.getDays());
                periodsText.setText(days);
            }
            startText.setText(StringUtil.nullToEmpty(timeSet.getStartTime()));
            endText.setText(StringUtil.nullToEmpty(timeSet.getEndTime()));
        }

        // Visibility is applied here, and the listener is attached only afterwards, so filling in
        // the saved state does not run onCheckedChanged or rewrite the TimeSet status.
        boolean isWorkOn = isWorkOnCheckBox.isChecked();
        ViewUtil.updateVisibility(periodsItem, isWorkOn);
        ViewUtil.updateVisibility(startItem, isWorkOn);
        ViewUtil.updateVisibility(endItem, isWorkOn);

        isWorkOnCheckBox.setOnCheckedChangeListener(this);


        datePicker = (DateHourPicker) findViewInRoot(R.id.date_hour_picker);
        datePicker.setDayEnabled(false);
        datePicker.setPickerEventListener(this);

        bigSizeCheckbox = (CheckBox) findViewInRoot(R.id.metroBigSizeCheckbox);
        mediumSizeCheckbox = (CheckBox) findViewInRoot(R.id.metroMediumSizeCheckbox);
        smallSizeCheckbox = (CheckBox) findViewInRoot(R.id.metroSmallSizeCheckbox);

        // The saved size is matched against the tag of a child view of item_metro_size; a size
        // with no matching tag leaves all three boxes unchecked.
        String metroSize = mSchoolScreenApp.getMetroSize();
        if (StringUtil.isNotBlank(metroSize)) {
            View itemView = view.findViewById(R.id.item_metro_size);
            View sizeCheckBox = itemView.findViewWithTag(metroSize);
            if (sizeCheckBox != null) {
                ((Checkable) sizeCheckBox).setChecked(true);
            }
        }

        // Listeners are attached after the preselection so that the initial check does not trigger
        // resetOtherCheckBoxes.
        bigSizeCheckbox.setOnCheckedChangeListener(this);
        mediumSizeCheckbox.setOnCheckedChangeListener(this);
        smallSizeCheckbox.setOnCheckedChangeListener(this);


        // The keyboard callback lets onKeyboardShown hide the hour picker.
        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        keyboardLayout.setCallback(this);

        // The sort row is bound here, but its visibility is decided in onActivityCreated.
        personSortItem = view.findViewById(R.id.person_sort_item);
        UIAction.bindRightAlignedItem(view, R.id.person_sort_item, R.string.person_status_sort);
        personSortItem.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onRightImageClicked needs this instance, so submitting relies on onActivityCreated
        // having run.
        requestService = new TerminalRequests(getAppContext());
        ensureHandler();

        // The person-sort row is visible only for app type "9017"; a null app or any other type
        // hides it.
        if (mSchoolScreenApp != null && "9017".equals(mSchoolScreenApp.getAppType())) {
            personSortItem.setVisibility(View.VISIBLE);
        } else {
            personSortItem.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go straight to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // 750 is the code onClick passes to the periods screen; the returned TimeSet replaces
            // the app's time set, and the row shows the day count, for example 3 days gives
            // item_fmt formatted with 3, while 0 days leaves the old text.
            case 750: {
                if (data != null) {
                    VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet =
                            (VScreenCategorySetsResp.SchoolScreenApp.TimeSet) data.getSerializableExtra("data");
                    mSchoolScreenApp.setTimeset(timeSet);
                    int size = timeSet.getDays().size();
                    if (size > 0) {
                        periodsText.setText(AppResources.getFormattedString(R.string.item_fmt, size));
                    }
                }
            }

            break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // chk_is_work_on is the top-display toggle; every other checkbox that reports here is one
        // of the three size boxes.
        int id = buttonView.getId();
        if (id == R.id.chk_is_work_on) {
            ViewUtil.updateVisibility(periodsItem, isChecked);
            ViewUtil.updateVisibility(startItem, isChecked);
            ViewUtil.updateVisibility(endItem, isChecked);

            // If the app has no TimeSet, one is created just to carry the status "1" or "d"; the
            // timesets list is created holding that set only when it is still null, and an
            // existing list is left as it is.
            VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet = mSchoolScreenApp.getTimeSet();
            if (timeSet != null) {
                timeSet.setStatus(isChecked ? "1" : "d");
            } else {
                timeSet = new VScreenCategorySetsResp.SchoolScreenApp.TimeSet();
                mSchoolScreenApp.setTimeset(timeSet);
                timeSet.setStatus(isChecked ? "1" : "d");
            }
            if (mSchoolScreenApp.timesets == null) {
                mSchoolScreenApp.timesets = new ArrayList<>();
                mSchoolScreenApp.timesets.add(timeSet);
            }

        } else {
            // Any change to a size box, checked or unchecked, clears the other two.
            resetOtherCheckBoxes(buttonView);
        }
    }

    /**
     * Makes the three size boxes act like a radio group. Each other box has its listener detached
     * around setChecked(false), so that unchecking does not call back into onCheckedChanged and
     * recurse. The box that changed is never touched, so unchecking it leaves no size selected.
     */
    private void resetOtherCheckBoxes(CompoundButton buttonView) {
        if (buttonView != bigSizeCheckbox) {
            bigSizeCheckbox.setOnCheckedChangeListener(null);
            bigSizeCheckbox.setChecked(false);
            bigSizeCheckbox.setOnCheckedChangeListener(this);
        }

        if (buttonView != mediumSizeCheckbox) {
            mediumSizeCheckbox.setOnCheckedChangeListener(null);
            mediumSizeCheckbox.setChecked(false);
            mediumSizeCheckbox.setOnCheckedChangeListener(this);
        }

        if (buttonView != smallSizeCheckbox) {
            smallSizeCheckbox.setOnCheckedChangeListener(null);
            smallSizeCheckbox.setChecked(false);
            smallSizeCheckbox.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_frame_name) {
            // The options are built once: 1 to 30, each labelled with text_frame and carrying the
            // integer itself as its value.
            if (framePicker == null) {
                framePicker = new OptionPicker(getActivity());
                framePicker.setOnOptionSelectedListener(this);

                for (int i = 1; i <= 30; i++) {
                    framePicker.addOption(i, AppResources.getFormattedString(R.string.text_frame, i), i);
                }
            }
            // The guard keeps a second tap from calling show on a picker that is already open.
            if (!framePicker.isShowing()) {
                framePicker.show();
            }

        } else if (id == R.id.item_top_periods) {
            // 选择时间段. 默认和选中的时间段
            VScreenAppPeriodsSettingsFragment.start(this, mDefaultPeriods, mSchoolScreenApp, 750);
        } else if (id == R.id.item_top_start) {

            // Shows the stored start time, then opens the picker at the current time rather than
            // the stored one.
            VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet = mSchoolScreenApp.getTimeSet();
            if (timeSet != null) {
                startText.setText(timeSet.getStartTime());
            }
            datePicker.setDate(new Date());
            datePicker.show();
            // The tag records that the start row opened the picker, for onConfirm to read.
            datePicker.setTag(R.id.key, id);
        } else if (id == R.id.item_top_end) {
            VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet = mSchoolScreenApp.getTimeSet();
            if (timeSet != null) {
                endText.setText(timeSet.getEndTime());
            }
            datePicker.setDate(new Date());
            datePicker.show();
            datePicker.setTag(R.id.key, id);
        } else if (id == R.id.person_sort_item) {

            // The sort screen gets the app being edited, and no result is expected back.
            Intent personSortIntent = PersonStatusSortFragment.newIntent(getActivity(),
                    mSchoolScreenApp);
            startActivity(personSortIntent);

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // The value is one of the Integers 1 to 30 added in onClick.
        Integer frame = (Integer) item.getValue();
        mSchoolScreenApp.setFrame(frame);
        frameNameView.setText(StringUtil.nullToEmpty(frame));
    }

    @Override
    public void onConfirm() {
        // This reads the row id that onClick stored when it opened the picker; any id other than
        // item_top_start is treated as the end row.
        int key = (int) datePicker.getTag(R.id.key);

        // The picked time is written to the row text, and to the TimeSet only if one exists;
        // without one, the time is shown but not kept for submission.
        String text = TimeFormatUtil.formatHourMinute(
                getActivity(), datePicker.getDate());

        if (key == R.id.item_top_start) {
            UIAction.setValueText(startItem, text);
            VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet = mSchoolScreenApp.getTimeSet();
            if (timeSet != null) {
                timeSet.setStartTime(text);
            }
        } else {
            UIAction.setValueText(endItem, text);
            VScreenCategorySetsResp.SchoolScreenApp.TimeSet timeSet = mSchoolScreenApp.getTimeSet();
            if (timeSet != null) {
                timeSet.setEndTime(text);
            }
        }
        dismissPicker();
    }

    @Override
    public void onKeyboardShown(int what) {
        // Hides the hour picker when the soft keyboard appears, so the two do not compete for the
        // screen.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);

        // The base handler runs first, and then the loading indicator stays up until onResponse
        // dismisses it.
        showLoadingRes(R.string.submitting_data);
        VScreenCategorySetsResp data = new VScreenCategorySetsResp();
        mSchoolScreenApp.setNickname(StringUtil.nullToEmpty(customerNameEdit.getText().toString()));

        // The size comes from the tag of the first checked box, in big, medium, small order; if
        // none is checked, the previously stored metro size is submitted unchanged.
        if (bigSizeCheckbox.isChecked()) {
            String metroSize = (String) bigSizeCheckbox.getTag();
            mSchoolScreenApp.setMetroSize(metroSize);
        } else if (mediumSizeCheckbox.isChecked()) {
            String metroSize = (String) mediumSizeCheckbox.getTag();
            mSchoolScreenApp.setMetroSize(metroSize);
        } else if (smallSizeCheckbox.isChecked()) {
            String metroSize = (String) smallSizeCheckbox.getTag();
            mSchoolScreenApp.setMetroSize(metroSize);
        }

        // Only this one app is sent, wrapped in a fresh list.
        ArrayList<VScreenCategorySetsResp.SchoolScreenApp> schoolScreenApps = new ArrayList<>();
        schoolScreenApps.add(mSchoolScreenApp);
        data.setSchoolScreenApps(schoolScreenApps);

        requestService.modifyVScreenApp(data, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // A response that arrives after the fragment is detached is ignored, so no views or
        // results are touched.
        if (!isAdded()) {
            return;
        }
        int reqId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        // Code 1 counts as success. For request 17160 the first returned app goes back to the
        // caller under "data"; an empty list dismisses the progress but keeps the screen open.
        // Other request ids go to the base class, and failures show the response message.
        if (resp != null && resp.getCode() == 1) {

            if (reqId == 17160) {
                dismissProgress();
                VScreenCategorySetsResp resp1 = (VScreenCategorySetsResp) resp;
                ArrayList<VScreenCategorySetsResp.SchoolScreenApp> apps = resp1.getSchoolScreenApps();
                if (Utility.isNotEmpty(apps)) {
                    Intent intent = new Intent();
                    intent.putExtra("data", apps.get(0));
                    setResultAndFinish(intent);
                }
            } else {
                super.onResponse(response);
            }
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    protected int popFragment() {
        // Supplies the layout resource for this screen.
        return R.layout.fragment_vscreen_app_settings;
    }

    @Override
    public void onLayoutChanged(boolean isVerticalList, int what, int viewBottom, int position, int offset) {

    }

    @Override
    public boolean onKeyboardHidden(int keyCode) {
        return false;
    }

    @Override
    public void onCancel() {
        // Cancelling the hour picker just hides it and leaves the row text and TimeSet unchanged.
        dismissPicker();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lazily created frame picker is dismissed together with the view.
        if(framePicker != null){
            framePicker.dismiss();
        }
    }


    /**
     * Hides the picker only when it is present and showing, so it is safe to call from both
     * onConfirm and onCancel.
     */
    private void dismissPicker() {
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.hide();
        }
    }
}
