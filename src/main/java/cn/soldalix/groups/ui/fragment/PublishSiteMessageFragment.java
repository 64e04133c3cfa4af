/*
 * Form for publishing a site message with a title, a body, exactly one allowed image and an end
 * time. Input limits are set when the view is created, and tapping the end-time row opens a
 * DateHourPicker. onConfirm accepts only a time that is not in the past and stores it as endDate.
 * buildMessage validates in a fixed order: title, end date, the base message, body text, and then
 * media after the title and end time are attached. It shows one toast and returns null at the
 * first failure.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Description:发布站内消息的界面
 */
@FragmentName("PublishSiteMessageFragment")
public class PublishSiteMessageFragment extends TemplateFragment implements PickerBase.PickerEventListener {

    private EditText titleEdit;
    private TextView endTimeText;
    /**
     * Stays null until a picker confirmation passes the not-in-the-past check, and buildMessage
     * refuses to build while it is null.
     */
    private Date endDate;
    private DateHourPicker datePicker;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_site_message;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) view.findViewById(R.id.site_title);
        // The title is capped by a ByteLengthFilter of 40, and the body by one of 400.
        titleEdit.setFilters(new InputFilter[]{new Utility.ByteLengthFilter(getActivity(), 40)});
        getEditor().setFilters(new InputFilter[]{new Utility.ByteLengthFilter(getActivity(), 400)});
        View endTimeItem = view.findViewById(R.id.end_time_item);
        endTimeItem.setOnClickListener(this);
        endTimeText = (TextView) endTimeItem.findViewById(R.id.value);
        UIAction.setKeyTextRes(endTimeItem, R.string.meeting_end_time);
        UIAction.setValueHintRes(endTimeItem, R.string.hint_should);
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        datePicker.setHourEnabled(true);
        // The picker starts at the current date and time, with hours selectable.
        datePicker.setDate(new Date());
        // Mentions, faces, tags, recordings, files and the visible-range control are hidden on
        // this form.
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.end_time_item: {
                if (datePicker != null) {
                    datePicker.show();
                }
            }
            // Returning here keeps the end-time tap from reaching the base onClick; every other
            // view id falls through to it.
            return;
        }
        super.onClick(v);
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_site_title;
    }

    @Override
    protected int getMaxImageCount() {
        // At most one image can be attached, and buildMessage requires at least one, so exactly
        // one is needed.
        return 1;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_site_content_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_site_content_hint;
    }

    @Override
    protected void restoreMessage(@NonNull Message message) {
        // Also refills the title, so titleEdit must already exist, which means this runs only
        // after onViewCreated.
        super.restoreMessage(message);
        String title = message.getTitle();
        titleEdit.setText(StringUtils.nullToEmpty(title));
    }

    @Override
    public void onKeyboardShown(int hh) {
        super.onKeyboardShown(hh);
        // Hides the picker when the keyboard appears, so the two are not shown together.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected Message buildMessage(boolean addPublishBtn) {
        // The title is trimmed, so a title of only spaces counts as empty.
        String title = titleEdit.getText().toString().trim();
        if (StringUtils.isEmpty(title)) {
            showShortToast(R.string.publish_site_title_toast);
            return null;
        }

        if (endDate == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_site_end_date));
            return null;
        }
        Message message = super.buildMessage(addPublishBtn);
        if (message == null) {
            return null;
        }
        // The body is checked only after the base message is built, and the hint text doubles as
        // the error toast.
        if (StringUtils.isEmpty(message.getContent())) {
            showShortToast(getHintRes());
            return null;
        }
        message.setTitle(title);
        List<MsgTime> times = new ArrayList<MsgTime>(1);
        MsgTime endTime = new MsgTime();
        endTime.setType("end");
        // The end time is sent as GMT date-time text, while the row shows a relative format set in
        // onConfirm.
        endTime.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endDate));
        times.add(endTime);
        message.setTimes(times);
        List<Media> medias = message.getMedias();
        // Checked last, so a message with a title, end time and text but no image is still
        // rejected with its own toast.
        if (medias == null || medias.isEmpty()) {
            showShortToast(R.string.publish_site_media_empty);
            return null;
        }

        return message;
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onConfirm() {
        if (datePicker == null) {
            return;
        }
        Date date = datePicker.getDate();
        // Compared with the time of confirmation. Picking an hour earlier today shows a toast,
        // keeps the picker open and leaves endDate unchanged.
        if (date.before(new Date())) {
            showShortToast(R.string.site_end_before_now_toast);
            return;
        }
        endDate = date;
        datePicker.dismiss();
        endTimeText.setText(TimeFormatUtil.formatRelativeDate(getActivity(), date.getTime()));
    }
}
