/*
 * Edits the permission flags and class assignment of a group that arrives as JSON, and returns the
 * edited group as JSON. onCreate parses the argument into groupInfo. onViewCreated binds one
 * checkbox row per flag. onActivityCreated copies the flags into the boxes and starts loading the
 * category list that feeds the class selector. Row clicks and checkbox changes both write into the
 * shared groupInfo, and the selector's confirm stores the chosen class in its extension. Tapping
 * the right title button returns groupInfo serialized under the "text" extra and closes the
 * screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.view.EduClassInfoSelector;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClassGradeInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("ClassTreeCreateClassPermissionFragment")
public class ClassTreeCreateClassPermissionFragment extends TitleBarFragment implements CompoundButton.OnCheckedChangeListener, PickerBase.PickerEventListener {

    /**
     * Group JSON supplied through createIntent. It is annotated for injection under "text", which
     * is also the key onRightImageClicked uses for the result, so an edited output can be fed back
     * in as input.
     */
    @SimpleAutowire(value = "text")
    String mJsonInfo;
    /**
     * Parsed from mJsonInfo in onCreate and changed in place by every toggle and by onConfirm. It
     * is the only object the result is built from.
     */
    private GroupInfo groupInfo;
    private TextView classInfoView;
    private CheckBox columnCheck;
    private CheckBox personNewCheck;
    private CheckBox personCommentCheck;
    private CheckBox personJoinCheck;
    private CheckBox personVisitCheck;
    private CheckBox personAuditCheck;
    private CheckBox personExitCheck;
    private CheckBox personNameCheck;

    /**
     * Category list from the last successful reply. It stays null or empty until then, and in that
     * state a click on the class row re-requests the list instead of opening the selector.
     */
    private List<CategoryResp.Category> categories;

    private EduClassInfoSelector classSelector;
    private CategoryRequestManager permissionLoader;

    /**
     * The class last chosen or restored, mirrored into groupInfo's extension as JSON.
     */
    private ClassGradeInfo selectData;

    /**
     * Builds the launch intent and packs jsonInfo as the argument for this fragment class.
     */
    public static Intent createIntent(Context context, String jsonInfo) {
        Intent intent = newNormalIntent(context, ClassTreeCreateClassPermissionFragment.class);
        ArgumentInjector.injectIntent(intent, ClassTreeCreateClassPermissionFragment.class, jsonInfo);
        return intent;
    }

    /**
     * Created on first use from the application context, so the loader does not hold the activity,
     * and reused for every later request.
     */
    private CategoryRequestManager getPermissionLoader() {
        if (permissionLoader == null) {
            permissionLoader = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return permissionLoader;
    }

    /**
     * 请求分类
     */
    private void requestCategories() {
        // Builds a comma-separated id list, giving "276,277,275".
        StringBuilder ids = new StringBuilder();
        ids.append("276")
                .append(",").append("277")
                .append(",").append("275");

        CategoryRequestManager permissionLoader = getPermissionLoader();
        // The reply arrives through handleResponse. The empty string is passed as the second
        // argument as given.
        permissionLoader.getCategoryByType(getCurrentUserId(), "", ids.toString(), getWeakListener());
    }

    @Override
    public void onCancel() {

        // Only closes the selector. The current pick is not applied, so groupInfo and the class
        // text stay unchanged.
        if (classSelector.isShowing()) {
            classSelector.dismiss();
        }
    }

    @Override
    public void onConfirm() {
        // The pick is stored with toJson, the same form onActivityCreated reads back with
        // fromJson. A null pick keeps the earlier class but still closes the selector.
        selectData = classSelector.getSelectData();
        if (selectData != null) {
            groupInfo.setExtension(selectData.toJson());
            classInfoView.setText(selectData.getFullName());
        }
        if (classSelector.isShowing()) {
            classSelector.dismiss();
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Request id 1314 is handled as the category reply, and every other id is passed to the
        // base class.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1314) {
            super.handleResponse(response);
        } else {
            CategoryResp categoryResp = (CategoryResp) response.getData();
            // A missing body or a code other than 1 goes to handleError and leaves any categories
            // loaded earlier untouched.
            if (categoryResp == null || categoryResp.getCode() != 1) {
                handleError(response);
                return;
            }
            categories = categoryResp.getCategorys();
            // An empty list is not pushed to the selector, so the selector keeps whatever it
            // already holds.
            if (categories != null && !categories.isEmpty()) {
                classSelector.setList(categories);
            }
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        // Returns the whole group, not just the changed flags, as JSON under "text".
        Intent intent = new Intent();
        intent.putExtra("text", groupInfo.toJson());
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Defaults for a missing group turn every permission on except the column switch.
        if (groupInfo == null) {
            columnCheck.setChecked(false);
            personNewCheck.setChecked(true);
            personCommentCheck.setChecked(true);
            personJoinCheck.setChecked(true);
            personVisitCheck.setChecked(true);
            personAuditCheck.setChecked(true);
            personExitCheck.setChecked(true);
            personNameCheck.setChecked(true);
            return;
        }
        // The column box is on when viewType is set and differs from the ENABLED string. For
        // example, "4" checks it, while null, empty or the ENABLED value leaves it off.
        columnCheck.setChecked(!StringUtils.isEmpty(groupInfo.getViewType()) && !String.valueOf(Constants.ToggleFlag.ENABLED).equals(groupInfo.getViewType()));
        // A null flag counts as on. The change listeners are attached by now, so any setChecked
        // that flips a box also runs onCheckedChanged, which writes the value back. A null isNew
        // therefore becomes ENABLED once its box turns on.
        personNewCheck.setChecked(groupInfo.getIsNew() == null || groupInfo.getIsNew() == Constants.ToggleFlag.ENABLED);
        personCommentCheck.setChecked(groupInfo.getIsReview() == null || groupInfo.getIsReview() == Constants.ToggleFlag.ENABLED);
        personJoinCheck.setChecked(groupInfo.getIsInvite() == null || groupInfo.getIsInvite() == Constants.ToggleFlag.ENABLED);
        personVisitCheck.setChecked(groupInfo.getIsAddressList() == null || groupInfo.getIsAddressList() == Constants.ToggleFlag.ENABLED);
        personAuditCheck.setChecked(groupInfo.getIsAudit() == null || groupInfo.getIsAudit() == Constants.ToggleFlag.ENABLED);
        personExitCheck.setChecked(groupInfo.getIsWithdraw() == null || groupInfo.getIsWithdraw() == Constants.ToggleFlag.ENABLED);
        personNameCheck.setChecked(groupInfo.getIsModifyNickname() == null || groupInfo.getIsModifyNickname() == Constants.ToggleFlag.ENABLED);

        // Categories are requested only on this path, after the boxes are synced.
        requestCategories();

        // A stored extension is decoded back into selectData so the class row shows the full name
        // of the class chosen earlier.
        String extension = groupInfo.getExtension();
        if (!StringUtils.isEmpty(extension)) {
            selectData = ClassGradeInfo.fromJson(extension);
            classInfoView.setText(selectData.getFullName());
        }
    }

    /**
     * Keeps groupInfo in step with every checkbox change, including those made by setChecked in
     * code. It switches on the tag each box got in onViewCreated, so the tags and case labels must
     * match exactly.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (groupInfo == null) {
            return;
        }
        String tag = (String) buttonView.getTag();
        switch (tag) {
            case "column":
                // Checked stores "4" and unchecked stores the ENABLED value as a string, which is
                // the inverse of the test in onActivityCreated.
                groupInfo.setViewType(isChecked ? "4" : String.valueOf(Constants.ToggleFlag.ENABLED));
                break;
            case "person_new":
                groupInfo.setIsNew(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
                break;
            case "person_comment":
                groupInfo.setIsReview(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
                break;
            case "person_join":
                groupInfo.setIsInvite(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
                break;
            case "person_visity":
                groupInfo.setIsAddressList(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
                break;
            case "person_audit":
                groupInfo.setIsAudit(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
                break;
            case "person_exit":
                // Unchecked stores 2 for the exit flag. onClick writes the same 2, so the two
                // paths agree.
                groupInfo.setIsWithdraw(isChecked ? Constants.ToggleFlag.ENABLED : 2);
                break;
            case "person_name":
                groupInfo.setIsModifyNickname(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
                break;
        }
    }

    /**
     * A click anywhere on a row toggles the flag that row shows. Views not listed here go to the
     * base class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.class_info_item) {
            // Without loaded categories the click only requests them. The selector opens on a
            // later click, once the reply has filled it.
            if (categories == null || categories.isEmpty()) {
                requestCategories();
            } else {
                classSelector.show();
            }
        } else if (id == R.id.column_item) {
            // An empty or ENABLED viewType counts as off, so the click turns it on with "4". Any
            // other value turns it off.
            if (StringUtils.isEmpty(groupInfo.getViewType()) || String.valueOf(Constants.ToggleFlag.ENABLED).equals(groupInfo.getViewType())) {
                groupInfo.setViewType("4");
                columnCheck.setChecked(true);
            } else {
                groupInfo.setViewType(String.valueOf(Constants.ToggleFlag.ENABLED));
                columnCheck.setChecked(false);
            }
        } else if (id == R.id.person_new_item) {
            // A null flag counts as on, so the first click on an untouched row turns it off. The
            // setChecked that follows fires onCheckedChanged with the same value, so groupInfo
            // stays consistent.
            if (groupInfo.getIsNew() == null || Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsNew())) {
                groupInfo.setIsNew(Constants.ToggleFlag.DISABLED);
                personNewCheck.setChecked(false);
            } else {
                groupInfo.setIsNew(Constants.ToggleFlag.ENABLED);
                personNewCheck.setChecked(true);
            }
        } else if (id == R.id.person_comment_item) {
            if (groupInfo.getIsReview() == null || Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsReview())) {
                groupInfo.setIsReview(Constants.ToggleFlag.DISABLED);
                personCommentCheck.setChecked(false);
            } else {
                groupInfo.setIsReview(Constants.ToggleFlag.ENABLED);
                personCommentCheck.setChecked(true);
            }
        } else if (id == R.id.person_join_item) {
            if (groupInfo.getIsInvite() == null || Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsInvite())) {
                groupInfo.setIsInvite(Constants.ToggleFlag.DISABLED);
                personJoinCheck.setChecked(false);
            } else {
                groupInfo.setIsInvite(Constants.ToggleFlag.ENABLED);
                personJoinCheck.setChecked(true);
            }
        } else if (id == R.id.person_visity_item) {
            if (groupInfo.getIsAddressList() == null || Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsAddressList())) {
                groupInfo.setIsAddressList(Constants.ToggleFlag.DISABLED);
                personVisitCheck.setChecked(false);
            } else {
                groupInfo.setIsAddressList(Constants.ToggleFlag.ENABLED);
                personVisitCheck.setChecked(true);
            }
        } else if (id == R.id.person_audit_item) {
            if (groupInfo.getIsAudit() == null || Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsAudit())) {
                groupInfo.setIsAudit(Constants.ToggleFlag.DISABLED);
                personAuditCheck.setChecked(false);
            } else {
                groupInfo.setIsAudit(Constants.ToggleFlag.ENABLED);
                personAuditCheck.setChecked(true);
            }
        } else if (id == R.id.person_exit_item) {
            if (groupInfo.getIsWithdraw() == null || Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsWithdraw())) {
                // Off is stored as 2 here, as in onCheckedChanged.
                groupInfo.setIsWithdraw(2);
                personExitCheck.setChecked(false);
            } else {
                groupInfo.setIsWithdraw(Constants.ToggleFlag.ENABLED);
                personExitCheck.setChecked(true);
            }
        } else if (id == R.id.person_name_item) {
            if (groupInfo.getIsModifyNickname() == null || Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsModifyNickname())) {
                groupInfo.setIsModifyNickname(Constants.ToggleFlag.DISABLED);
                personNameCheck.setChecked(false);
            } else {
                groupInfo.setIsModifyNickname(Constants.ToggleFlag.ENABLED);
                personNameCheck.setChecked(true);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without JSON there is nothing to edit, so the screen closes before groupInfo is set.
        if (StringUtils.isEmpty(mJsonInfo)) {
            finishCurrent();
            return;
        }
        groupInfo = GroupInfo.fromJson(mJsonInfo);
        // JSON that cannot be parsed also closes the screen.
        if (groupInfo == null) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The class row's value is optional and shows the selected class's full name.
        classInfoView = UIAction.bindRightAlignedClickItem(view, R.id.class_info_item, R.string.class_permission_class_info, this);
        UIAction.setHintText(view, R.id.class_info_item, R.string.class_permission_class_info_hint);
        classInfoView.setHint(R.string.hint_optional);

        UIAction.setItemKeyText(view, R.id.column_item, R.string.class_permission_tab);
        // Each permission row below is set up the same way: a label, a row click listener, the
        // row's chk_is_work_on checkbox, a tag that onCheckedChanged reads, and the change
        // listener.
        View v = view.findViewById(R.id.column_item);
        ((TextView) findViewInRoot(R.id.column_item)
                .findViewById(R.id.value)).setText(R.string.class_permission_tab_value);
        v.setOnClickListener(this);
        // The tag "column" selects the viewType branch in onCheckedChanged.
        columnCheck = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        columnCheck.setTag("column");
        columnCheck.setOnCheckedChangeListener(this);

        UIAction.setItemKeyText(view, R.id.person_new_item, R.string.member_permission_new);
        v = view.findViewById(R.id.person_new_item);
        v.setOnClickListener(this);
        personNewCheck = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        personNewCheck.setTag("person_new");
        personNewCheck.setOnCheckedChangeListener(this);

        UIAction.setItemKeyText(view, R.id.person_comment_item, R.string.member_permission_comment);
        v = view.findViewById(R.id.person_comment_item);
        v.setOnClickListener(this);
        personCommentCheck = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        personCommentCheck.setTag("person_comment");
        personCommentCheck.setOnCheckedChangeListener(this);

        UIAction.setItemKeyText(view, R.id.person_join_item, R.string.member_permission_invite);
        v = view.findViewById(R.id.person_join_item);
        v.setOnClickListener(this);
        personJoinCheck = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        personJoinCheck.setTag("person_join");
        personJoinCheck.setOnCheckedChangeListener(this);

        UIAction.setItemKeyText(view, R.id.person_visity_item, R.string.class_permission_visity);
        v = view.findViewById(R.id.person_visity_item);
        v.setOnClickListener(this);
        personVisitCheck = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        // The tag is spelled "person_visity", which is the spelling the switch case matches.
        personVisitCheck.setTag("person_visity");
        personVisitCheck.setOnCheckedChangeListener(this);

        UIAction.setItemKeyText(view, R.id.person_audit_item, R.string.class_permission_audit);
        v = view.findViewById(R.id.person_audit_item);
        v.setOnClickListener(this);
        personAuditCheck = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        personAuditCheck.setTag("person_audit");
        personAuditCheck.setOnCheckedChangeListener(this);

        UIAction.setItemKeyText(view, R.id.person_exit_item, R.string.class_permission_exit);
        v = view.findViewById(R.id.person_exit_item);
        v.setOnClickListener(this);
        personExitCheck = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        personExitCheck.setTag("person_exit");
        personExitCheck.setOnCheckedChangeListener(this);

        UIAction.setItemKeyText(view, R.id.person_name_item, R.string.clsss_permission_name);
        v = view.findViewById(R.id.person_name_item);
        v.setOnClickListener(this);
        personNameCheck = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        personNameCheck.setTag("person_name");
        personNameCheck.setOnCheckedChangeListener(this);

        UIAction.setTitleText(ClassTreeCreateClassPermissionFragment.this, getString(R.string.class_permission_title));
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // The selector reports confirm and cancel back through onConfirm and onCancel.
        classSelector = (EduClassInfoSelector) view.findViewById(R.id.edu_selector);
        classSelector.setPickerEventListener(this);
    }

    @Override
    protected int popFragment() {
        // Layout resource for this screen.
        return R.layout.class_tree_class_permission_setting;
    }
}
