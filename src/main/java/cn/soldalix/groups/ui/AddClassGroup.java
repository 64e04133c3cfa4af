/*
 * Builds launch intents for a screen that hosts one single-text edit fragment. It picks the
 * group-name edit fragment when the edit flag extra is true, and the add fragment otherwise.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddClassGroupFragment;
import cn.soldalix.groups.ui.fragment.EditClassGroupNameFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;

/**
 * 添加班级群.
 */
public class AddClassGroup extends EditSingleText {

    /**
     * The extra keys set here are what the chosen fragment receives through getFragmentFromIntent.
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String subTitle) {
        Intent intent = new Intent(context, AddClassGroup.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("sub_title", subTitle);
        return intent;
    }

    public static void putEditFlag(Intent intent, boolean flag) {
        intent.putExtra(AddClassGroupFragment.EDIT_FLAG, flag);
    }

    /**
     * When the edit flag is missing it reads as false, which gives AddClassGroupFragment.
     */
    public static EditSingleTextFragment buildFragment(Intent intent) {
        return MGBaseFragmentActivity.getFragmentFromIntent((Class<? extends EditSingleTextFragment>) (intent.getBooleanExtra(AddClassGroupFragment.EDIT_FLAG, false)
                ? EditClassGroupNameFragment.class : AddClassGroupFragment.class), intent);
    }

    /**
     * Delegating to the static helper means the activity and outside callers choose the same
     * fragment for a given intent.
     */
    @Override
    protected EditSingleTextFragment createFragment(Intent intent) {
        return buildFragment(intent);
    }
}
