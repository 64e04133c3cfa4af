/*
 * Builds a to-do message of type 128901. On top of the base content form, it collects responsible
 * members, an end date and a visibility option. Members come back as JSON from the group member
 * picker (request 401) and fill selectedMembers. The date comes from the inline DatePicker when
 * the user confirms, and the visibility comes from an OptionPicker built on the first tap.
 * buildMessage then requires members and an end date, adds the members as relations of type
 * "executor", attaches a single end time, and marks the message private when the manager-only
 * option was chosen.
 */
package app.todo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.RelationInfoConverter;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 填写待办事项内容
 */
@FragmentName("PublishTodoListFragment")
public class PublishTodoListFragment extends BaseContentFragment
        implements PickerBase.PickerListener, OptionPicker.OnOptionSelectedListener {

    private TextView memberText;
    private TextView endDateText;
    private DatePicker datePicker;
    /**
     * Set only in onConfirm; buildMessage refuses to build the message while it is null.
     */
    private Date endDate;

    /** 职责人列表 */
    private List<GroupRelationInfo> selectedMembers;
    private TextView permissionText;
    private OptionPicker permissionSheet;
    /**
     * 0 is the view-all option, which onViewCreated shows as the default label; 1 is the
     * manager-only option. Only 1 changes the built message.
     */
    private int permissionType = 0;

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_todo_list;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_todo_list_fragment;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);

        // Closes the inline date picker when the keyboard appears. datePicker is null until
        // onViewCreated runs.
        if (datePicker != null) {
            datePicker.close();
        }
    }

    @Override
    protected Message buildMessage(boolean isNew) {
        Message message = super.buildMessage(isNew);
        // A null from the base class means its own content check failed, so nothing further is
        // checked.
        if (message == null) {
            return null;
        }
        // A true result from validateInput stops the build with null. Members are checked before
        // the end date, so only the first missing item is reported.
        if (validateInput(selectedMembers, 1, R.string.todo_list_duty_item)) {
            return null;
        }
        if (validateInput(endDate, 1, R.string.compact_end_time_title)) {
            return null;
        }

        // Through the converter's callback, each added relation's PraiseInfo takes the member's
        // user type and the type "executor".
        RelationInfoConverter.addRelationsWithCallback(message, selectedMembers, new RelationInfoConverter.RelationInfoCallback() {
            @Override
            public void onRelationAdded(PraiseInfo praiseInfo, GroupRelationInfo info) {
                praiseInfo.setUserType(info.getUserType());
                praiseInfo.setType("executor");
            }
        });

        // The end date is sent formatted to the minute, while onConfirm shows it in the UI with
        // formatDate.
        String dateStr = TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), endDate);
        // A single MsgTime of type "end" carries the formatted date.
        ArrayList<MsgTime> msgTimes = new ArrayList<MsgTime>(1);
        MsgTime startTime = new MsgTime();
        startTime.setType("end");
        startTime.setSetTime(dateStr);
        msgTimes.add(startTime);
        message.setTimes(msgTimes);
        // With the default 0, isPrivate is left as the base message set it.
        if (permissionType == 1) {
            message.setIsPrivate(String.valueOf(1));
        }
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set after the base class's onActivityCreated, so it replaces any type the base set
        // there.
        messageType = "128901";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment is detached; the label updates below need it
        // attached.
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed picks go straight to the base class and change nothing here.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Request 400 updates only the permission label from the returned members.
            case 400:
                String jsonStr = data.getStringExtra("text");
                List<GroupRelationInfo> gis = null;
                Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                // Malformed JSON is logged and leaves gis null, which clears the label below.
                try {
                    gis = GsonUtil.getGson().fromJson(jsonStr, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (Utility.isNotEmpty(gis)) {
                    // One member shows that member's name. Two or more show a count through
                    // group_person_count_fmt; for example, 3 members fill the format with 3.
                    if (gis.size() == 1) {
                        permissionText.setText(StringUtil.nullToEmpty(gis.get(0).getName()));
                    } else {
                        permissionText.setText(getString(R.string.group_person_count_fmt, gis.size()));
                    }
                } else {
                    permissionText.setText("");
                }
                // Returns without calling the base class, unlike request 401, which falls through
                // to super.onActivityResult.
                return;
            case 401:
                String js = data.getStringExtra("text");
                Type ty = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                try {
                    // A parse failure keeps the previous selectedMembers, while a null result
                    // clears it. Either way, the label below follows the list.
                    selectedMembers = GsonUtil.getGson().fromJson(js, ty);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (Utility.isNotEmpty(selectedMembers)) {
                    if (selectedMembers.size() == 1) {
                        memberText.setText(StringUtil.nullToEmpty(selectedMembers.get(0).getName()));
                    } else {
                        memberText.setText(getString(R.string.group_person_count_fmt, selectedMembers.size()));
                    }
                } else {
                    memberText.setText("");
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.duty_item) {
            // Collects the current members' user ids without duplicates and passes them to the
            // picker; with no members it passes null.
            ArrayList<String> selectUserIds = null;
            List<GroupRelationInfo> list = selectedMembers;
            if (Utility.isNotEmpty(list)) {
                selectUserIds = new ArrayList<String>();
                for (GroupRelationInfo info : list) {
                    String userId = info.getUserId();
                    if (!selectUserIds.contains(userId)) {
                        selectUserIds.add(userId);
                    }
                }
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, selectUserIds, null);
            GroupMembers.putShowSelectAll(intent, false);
            GroupMembers.putShowGroupInfo(intent, true);
            // The picked members come back through onActivityResult with request code 401.
            startActivityForResult(intent, 401);
        } else if (id == R.id.end_date_item) {
            // datePicker is bound in onViewCreated, so this needs the view to exist.
            datePicker.show();
        }else if (id ==  R.id.check_permission_item) {
            // The option sheet is built on the first tap and reused afterwards. Its item ids 0 and
            // 1 become permissionType in onOptionSelected.
            if (permissionSheet == null) {
                permissionSheet = OptionPicker.create(getActivity());
                permissionSheet.addItem(0, AppResources.getString(R.string.view_task_all));
                permissionSheet.addItem(1, AppResources.getString(R.string.manager_visual));
                permissionSheet.setListener(this);
            }
            permissionSheet.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        memberText = UIAction.bindRequiredValueItem(view, R.id.duty_item, R.string.todo_list_duty_item, this, false);
        endDateText = UIAction.bindRequiredValueItem(view, R.id.end_date_item, R.string.compact_end_time_title, this, false);
        permissionText = UIAction.bindRequiredValueItem(view, R.id.check_permission_item, R.string.check_permission, this, false);
        // Shows the default option, which matches permissionType 0.
        permissionText.setText(R.string.view_task_all);
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // The picker starts at the current date, but endDate stays null until the user confirms.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(PublishTodoListFragment.this);
        // Hides the visual_range row of the layout; visibility is chosen through
        // check_permission_item instead.
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);

    }

    @Override
    public void onConfirm() {
        // Takes the picker's date as the end date. A null date leaves the label unchanged but
        // still clears endDate.
        endDate = datePicker.getDate();
        if (endDate != null) {
            endDateText.setText(TimeFormatUtil.formatDate(getActivity(), endDate));
        }

        datePicker.hide();
    }


    /**
     * 浏览范围选择回调
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Stores the chosen item's id, 0 or 1 as added in onClick, for buildMessage, and shows the
        // item's text.
        permissionType = item.getId();
        permissionText.setText(item.getText());
    }
}
