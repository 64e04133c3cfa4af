/*
 * Shows two on/off group settings for course tables, an exchange-audit control and a cross-subject
 * substitute option, each stored as a MessageExt keyed by its type. onCreate reads the group
 * number from the arguments, onViewCreated loads the latest stored value of each setting for that
 * group and the current user (defaulting to "0") and binds a checkbox to it, and onActivityCreated
 * resolves the user id. Each checkbox change sends one MetaData entry through
 * GroupManager.addGroupMetaData behind a loading indicator, and handleResponse closes that
 * indicator with a success message.
 */
package cn.soldalix.architecture.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.MessageExt;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 班课 -- 设置
 *
 */
@FragmentName("CourseSettingFragment")
public class CourseSettingFragment extends TitleBarFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Read in onCreate from the "group_number" argument; used for both setting lookups and as each
     * MetaData's extension.
     */
    private String groupNumber;
    /**
     * Resolved from the group number in onActivityCreated and parsed as a long in
     * onCheckedChanged, so it must hold a decimal number by the first toggle, or Long.valueOf
     * throws NumberFormatException.
     */
    private String userId;
    private GroupManager requestSender;
    private CheckBox auditCheckBox;
    private CheckBox strideCheckBox;

    private MessageExt auditSetting;
    private MessageExt strideSetting;

    /**
     * Builds the launch intent; the "group_number" key matches the one onCreate reads from the
     * arguments.
     */
    public static Intent createIntent(Context context, String groupNumber) {
        Intent intent = NormalActivity.newIntent(context, CourseSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /**
     * 返回用于布局的layout id
     *
     * @return 布局id
     */
    @Override
    protected int popFragment() {
        return R.layout.course_setting_fragment;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 285 is handled here, ending the loading state and reporting success;
        // every other id goes to the superclass.
        if (requestId != 285) {
            super.handleResponse(response);
            return;
        }
        dismissProgress();
        showMessage(R.string.action_successful);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userId = GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The manager is built on the first toggle, after ensureHandler, and reused for every
        // later toggle.
        if (requestSender == null) {
            ensureHandler();
            requestSender = new GroupManager(getActivity().getApplicationContext());
        }

        GroupResp groupResp = new GroupResp();
        // Capacity one, since each toggle sends exactly one MetaData entry.
        ArrayList<MetaData> metaDataList = new ArrayList<>(1);
        groupResp.setMetaDatas(metaDataList);

        MetaData metaData = new MetaData();
        metaData.setUserId(Long.valueOf(userId));
        metaData.setExtension(groupNumber);

        // Any button other than the audit checkbox is treated as the cross-subject one.
        if (buttonView == auditCheckBox) {
            // A setting without an id, such as the default built in onViewCreated, is sent with no
            // id.
            if (auditSetting.getMId() != null) {
                metaData.setId(Long.valueOf(auditSetting.getMId()));
            }
            metaData.setMetaType(auditSetting.getMT());
            // Checked is sent as "1" and unchecked as "0", the same encoding onViewCreated reads
            // back.
            metaData.setObj(auditCheckBox.isChecked() ? "1" : "0");
        } else {
            if (strideSetting.getMId() != null) {
                metaData.setId(Long.valueOf(strideSetting.getMId()));
            }
            metaData.setMetaType(strideSetting.getMT());
            metaData.setObj(strideCheckBox.isChecked() ? "1" : "0");
        }

        metaDataList.add(metaData);

        showLoadingRes(R.string.loading_data);
        requestSender.addGroupMetaData(groupResp, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * 初始化以后调用
     * <p>初始化包括 {@link #onCreate(Bundle)} {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     *
     * @param view               本身布局View
     * @param savedInstanceState 恢复数据
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When nothing is stored for this group and user, a default with the audit type and "0" is
        // used, so the checkbox starts unchecked and the first save carries the type but no id.
        auditSetting = MessageExt.findLatestByTypeAndEx(getActivity(), groupNumber, "m_coursetable_exchange_control", getCurrentUserId());
        if (auditSetting == null) {
            auditSetting = new MessageExt();
            auditSetting.setMT("m_coursetable_exchange_control");
            auditSetting.setObj("0");
        }

        auditCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.course_change_audit_item, R.string.course_change_audit_setting, "1".equals(auditSetting.getObj()), this);

        strideSetting = MessageExt.findLatestByTypeAndEx(getActivity(), groupNumber, "m_substitute_cross_subject", getCurrentUserId());
        if (strideSetting == null) {
            strideSetting = new MessageExt();
            strideSetting.setMT("m_substitute_cross_subject");
            strideSetting.setObj("0");
        }

        strideCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.stride_course_item, R.string.stride_course_setting, "1".equals(strideSetting.getObj()), this);

        showShortToast(R.string.exam_score_grade_set);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupNumber = getArguments().getString("group_number");
    }
}
