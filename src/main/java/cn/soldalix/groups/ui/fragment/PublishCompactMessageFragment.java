/*
 * Runs the compact-publish screen, where the user enters a name, an optional amount and a
 * start/end date pair picked through one shared date picker. onClick records in pickingEndDate
 * which date the picker is editing, and onConfirm reads that flag to decide which field and label
 * get the picked date. doSend checks the inputs and packs them as a RewardInfo JSON extension on
 * the message. It then saves the message and sends it. onViewCreated defaults the dates to the
 * start and end of today, so both labels and the picker hold values before any pick.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.RewardInfo;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;

@FragmentName("PublishCompactMessageFragment")
public class PublishCompactMessageFragment extends BaseContentFragment implements PickerBase.PickerListener {

    private TextView startTimeView;
    private TextView endTimeView;

    private DatePicker datePicker;

    // 起始日期
    private Date startDate;
    // 结束日期
    private Date endDate;
    /**
     * True while the shared picker edits the end date. onClick sets it and onConfirm reads it;
     * nothing else changes it.
     */
    private boolean pickingEndDate;
    private EditText nameEditText;
    private EditText moneyEditText;

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.compact_content_empty_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.compact_content_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_compact;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_compact_title;
    }

    @Override
    public void onConfirm() {
        if (datePicker == null) {
            return;
        }

        boolean isEndPicker = pickingEndDate;

        Date date = datePicker.getDate();
        // A start date is taken without comparing it to the end date, so start can end up after
        // end. doSend catches that case. A null pick clears startDate but leaves the label's old
        // text, and doSend then reports the empty date.
        if (!isEndPicker) {
            startDate = date;
            if (startDate != null) {
                startTimeView.setText(TimeFormatUtil.formatDate(getActivity(), startDate));
            }

        } else {
            // 结束时间不能早于开始时间
            if (date == null) {
                return;
            }

            // For example, with start at today 00:00, an end pick of yesterday shows the toast and
            // returns before hide, so the picker stays open for another choice.
            if (date.before(startDate)) {
                showShortToast(R.string.compact_end_expire_start);
                return;
            }

            endDate = date;
            endTimeView.setText(TimeFormatUtil.formatDate(getActivity(), endDate));
        }

        // The picker closes only once a value has been accepted. Rejected or null end dates keep
        // it on screen.
        datePicker.hide();
    }

    @Override
    protected void doSend() {

        // Stops a second send once a save has succeeded and marked the fragment submitted.
        if (isSubmitted()) {
            return;
        }

        // Each failed check sets only this id. Only the fully valid branch returns before the
        // toast at the end, so exactly one message shows per failed attempt.
        int errorResId = 0;

        final String name = nameEditText.getText().toString();
        if (StringUtils.isEmpty(name)) {
            errorResId = R.string.compact_name_empty_toast;
        } else {
            // The amount is optional. It is read here but only checked for emptiness before
            // parsing below.
            final String money = moneyEditText.getText().toString();
            if (startDate == null) {
                errorResId = R.string.compact_date_empty_toast;
            } else if (endDate == null) {
                errorResId = R.string.compact_end_time_empty;
            } else if (endDate.before(startDate)) {
                errorResId = R.string.compact_end_expire_start;
            } else {

                Message message = buildMessage(true);
                // A null message ends the send with no toast from this method.
                if (message == null) {
                    return;
                }

                hideKeyboard();

                RewardInfo rewardInfo = new RewardInfo();
                rewardInfo.setName(name);
                // An empty amount leaves money unset on the RewardInfo rather than sending zero.
                if (!StringUtils.isEmpty(money)) {
                    rewardInfo.setMoney(Integer.parseInt(money));
                }
                // Both dates travel as GMT date-time strings, so the picked start-of-day and
                // end-of-day instants keep their time part.
                rewardInfo.setTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startDate));
                rewardInfo.setEndTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endDate));

                message.setExtensionType(rewardInfo.toJson());
                message.setGroupId(getGroupNumber());

                Utility.fillSenderInfo(message);
                fillMessageInfo(message);

                MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
                // The current user id serves as the tag for both saving and sending, so the later
                // send can be matched to this saved record.
                String msgTag = getCurrentUserId();
                ContentQueries.ContentRecord record = messageManager.saveMessage(message, msgTag);
                // submitted is set only after a save returns a record. A null record leaves the
                // form open and shows no toast.
                if (record != null) {
                    setSubmitted(true);
                    // A message with media goes to the async send process, keyed by the saved message id
                    // and its group. A plain message is sent directly.
                    if (message.getMedias() != null && !message.getMedias().isEmpty()) {
                        SendMessageProcess.getInstance(getActivity()).sendMessageAsync(record.getMsgId(), message.getGroupIdAlias(), msgTag);
                    } else {
                        sendLocalMessage(messageManager, message, msgTag);
                    }
                    finishSend();
                }

                return;
            }
        }

        showShortToast(errorResId);
    }

    @Override
    public void onKeyboardShown(int keyboardSize) {
        super.onKeyboardShown(keyboardSize);
        // Closes the picker whenever the soft keyboard appears, so the two are never shown
        // together. There is no null check here, so this relies on onViewCreated having run.
        datePicker.dismiss();
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_time_item:
            // Both rows share one picker. The flag and the date preset here decide which field
            // onConfirm fills. These rows return early and are not passed to the base onClick.
            case R.id.end_time_item: {
                if (datePicker != null) {
                    datePicker.show();
                    if (v.getId() == R.id.start_time_item) {
                        pickingEndDate = false;
                        datePicker.setDate(startDate);
                    } else {
                        pickingEndDate = true;
                        datePicker.setDate(endDate);
                    }
                }
                return;
            }

            // Other toolbar actions close the picker first, then fall through to the base class's
            // handling.
            case R.id.pick_image:
            case R.id.at:
            case R.id.tag:
            case R.id.more:
            case R.id.face:
                if (datePicker != null) {
                    datePicker.hide();
                }
                break;
        }
        super.onClick(v);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

         nameEditText = (EditText) view.findViewById(R.id.compact_name);
         moneyEditText = (EditText) view.findViewById(R.id.compact_money);
        // Allows digits with a decimal point.
        moneyEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Utility.setPhoneInputFilter(moneyEditText);

        // 开始时间
        View startTimeContainer = view.findViewById(R.id.start_time_item);
        TextView timeTitle = (TextView) startTimeContainer.findViewById(R.id.key);
        timeTitle.setText(R.string.compact_date_title);
        startTimeView = (TextView) startTimeContainer.findViewById(R.id.value);
        startTimeContainer.setOnClickListener(this);

        // 结束时间
        View endTimeContainer = view.findViewById(R.id.end_time_item);
        timeTitle = (TextView) endTimeContainer.findViewById(R.id.key);
        timeTitle.setText(getString(R.string.compact_end_time_title));
        endTimeContainer.setOnClickListener(this);
        endTimeView = (TextView) endTimeContainer.findViewById(R.id.value);

        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.hide();
        // Defaults span the whole of today, e.g. 00:00 to the day's end, so a send without any
        // picking already passes the date checks.
        startDate = TimeFormatUtil.getStartOfDay(new Date());
        endDate = TimeFormatUtil.getEndOfDay(new Date());
        datePicker.setDate(startDate);
        // Lets the user choose dates after today.
        datePicker.setSelectFutureEnabled(true);
        datePicker.setPickerEventListener(this);
        startTimeView.setText(TimeFormatUtil.formatDate(getActivity(), startDate));
        endTimeView.setText(TimeFormatUtil.formatDate(getActivity(), endDate));

    }
}
