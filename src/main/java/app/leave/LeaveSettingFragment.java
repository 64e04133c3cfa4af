/*
 * Shows a group's leave settings: the list of day-limit rules, a checkbox for whether rules may be
 * edited, and the persons on record. loadSetting requests all of these, and the 9741 reply fills
 * the adapter, the persons line and the checkbox. Toggling the checkbox writes the
 * m_teacher_leave_allow_delete_default_person metadata as "1" or "0". Picking persons sends them
 * with type "2" through addApprovePerson. Tapping a rule, or the row handled under R.id.item,
 * opens LeaveRuleDetailFragment with request code 1, and an OK return reloads the settings.
 * suppressCheckEvent keeps checkbox changes made in code from being submitted back.
 */
package app.leave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 请假设置
 */
@FragmentName("GroupLeaveSettingFragment")
public class LeaveSettingFragment extends BaseListFragment<GroupRelationResp.DataEntry>
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Created by loadSetting and reused by the person submission in onActivityResult, so
     * loadSetting must have run before a person result arrives; onActivityCreated makes sure it
     * has.
     */
    private TeacherManager relationLoader;

    private String groupNumber;
    private String groupId;
    private String groupName;

    /**
     * 是否可以编辑
     */
    private CheckBox canEditCheckBox;

    /**
     * 人员
     */
    private TextView personsText;

    /**
     * The persons last shown; their user ids preselect the member picker.
     */
    private List<GroupRelationInfo> persons;

    /**
     * 获取数据
     */
    private void loadSetting() {
        showLoadingRes(R.string.loading_data);
        // A new loader is made on each load, replacing the previous one.
        relationLoader = new TeacherManager(getAppContext());
        relationLoader.requestLeaveApproveRules(groupNumber, new WeakRefResponseListener(this));
    }

    public static final Intent createIntent(Context context, String groupNumber, String groupName, String groupId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, LeaveSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    /**
     * Used when the settings reply carried no metadata, so the first toggle still has a record
     * keyed by the current user, this meta type and the group number.
     */
    public MetaData buildMetaData() {
        MetaData data = new MetaData();
        data.setUserId(Long.valueOf(getCurrentUserId()));
        data.setMetaType("m_teacher_leave_allow_delete_default_person");
        data.setExtension(groupNumber);
        return data;
    }

    /**
     * Created on first submit and reused afterwards.
     */
    private GroupManager submitHelper;

    public void submitMetaData(MetaData data) {
        if (submitHelper == null) {
            submitHelper = new GroupManager(getAppContext());
        }
        showLoadingRes(R.string.submitting_data);
        GroupResp resp = new GroupResp();
        // The single metadata item is wrapped in a one-element list, the form that
        // addGroupMetaData takes.
        List<MetaData> metaDatas = new ArrayList<MetaData>(1);
        metaDatas.add(data);
        resp.setMetaDatas(metaDatas);
        submitHelper.addGroupMetaData(resp, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupRelationResp.DataEntry item) {
        super.convertItem(holder, item);
        // Header rows are subtracted so position counts rules from 0.
        int position = holder.getAdapterPosition() - adapter.getHeaderLayoutCount();
        holder.setText(R.id.key, getString(R.string.leave_rule_index_fmt, position + 1));
        List<GroupRelationResp.DataEntry> datas = getAdapter().getData();
        int size = datas.size();
        // Every rule but the last shows its own upper limit, and the last shows "more than" the
        // previous rule's value. For values [3, 7, x], rows 1 and 2 format 3 and 7 with
        // leave_upper_limit_fmt, and row 3 formats 7 with leave_greater_than_day_count_fmt. A
        // single rule is formatted with "0".
        holder.setText(R.id.value, position == size - 1 ? getString(R.string.leave_greater_than_day_count_fmt, size == 1 ? "0" : adapter.getItem(position - 1).value) : getString(R.string.leave_upper_limit_fmt, StringUtils.emptyIfNull(item.value)));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    // m_teacher_leave_allow_delete_default_person
    private MetaData metaData;

    /**
     * The flag is raised around setChecked so onCheckedChanged ignores this change and does not
     * resubmit the value just loaded.
     */
    public void applyMetaData(MetaData data) {
        this.metaData = data;
        suppressCheckEvent = true;
        canEditCheckBox.setChecked("1".equals(data.getObj()));
        suppressCheckEvent = false;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // These replies only end the progress shown for the metadata and person submissions.
            case 285:
            case 9744:
                dismissProgress();
                break;
            case 9741:
                dismissProgress();
                GroupRelationResp r = (GroupRelationResp) response.getData();
                List<GroupRelationResp.DataEntry> datas = r.datas;
                adapter.setNewData(datas);
                // The persons line is updated only when the reply has persons, so an empty list
                // leaves the earlier text in place.
                List<GroupRelationInfo> persons = r.persons;
                if (Utility.isNotEmpty((Collection<?>) persons)) {
                    showPersons(persons);
                }
                List<MetaData> metas = r.metaDatas;
                if (Utility.isNotEmpty((Collection<?>) metas)) {
                    // Only the first metadata entry is used.
                    applyMetaData(metas.get(0));
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    public void showPersons(List<GroupRelationInfo> persons) {
        this.persons = persons;
        // No persons shows the optional hint, one person shows that person's name, and more show a
        // count; three persons give group_person_count_fmt with 3.
        String text = Utility.isEmpty((Collection<?>) this.persons) ?
                getString(R.string.hint_optional) :
                (persons.size() == 1 ? persons.get(0).getName() :
                        getString(R.string.group_person_count_fmt, this.persons.size()));
        personsText.setText(text);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler is set up before the first request is made.
        ensureHandler();
        loadSetting();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The picker returns its selection as JSON under "text".
                case 0://人员
                    if (data == null) {
                        return;
                    }
                    String result = data.getStringExtra("text");
                    List<GroupRelationInfo> list = Utility.parseArrayList(result, GroupRelationInfo.class);
                    // An empty selection returns before any request, so the persons on record are
                    // not changed.
                    if (Utility.isEmpty((Collection<?>) list)) {
                        return;
                    }
                    showLoadingRes(R.string.submitting_data);
                    // The line is refreshed locally before the server answers.
                    showPersons(list);//本地刷新
                    GroupRelationResp req = new GroupRelationResp();
                    req.teacherLeavePersons = new ArrayList<GroupRelationInfo>(list.size());
                    for (GroupRelationInfo item : list) {
                        // Each picked item is marked with type "2" in place before being added to
                        // the request.
                        item.setType("2");
                        req.teacherLeavePersons.add(item);
                    }
                    relationLoader.addApprovePerson(req, new WeakRefResponseListener(this));
                    break;
                case 1:
                    // A rule was saved or deleted in the detail screen, so the rule list is
                    // fetched again.
                    loadSetting();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    boolean suppressCheckEvent;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (suppressCheckEvent) {
            return;
        }
        if (metaData == null) {
            // Built only when no metadata came with the settings reply; later toggles reuse this
            // object.
            metaData = buildMetaData();
        }
        metaData.setObj(isChecked ? "1" : "0");
        submitMetaData(metaData);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) { //请假规则
            // No limit is passed, so the detail screen opens as a new rule.
            startActivityForResult(LeaveRuleDetailFragment.createIntent(getActivity(), groupNumber, groupName, groupId), 1);
        } else if (id == R.id.backups_person_item) {
            // Current person ids preselect the picker; with no persons loaded, the list stays
            // empty.
            ArrayList<String> ids = new ArrayList<String>();
            if (persons != null) {
                for (GroupRelationInfo item : persons) {
                    ids.add(item.getUserId());
                }
            }
            Intent intent = GroupMembersIntents.newGroupMembersIntent(getActivity(), groupId,
                    groupNumber, groupName, true, false, 0, ids, null);
            // Request code 0 sends the picker result to the person branch of onActivityResult.
            intent.putExtra("allowEmpty", true);
            startActivityForResult(intent, 0);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        groupNumber = arguments.getString("group_number");
        groupId = arguments.getString("group_id");
        groupName = arguments.getString("group_name");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupRelationResp.DataEntry d = this.adapter.getItem(position);
        // A rule without an upper limit has no value to open with.
        if (TextUtils.isEmpty(d.value)) {
            return;
        }
        // The stored value must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        startActivityForResult(LeaveRuleDetailFragment.createIntentWithLimit(getActivity(), Integer.valueOf(d.value), groupNumber, groupName, groupId), 1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View header = addHeader(R.layout.group_leave_setting_header_view);
        // The checkbox starts unchecked and reports to onCheckedChanged; applyMetaData later sets
        // its loaded state without a submit.
        canEditCheckBox = UIAction.setCheckBoxItemWithListener(header, R.id.can_edit_item, R.string.leave_setting_can_edit_rule, false,
                (CompoundButton.OnCheckedChangeListener) this);
        // Tapping the persons row arrives in onClick as backups_person_item.
        personsText = UIAction.bindRequiredValueItem(header, R.id.backups_person_item, R.string.put_on_record_person_tittle, this, false);
        View footer = addFooter(R.layout.pref_item);
        ((TextView) footer.findViewById(R.id.key)).setText(R.string.leave_new_rule);
        // The footer row reports to onClick.
        footer.setOnClickListener(this);
        showShortToast2(R.string.exam_score_grade_set);
        UIAction.setItemKeyText(header, R.id.audit_rule_title, R.string.audit_rule_title);
    }
}
