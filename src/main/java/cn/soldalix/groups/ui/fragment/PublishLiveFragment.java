/*
 * Lets the user publish a live post with a title and start and end times, on top of the content
 * editing shared through BaseContentFragment. Tapping either time row opens one shared
 * DateHourPicker, and pickingStart records which row it is editing. onConfirm checks the chosen
 * date against the other bound and the current time before storing it. buildMessage validates the
 * title and times, lets the base class build the message, then attaches a PeriodInfo JSON with
 * GMT-formatted times as its extension. restoreMessage reads that extension back into the title
 * and time fields.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PeriodInfo;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Date;

/**
 * 直播
 */
@FragmentName("PublishLiveFragment")
public class PublishLiveFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    private DateHourPicker datePicker;
    private EditText titleEdit;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Both times stay null until they are picked or restored, and buildMessage rejects a null time
     * only when checkContent is set.
     */
    private Date startTime;
    private Date endTime;
    /**
     * True while the picker edits the start time and false while it edits the end time. onConfirm
     * reads it to decide which field and check to apply.
     */
    private boolean pickingStart;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_live;
    }

    @Override
    protected int getDraftMode() {
        return 2;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_live_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.live_content_hint;
    }

    @Override
    protected boolean hasContent() {
        // Any one of the title, either time or the base content counts, so picking only a start
        // time already counts as content.
        return !StringUtils.isEmpty(titleEdit.getText().toString())
                || startTime != null
                || endTime != null
                || super.hasContent();
    }

    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        // A null date is ignored and the picker stays open.
        if (date == null) {
            return;
        }
        if (pickingStart) {
            // A start later than an existing end is rejected, as is a start in the past. For
            // example, with the end at 15:00, confirming 16:00 as the start shows a toast and
            // keeps the picker open.
            if (endTime != null && endTime.before(date)) {
                showShortToast(R.string.meeting_start_before_end_toast);
                return;
            } else if (date.before(new Date())) {
                showShortToast(R.string.meeting_start_before_now_toast);
                return;
            }
            datePicker.hide();
            startTime = date;
            startTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startTime.getTime()));
        } else {
            // Because before() is strict, an end equal to the start passes here, but buildMessage
            // rejects it later.
            if (startTime != null && date.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return;
            }
            datePicker.hide();
            endTime = date;
            endTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), endTime.getTime()));
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The picker is hidden whenever the soft keyboard appears.
        datePicker.hide();
    }

    @Override
    protected void restoreMessage(Message message) {
        super.restoreMessage(message);
        String exp = message.getExtension();
        // With no extension, or one that does not parse, only the base class's restore takes
        // effect.
        if (StringUtils.isEmpty(exp)) {
            return;
        }
        PeriodInfo info = PeriodInfo.parseJson(exp);
        if (info == null) {
            return;
        }
        String title = info.getName();
        if (title != null) {
            titleEdit.setText(title);
        }
        // The local endTime shadows the field, hence this.endTime below. A time that fails to
        // parse leaves the matching field as it was.
        Date beginTime = TimeFormatUtil.parseGmtTime(getActivity(), info.getBeginTime());
        Date endTime = TimeFormatUtil.parseGmtTime(getActivity(), info.getEndTime());
        if (beginTime != null) {
            this.startTime = beginTime;
            startTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startTime.getTime()));
        }
        if (endTime != null) {
            this.endTime = endTime;
            endTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), this.endTime.getTime()));
        }
    }

    @Override
    protected Message buildMessage(boolean checkContent) {
        String title = titleEdit.getText().toString();
        // When checkContent is false, missing values are allowed and are simply left out of the
        // PeriodInfo.
        if (checkContent) {
            if (StringUtils.isEmpty(title)) {
                showShortToast(R.string.live_name_empty_toast);
                return null;
            }
            if (startTime == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return null;
            }
            if (endTime == null) {
                showShortToast(R.string.meeting_end_time_toast);
                return null;
            }
            // The end must be strictly after the start, so equal times are rejected.
            if (startTime.equals(endTime) || endTime.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return null;
            }
        }

        // The base class can still reject the message by returning null.
        Message message = super.buildMessage(checkContent);
        if (message == null) {
            return null;
        }

        PeriodInfo info = new PeriodInfo();
        info.setName(title);
        if (startTime != null) {
            info.setBeginTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startTime));
        }
        if (endTime != null) {
            info.setEndTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endTime));
        }
        message.setExtension(info.toJson());
        return message;
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Date def;
        if (id == R.id.start_time_item) {
            pickingStart = true;
            // The start time defaults to now, or to the current start if one is set. The end time
            // needs a start first and defaults to the existing end, or else to the start.
            def = startTime == null ? new Date() : startTime;
            datePicker.setTitleText(getString(R.string.meeting_start_time));
        } else if (id == R.id.end_time_item) {
            pickingStart = false;
            if (startTime == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            def = endTime != null ? endTime : startTime;
            datePicker.setTitleText(getString(R.string.meeting_end_time));
        } else {
            // Other clicks go to the base class, which owns the remaining controls.
            super.onClick(v);
            return;
        }
        datePicker.setDate(def);
        datePicker.show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View dividerView = view.findViewById(R.id.input_line);
        UIAction.setBackgroundKeepPadding(dividerView, R.drawable.bg_input_line_divider);

        titleEdit = (EditText) view.findViewById(R.id.live_title);
        titleEdit.setHint(R.string.live_name_hint);

        View startTimeItem = view.findViewById(R.id.start_time_item);
        startTimeItem.setOnClickListener(this);
        UIAction.setKeyTextRes(startTimeItem, R.string.meeting_start_time);
        startTimeView = (TextView) startTimeItem.findViewById(R.id.value);
        UIAction.setValueHintRes(startTimeItem, R.string.hint_should);

        View endTimeItem = view.findViewById(R.id.end_time_item);
        endTimeItem.setOnClickListener(this);
        endTimeView = (TextView) endTimeItem.findViewById(R.id.value);
        UIAction.setKeyTextRes(endTimeItem, R.string.meeting_end_time);
        UIAction.setValueHintRes(endTimeItem, R.string.hint_should);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // Hours can be picked as well as the date.
        datePicker.setHourEnabled(true);

        // The image, record, file and apps entries are hidden for live posts.
        view.findViewById(R.id.pick_image).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }
}
