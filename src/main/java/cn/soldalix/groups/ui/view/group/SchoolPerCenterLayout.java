/*
 * Shows a group's school-level permissions and writes each change to the server. setData reads the
 * group fields and the stored metadata records for this organisation and user, then binds the
 * checkboxes and the chat-target label. onCheckedChanged routes the display, face and find keys to
 * submitPermission, which sends metadata, and the publish, comment and show-app keys to
 * submitSwitch, which sends group fields. The chat-target row opens a picker that submits
 * "m_im_permission". Both paths share pendingKey, pendingValue and onResponse, which broadcasts
 * the result or updates the label.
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

import cn.soldalix.architecture.comm.CommCheck;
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

public class SchoolPerCenterLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, Response.ResponseListener {

    private TextView chatObjectText;

    // 是否能够查看家校群中的空间的tab
    private CheckBox viewSpaceCheck;
    private CheckBox publishCheck;
    private CheckBox commentCheck;
    private CheckBox schoolTabCheck;
    private CheckBox faceCheck, showAppCheck;
    private CheckBox watchAddressCheck;
    private CheckBox nickNameCheck;
    // 无需验证加入
    private CheckBox joinCheck;
    // 退出群聊
    private CheckBox withdrawCheck;

    // 发现中的模块
    private CheckBox findModuleCheck;
    private TextView schoolInfoText;
    private String groupId;
    private String pendingKey;
    private boolean editable;
    private View schoolTabLayout, findModelLayout;
    private GroupManager requestSender;
    private BaseFragment baseView;
    /**
     * Ids of already stored metadata records, filled by the load methods and sent back by
     * submitPermission. They stay null when no record or id was found.
     */
    private Long faceId;
    private String schoolId;
    private String rootId;
    private Long displayId;
    private Long imPermissionId;
    /**
     * Last option id picked for chat target: 1 means teachers only, 0 means everyone. onResponse
     * reads it to relabel the row.
     */
    private int imPermission;
    /**
     * Holds the find record's id as a string, not its on/off value.
     */
    private String findModuleValue;
    private String orgId;
    private int pendingValue;

    public SchoolPerCenterLayout(Context context) {
        super(context);
    }

    public SchoolPerCenterLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolPerCenterLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SchoolPerCenterLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * With no stored record the space tab counts as visible and the box starts checked.
     */
    private void loadSchoolDisplay() {
        // 1.加载数据,查找ext表
        ContentQueries.MessageExt ext = ContentQueries.MessageExt.findLatestByTypeAndEx(getContext(), orgId, "m_school_group_display", rootId);
        if (ext == null) {
            bindCheckBox(viewSpaceCheck, "m_school_group_display", 1);
        } else {
            String obj = ext.getObj();
            // Only obj "1" or "true" means visible. Any other value, including null, unchecks the box.
            if (String.valueOf(1).equals(obj) || "true".equals(obj)) {
                bindCheckBox(viewSpaceCheck, "m_school_group_display", 1);
            } else {
                bindCheckBox(viewSpaceCheck, "m_school_group_display", 0);
            }
            // The record id is kept so the next display submit refers to this record.
            if (!StringUtils.isEmpty(ext.getMId())) {
                displayId = Long.parseLong(ext.getMId());
            }
        }
    }

    /**
     * The tag keeps the numeric type (0 or 1) alongside the label.
     */
    private void setChatObjectText(int resId, int type) {
        chatObjectText.setText(resId);
        chatObjectText.setTag(type);
    }

    /**
     * Records the key, with 1 for checked and 0 for not, for onResponse. It picks the stored
     * record id for the key, and any key other than the three named ones uses displayId.
     */
    private void submitPermission(boolean isChecked, final String key) {
        pendingKey = key;
        pendingValue = isChecked ? 1 : 0;
        GroupResp groupReq = new GroupResp();
        MetaData metaData = new MetaData();
        Long mId;

        if ("m_im_permission".equals(key)) {
            mId = imPermissionId;
        } else if ("m_face_open".equals(key)) {
            mId = faceId;
        } else if ("m_show_find_interface".equals(key)) {
            mId = !StringUtils.isEmpty(findModuleValue) ? Long.parseLong(findModuleValue) : null;
        } else {
            mId = displayId;
        }

        if (mId != null)
            metaData.setId(mId);

        // The find key is owned by the school id and is sent without a user when that id is empty.
        // Every other key is owned by the root user.
        String userId;
        if (!"m_show_find_interface".equals(key)) {
            userId = rootId;
            metaData.setUserId(Long.valueOf(userId));
        } else {
            if (!StringUtils.isEmpty(schoolId)) {
                userId = schoolId;
                metaData.setUserId(Long.valueOf(userId));
            }
        }
        metaData.setMetaType(key);
        // Face and find are encoded as "1" or "0", and the other keys as "true" or "false". So
        // unchecking face sends "0", and unchecking display sends "false", which loadSchoolDisplay
        // later reads as unchecked.
        metaData.setObj("m_face_open".equals(key) || "m_show_find_interface".equals(key) ? isChecked ? "1" : "0" : String.valueOf(isChecked));
        metaData.setExtension(orgId);
        List<MetaData> list = new ArrayList<MetaData>(1);
        list.add(metaData);
        groupReq.setMetaDatas(list);

        if (baseView != null)
            baseView.showLoadingRes(R.string.submitting_data);

        if (requestSender == null) {
            requestSender = new GroupManager(getContext().getApplicationContext());
        }
        // The request is always made as rootId, even when the record's owner is the school id.
        requestSender.addGroupMetaData(groupReq, rootId, new WeakRefResponseListener(this));
    }


    /**
     * With no record the face box starts unchecked. A stored value must parse as an integer, and
     * only 1 checks the box.
     */
    private void loadFaceOpen() {
        // 1.加载数据,查找ext表
        ContentQueries.MessageExt ext = ContentQueries.MessageExt.findLatestByTypeAndEx(getContext(), orgId, "m_face_open", rootId);
        if (ext == null) {
            bindCheckBox(faceCheck, "m_face_open", 0);
        } else {
            String obj = ext.getObj();

            if (!StringUtils.isEmpty(ext.getMId()))
                faceId = Long.parseLong(ext.getMId());

            bindCheckBox(faceCheck, "m_face_open", Integer.parseInt(obj));
        }
    }

    /**
     * Same rules as loadFaceOpen. The record id is kept as a raw string and parsed only when
     * submitted.
     */
    private void loadFindInterface() {
        // 1.加载数据,查找ext表
        ContentQueries.MessageExt ext = ContentQueries.MessageExt.findLatestByTypeAndEx(getContext(), orgId, "m_show_find_interface", rootId);
        if (ext == null) {
            bindCheckBox(findModuleCheck, "m_show_find_interface", 0);
        } else {
            String obj = ext.getObj();

            findModuleValue = ext.getMId();

            bindCheckBox(findModuleCheck, "m_show_find_interface", Integer.parseInt(obj));
        }
    }

    /**
     * Sets the label and its tag from the stored record.
     */
    private void loadImPermission() {
        // 1.加载数据,查找ext表
        ContentQueries.MessageExt ext = ContentQueries.MessageExt.findLatestByTypeAndEx(getContext(), orgId, "m_im_permission", rootId);
        // Default and any value other than "0" or "false" mean teachers only (type 1). "0" or
        // "false" means everyone (type 0).
        if (ext == null) {
            setChatObjectText(R.string.student_im_teacher, 1);
        } else {
            String obj = ext.getObj();
            if (String.valueOf(0).equals(obj) || "false".equals(obj)) {
                setChatObjectText(R.string.student_im_all, 0);
            } else {
                setChatObjectText(R.string.student_im_teacher, 1);
            }
            if (!StringUtils.isEmpty(ext.getMId())) {
                // Kept so the next chat-target submit refers to this record.
                imPermissionId = Long.parseLong(ext.getMId());
            }
        }
    }

    /**
     * Only "m_show_app" is inverted, so a stored 0 shows as checked. Every other key is checked
     * only at 1.
     */
    public void bindCheckBox(CheckBox checkBox, String key, int value) {
        boolean check;
        if ("m_show_app".equals(key)) {
            check = value == 0;
        } else {
            check = 1 == value;
        }
        checkBox.setChecked(check);
        checkBox.setTag(key);
        checkBox.setEnabled(editable);
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Returns early when the group has no parent school id. In that case editable, rootId and
     * every binding stay unset, and rootId is what later requests rely on.
     */
    public void setData(BaseFragment f, ContentQueries.GroupInfo2 group, String userId, boolean editable, String currentOrgName) {
        this.baseView = f;
        groupId = String.valueOf(group.getGroupId());
        schoolId = group.getPId();
        orgId = group.getNumber();
        if (schoolId == null) {
            return;
        }
        // Set before binding, because bindCheckBox reads it to enable or disable each box.
        this.editable = editable;
        rootId = userId;
        schoolInfoText.setText(StringUtils.nonNull(currentOrgName));
        loadImPermission();
        bindCheckBox(publishCheck, "m_group_is_new", group.getIsNew());
        bindCheckBox(commentCheck, "m_group_is_review", group.getIsReview());
        bindCheckBox(showAppCheck, "m_show_app", group.getIsShowApp());
        loadSchoolDisplay();
        loadFaceOpen();
        loadFindInterface();
    }

    /**
     * Sets only the review, publish or show-app field. Any other key sends just the group id.
     */
    protected void submitSwitch(String key, int value) {
        pendingKey = key;
        pendingValue = value;
        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> list = new ArrayList<GroupInfo>(1);
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setId(Long.parseLong(groupId));
        if ("m_group_is_review".equals(key)) {
            groupInfo.setIsReview(value);
        } else if ("m_group_is_new".equals(key)) {
            groupInfo.setIsNew(value);
        } else if ("m_show_app".equals(key)) {
            groupInfo.isShowApp = value;
        }
        list.add(groupInfo);
        data.setGroups(list);

        if (requestSender == null) {
            requestSender = new GroupManager(getContext().getApplicationContext());
        }
        if (baseView != null) {
            baseView.showLoadingRes(R.string.please_wait);
        }
        requestSender.addGroupList(data, rootId, new WeakRefResponseListener(this));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String key = (String) buttonView.getTag();

        if ("m_school_group_display".equals(key) || "m_face_open".equals(key)
                || "m_show_find_interface".equals(key)) {
            submitPermission(isChecked, key);
        } else {
            int pendingValue;
            if ("m_show_app".equals(key)) {
                pendingValue = isChecked ? 0 : 1;
                submitSwitch(key, pendingValue);
            } else {
                pendingValue = isChecked ? 1 : 0;
                submitSwitch(key, pendingValue);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_object:
                if (chatObjectPicker == null) {
                    chatObjectPicker = OptionPicker.create(getContext());

                    chatObjectPicker.addItem(0, getContext().getString(R.string.student_im_all));
                    chatObjectPicker.addItem(1, getContext().getString(R.string.student_im_teacher));

                    chatObjectPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                        @Override
                        public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                            // Picking "teachers" submits true, stored as "true", which
                            // loadImPermission reads as type 1. Picking "all" submits "false",
                            // which it reads as type 0.
                            imPermission = item.getId();
                            submitPermission(imPermission == 1, "m_im_permission");
                        }
                    });
                }
                if (editable) {
                    chatObjectPicker.show();
                }
                break;
        }
    }

    private OptionPicker chatObjectPicker;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (chatObjectPicker != null) {
            chatObjectPicker.dismiss();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        schoolInfoText = (TextView) UIAction.setItemKeyText(this, R.id.school_info_item, R.string.school_info_title).findViewById(R.id.value);
        chatObjectText = UIAction.bindRequiredValueItem(this, R.id.chat_object, R.string.student_im_permission, this, false);
        // 聊天对象
        UIAction.setBackgroundKeepPadding(findViewById(R.id.chat_object), R.drawable.bg_pref_item_none_divider);
        publishCheck = UIAction.setCheckBoxItem(this, R.id.mem_publish_layout, R.string.member_permission_new, false);
        commentCheck = UIAction.setCheckBoxItem(this, R.id.mem_commend_layout, R.string.member_permission_comment, false);
        viewSpaceCheck = UIAction.setCheckBoxItem(this, R.id.able_to_view_space, R.string.is_group_visible, false);
        showAppCheck = UIAction.setCheckBoxItem(this, R.id.show_app_layout, R.string.show_app_fmt, false);
        faceCheck = UIAction.setCheckBoxItem(this, R.id.face_toggle, R.string.face_toggle_hint, false);
        schoolTabLayout = findViewById(R.id.school_tab_info_item);
        ((TextView) schoolTabLayout.findViewById(R.id.value)).setText(R.string.school_tab_value);
        schoolTabCheck = UIAction.setCheckBoxItem(this, R.id.school_tab_info_item, R.string.school_tab_title, false);

        schoolTabCheck.setEnabled(false);
        watchAddressCheck = UIAction.setCheckBoxItem(this, R.id.mem_watch_address_layout, R.string.class_permission_visity, false);
        watchAddressCheck.setEnabled(false);
        nickNameCheck = UIAction.setCheckBoxItem(this, R.id.mem_modify_name_layout, R.string.member_permission_nick_name, false);
        nickNameCheck.setEnabled(false);
        joinCheck = UIAction.setCheckBoxItem(this, R.id.join_in_without_allow_layout, R.string.free_check_title, false);
        joinCheck.setEnabled(false);
        withdrawCheck = UIAction.setCheckBoxItem(this, R.id.withdraw_from_a_group_layout, R.string.withdraw_from_a_group_fmt, false);
        withdrawCheck.setEnabled(false);

        findModelLayout = findViewById(R.id.find_model_item);
        ((TextView) findModelLayout.findViewById(R.id.value)).setText(R.string.find_module_hint);
        findModuleCheck = UIAction.setCheckBoxItem(this, R.id.find_model_item, R.string.find_module_title, false);
        if (!CommCheck.isGroupFeatureOn()) {
            findModelLayout.setVisibility(GONE);
            UIAction.setBackgroundKeepPadding(schoolTabLayout, R.drawable.bg_pref_item_none_divider);
        } else {
            findModelLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onResponse(Response response) {
        if (baseView != null) {
            baseView.dismissProgress();
        }

        if ("m_group_is_new".equals(pendingKey)) {
            MGReceiver.sendIntBroadcast("action_able_new", pendingValue);
        } else if ("m_group_is_review".equals(pendingKey)) {
            MGReceiver.sendIntBroadcast("m_group_is_review", pendingValue);
        } else if ("m_im_permission".equals(pendingKey)) {
            setChatObjectText(imPermission == 1 ? R.string.student_im_teacher : R.string.student_im_all, imPermission);
        } else if ("m_show_app".equals(pendingKey)) {
            MGReceiver.sendIntBroadcast(pendingKey, pendingValue);
        } else if ("m_show_find_interface".equals(pendingKey)) {
            MGReceiver.sendIntBroadcast(pendingKey, pendingValue);
        }

    }
}
