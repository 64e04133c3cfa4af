/*
 * Builds and checks a payment notice before it is published, on top of the shared publish flow of
 * BaseContentFragment. The user types a title and an amount, picks an end time with the
 * DateHourPicker, and picks who pays. When CommCheck.isType1 or isTypeTwo accepts groupType, the
 * payers are stored in relationInfos; otherwise they go in selectedGroups, and buildMessage reads
 * from the same branch. The payer screens are started from onClick, and their results come back
 * through onActivityResult (request 1000) or an inline callback (request 1001). buildMessage
 * checks every input first and only then asks the superclass for a base Message to fill.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.publish_to_vscreen.SelectPublishClassFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 缴费发布
 */
@FragmentName("PublishPaymentFragment")
public class PublishPaymentFragment extends BaseContentFragment
        implements PickerBase.PickerListener {

    private EditText titleEdit;
    private EditText moneyEdit;
    private TextView targetText;
    /**
     * Class groups picked on the selection screen. Null until a non-empty selection comes back;
     * groups of type "3" or "4" are removed from it in place.
     */
    private List<GroupInfo> selectedGroups;
    private boolean selectAll;
    /**
     * Member relations picked through showKeyboard; used instead of selectedGroups for the group
     * types accepted by CommCheck.isType1 or isTypeTwo.
     */
    private List<GroupRelationInfo> relationInfos;
    private TextView endTimeText;
    /**
     * 时间选择器
     */
    private DateHourPicker picker;
    /**
     * Null until the picker is confirmed with a time that is not in the past; buildMessage rejects
     * the form while it is null.
     */
    private Date endTime;
    @Override
    protected int getHintRes() {
        return R.string.payment_explain;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_payment;
    }

    @Override
    protected String getMessageType() {
        return "1265";
    }

    @Override
    protected void setupRecommendCheckbox(View view) {
        // 无需额外设置
    }

    @Override
    protected String getTitle() {
        return getString(R.string.new_payment_title);
    }

    /**
     * Returns null whenever any input fails, after the check has shown its own message or a toast;
     * otherwise fills the base message with the title, recipients, amount and a single "end" time.
     */
    @Override
    protected Message buildMessage(boolean isDraft) {
        String title = titleEdit.getText().toString();
        String money = moneyEdit.getText().toString();
        // 标题、金额、截止时间和缴费对象都不能为空
        if (validateInput(title, 0, R.string.payment_title) || validateInput(money, 0, R.string.payment_money)
                || validateInput(endTime, 1, R.string.publish_task_time) || clearGridDeleteMode()) {
            return null;
        }
        // Text that cannot be parsed leaves d null, so it gets the same toast as zero or a
        // negative amount.
        Double d;
        try {
            d = Double.valueOf(money);
        } catch (NumberFormatException e) {
            d = null;
        }
        if (d == null || d <= 0) {
            showShortToast(R.string.money_not_zero_and_empty);
            return null;
        }
        // Catches positive amounts below one cent; for example, "0.005" passes the check above but
        // stops here with error_money.
        if (d < 0.01) {
            showShortToast(R.string.error_money);
            return null;
        }

        // Called only after the local checks, so a rejected form never builds a base message; a
        // null from the superclass also aborts.
        Message message = super.buildMessage(isDraft);
        if (message == null) {
            return null;
        }

        message.setTitle(title);
        if (CommCheck.isType1(groupType) || CommCheck.isTypeTwo(groupType)) {
            Utility.fillGroupRelationsWithType(message, relationInfos, "cc");
        } else {
            message.setToUsers(GroupInfo.toRecords(selectedGroups));
        }
        // Every praise entry on the message gets user type "1".
        List<PraiseInfo> praises = message.getPraises();
        if (Utility.isNotEmpty(praises)) {
            for (PraiseInfo info:praises){
                info.setUserType("1");
            }
        }
        // The amount is sent as the Double's string form, so "12" goes out as "12.0" and "12.50"
        // as "12.5".
        message.setMsgJson(String.valueOf(d));

        List<MsgTime> msgTimes = new ArrayList<MsgTime>();
        MsgTime time = new MsgTime();
        msgTimes.add(time);
        time.setType("end");
        // The end time is formatted as GMT here, while onConfirm shows it to the user as a Chinese
        // month-day time.
        time.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endTime));

        message.setTimes(msgTimes);

        message.version = "1";
        return message;
    }

    /**
     * 检查缴费对象是否为空
     *
     * @return 缴费对象为空时返回true
     */
    private boolean clearGridDeleteMode() {
        // Reads the same group-type branch as buildMessage, so the check always looks at the list
        // that becomes the recipients.
        return validateInput(CommCheck.isType1(groupType) || CommCheck.isTypeTwo(groupType) ? relationInfos : selectedGroups, 1, R.string.payment_target);
    }

    /**
     * Handles only RESULT_OK with request 1000 itself. Other results go to the superclass, and any
     * result that arrives while the fragment is not added is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

            case 1000:
                String s = data.getStringExtra("text");
                if (StringUtils.isEmpty(s)) {
                    return;
                }

                // The selection screen returns its choice as JSON in the "text" extra; empty text
                // or a null parse keeps the previous selection.
                GroupSelection2 groupSelection2 = GsonUtil.getGson().fromJson(s, GroupSelection2.class);
                if (groupSelection2 == null) {
                    return;
                }
                List<GroupInfo> groupInfos = groupSelection2.data;
                // An empty selection resets the label and clears the previous selectedGroups.
                if (Utility.isEmpty(groupInfos)) {
                    selectedGroups = null;
                    targetText.setText(R.string.hint_should);
                    return;
                }
                selectedGroups = groupInfos;
                if (Utility.isEmpty(selectedGroups)) {
                    targetText.setText(R.string.all);
                    return;
                }

                // With selectAll, the label shows "all" and the type filter below is skipped, so
                // the list keeps every group.
                selectAll = groupSelection2.selectAll;
                if (selectAll) {
                    targetText.setText(R.string.all);
                    return;
                }
                int classSize = 0;
                // 去掉类型为3和4的群组，统计其余的群组
                for (Iterator<GroupInfo> iterator = selectedGroups.iterator(); iterator.hasNext(); ) {
                    GroupInfo g = iterator.next();
                    String type = g.getType();
                    if ("3".equals(type) || "4".equals(type)) {
                        iterator.remove();
                    } else {
                        classSize++;
                    }
                }

                if (classSize > 0) {
                    targetText.setText(getString(R.string.publish_school_notice_class_members_fmt, classSize));
                } else {
                    targetText.setText(R.string.hint_should);
                }
                break;
        }
    }

    /**
     * Hides the picker without touching endTime, so an earlier confirmed time stays.
     */
    @Override
    public void onCancel() {
        picker.hidePicker();
    }
    /**
     * A null date is ignored, and a time before now only shows a toast and keeps the picker open;
     * an accepted time is stored and shown in the row.
     */
    @Override
    public void onConfirm() {
        Date date = picker.getDate();
        if (date == null) {
            return;
        }

        if (date.before(new Date())) {
            showShortToast(R.string.publish_task_start_before_now_toast);
            return;
        }
        picker.hidePicker();
        endTime = date;
        endTimeText.setText(TimeFormatUtil.formatChineseMonthDayTime(getActivity(), endTime));
    }
    /**
     * Opens the member picker for the branch that uses relationInfos. It passes a copy of the
     * current relations, or null when there are none, and gets the result on request 1001 through
     * the callback.
     */
    private void showKeyboard() {
        ArrayList delList = Utility.isNotEmpty((Collection<?>) relationInfos) ? new ArrayList<>(relationInfos) : null;
        Intent intent = GroupMembersIntents.newGroupMembersIntent(getActivity(), groupId, groupNumber, groupName,
                true, true, 0, delList, null);
        startActivityWithCallback(intent, 1001, new BaseFragment.ResultCallback() {

            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                // Empty text blanks the label but leaves relationInfos as it was; otherwise the
                // parsed list replaces relationInfos, and an empty list also blanks the label.
                String s = data.getStringExtra("text");
                if (StringUtils.isEmpty(s)) {
                    targetText.setText("");
                    return;
                }
                relationInfos = Utility.parseArrayList(s, GroupRelationInfo.class);
                if (Utility.isEmpty(relationInfos)) {
                    targetText.setText("");
                    return;
                }
                Utility.setGroupNames(getActivity(), targetText, relationInfos, R.string.group_info_count_fmt);
            }
        });
    }

    /**
     * Sends the payer row to one of two pickers by group type, the end-time row to the date
     * picker, and any other view to the superclass.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.publish_payment_target) {
            if (CommCheck.isType1(groupType) || CommCheck.isTypeTwo(groupType)) {
                showKeyboard();
            } else {
                // Passes the ids of the current selection with duplicates dropped; null when
                // nothing has been chosen yet.
                ArrayList<String> numbers = null;
                if (selectedGroups != null) {
                    numbers = new ArrayList<String>();
                    for (GroupInfo g : selectedGroups) {
                        Long id1 = g.getId();
                        String idText = String.valueOf(id1);
                        if (!numbers.contains(idText)) {
                            numbers.add(idText);
                        }
                    }
                }
                startActivityForResult(SelectPublishClassFragment.createIntent(getActivity(), numbers, messageType, groupNumber, false, true), 1000);
            }
        }else if(id == R.id.end_time_item){//结束时间
            // Keeps a second tap from showing a picker that is already open.
            if(picker.isPickerShown()){
                return;
            }
            picker.showPicker();
        }
        else {
            super.onClick(v);
        }
    }

    /**
     * Binds the required rows and the picker; the picker starts at the current time, hidden, with
     * this fragment as its listener for onConfirm and onCancel.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) UIAction.bindRequiredItem(view, R.id.publish_payment_title, R.string.payment_title, false);
        moneyEdit = (EditText) UIAction.bindRequiredItem(view, R.id.publish_payment_money, R.string.payment_money, false);
        // Limits the amount field to numeric input with a decimal point, to match the Double parse
        // in buildMessage.
        moneyEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        targetText = UIAction.bindRequiredValueItem(view, R.id.publish_payment_target, R.string.payment_target, this, false);
        endTimeText =  UIAction.bindRequiredValueItem(view, R.id.end_time_item, R.string.publish_task_time, this, false);
        picker = (DateHourPicker) view.findViewById(R.id.picker);
        picker.setDate(new Date());
        picker.setPickerEventListener(this);
        picker.hidePicker();
    }
    /**
     * Same as the six-argument overload with isSearchMsg set to false.
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName,
                                   String groupType) {
        return newIntent(context, groupId, groupNumber, groupName, groupType, false);
    }

    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName,
                                   String groupType, boolean isSearchMsg) {
        Intent intent = NormalActivity.createIntent(context, PublishPaymentFragment.class);
        NormalActivity.putGroupExtras(intent, groupId, groupNumber, groupName, groupType);
        // Stored as the "is_from_search" extra, next to the group extras written by
        // NormalActivity.putGroupExtras.
        intent.putExtra("is_from_search", isSearchMsg);
        return intent;
    }
}
