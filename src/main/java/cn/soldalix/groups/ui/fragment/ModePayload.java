/*
 * Publishes an event message: the user enters a title, picks a start date in a DateHourPicker,
 * writes the content and attaches one photo, while BaseContentFragment supplies the editor, media
 * handling and sending. The overrides give the base class its resources, message type and image
 * limit. onViewCreated wires the picker and hides the base toolbar buttons that are not used here.
 * Confirming in the picker stores selectedDate. buildMessage checks the title, the date, the base
 * message, the content and the photo in that order, then adds the title and a single "start" time.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布活动
 */
@FragmentName("PublishEventFragment")
public class ModePayload extends BaseContentFragment implements PickerBase.PickerListener {

    /**
     * Assigned in onViewCreated and read by hasContent and buildMessage, so those must not run
     * before the view exists.
     */
    private EditText titleEdit;
    private TextView startTimeView;
    private DateHourPicker datePicker;
    /**
     * Stays null until the user confirms in the picker. Setting the picker to today in
     * onViewCreated does not fill it, so publishing is refused until onConfirm has run.
     */
    private Date selectedDate;

    @Override
    protected boolean shouldSkipLocalCheck() {
        return false;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_event_content_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_event_content_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_event;
    }

    @Override
    protected int getMaxImageCount() {
        // The base class receives one as the image limit, and buildMessage separately requires at
        // least one media entry of type "photo".
        return 1;
    }

    @Override
    protected String getMessageType() {
        return "1157";
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_event_title;
    }

    @Override
    protected boolean hasContent() {
        // Any one of a trimmed title, a chosen date or the base content counts as unsaved input; a
        // title of only spaces does not count.
        return !StringUtils.isEmpty(titleEdit.getText().toString().trim())
                || selectedDate != null
                || super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    public void onConfirm() {
        // Guards against the callback arriving before onViewCreated has created the picker.
        if (datePicker == null) {
            return;
        }
        datePicker.dismiss();
        // The date is read after dismissing and becomes the value that buildMessage later sends.
        selectedDate = datePicker.getDate();
        startTimeView.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // Keeps the picker from staying open while the soft keyboard is up.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected Message buildMessage(boolean checkLocal) {
        // Each check shows one toast and returns null, so the user sees only the first problem
        // found.
        String title = titleEdit.getText().toString().trim();
        if (StringUtils.isEmpty(title)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.publish_event_title));
            return null;
        }

        if (selectedDate == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_event_date));
            return null;
        }

        // The base message is built only after the local title and date checks pass; a null from
        // the base means it has already rejected the input.
        Message message = super.buildMessage(checkLocal);
        if (message == null) {
            return null;
        }

        if (StringUtils.isEmpty(message.getContent())) {
            showShortToast(getEmptyContentErrorRes());
            return null;
        }

        List<Media> l = message.getMedias();
        if (l == null || l.isEmpty()) {
            showShortToast(R.string.publish_medias_empty_toast);
            return null;
        }

        // Only a media entry of type "photo" satisfies this; a list holding only other types gets
        // the same toast as an empty list.
        boolean emptyMedias = true;
        for(Media m : l) {
            if ("photo".equals(m.getType())) {
                emptyMedias = false;
                break;
            }
        }
        if (emptyMedias) {
            showShortToast(R.string.publish_medias_empty_toast);
            return null;
        }

        message.setTitle(title);
        // The times list holds exactly one entry of type "start", with the date formatted by
        // TimeFormatUtil as GMT.
        List<MsgTime> msgTimes = new ArrayList<>();
        MsgTime msgTime = new MsgTime();
        msgTime.setType("start");
        msgTime.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate));
        msgTimes.add(msgTime);
        message.setTimes(msgTimes);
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
        if (id == R.id.start_time_item) {
            // Opens the picker only when it is not already showing, so repeated taps have no
            // effect.
            if (datePicker != null && !datePicker.isShowing()) {
                datePicker.show();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) view.findViewById(R.id.event_title);
        // The 400-byte limit goes on the base content editor returned by getEditor, not on the
        // title field.
        InputFilter[] filter = {
                new Utility.ByteLengthFilter(getActivity(), 400)
        };
        getEditor().setFilters(filter);

        view.findViewById(R.id.start_time_item).setOnClickListener(this);
        startTimeView = (TextView) view.findViewById(R.id.start_time_value);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // The picker is set to choose a date without an hour, to allow future dates, and to start
        // on today.
        datePicker.setHourEnabled(false);
        datePicker.setSelectCommingDate(false);
        datePicker.setSelectFutureEnabled(true);
        datePicker.setDate(new Date());

        // Hides the at, tag, face, record, file and visual-range controls that the base layout
        // provides.
        View v = view.findViewById(R.id.at);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.tag);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.face);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.record);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.file);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.visual_range);
        v.setVisibility(View.GONE);
    }
}
