/*
 * Lets the user set the publishing rules for homework and returns them to the calling screen.
 * onCreate fills the fields from the arguments. initViews then wires the rows and the date picker
 * once the view exists, and fillViews in onActivityCreated shows only the rows that the category
 * type and the group's apps call for. Taps, checkbox changes and picker callbacks update the
 * fields, and the confirm button packs the send date, member visibility, SMS sync and the
 * represented person into a result intent. The parent-evaluation switch works differently: each
 * change is written straight to UserPrefsCache and never goes into the result.
 */
package app.homework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.Date;

/**
 * 作用: 作业发布规则设置
 */
@FragmentName("HomeWorkRuleSettingFragment")
public class HomeWorkRuleSettingFragment extends BaseFragment implements View.OnClickListener,
        PickerBase.PickerEventListener,CompoundButton.OnCheckedChangeListener{
    /**
     * Read from the "group_id", "group_number" and "group_name" arguments and passed on to the
     * member picker opened from the represented-person row. groupNumber also keys the evaluation
     * preference and the group app lookup.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;

    /** 日期 */
    private DatePickerBase datePicker;
    /** 发送日期 */
    private Date sendDate;
    /** 组类型 */
    private String categoryType;
    /** 显示日期控制 */
    private boolean showTime;

    /** 作业所代表的人 */
    private GroupRelationInfo representInfo;

    /** 作业所代表的人 */
    private TextView representValue;
    /**
     * Row that opens the member picker. It is made visible only for category type "1".
     */
    private View representView;

    /** 选择发送日期控制的视图 */
    private View sendTimeView;
    /**
     * Shows the chosen send time, or the publish-immediately text while sendDate is null.
     */
    private TextView sendTimeValue;

    /** 是否允许查看成员（家庭/亲子） */
    private boolean membersVisibleOn;
    private View membersVisibleItem;
    private CheckBox membersVisibleCheck;

    /** 家长评价开关 */
    private View parentEvaluateItem;
    private CheckBox evaluateCheck;

    /** 是否同步短信 */
    private boolean syncSms;
    /**
     * Row made visible only when the group has an app record of type "1327" for the current user.
     */
    private View syncSmsItem;
    private CheckBox syncSmsCheck;

    /**
     * 创建intent
     * @param context 上下文
     * @param groupNumber 组的关联Id
     * @param showTime 是否显示时间选择 true 显示；false 不显示
     * @param selectDate 选择时间
     * @param categoryType 组类型
     * @param memberVisibleOn 是否允许查看成员（家庭/亲子）
     */
    public static Intent newIntent(Context context, String groupNumber, boolean showTime, String selectDate,String categoryType,boolean memberVisibleOn,boolean syncSms) {
        // The keys written here must match those read in onCreate. An empty selectDate is left out
        // instead of being stored, so no send time is carried.
        Intent intent = NormalActivity.createFragmentIntent(context, HomeWorkRuleSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("show_time", showTime);
        if (!StringUtils.isEmpty(selectDate)) {
            intent.putExtra("select_date", selectDate);
        }
        intent.putExtra("category_type", categoryType);
        intent.putExtra("member_visible_on", memberVisibleOn);
        intent.putExtra("sync_sms", syncSms);
        return intent;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_homework_rule_setting, container, false);
    }

    /**
     * Runs from onViewCreated, before fillViews in onActivityCreated. The checkbox listeners set
     * here are therefore already attached when fillViews calls setChecked, so those calls also run
     * onCheckedChanged with the initial values.
     */
    private void initViews(View view) {
        UIAction.setTitleRes(this, R.string.publish_rule_setting);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        representView = view.findViewById(R.id.represent_view);
        representView.setOnClickListener(this);
        representValue = (TextView)view.findViewById(R.id.represent_value);

        sendTimeView = view.findViewById(R.id.send_time_view);
        sendTimeView.setOnClickListener(this);
        sendTimeValue = (TextView)view.findViewById(R.id.send_time_value);

        membersVisibleItem = view.findViewById(R.id.members_visible_item);
        membersVisibleCheck = (CheckBox)view.findViewById(R.id.members_visible_check);
        membersVisibleCheck.setOnCheckedChangeListener(this);

        parentEvaluateItem = view.findViewById(R.id.parent_evalute_item);
        evaluateCheck = (CheckBox)view.findViewById(R.id.chk_is_evaluate_on);
        evaluateCheck.setOnCheckedChangeListener(this);

        syncSmsItem = view.findViewById(R.id.sync_sms_item);
        syncSmsCheck = (CheckBox)view.findViewById(R.id.sync_sms_mes_check);
        syncSmsCheck.setOnCheckedChangeListener(this);

        datePicker = (DatePickerBase)view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // The picker starts at the current time. onClick replaces this with sendDate before
        // showing the picker if a send time was already confirmed.
        datePicker.setDate(new Date());
    }

    /**
     * A null sendDate means publish immediately. Otherwise a date that falls today is shown as
     * hour and minute inside the today format string, and any other date uses the full date-time
     * formatter.
     */
    private String getSendTimeText() {
        String tip = getString(R.string.publish_immediate);
        if (sendDate != null) {
            tip = StringUtils.emptyIfNull(TimeFormatUtil.isToday(sendDate) ? getString(R.string.sort_today_format, TimeFormatUtil.formatHourMinute(getActivity(), sendDate))
                    : TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), sendDate));
        }
        return tip;
    }

    /**
     * Each optional row is only ever made visible here, never hidden. By category type: "1" shows
     * the represented-person and parent-evaluation rows, "2" shows parent evaluation and member
     * visibility, "3" shows member visibility only, and any other value, null included, shows none
     * of these.
     */
    private void fillViews() {
        if ("1".equals(categoryType)) {
            ViewUtil.setVisible(representView);
            if (representInfo != null) {
                representValue.setText(StringUtils.emptyIfNull(representInfo.getName()));
            }
        }

        if ("1".equals(categoryType) || "2".equals(categoryType)) {
            ViewUtil.setVisible(parentEvaluateItem);
            // The checkbox takes the saved preference for this user and group, not an argument.
            evaluateCheck.setChecked(UserPrefsCache.isEvaluateOn(getActivity(), getCurrentUserId(), groupNumber));
        }

        // When no such app record exists the row stays as laid out, but syncSms keeps its argument
        // value and is still returned on confirm.
        if (ContentQueries.GroupApp.findByGroupAndType(getActivity(), groupNumber, "1327", getCurrentUserId()) != null) {
            ViewUtil.setVisible(syncSmsItem);
            syncSmsCheck.setChecked(syncSms);
        }

        // When showTime is false, onCreate never parsed a date, so sendDate stays null and the
        // result carries no select_date.
        if (showTime) {
            ViewUtil.setVisible(sendTimeView);
            /**刷新"选择时间"控件的显示内容*/
            sendTimeValue.setText(getSendTimeText());
        }

        if ("2".equals(categoryType) || "3".equals(categoryType)) {
            /**默认是禁止家长查看具体成员信息*/
            ViewUtil.setVisible(membersVisibleItem);
            membersVisibleCheck.setChecked(membersVisibleOn);
        }
    }

    /**
     * Copies the picked date into sendDate and refreshes the row. The value only leaves this
     * screen when the confirm button is pressed, so going back discards it.
     */
    @Override
    public void onConfirm() {
        sendDate = datePicker.getDate();
        datePicker.hide();
        /**刷新"选择时间"控件的显示内容*/
        sendTimeValue.setText(getSendTimeText());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive after the fragment is detached. Returning early keeps representValue
        // from being touched then.
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK == resultCode && data != null) {
            switch (requestCode) {
                // Request code 101 is the member picker started from the represented-person row,
                // whose "text" extra holds a GroupRelationInfo as JSON. An empty or unparsable
                // extra leaves the earlier choice in place.
                case 101:
                    if (data == null) {
                        return;
                    }
                    // 获取选中的人物
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    GroupRelationInfo student = GroupRelationInfo.fromJson(text);
                    if (student == null) {
                        return;
                    }
                    representInfo = student;
                    representValue.setText(StringUtils.emptyIfNull(representInfo.getName()));
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancelling only hides the picker, and sendDate keeps its previous value.
     */
    @Override
    public void onCancel() {
        datePicker.hide();
    }

    /**
     * Only the evaluation switch is saved at once. The SMS and member-visibility switches just
     * update fields that are read when the confirm button builds the result.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.chk_is_evaluate_on://家长评价复选框
                UserPrefsCache.saveEvaluateOn(getActivity(), getCurrentUserId(), groupNumber, isChecked);
                break;
            case R.id.sync_sms_mes_check: //同步短信发送
                syncSms = isChecked;
                break;
            case R.id.members_visible_check: //家长是否允许查看全班（亲子/家校）成员
                membersVisibleOn = isChecked;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back hides the picker and leaves without building any result extras.
        if (id == R.id.title_left_img_btn) {
            datePicker.hide();
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {//设置完成
            datePicker.hide();
            Intent intent = new Intent();
            // With no send time chosen, selectDate stays null and the key is omitted, so the
            // caller receives no select_date.
            String selectDate = null;
            if (sendDate != null) {
                selectDate = TimeFormatUtil.formatDateTimeMinuteString(sendDate);
            }
            if (!StringUtils.isEmpty(selectDate)) {
                intent.putExtra("select_date", selectDate);
            }
            // These two flags are always returned, even when their rows stayed hidden.
            intent.putExtra("member_visible_on", membersVisibleOn);
            intent.putExtra("sync_sms",syncSms);
            // The represented person is returned as JSON under "text", the same key onCreate reads
            // for an initial value.
            if(representInfo != null){
                intent.putExtra("text", representInfo.toJson());
            }
            setResultAndFinish(intent);
        } else if (id == R.id.send_time_view) {
            // Reopening the picker starts from the last confirmed date instead of now.
            if (sendDate != null) {
                datePicker.setDate(sendDate);
            }
            datePicker.show();
        }else if(id == R.id.represent_view){//作业代表人
            // The picker's choice comes back through onActivityResult under request code 101.
            Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName,false, null, null);
            startActivityForResult(intent, 101);
        }
    }

    /**
     * With no arguments every field keeps its default. showTime is then false and categoryType
     * null, so fillViews can show at most the SMS row.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupId = arguments.getString("group_id");
            groupNumber = arguments.getString("group_number");
            groupName = arguments.getString("group_name");
            showTime = arguments.getBoolean("show_time");
            // select_date is only used when showTime is set. A date parsed from it becomes
            // sendDate and is shown in the send-time row.
            if (showTime) {
                String selectDate = arguments.getString("select_date");
                if (!StringUtils.isEmpty(selectDate)) {
                    sendDate = TimeFormatUtil.parseDateMinute(selectDate);
                }
            }
            categoryType = arguments.getString("category_type");
            membersVisibleOn = arguments.getBoolean("member_visible_on");
            syncSms = arguments.getBoolean("sync_sms");

            String jsonString = arguments.getString("text"); //作业代表人
            if(!StringUtils.isEmpty(jsonString)){
                // An initial represented person given here is displayed by fillViews only for
                // category type "1".
                representInfo = GroupRelationInfo.fromJson(jsonString);
            }
        }
    }

    /**
     * initViews must run here: the view now exists, and onActivityCreated has not yet called
     * fillViews, which uses the views initViews finds.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }
}
