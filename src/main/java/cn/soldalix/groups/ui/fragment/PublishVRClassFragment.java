/*
 * Collects the fields for publishing a VR class: a name, a course chosen in a separate lesson
 * picker activity, a form (record only, or live and record), and a start time that is shown and
 * required only for live and record. Click handlers open the lesson picker, an OptionPicker and an
 * inline DateHourPicker, and their callbacks store the choice in fields and write it into the
 * row's value view. buildMessage then checks those fields, asks the base class for a Message and
 * adds the title, category, optional start time and a JSON body carrying the form type.
 * onActivityCreated sets the default form after onViewCreated has bound the views.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * VR课程
 */
@FragmentName("PublishVRClassFragment")
public class PublishVRClassFragment extends BaseContentFragment implements PickerBase.PickerEventListener,
        OptionPicker.OnOptionSelectedListener{

    /**
     * Read from the fragment arguments in onCreate and passed to the lesson picker; both stay null
     * when no arguments are given.
     */
    private String groupNumber;
    private EditText nameEdit;
    //课程
    private CategoryResp.Category course;
    /**
     * Value view inside the course row; it shows the picked course name.
     */
    private TextView courseView;
    //开始时间
    private Date startTime;
    private TextView startTimeView;
    /**
     * Inline picker bound in onViewCreated; this fragment receives its confirm and cancel
     * callbacks.
     */
    private DateHourPicker datePicker;
    //形式
    private TextView form;

    /**
     * Created on the first click on the form row and reused after that; onDestroyView dismisses it
     * and clears it, so the next view builds a new one.
     */
    private OptionPicker formDialog;
    /**
     * Hidden by default and shown only while formType is "2".
     */
    private View startTimeLayout;

    /**
     * Set to now the first time the time picker opens with no start time chosen. Later opens with
     * no start time leave the picker on the date it last showed.
     */
    private Date defaultStartTime;

    private String groupName;

    /**
     * "1" for the record-only option and "2" for live and record. It is written into the message
     * JSON and decides whether a start time is required.
     */
    private String formType;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_vr_class;
    }

    /**
     * Hides the date picker. It runs on confirm and cancel, and before the course or form pickers
     * open so only one picker is visible.
     */
    private void clearGridDeleteMode() {
        datePicker.hide();
    }

    @Override
    public void onConfirm() {
        // A time in the past shows a toast and returns without hiding the picker, so the user can
        // adjust it. A valid time is stored and shown in relative form.
        Date time = datePicker.getDate();
        if (time.before(new Date())) {
            showShortToast(R.string.meeting_start_before_now_toast);
            return;
        }
        this.startTime = time;
        startTimeView.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), time.getTime()));
        clearGridDeleteMode();
    }

    @Override
    public boolean isPanelVisible() {
        return true;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // Closes the inline picker so it does not sit under the keyboard.
        datePicker.close();
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    public boolean onMenuItemSelected(int itemId) {
        return false;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_vr_class_hint_desc;
    }

    /**
     * Checks run in this order: name, course, then start time for form "2" only. The first failure
     * shows a toast and returns null, which stops publishing. For example, form "1" with no start
     * time passes. The start time is checked against now again because time can pass between
     * picking and publishing.
     */
    @Override
    protected Message buildMessage(boolean toServer) {
        String name = nameEdit.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {//班级活动名称不能为空
            showLongToast(R.string.publish_vr_class_err_empty_name);
            return null;
        }
        if (course == null || course.getId() == null) {//课程不能为空
            showLongToast(R.string.publish_vr_class_err_empty_course);
            return null;
        }
        if ("2".equals(formType)) {
            if (startTime == null) {//开始时间不能为空
                showLongToast(R.string.publish_vr_class_err_empty_start_time);
                return null;
            }

            if (startTime.before(new Date())) {
                showLongToast(R.string.meeting_start_before_now_toast);
                return null;
            }
        }


        // The base class can also reject the input; its null is passed on unchanged.
        Message message = super.buildMessage(toServer);
        if (message == null) {
            return null;
        }
        message.setTitle(name);
        if (course != null && course.getId() != null) {
            message.setCategoryId(course.getId());
            message.setCategoryName(course.getName());
        }
        //开始时间
        if ("2".equals(formType)) {//直播录制
            // For live and record the message gets a single time entry of type "start", formatted
            // as GMT.
            MsgTime std = new MsgTime();
            std.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startTime));
            std.setType("start");
            List<MsgTime> times = new ArrayList<MsgTime>(1);
            times.add(std);
            message.setTimes(times);
        }
        // Only the form type goes into the JSON body.
        ActivityData activityData = new ActivityData();
        activityData.setType(formType);
        message.setMsgJson(activityData.toJson());
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Matches the hidden start time row set in onViewCreated.
        form.setText(R.string.publish_vr_class_form_record);
        formType = "1";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is detached are dropped, because the views may no
        // longer exist.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 4101 is the request code used by the course row click. The "text" extra holds a
                // Category as JSON; an empty extra or one that fails to parse keeps the previous
                // course.
                case 4101: {
                    if (data != null && data.hasExtra("text")) {
                        String value = data.getStringExtra("text");
                        if (!StringUtils.isEmpty(value)) {
                            CategoryResp.Category value1 = CategoryResp.Category.fromJson(value);
                            if (value1 != null) {
                                course = value1;
                                courseView.setText(StringUtils.nullToEmpty(value1.getName()));
                            }
                        }
                    }
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else {
            // Cancelled or failed results go to the base class with their request code.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCancel() {
        clearGridDeleteMode();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.course: {
                clearGridDeleteMode();
                // The group number and name come from the arguments; "1077" and "" are passed
                // through unchanged.
                Intent lessonIntent = NormalActivity.buildLessonPickerIntent(getActivity(), groupNumber, groupName, "1077", "");
                startActivityForResult(lessonIntent, 4101);
                break;
            }
            case R.id.start_time: {
                // A second tap while the picker is open does nothing.
                if (datePicker.isShowing()) {
                    return;
                }
                // The picker starts on the chosen start time if there is one. Otherwise it starts
                // on now, but only the first time.
                if (startTime != null) {
                    datePicker.setDate(startTime);
                } else if (defaultStartTime == null) {
                    defaultStartTime = new Date();
                    datePicker.setDate(defaultStartTime);
                }
                datePicker.setTitleText(getString(R.string.publish_vr_class_start_time));
                datePicker.show();

                break;
            }
            case R.id.form: {
                hideKeyboard();
                clearGridDeleteMode();
                if (formDialog == null) {
                    formDialog = new OptionPicker(getActivity());
                    formDialog.setOnOptionSelectedListener(this);
                    formDialog.addOption(0, R.string.publish_vr_class_form_record);
                    formDialog.addOption(1, R.string.publish_vr_class_form_live_and_record);
                }
                formDialog.show();
                break;
            }
            default: {
                super.onClick(v);
                break;
            }
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem selectedOption) {
        // Results from other pickers are ignored. Option 0 maps to formType "1" and hides the
        // start time; option 1 maps to "2" and shows it. A start time picked earlier is kept when
        // switching back, but buildMessage uses it only for "2".
        if (formDialog == picker){
            form.setText(selectedOption.getName());
            switch (selectedOption.getId()){
                case 0:
                    formType = "1";
                    startTimeLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    formType = "2";
                    startTimeLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (null != arguments) {
            groupNumber = arguments.getString("group_number");
            groupName = arguments.getString("group_name");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (formDialog != null){
            formDialog.dismiss();
            formDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.publish_vr_class_title);

        nameEdit = (EditText) view.findViewById(R.id.name);
        nameEdit.setHint(R.string.publish_vr_class_hint_name);

        View course = view.findViewById(R.id.course);
        course.setOnClickListener(this);
        TextView key = (TextView) course.findViewById(R.id.key);
        key.setText(R.string.publish_vr_class_course);
        courseView = (TextView) course.findViewById(R.id.value);

        startTimeLayout = view.findViewById(R.id.start_time);
        startTimeLayout.setOnClickListener(this);
        TextView startTimeKey = (TextView) startTimeLayout.findViewById(R.id.key);
        startTimeKey.setText(R.string.publish_vr_class_start_time);
        startTimeView = (TextView) startTimeLayout.findViewById(R.id.value);

        View formLayout = view.findViewById(R.id.form);
        formLayout.setOnClickListener(this);
        TextView formKey = (TextView) formLayout.findViewById(R.id.key);
        formKey.setText(R.string.publish_vr_class_form);
        form = (TextView) formLayout.findViewById(R.id.value);

        // Hidden to match the default record-only form set in onActivityCreated.
        startTimeLayout.setVisibility(View.GONE);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);// 时间选择对话框的事件监听
        // Lets the picker choose the hour as well as the date.
        datePicker.setHourEnabled(true);
    }
}
