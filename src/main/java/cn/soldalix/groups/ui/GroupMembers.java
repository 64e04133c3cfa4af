/*
 * Builds intents for the group member screens and hosts whichever member-list fragment the
 * "action_type" extra selects. The new*Intent factories set the group keys and a starting action
 * type. The put and set helpers then adjust single extras on the same intent, most of them
 * returning it for chaining. createDefaultFragment feeds the launch intent to buildFragment, so
 * the last value written under "action_type" decides the fragment class.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupEvaluateMembersFragment;
import cn.soldalix.groups.ui.fragment.GroupMembersFragment;
import cn.soldalix.groups.ui.fragment.SelectCommendGroupMenbersFragment;
import cn.soldalix.groups.ui.fragment.SelectGroupMembersFragment;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.logic.UserInfo;

import java.util.ArrayList;

/**
 * 本类描述：关系列表
 */
public class GroupMembers extends MGBaseFragmentActivity {
    public static Intent newIntent(Context context, String groupId, String groupNumber,
                                   String groupName, String groupType) {
        // Writes no "action_type", so buildFragment falls back to the plain GroupMembersFragment.
        return new Intent(context, GroupMembers.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_name", groupName)
                .putExtra("group_type", groupType);
    }

    /**
     * Evaluation picker: action type 3, a title from group_evaluate_relative_members and a
     * show-user-types list holding only "4".
     */
    public static Intent newMultiSelectIntent(Context context, String groupId, String groupNumber, String groupName, boolean multiSelect) {
        Intent intent = new Intent(context, GroupMembers.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("action_type", 3);
        GroupMembers.putTitle(intent, context.getString(R.string.group_evaluate_relative_members));
        ArrayList<String> showUserTypes = new ArrayList<String>();
        showUserTypes.add("4");
        GroupMembers.putShowUserTypes(intent, showUserTypes);
        return intent;
    }

    public static Intent newPickerIntent(Context context, String groupId,
                                         String groupNumber,
                                         String groupName, boolean multiSelect,
                                         ArrayList<String> selectedIds, ArrayList<String> filterIds) {
        // Passes null as the group type, so "group_type" is stored as null until a caller
        // overwrites it. The id lists are written only when non-empty; otherwise their keys stay
        // absent.
        Intent intent = newIntent(context, groupId, groupNumber, groupName, null);
        intent.putExtra("action_type", 1);
        intent.putExtra("multi_select", multiSelect);
        if (selectedIds != null && !selectedIds.isEmpty()) {
            intent.putExtra("selected_ids_in", selectedIds);
        }
        if (filterIds != null && !filterIds.isEmpty()) {
            intent.putExtra("filter_ids", filterIds);
        }
        return intent;
    }

    public static Intent newPickerIntentWithType(Context context, String groupId,
                                                 String groupNumber,
                                                 String groupName, boolean multiSelect,
                                                 ArrayList<String> selectedIds, ArrayList<String> filterIds, String groupType) {
        Intent intent = newPickerIntent(context, groupId, groupNumber, groupName, multiSelect, selectedIds, filterIds);
        // Fills in the group type that newPickerIntent left null; the action type stays 1.
        intent.putExtra("group_type", groupType);
        return intent;
    }

    public static Intent newPickerIntentWithAvatar(Context context, String groupId,
                                                   String groupNumber,
                                                   String groupName, boolean multiSelect,
                                                   ArrayList<String> selectedIds,
                                                   ArrayList<String> filterIds,
                                                   String groupType, String groupAvatar) {
        Intent intent = newPickerIntent(context, groupId, groupNumber, groupName, multiSelect, selectedIds, filterIds);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_avatar", groupAvatar);
        // Overwrites the 1 set by newPickerIntent, so this picker is built as
        // SelectCommendGroupMenbersFragment.
        intent.putExtra("action_type", 2);
        return intent;
    }

    /**
     * Category picker keyed by group number and category id. It carries no "group_id", uses select
     * type 11 and action type 1, and turns on the select-all control.
     */
    public static Intent newCategoryIntent(Context context, String groupNumber, String categoryId, boolean multiSelect) {
        Intent intent = new Intent(context, GroupMembers.class);
        intent.putExtra("select_type", 11);
        intent.putExtra("action_type", 1);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("multi_select", multiSelect);
        putShowSelectAll(intent, true);

        return intent;
    }

    /**
     * 最多能选择的数量
     */
    public static Intent putMaxCount(Intent intent, int count, int msgId) {
        // msgId is stored under "max_count_error_msg" beside the limit.
        intent.putExtra("max_count", count);
        intent.putExtra("max_count_error_msg", msgId);
        return intent;
    }

    public static Intent putShowUserTypes(Intent intent, ArrayList<String> types) {
        // Replaces any earlier list under "show_user_types", such as the one newMultiSelectIntent
        // sets.
        intent.putExtra("show_user_types", types);
        return intent;
    }

    public static void putDefaultShow(Intent intent, int defaultOption) {
        intent.putExtra("default_show", defaultOption);
    }

    public static void putTitle(Intent intent, String title) {
        intent.putExtra("title", title);
    }

    /**
     * @param intent     intent
     * @param allowEmpty 是否允许全部不选
     */
    public static void putAllowEmpty(Intent intent, boolean allowEmpty) {
        // Stored under the camel-case key "allowEmpty".
        intent.putExtra("allowEmpty", allowEmpty);
    }


    public static Intent putSelectType(Intent intent, int type) {
        intent.putExtra("select_type", type);
        return intent;
    }

    public static Intent setMultiSelect(Intent intent, boolean multiSelect) {
        intent.putExtra("multi_select", multiSelect);
        return intent;
    }

    /**
     * Writes "select_all", a separate key from the "show_select_all" key that putShowSelectAll
     * writes.
     */
    public static Intent putSelectAll(Intent intent, boolean selectAll) {
        intent.putExtra("select_all", selectAll);
        return intent;
    }


    public static Intent putShowGroupInfo(Intent intent, boolean showGroupInfo) {
        intent.putExtra("show_group_info", showGroupInfo);
        return intent;
    }


    public static GroupMembersFragment buildFragment(Intent intent) {
        GroupMembersFragment f;

        // 1 maps to SelectGroupMembersFragment, 2 to SelectCommendGroupMenbersFragment and 3 to
        // GroupEvaluateMembersFragment; 0 or any other value maps to GroupMembersFragment. For
        // example, an intent from newPickerIntentWithAvatar holds 2 and gets the commend picker.
        int actionType = intent.getIntExtra("action_type", 0);
        Class<? extends GroupMembersFragment> clazz;
        if (actionType == 1) {
            clazz = SelectGroupMembersFragment.class;
        } else if (actionType == 2) {
            clazz = SelectCommendGroupMenbersFragment.class;
        } else if (actionType == 3) {
            clazz = GroupEvaluateMembersFragment.class;
        } else {
            clazz = GroupMembersFragment.class;
        }
        f = MGBaseFragmentActivity.getFragmentFromIntent(clazz, intent);
        return f;
    }


    /**
     * 是否显示添加/删除成员等列表头
     */
    public static Intent setEditable(Intent intent, boolean editable) {
        // The flag is stored under the "show_header" key.
        intent.putExtra("show_header", editable);
        return intent;
    }

    /**
     * 不包含自己时，把当前用户加入过滤的 id
     */
    public static Intent setIncludeSelf(Intent intent, boolean includeSelf) {
        // true leaves the intent unchanged. false appends the current user's id to any
        // "filter_ids" list already on the intent, or to a new list, and writes the list back.
        // Call this after helpers that write "filter_ids", since a later write replaces the list.
        // Calling it twice with false adds the id twice.
        if (!includeSelf) {
            ArrayList<String> filterIds = intent.getStringArrayListExtra("filter_ids");
            if (filterIds == null) {
                filterIds = new ArrayList<String>();
            }
            filterIds.add(UserInfo.getInstance().getUserId());
            intent.putExtra("filter_ids", filterIds);
        }
        return intent;
    }

    public static Intent setReturnResult(Intent intent, boolean returnResult) {
        intent.putExtra("return_result", returnResult);
        return intent;
    }

    public static Intent putShowSelectAll(Intent intent, boolean isSelectAll) {
        intent.putExtra("show_select_all", isSelectAll);
        return intent;
    }

    @Override
    protected Fragment createDefaultFragment() {
        return buildFragment(getIntent());
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when UIAction.hasActiveContentFragmentInActivity returns
        // false; otherwise this method consumes the press.
        if (!UIAction.hasActiveContentFragmentInActivity(this)) {
            super.onBackPressed();
        }
    }
}
