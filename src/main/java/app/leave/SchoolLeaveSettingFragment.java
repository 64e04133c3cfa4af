/*
 * Settings screen for a group's leave rules. The header holds an approval checkbox and a
 * leave-type picker, and the list below shows the group's categories, with a footer row to add a
 * new type. onActivityCreated reads the two saved settings from local content by meta type, group
 * number and user, shows them, and then requests the category list. Toggling the checkbox or
 * picking a type writes the value into a MetaData and submits it. An OK result from the type
 * editor with request code 0 reloads the list. The views bound in onViewCreated must exist before
 * onActivityCreated sets the checkbox.
 */
package app.leave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ApprovalSignSettingView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

/**
 * 校园应用-请假设置
 *
 */
@FragmentName("SchoolLeaveSettingFragment")
public class SchoolLeaveSettingFragment extends BaseListFragment<CategoryResp.Category> implements CompoundButton.OnCheckedChangeListener {

    /**
     * Read from the "group_number" argument in onCreate. It is used as the meta extension, the
     * local lookup key, the category request key and the argument passed to the type editor.
     */
    public String groupNumber;
    /**
     * While true, onCheckedChanged returns at once, so a programmatic setChecked does not submit
     * anything.
     */
    public boolean ignoreCheck;
    /**
     * Created on the first submit and reused for every later one.
     */
    private GroupManager submitService;
    private CheckBox approveCheckBox;
    /**
     * Stays false unless the saved approval meta's obj is exactly "1".
     */
    private boolean approveChecked;
    private TextView leaveTypeView;
    /**
     * Last value passed to showLeaveType: "1" selects the course label and any other value selects
     * the date label.
     */
    private String leaveType;
    /**
     * Loaded from saved content or created on the first change. The same object is then changed
     * and resubmitted on each edit, so fields restored from content go out with later submits.
     */
    private MetaData leaveTypeMeta;
    private MetaData approveMeta;

    /**
     * Built on the first click on the leave-type row and reused afterwards.
     */
    private OptionPicker leaveTypePicker;


    /**
     * Puts the group number under the key "group_number", which onCreate reads from its arguments.
     */
    public static final Intent createIntent(Context context, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SchoolLeaveSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /**
     * Each category row uses this layout and is filled in by convertItem.
     */
    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    /**
     * Wraps the single meta in a one-element list inside a GroupResp, shows the submitting
     * progress, and sends it with this fragment as the listener, so the reply arrives in
     * onResponse.
     */
    public void submitMeta(MetaData metaData) {
        if (submitService == null) {
            submitService = new GroupManager(getAppContext());
        }
        showLoadingRes(R.string.submitting_data);
        GroupResp data = new GroupResp();
        ArrayList<MetaData> list = new ArrayList<>(1);
        list.add(metaData);
        data.setMetaDatas(list);
        submitService.addGroupMetaData(data, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category object) {
        super.convertItem(holder, object);
        holder.setText(R.id.key, StringUtils.nullToEmpty(object.getName()));
        String userId = object.getUserId();
        holder.setGone(R.id.arrow, StringUtils.isNotEmpty(userId) && !StringUtils.isEqual(userId, "0"));
    }

    /**
     * Shows the loading progress and requests the category list for the current user and this
     * group. The reply comes back to onResponse.
     */
    private void loadLeaveTypes() {
        showLoadingRes(R.string.loading_data);
        new CategoryRequestManager(getAppContext()).getCategoryListByGroup(getCurrentUserId(),
                0L, "36", groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Request id 285 only dismisses the progress, id 1280 is read as a CategoryResp, and any
        // other id goes to the base class.
        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 285:
                dismissProgress();
                break;

            case 1280:
                dismissProgress();
                CategoryResp resp = (CategoryResp) data;
                ArrayList<CategoryResp.Category> list = resp.getCategorys();
                // setNewData replaces the whole list, so a reload after the editor returns does
                // not duplicate rows.
                getAdapter().setNewData(list);
                break;

            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    /**
     * Builds a meta with the current user id parsed as a Long, the given type and the group number
     * as extension. The obj is left for the caller to set before submitting.
     */
    public MetaData createMeta(String metaType) {
        MetaData metaData = new MetaData();
        metaData.setUserId(Long.valueOf(getCurrentUserId()));
        metaData.setMetaType(metaType);
        metaData.setExtension(groupNumber);
        return metaData;
    }

    /**
     * Only "1" picks the course label; "0", null and anything else pick the date label. For
     * example, picker option 1 becomes "1", which shows the course label.
     */
    public void showLeaveType(String leaveType) {
        this.leaveType = leaveType;
        leaveTypeView.setText("1".equals(this.leaveType) ? R.string.leave_type_course : R.string.leave_type_date);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null result means the setting was never saved, so the label keeps the text bound in
        // onViewCreated.
        ContentQueries.MessageExt typeMsg = ContentQueries.MessageExt.findByTypeAndEx(getActivity(),
                groupNumber, "m_leave_time_type", getCurrentUserId());
        if (typeMsg != null) {
            leaveTypeMeta = MetaData.fromContentItem(typeMsg);
            showLeaveType(leaveTypeMeta.getObj());
        }

        ContentQueries.MessageExt approveMsg = ContentQueries.MessageExt.findByTypeAndEx(getActivity(),
                groupNumber, "m_student_leave_isapprove", getCurrentUserId());
        if (approveMsg != null) {
            approveMeta = MetaData.fromContentItem(approveMsg);
            // Only "1" counts as checked; "0", null or any other value leaves the box unchecked.
            approveChecked = "1".equals(approveMeta.getObj());
        }
        // Suppress the listener while restoring the saved state
        ignoreCheck = true;
        approveCheckBox.setChecked(approveChecked);
        // Cleared right after restoring, so later taps by the user reach onCheckedChanged and are
        // submitted.
        ignoreCheck = false;

        ensureHandler();
        loadLeaveTypes();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the fragment is detached, results are ignored entirely.
        if (!isAdded()) {
            return;
        }
        // Only RESULT_OK with request code 0 reloads the list and returns without calling super.
        // Every other combination falls through to the base class.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (requestCode) {
                    case 0: {
                        loadLeaveTypes();
                        return;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreCheck) {
            return;
        }
        // The first toggle with no saved meta creates one, and later toggles reuse it.
        if (approveMeta == null) {
            approveMeta = createMeta("m_student_leave_isapprove");
        }
        // Writes "1" or "0", the same values onActivityCreated reads back.
        approveMeta.setObj(isChecked ? "1" : "0");
        submitMeta(approveMeta);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.leave_type: {
                // The listener is attached once with the picker, and it reads the fragment's
                // fields at selection time, so reusing the picker keeps it current.
                if (leaveTypePicker == null) {
                    leaveTypePicker = OptionPicker.create(getActivity());
                    leaveTypePicker.addOption(0, R.string.leave_type_date);
                    leaveTypePicker.addOption(1, R.string.leave_type_course);
                    leaveTypePicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                        @Override
                        public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                            // Option ids 0 and 1 become the strings "0" and "1". The label is
                            // updated and the picker dismissed before the value is submitted.
                            int type = item.getId();
                            showLeaveType(String.valueOf(type));
                            picker.dismiss();
                            if (leaveTypeMeta == null) {
                                leaveTypeMeta = createMeta("m_leave_time_type");
                            }
                            leaveTypeMeta.setObj(String.valueOf(type));
                            submitMeta(leaveTypeMeta);
                        }
                    });
                }
                leaveTypePicker.show();
                break;
            }
            // Opens the type editor without a category. Request code 0 makes onActivityResult
            // reload the list when the editor returns OK.
            case R.id.item: {
                Intent intent = LeaveTypeSettingFragment.createIntent(getActivity(), groupNumber);
                startActivityForResult(intent, 0);
                break;
            }
            default: {
                super.onClick(v);
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The group number must be set here, before any view binding or request reads it.
        groupNumber = arguments.getString("group_number");

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Only categories with a non-empty userId other than "0" open the editor, with request
        // code 0; taps on other rows do nothing.
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        String userId = category.getUserId();
        if (StringUtils.isNotEmpty(userId) && !StringUtils.isEqual(userId, "0")) {
            Intent intent = LeaveTypeSettingFragment.createIntentWithCategory(getActivity(), groupNumber,
                    category);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View headerView = addHeader(R.layout.school_leave_setting_header_view);
        // The checkbox starts unchecked with this fragment as its listener. Its real state is set
        // later in onActivityCreated, with ignoreCheck guarding the change.
        approveCheckBox = UIAction.setCheckBoxItemWithListener(headerView, R.id.student_need_approve,
                R.string.student_need_approve, false, (CompoundButton.OnCheckedChangeListener) this);
        // Passes this fragment as the click handler, so taps on the row reach onClick under
        // R.id.leave_type.
        leaveTypeView = UIAction.bindRequiredValueItem(headerView, R.id.leave_type, R.string.member_leave_type, this, false);

        ApprovalSignSettingView signSetting = (ApprovalSignSettingView) headerView.findViewById(R.id.approval_sign_setting_view);
        signSetting.bindGroup("1235", groupNumber);

        // The footer row is labelled as adding a new type, and its clicks go to onClick.
        View footerView = addFooter(R.layout.pref_item);
        footerView.setOnClickListener(this);
        TextView addNew = (TextView) footerView.findViewById(R.id.key);
        addNew.setText(R.string.add_new_type);

        showShortToast2(R.string.exam_score_grade_set);
        UIAction.setChildSectionTitleRes(headerView, R.id.leave_type_title, R.string.leave_teacher_type_title);
    }
}
