/*
 * Shows a group's member-permission switches and its member-limit row, fills them from a stored
 * group record, and sends each change to the server. onFinishInflate must run before setData,
 * because setData binds the child views it found. Each checkbox carries its key in its tag, and
 * the stored value is decoded per key. A toggle goes through onCheckedChanged, which encodes the
 * server value, and then to submitSwitch, which records the pending key and value and posts a
 * one-group update. onResponse then broadcasts the new value for some keys, and a picked limit is
 * saved as capacity metadata through the same listener.
 */
package cn.soldalix.groups.ui.view.group;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupListData;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

public class GroupPermissionSwitchLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener, Response.ResponseListener, View.OnClickListener, OptionPicker.OnOptionSelectedListener {
    private CheckBox chatCheck;
    private CheckBox addressCheck;
    private CheckBox nickNameCheck;
    private CheckBox newCheck;
    private CheckBox reviewCheck;
    private CheckBox inviteCheck;
    private CheckBox auditCheck;
    private CheckBox studentNewCheck;
    private CheckBox withdrawCheck;
    private CheckBox columnCheck;
    private View studentLayout;
    private View columnLayout;
    private View limitLayout;
    private TextView limitText;
    private String groupId;
    /**
     * Key and encoded value of the last submitted switch; onResponse reads them to choose which
     * broadcast to send.
     */
    private String pendingKey;
    private int pendingValue;
    private boolean editable;
    private String userId;
    private String groupType;
    private BaseFragment baseView;
    /**
     * Created lazily on the first submit, with the application context rather than the view's
     * context.
     */
    private GroupManager requestSender;

    public GroupPermissionSwitchLayout(Context context) {
        super(context);
    }

    public GroupPermissionSwitchLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupPermissionSwitchLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GroupPermissionSwitchLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Decodes a stored value into a checked state per key. For "m_show_app" the check is inverted
     * (0 means checked). For the view type, 3 or 4 means checked, so 4 is checked and 1 is not.
     * Every other key is checked only at 1. The key goes into the tag so onCheckedChanged can tell
     * the boxes apart.
     */
    public void bindCheckBox(CheckBox checkBox, String key, int value) {
        boolean check;
        if ("m_show_app".equals(key)) {
            check = value == 0;
        } else if ("m_group_view_type_on".equals(key)) {
            check = value == Integer.parseInt("3") || value == Integer.parseInt("4");
        } else {
            check = 1 == value;
        }
        checkBox.setChecked(check);
        checkBox.setTag(key);
        checkBox.setEnabled(editable);
        // On the first bind the listener is attached only after the state is set, so loading data
        // does not itself submit a change.
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Group type "25" skips the student and column boxes and hides their rows and the limit row.
     * Every other type binds all ten boxes.
     */
    public void setData(BaseFragment f, ContentQueries.GroupInfo2 group, String userId, boolean editable) {
        this.baseView = f;
        // Kept for setLimitCount, which needs the group number to look up and write the capacity
        // record.
        this.groupInfo = group;
        groupId = String.valueOf(group.getGroupId());
        groupType = group.getGroupType();
        this.editable = editable;
        this.userId = userId;
        bindCheckBox(chatCheck, "m_group_chat_on", group.getIsChat());
        bindCheckBox(addressCheck, "m_group_address_on", group.getIsAddressList());
        bindCheckBox(nickNameCheck, "m_group_nick_name_on", group.getIsMN());
        bindCheckBox(newCheck, "m_group_is_new", group.getIsNew());
        bindCheckBox(reviewCheck, "m_group_is_review", group.getIsReview());
        bindCheckBox(inviteCheck, "m_group_is_invite", group.getIsInvite());
        bindCheckBox(auditCheck, "m_group_is_audit", group.getIsAudit());
        if (!"25".equals(groupType)) {
            bindCheckBox(studentNewCheck, "m_is_student_new", group.getIsStuNew());
        }
        bindCheckBox(withdrawCheck, "m_withdraw_from_group", group.getIsWithdraw());
        if (!"25".equals(groupType)) {
            // An empty view type falls back to "1", so parseInt always gets a number and the box
            // starts unchecked.
            String viewType = "1";
            if (!StringUtils.isEmpty(group.getViewType())) {
                viewType = group.getViewType();
            }
            bindCheckBox(columnCheck, "m_group_view_type_on", Integer.parseInt(viewType));
        }
        // 班级人数限制
        ContentQueries.MessageExt limit = ContentQueries.MessageExt.findByTypeAndEx(getContext(), groupInfo.getNumber(), "m_group_capacity", this.userId);
        // The limit text keeps its default when no capacity record exists or its value is empty. A
        // stored value must parse as an integer.
        if (limit != null) {
            String number = limit.getObj();
            if (!StringUtils.isEmpty(number)) {
                limitText.setText(getContext().getString(R.string.group_info_count_fmt, Integer.parseInt(number)));
            }
        }

        // Only editable layouts let the limit row open the picker and show its arrow.
        if (this.editable) {
            limitLayout.setOnClickListener(this);
            limitLayout.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        } else {
            limitLayout.setOnClickListener(null);
            limitLayout.findViewById(R.id.arrow).setVisibility(View.GONE);
        }

        if ("25".equals(groupType)){
            studentLayout.setVisibility(View.GONE);
            columnLayout.setVisibility(View.GONE);
            limitLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The item value is the raw string from the resource array added in showLimitPicker, so it is
     * parsed back to an int here.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        setLimitCount(Integer.parseInt((String) item.getValue()));
    }

    /**
     * Builds a GroupInfo that carries only the id plus the one field named by the key. An
     * unrecognised key sends just the id.
     */
    protected void submitSwitch(String key, int value) {
        pendingKey = key;
        pendingValue = value;
        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> list = new ArrayList<GroupInfo>(1);
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setId(Long.parseLong(groupId));
        if ("m_group_chat_on".equals(key)) {
            groupInfo.setIsChat(value);
        } else if ("m_group_address_on".equals(key)) {
            groupInfo.setIsAddressList(value);
        } else if ("m_group_is_review".equals(key)) {
            groupInfo.setIsReview(value);
        } else if ("m_group_is_new".equals(key)) {
            groupInfo.setIsNew(value);
        } else if ("m_group_is_invite".equals(key)) {
            groupInfo.setIsInvite(value);
        } else if ("m_group_is_audit".equals(key)) {
            groupInfo.setIsAudit(value);
        } else if ("m_group_nick_name_on".equals(key)) {
            groupInfo.setIsModifyNickname(value);
        } else if ("m_is_student_new".equals(key)) {
            groupInfo.setIsStudentNew(value);
        } else if ("m_group_view_type_on".equals(key)) {
            groupInfo.setViewType(String.valueOf(value));
        } else if ("m_withdraw_from_group".equals(key)) {
            groupInfo.isWithdraw = (value);
        } else if ("m_show_app".equals(key)) {
            groupInfo.isShowApp = (value);
        }
        list.add(groupInfo);
        data.setGroups(list);

        // Created here as well as in setLimitCount, because either one may run first.
        if (requestSender == null) {
            requestSender = new GroupManager(getContext().getApplicationContext());
        }
        if (baseView != null) {
            baseView.showLoadingRes(R.string.please_wait);
        }
        requestSender.addGroupList(data, userId, new WeakRefResponseListener(this));
    }

    /**
     * Encodes the new state per key: withdraw sends 1 or 2, show-app is inverted to 0 or 1, view
     * type sends 4 or 1, and every other key sends 1 or 0. For example, checking the column box
     * sends 4, which bindCheckBox later reads back as checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String key = (String) buttonView.getTag();
        // This local shadows the field; submitSwitch stores the value into the field.
        int pendingValue;
        if ("m_withdraw_from_group".equals(key)) {
            pendingValue = isChecked ? 1 : 2;
        } else if ("m_show_app".equals(key)) {
            // The return skips the shared submit call below, so the switch is submitted only once.
            pendingValue = isChecked ? 0 : 1;
            submitSwitch(key, pendingValue);
            return;
        } else if ("m_group_view_type_on".equals(key)) {
            pendingValue = isChecked ? Integer.parseInt("4") : 1;
        } else {
            pendingValue = isChecked ? 1 : 0;
        }
        submitSwitch(key, pendingValue);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_limit_layout:
                showLimitPicker();
                break;
        }
    }

    /**
     * The picker is built once and reused. Item ids are positions in the array, labels are the
     * formatted counts, and values are the raw strings, so each array entry must parse as an
     * integer.
     */
    private void showLimitPicker() {
        if (limitPicker == null) {
            limitPicker = OptionPicker.create(getContext());
            limitPicker.setOnOptionSelectedListener(this);
            String[] limitCounts = getContext().getResources().getStringArray(R.array.person_limit_count);
            int i = 0;
            for (String limitCount : limitCounts) {
                limitPicker.addItem(i++, getContext().getString(R.string.group_info_count_fmt, Integer.valueOf(limitCount)), limitCount);
            }
        }
        limitPicker.show();
    }

    private OptionPicker limitPicker;
    private ContentQueries.GroupInfo2 groupInfo;

    /**
     * Updates the label before the request is sent. Unlike submitSwitch, it shows no loading
     * dialog and leaves pendingKey as it is.
     */
    private void setLimitCount(int count) {
        limitText.setText(getContext().getString(R.string.group_info_count_fmt, count));
        // XXX 调用接口保存设置
        GroupResp groupReq = new GroupResp();
        List<MetaData> list = new ArrayList<MetaData>(1);
        MetaData metaData = new MetaData();
        ContentQueries.MessageExt limit = ContentQueries.MessageExt.findByTypeAndEx(getContext(), groupInfo.getNumber(), "m_group_capacity", userId);
        // When a capacity record is already stored, its id is sent so the request refers to that
        // record; the id must be numeric.
        if (limit != null) {
            metaData.setId(Long.parseLong(limit.getMId()));
        }
        metaData.setMetaType("m_group_capacity");
        metaData.setObj(String.valueOf(count));
        list.add(metaData);
        metaData.setExtension(groupInfo.getNumber());
        groupReq.setMetaDatas(list);

        if (requestSender == null) {
            requestSender = new GroupManager(getContext().getApplicationContext());
        }
        requestSender.addGroupMetaData(groupReq, userId, new WeakRefResponseListener(this));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        chatCheck = UIAction.setCheckBoxItem(this, R.id.chat_layout, R.string.member_permission_chat, false);
        addressCheck = UIAction.setCheckBoxItem(this, R.id.mem_watch_address_layout, R.string.class_permission_visity, false);
        nickNameCheck = UIAction.setCheckBoxItem(this, R.id.mem_modify_name_layout, R.string.member_permission_nick_name, false);
        newCheck = UIAction.setCheckBoxItem(this, R.id.mem_publish_layout, R.string.member_permission_new, false);
        reviewCheck = UIAction.setCheckBoxItem(this, R.id.mem_commend_layout, R.string.member_permission_comment, false);
        inviteCheck = UIAction.setCheckBoxItem(this, R.id.mem_invite_layout, R.string.member_permission_invite, false);
        auditCheck = UIAction.setCheckBoxItem(this, R.id.join_in_without_allow_layout, R.string.free_check_title, false);

        withdrawCheck = UIAction.setCheckBoxItem(this, R.id.withdraw_from_a_group_layout, R.string.withdraw_from_a_group_fmt, false);
        studentNewCheck = UIAction.setCheckBoxItem(this, R.id.stu_publish_layout, R.string.is_student_new_allow, false);
        studentLayout = findViewById(R.id.stu_publish_layout);
        columnCheck = UIAction.setCheckBoxItem(this, R.id.column_layout, R.string.member_permission_view_column, false);
        columnLayout = findViewById(R.id.column_layout);

        limitLayout = findViewById(R.id.person_limit_layout);
        UIAction.setItemKeyText(this, R.id.person_limit_layout, R.string.group_person_limit_count);
        limitText = UIAction.setItemValue(findViewById(R.id.person_limit_layout), R.string.group_person_limit_count_default);

        UIAction.setBackgroundKeepPadding(limitLayout, R.drawable.bg_pref_item_divider_none);
    }

    @Override
    public void onResponse(Response response) {
        if (baseView != null) {
            baseView.dismissProgress();
        }
        if (StringUtils.isNotEmpty(pendingKey)) {
            String action;
            int pendingValue;
            if ("m_group_view_type_on".equals(pendingKey)) {
                action = "action_show_column";
                pendingValue = this.pendingValue;
            } else if ("m_withdraw_from_group".equals(pendingKey)) {
                action = "action_exit_group";
                pendingValue = this.pendingValue;
            } else if ("m_group_is_new".equals(pendingKey)) {
                action = "action_able_new";
                pendingValue = this.pendingValue;
            } else if ("m_group_is_review".equals(pendingKey)) {
                action = "m_group_is_review";
                pendingValue = this.pendingValue;
            } else if ("m_group_address_on".equals(pendingKey)) {
                action = "action_able_to_view_mem";
                pendingValue = this.pendingValue;
            } else if ("m_show_app".equals(pendingKey)) {
                action = "m_show_app";
                pendingValue = this.pendingValue;
            } else {
                return;
            }
            // Cleared before broadcasting so a later response for the same switch is not broadcast
            // twice.
            pendingKey = null;
            MGReceiver.sendIntBroadcast(action, pendingValue);
        }
    }
}
