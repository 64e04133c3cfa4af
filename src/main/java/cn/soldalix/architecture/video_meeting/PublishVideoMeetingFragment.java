/*
 * Collects a meeting name, a start time and a set of members, then turns them into a private
 * message on top of the base class's buildMessage. The start time comes from a DateHourPicker that
 * this fragment listens to: onClick opens it, onConfirm copies its date into startTime and the
 * label, and onCancel or a shown keyboard put it away. Members are chosen on a separate picker
 * screen started with request code 1, and onActivityResult parses the returned list into
 * selectedMembers and updates the label. buildMessage then reads all three values and returns null
 * when any of them fails validation.
 */
package cn.soldalix.architecture.video_meeting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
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
 * 群组应用 -- 视频会议  发布消息页面
 */
@FragmentName("PublishVideoMeetingFragment")
public class PublishVideoMeetingFragment extends BaseContentFragment implements PickerBase.PickerEventListener {
    /**
     * These views and the picker are bound in onViewCreated; onConfirm, onCancel and onClick use
     * datePicker without a null check, so they rely on the view having been created.
     */
    private EditText nameInput;
    private TextView startTimeView;
    private TextView membersView;
    private DateHourPicker datePicker;
    /**
     * Stays null until the user confirms a date in the picker; the picker's initial date is not
     * copied here, so buildMessage sees null until a confirm happens.
     */
    private Date startTime;
    /**
     * Null when the member picker returned no data or an empty "text" extra; otherwise it holds
     * the list parsed from that extra.
     */
    private List<GroupRelationInfo> selectedMembers;
    private boolean selectAll;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_video_meeting_fragment;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_video_meeting;
    }

    @Override
    protected Message buildMessage(boolean saveMessage) {
        Message message = super.buildMessage(saveMessage);
        String content = nameInput.getText().toString();
        if (message != null) {
            if (validateInput(content, 0, R.string.meeting_name)) {
                return null;
            }
            if (validateInput(selectedMembers, 1, R.string.video_meeting_person)) {
                return null;
            }
            if (validateInput(startTime, 1, R.string.meeting_start_time)) {
                return null;
            }

            message.setTitle(content);
            // The message is marked private with "1" and addressed to the selected members, each
            // turned into a PraiseInfo tagged "cc".
            message.setIsPrivate("1");
            List<PraiseInfo> at = PraiseInfo.fromRelations(selectedMembers, "cc");
            message.setToUsers(at);

            // 会议时间
            List<MsgTime> times = new ArrayList<MsgTime>();
            // Only one time entry, of type "start", is sent; it is formatted with
            // formatGmtDateTime, while the label shown to the user uses formatSmartDateTime.
            MsgTime start = new MsgTime();
            start.setType("start");
            start.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startTime));
            times.add(start);
            message.setTimes(times);

            return message;
        }
        return null;
    }

    @Override
    public void onConfirm() {
        // A null date from the picker still overwrites startTime with null but leaves the label as
        // it was; the picker is dismissed in both cases.
        startTime = datePicker.getDate();
        if (startTime != null) {
            startTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startTime.getTime()));
        }
        datePicker.dismiss();
    }

    @Override
    public void onKeyboardShown(int keyboardSize) {
        super.onKeyboardShown(keyboardSize);
        // The null check covers a keyboard event that arrives before onViewCreated has bound the
        // picker.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that is not OK, and any request code other than 1, goes to the base class
        // untouched.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1: {
                if (data != null) {
                    // A non-empty "text" extra is parsed into GroupRelationInfo objects. A true
                    // "select_all" flag, or a null or empty parsed list, switches the label to all
                    // members and forces selectAll on. Otherwise the label shows the list size
                    // through the format string; for example, three members give the count 3.
                    String t = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(t)) {
                        selectAll = data.getBooleanExtra("select_all", false);
                        selectedMembers = Utility.parseArrayList(t, GroupRelationInfo.class);
                        if (selectAll || selectedMembers == null || selectedMembers.isEmpty()) {
                            membersView.setText(R.string.publish_notice_members_all);
                            selectAll = true;
                            return;
                        }

                        if (selectedMembers != null && !selectedMembers.isEmpty()) {
                            membersView.setText(getString(R.string.publish_notice_members_fmt, selectedMembers.size()));
                        } else {
                            membersView.setText("");
                        }

                        return;
                    }
                }
                // Reached when the result has no data or an empty "text" extra: the selection is
                // cleared and everyone is treated as chosen.
                selectedMembers = null;
                membersView.setText(R.string.publish_notice_members_all);
                selectAll = true;
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCancel() {
        datePicker.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_meeting_start_time_item:
                datePicker.show();
                break;
            case R.id.video_meeting_person_item:
                // Collects the user ids of the current selection, skipping duplicates, and passes
                // them to the picker intent; with no selection fromIds stays null.
                ArrayList<String> fromIds = null;
                if (selectedMembers != null && !selectedMembers.isEmpty()) {
                    fromIds = new ArrayList<String>();
                    for (GroupRelationInfo info : selectedMembers) {
                        String from = info.getUserId();
                        if (!fromIds.contains(from)) {
                            fromIds.add(from);
                        }
                    }
                }
                Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, fromIds, null);
                GroupMembers.putSelectType(intent, 6);
                GroupMembers.putSelectAll(intent, true);
                GroupMembers.putShowSelectAll(intent, true);
                // Request code 1 here must match the case handled in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.meeting_summary;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameInput = (EditText) UIAction.bindRightAlignedItem(view, R.id.video_meeting_name_item, R.string.meeting_name);
        startTimeView = UIAction.bindRequiredValueItem(view, R.id.video_meeting_start_time_item, R.string.meeting_start_time, this, false);
        membersView = UIAction.bindRequiredValueItem(view, R.id.video_meeting_person_item, R.string.video_meeting_person, this, false);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // The picker starts at the current date, but startTime is only set once the user confirms.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
    }


}
