/*
 * Composes and drafts a work-order message of type "1039" from three required picks plus text
 * content. The type row opens ProjectListFragment in mode 0 (request 400), and the returned
 * ApprovalPerson can also replace the member list with its own users. The member row opens the
 * group member picker (request 401) and is refused until a type is set. The end row shows an
 * inline DateHourPicker whose choice is moved to the end of the day. The fields approval, members,
 * endDate and selectAll hold these picks; buildMessage checks them and copies them into the
 * message, and restoreMessage fills them again from a saved message.
 */
package cn.soldalix.architecture.crm.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布工单
 */
@FragmentName("PublishWorkOrderFragment")
public class PublishWorkOrderFragment extends BaseContentFragment implements PickerBase.PickerListener {
    /**
     * 类型
     */
    private TextView typeView;
    /**
     * 客户
     */
    private TextView approvalView;
    /**
     * 截止
     */
    private TextView endDateView;
    /**
     * 截止日期选择器
     */
    private DateHourPicker datePicker;
    /**
     * 截止时间
     */
    private Date endDate;
    /**
     * 是否全选
     */
    private boolean selectAll;

    /**
     * Selected work-order type; its name becomes the message title and its category id is used as
     * both categoryId and extension type. It is null until picked or restored.
     */
    private ApprovalResp.ApprovalPerson approval;
    /**
     * Chosen recipients, sent as "to" users. They are replaced by the member picker and also by a
     * type pick whose toUsers is non-null.
     */
    private List<GroupRelationInfo> members;

    /**
     * Builds the launch intent, carrying group identity and a message id under fixed extra keys.
     */
    public static final Intent newIntent(Context context, String groupNumber, String groupId, String groupName, String messageId) {
        Intent intent = NormalActivity.newIntent(context, PublishWorkOrderFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_id", messageId);
        return intent;
    }

    /**
     * Stores the list and labels the row: one member shows that member's name, several show a
     * count (e.g. four fill the count format with 4), and a null or empty list shows the
     * required-value hint.
     */
    private void showMembers(List<GroupRelationInfo> members) {
        this.members = members;
        if (Utility.isNotEmpty(this.members)) {
            if (this.members.size() == 1) {
                approvalView.setText(StringUtil.nonNull(this.members.get(0).getName()));
            } else {
                approvalView.setText(getString(R.string.publish_notice_members_fmt, this.members.size()));
            }
        } else {
            approvalView.setText(R.string.hint_should);
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.work_content_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_work_order_framgent;
    }

    @Override
    protected int getTitleRes() {
        // The bit with value 2 in the draft mode selects the edit title; e.g. mode 3 gives 3 & 2 =
        // 2 and the edit title, while mode 1 gives 0 and the publish title.
        return (getDraftMode() & 2) != 0 ? R.string.edit_work_title : R.string.publish_work_title;
    }

    @Override
    public void onConfirm() {
        // The picker is hidden first, so it closes even when the date is rejected.
        datePicker.hide();
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        // The date is moved to the end of its day before comparing, so today is still accepted:
        // picking today becomes the end of today, which is after now. Only earlier days are
        // refused with a toast.
        date = TimeFormatUtil.getEndOfDay(date);
        Date now = new Date();
        if (date.before(now)) {
            showShortToast(R.string.publish_task_start_before_now_toast);
            return;
        }
        datePicker.hide();
        setEndDate(date);
    }

    public void setApproval(ApprovalResp.ApprovalPerson approval) {
        // approval must be non-null; its name is shown in the type row.
        this.approval = approval;
        typeView.setText(StringUtil.nonNull(this.approval.getName()));
    }

    public void setEndDate(Date date) {
        // No check against now happens here; only onConfirm does that, so restored dates are shown
        // as they are.
        this.endDate = date;
        endDateView.setText(TimeFormatUtil.formatDate(getActivity(), this.endDate));
    }

    @Override
    public void onKeyboardShown(int keybaordHeight) {
        super.onKeyboardShown(keybaordHeight);
        // Closes the picker whenever the soft keyboard opens, so the two are not shown together.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    protected void restoreMessage(@NonNull Message data) {
        // Rebuilds the picks from a saved message by reversing buildMessage: title and category id
        // give the type, the first time entry gives the end date, and toUsers give the members.
        // The message needs at least one time entry and a non-null toUsers list.
        ApprovalResp.ApprovalPerson approval = new ApprovalResp.ApprovalPerson();
        approval.setCategoryId(data.getCategoryId());
        approval.setName(data.getTitle());
        setApproval(approval);

        String endStr = data.getTimes().get(0).getSetTime();
        // Parsed as GMT to match the formatGmtDateTime call in buildMessage.
        Date endDate = TimeFormatUtil.parseGmtTime(getActivity(), endStr);
        setEndDate(endDate);

        List<PraiseInfo> persons = data.getToUsers();
        List<GroupRelationInfo> relations = new ArrayList<GroupRelationInfo>(persons.size());
        for (PraiseInfo person : persons) {
            relations.add(GroupRelationInfo.fromRecord(person));
        }
        showMembers(relations);

        textEditor.setText(StringUtil.nonNull(data.getContent()));
    }

    @Override
    protected Message buildMessage(boolean draft) {
        // A check that returns true stops the build. Because || short-circuits, later fields are
        // not checked once an earlier one fails, so the type is checked before members and members
        // before the end date.
        if (validateInput(approval, 1, R.string.work_type_title)
                || validateInput(members, 1, R.string.group_managers_crm_client_title)
                || validateInput(endDate, 1, R.string.publish_task_time)) {
            return null;
        }
        // A null base message also aborts the build.
        Message msg = super.buildMessage(draft);
        if (msg == null) {
            return null;
        }
        msg.setTitle(approval.getName());
        msg.setCategoryId(approval.getCategoryId());
        // The category id is also written as the extension type, in string form.
        msg.setExtensionType(String.valueOf(approval.getCategoryId()));
        ArrayList<MsgTime> times = new ArrayList<MsgTime>(1);
        // Exactly one time entry, tagged "end", holding the end of the day in GMT. It is
        // normalized again here because restoreMessage sets endDate from the parsed value without
        // moving it to the end of the day.
        times.add(new MsgTime("end", TimeFormatUtil.formatGmtDateTime(getActivity(), TimeFormatUtil.getEndOfDay(endDate))));
        msg.setTimes(times);
        // Members become recipients with the role "to".
        msg.setToUsers(PraiseInfo.fromRelations(members, "to"));
        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Member picker reply: select_all is kept so the next picker opens with the same
                // setting, and the "text" JSON list replaces members, with an empty list showing
                // the hint.
                case 401: {
                    if (data == null) {
                        return;
                    }
                    if (data != null) {
                        selectAll = data.getBooleanExtra("select_all", false);
                        List<GroupRelationInfo> selectMembers = Utility.parseArrayList(data.getStringExtra("text"), GroupRelationInfo.class);
                        showMembers(selectMembers);
                        return;
                    }
                    approvalView.setText(R.string.hint_should);
                    return;
                }
                case 400:
                    // Type picker reply: the "text" extra holds the chosen category as JSON, from
                    // ProjectListFragment in mode 0. Missing data or an empty value only resets
                    // the label and keeps the previous approval.
                    if (data != null) {
                        String selectedJson = data.getStringExtra("text");
                        if (StringUtil.isEmpty(selectedJson)) {
                            typeView.setText(R.string.hint_should);
                        } else {
                            ApprovalResp.ApprovalPerson approvalPerson = GsonUtil.getGson()
                                    .fromJson(selectedJson, ApprovalResp.ApprovalPerson.class);
                            setApproval(approvalPerson);
                            // If the chosen type carries toUsers, they become the member list and
                            // overwrite any earlier member pick; a null toUsers leaves members
                            // unchanged.
                            List<ApprovalMetaData> approvalMetaData = approval.toUsers;
                            if (approvalMetaData != null) {
                                List<GroupRelationInfo> members = new ArrayList<GroupRelationInfo>(approvalMetaData.size());
                                if (approvalMetaData != null) {
                                    for (ApprovalMetaData item : approvalMetaData) {
                                        members.add(item.toGroupRelationInfo());
                                    }
                                }
                                showMembers(members);
                            }
                        }
                    } else {
                        typeView.setText(R.string.hint_should);
                    }
                    return;
                default:
                    break;
            }
        }
        // Non-OK results and other request codes go to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel() {
        // Cancel only hides the picker, so endDate keeps its previous value.
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        int requestCode;
        if (id == R.id.type_item) {
            // Opens the category list in mode 0 with no preselected item.
            intent = ProjectListFragment.newIntent(getActivity(), null, null, getGroupId(), getGroupNumber(), getGroupName(), 0);
            requestCode = 400;
        }  else if (id == R.id.approval_item) {
            // Members can be picked only after a type; otherwise an error naming the type row is
            // shown.
            if (approval == null) {
                showSelectError(R.string.work_type_title);
                return;
            } else {
                ArrayList<String> defaultApprovalPersons = null;
                // The current member ids, without duplicates, are passed to the picker as its
                // preselection; the list stays null when no members are chosen yet.
                if (members != null && !members.isEmpty()) {
                    defaultApprovalPersons = new ArrayList<String>();
                    for (GroupRelationInfo member : members) {
                        String id2 = member.getUserId();
                        if (!defaultApprovalPersons.contains(id2)) {
                            defaultApprovalPersons.add(id2);
                        }
                    }
                }
                intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(),
                        getGroupName(), true, defaultApprovalPersons, null);
                // Passes on the last select-all flag, allows an empty selection and sets picker
                // select type 2.
                GroupMembers.putSelectAll(intent, selectAll);
                GroupMembers.putAllowEmpty(intent, true);
                GroupMembers.putSelectType(intent, 2);
                requestCode = 401;
            }
        } else if (id == R.id.end_date) {
            // The end row shows the inline picker instead of starting an activity, so it returns
            // before startActivityForResult.
            datePicker.show();
            return;
        } else {
            super.onClick(v);
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the base class's message type to "1039", the same value ProjectListFragment passes.
        this.messageType = "1039";
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the three required rows with this fragment as click listener; onClick tells them
        // apart by view id.
        typeView = UIAction.bindRequiredValueItem(view, R.id.type_item, R.string.work_type_title, this, false);
        approvalView = UIAction.bindRequiredValueItem(view, R.id.approval_item, R.string.group_managers_crm_client_title, this, false);
        endDateView = UIAction.bindRequiredValueItem(view, R.id.end_date, R.string.publish_task_time, this, false);
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // Picker callbacks arrive in onConfirm and onCancel. Hours are turned off, in line with
        // the end-of-day value set on confirm, and the picker starts at the current date.
        datePicker.setPickerEventListener(this);
        datePicker.setSelectFutureEnabled(false);
        datePicker.setHourEnabled(false);
        Date endDate = new Date();
        datePicker.setDate(endDate);
    }
}
