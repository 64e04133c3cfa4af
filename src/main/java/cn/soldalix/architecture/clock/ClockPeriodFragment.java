/*
 * Collects clock-in period settings — a day count, a reminder time and a set of weekdays — and
 * returns them as ActivityData JSON. onCreate preloads an earlier selection from the "json_string"
 * argument, onViewCreated binds the inputs and the hour picker, and onActivityCreated fills the
 * fields and requests the weekday categories. loadCategories builds one checkbox row per category
 * behind a synthetic "every day" row, and onCheckedChanged with setCategoryChecked keeps the
 * checkboxes and selectedWeekValues in step. onRightImageClicked validates the form and finishes
 * with the result.
 */
package cn.soldalix.architecture.clock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FragmentName("SelectClockPeriodFragment")
public class ClockPeriodFragment extends TitleBarFragment
        implements PickerBase.PickerListener, CompoundButton.OnCheckedChangeListener, KeyboardCallback {
    private EditText dayCountInput;
    private TextView remindTimeView;
    private LinearLayout weekContainer;
    private DateHourPicker datePicker;
    private List<CategoryResp.Category> categories;
    /**
     * Reminder time as formatted by onConfirm, or the earlier value from the argument; may stay
     * null.
     */
    private String selectedDate;
    /**
     * Earlier day count from the argument; onActivityCreated falls back to "21" when it is empty.
     */
    private String defaultDayCount;
    /**
     * Category values of checked rows, including "-1" while the every-day row is checked.
     */
    private Set<String> selectedWeekValues = new HashSet<>();
    private DetectKeyboardRelativeLayout keyboardLayout;
    private ActivityData punchInfo;

    public static final Intent newIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, ClockPeriodFragment.class);
    }


    /**
     * Returns false only for a null response or a code other than 1; an empty category list
     * returns true with no rows added.
     */
    private boolean loadCategories(CategoryResp resp) {
        if (null == resp || resp.getCode() != 1) {
            return false;
        }
        ArrayList<CategoryResp.Category> temp = resp.getCategories();
        if (temp != null && !temp.isEmpty()) {
            categories = temp;
            // The synthetic every-day row goes in at index 0, so category index i matches child i
            // of weekContainer while the container holds only these rows; setCategoryChecked and
            // onCheckedChanged rely on that match.
            CategoryResp.Category everyDay = new CategoryResp.Category();
            everyDay.setName("每天");
            everyDay.setValue("-1");
            categories.add(0, everyDay);
            for (CategoryResp.Category category : categories) {
                View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_with_check, weekContainer, false);
                TextView key = itemView.findViewById(R.id.key);
                key.setText(category.getName());
                CheckBox cb = itemView.findViewById(R.id.checkbox);
                cb.setClickable(true);
                // The initial state is set before the listener is attached, so restoring a saved
                // selection does not trigger onCheckedChanged.
                cb.setChecked(selectedWeekValues.contains(category.getValue()));
                cb.setOnCheckedChangeListener(this);
                cb.setTag(category);
                itemView.setTag(category);
                weekContainer.addView(itemView);

            }
            // 默认选中第一个
            if (Utility.isEmpty(selectedWeekValues)) {
                View view = weekContainer.getChildAt(0);
                CheckBox cb = view.findViewById(R.id.checkbox);
                cb.setChecked(true);
            }

        }
        return true;
    }

    @Override
    public void onConfirm() {
        Date d = datePicker.getDate();
        // Only hour and minute are kept, matching setDayEnabled(false) on the picker.
        selectedDate = TimeFormatUtil.formatHourMinute(getActivity(), d);
        remindTimeView.setText(selectedDate);
        datePicker.dismiss();
    }

    /**
     * True while this class changes checkboxes itself, so the listener calls those changes fire
     * return early instead of recursing.
     */
    boolean isSyncingChecks;

    /**
     * 设置记录的选中
     */
    public void setCategoryChecked(int categoryIndex, CategoryResp.Category category, boolean checked) {
        // The set is updated here because onCheckedChanged ignores the change while
        // isSyncingChecks is set; setChecked fires the listener only when the state actually
        // changes.
        Set<String> set = (selectedWeekValues);
        String value = category.getValue();
        if (checked) {
            set.add(value);
        } else {
            set.remove(value);
        }
        View view = weekContainer.getChildAt(categoryIndex);
        CheckBox cb = view.findViewById(R.id.checkbox);
        cb.setChecked(checked);
    }

    @Override
    public void onLayoutChanged(boolean hasTime, int year, int month, int day, int hourOfDay) {

    }

    @Override
    public boolean onKeyboardHidden(int method) {
        return false;
    }

    @Override
    public void onKeyboardShown(int state) {
        // Hides the picker when the keyboard appears so the two are not open together.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Request id 1280 is the category list; other responses go to the base class.
        if (response.getRequestInfo().getRequestId() != 1280) {
            super.handleResponse(response);
        } else {
            Object object = response.getData();
            // 把请求结果转换为实体类
            CategoryResp categoryResp = (CategoryResp) object;
            if (null != categoryResp && categoryResp.getCode() == 1) {
                loadCategories(categoryResp);
            } else {
                // A failed category response shows its message and leaves categories empty, so
                // confirming keeps showing the loading toast.
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        super.onRightImageClicked(v, position);
        // Confirming before the category rows exist only shows a loading message.
        if (Utility.isEmpty((Collection<?>) categories)) {
            showShortToast(getString(R.string.loading_data));
            return;
        }
        Intent intent = new Intent();
        ActivityData data = new ActivityData();
        // The reminder time is not checked here and may be null when neither the argument nor the
        // picker set one.
        data.setNotifyTime(selectedDate);
        String dayCountStr = dayCountInput.getText().toString();
        if (StringUtils.isNotEmpty(dayCountStr)) {
            int count;
            try {
                // Non-numeric text counts as 0 and so fails the 7 to 90 range check; "21" passes
                // and is stored as typed, while "100" or "abc" shows the wrongful toast.
                count = Integer.valueOf(dayCountStr);
            } catch (NumberFormatException e) {
                count = 0;
            }
            if (!(count >= 7 && count <= 90)) {
                showShortToast(R.string.input_clock_day_count_wrongful);
                return;
            }
            data.setCount(dayCountStr);
        } else {
            showShortToast(R.string.input_clock_day_count_empty);
            return;
        }
        if (Utility.isEmpty(selectedWeekValues)) {
            showShortToast(R.string.select_clock_week_empty);
            return;
        }
        ArrayList<CategoryResp.Category> checked = new ArrayList<>();
        StringBuilder checkedNames = new StringBuilder();
        for (CategoryResp.Category category : categories) {
            // The every-day marker is left out, so only real categories are returned, in the order
            // of the categories list rather than the order they were ticked.
            if (selectedWeekValues.contains(category.getValue()) && !"-1".equals(category.getValue())) {
                checked.add(new CategoryResp.Category(category));
                checkedNames.append(category.getName() + ",");
            }
        }
        // Catches a selection that holds nothing but the every-day value.
        if (checked.isEmpty()) {
            showShortToast(R.string.select_clock_week_empty);
            return;
        }
        data.punchCategorys = checked;
        intent.putExtra("json_string", data.toJson());
        // Names are joined with commas and the trailing comma dropped, so "A,B," becomes "A,B";
        // checked is non-empty here, so the builder has at least one name.
        intent.putExtra("title", checkedNames.substring(0, checkedNames.length() - 1));
        setResultAndFinish(intent);

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        remindTimeView.setText(StringUtils.nullToEmpty(selectedDate));
        dayCountInput.setText(StringUtils.defaultIfEmpty(defaultDayCount, "21"));
        // Moves the cursor to the end of the prefilled count.
        dayCountInput.setSelection(dayCountInput.getText().toString().length());
        // The progress indicator covers the category request, whose reply comes back through
        // handleResponse.
        showProgress();
        new CategoryRequestManager(getAppContext()).getCategoryNewListByVersion(getCurrentUserId(), 0L, "198", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCancel() {
        datePicker.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the category attached in loadCategories.
        CategoryResp.Category category = (CategoryResp.Category) buttonView.getTag();

        if (isSyncingChecks) {
            return;
        }
        Set<String> set = (selectedWeekValues);
        String value = category.getValue();
        if (isChecked) {
            set.add(value);
        } else {
            set.remove(value);
        }

        // Toggling every day copies its state to rows 1 and up; toggling any other row clears
        // every day, whether that row was checked or unchecked. With all rows checked, unchecking
        // one weekday removes it and "-1" while the other weekdays stay checked.
        boolean isSelectAll = "-1".equals(category.getValue());
        // Set before the updates so the setChecked calls below return early instead of re-entering
        // this logic.
        isSyncingChecks = true;
        if (isSelectAll) {
            // 选中每天选中剩下的
            for (int index = 1; index < categories.size(); index++) {
                setCategoryChecked(index, categories.get(index), isChecked);
            }
        } else {
            // 取消每一天
            setCategoryChecked(0, categories.get(0), false);
        }

        isSyncingChecks = false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.remind_time) {
            // Shows the hour picker; onConfirm or onCancel dismisses it.
            datePicker.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String json_string = getArguments().getString("json_string");
        if (StringUtils.isNotEmpty(json_string)) {
            // The parsed categories preload selectedWeekValues, which loadCategories later uses to
            // pre-check rows.
            punchInfo = ActivityData.parse(json_string);
            if (punchInfo.punchCategorys != null) {
                for (CategoryResp.Category category : punchInfo.punchCategorys) {
                    selectedWeekValues.add(category.getValue());
                }
            }
            selectedDate = punchInfo.getNotifyTime();
            defaultDayCount = punchInfo.getCount();
        }

    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dayCountInput = (EditText) setupTextView(R.id.clock_period, R.string.clock_period, true);
        dayCountInput.setHint(R.string.clock_period_hint);
        dayCountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        remindTimeView = UIAction.bindRequiredValueItem(view, R.id.remind_time, R.string.remind_time, this, true);
        weekContainer = (LinearLayout) findViewInRoot(R.id.week_root);
        datePicker = (DateHourPicker) findViewInRoot(R.id.date_picker);
        datePicker.setDayEnabled(false);
        datePicker.setPickerEventListener(this);
        // Keeps the keyboard hidden when the screen opens and resizes the window when it appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        setTitleText(R.string.publish_class_time);
        keyboardLayout = view.findViewById(R.id.window);
        // Keyboard changes come back to onKeyboardShown and onKeyboardHidden.
        keyboardLayout.setCallback(this);
    }

    @Override
    protected int popFragment() {
        return R.layout.select_clock_perior;
    }

}
