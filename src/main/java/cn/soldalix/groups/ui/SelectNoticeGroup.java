/*
 * Builds launch intents for choosing notice groups or recipients and creates the selection
 * fragment from the launching intent. createIntent sets the group id, number and name, the
 * select-all flag and any preselected ids. setTitle, setSingleChoice, setHeaderView and setExToast
 * then add optional extras, so they must be applied to the intent before it is started.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectNoticeGroupFragment;

import java.util.ArrayList;

/**
 * 选择通知分组/通知发送对象
 */
public class SelectNoticeGroup extends MGBaseFragmentActivity {

    /**
     * 构建启动本Activity的Intent
     *
     * @param context 上下文
     * @param groupId group id
     * @param groupName group name
     * @param selectedId group number
     * @param selectedId2 selected ids
     * @param selectAll is select all
     * @return 新的{@link android.content.Intent}实例
     */
    public static Intent createIntent(Context context, String groupId, String groupName, String selectedId, ArrayList<String> selectedId2, boolean selectAll) {
        Intent intent = new Intent(context, SelectNoticeGroup.class);
        intent.putExtra("group_id", groupId);
        // The group number arrives in the parameter named selectedId and is stored under
        // group_number. The list of chosen ids is the separate selectedId2.
        intent.putExtra("group_number", selectedId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("select_all", selectAll);

        // Only a non-null, non-empty list is stored, so an empty selection leaves selected_ids_in
        // absent instead of holding an empty list.
        if (selectedId2 != null && !selectedId2.isEmpty()) {
            intent.putExtra("selected_ids_in", selectedId2);
        }
        return intent;
    }

    public static void setTitle(Intent intent, String title) {
        intent.putExtra("title", title);
    }

    public static void setSingleChoice(Intent intent, boolean singleChoice) {
        intent.putExtra("single_choice", singleChoice);
    }

    public static void setHeaderView(Intent intent, boolean headerView) {
        intent.putExtra("header_view", headerView);
    }

    public static void setExToast(Intent intent, String text) {
        intent.putExtra("ex_toast", text);
    }

    /**
     * 获取选择通知分组Fragment
     *
     * @param intent 启动Activity的Intent
     * @return 选择通知分组Fragment
     */
    public static SelectNoticeGroupFragment getNoticeGroupFragment(Intent intent) {
        return getFragmentFromIntent(SelectNoticeGroupFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getNoticeGroupFragment(getIntent());
    }
}
