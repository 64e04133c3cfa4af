/*
 * Opens a create screen whose fragment is chosen by the integer group_type extra. Helper methods
 * add parent group and group id extras to the intent. The fragment is added once under a tag, and
 * back presses are ignored while UIAction reports an active content fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.architecture.crm.CreateCrmClientFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CreateActivityGroupFragment;
import cn.soldalix.groups.ui.fragment.CreateClassFragment;
import cn.soldalix.groups.ui.fragment.CreateGroupFragment;
import cn.soldalix.groups.utils.UIAction;

/**
 * 创建群组
 *
 */
public class CreateGroup extends MGBaseFragmentActivity {

    /**
     * group_type 2 maps to CreateCrmClientFragment in createFragment.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, CreateGroup.class)
                .putExtra("group_type", 2);
    }

    /**
     * 设置上级群组Id和名称.
     * @param intent
     * @param parentIdValue 上级群组Id
     * @param parentName 上级群组名称
     */
    public static Intent putParentExtras(Intent intent, long parentIdValue, String parentName) {
        // The parent id goes in as a long, so it must be read back with a long getter.
        return intent.putExtra("parent_id", parentIdValue)
        .putExtra("parent_group_name", parentName);
    }

    public static Intent putParentGroupNumber(Intent intent, String parentGroupNumber) {
        return intent.putExtra("parent_group_number", parentGroupNumber);
    }

    public static Intent setGroupId(Intent intent, String groupId) {
        return intent.putExtra("group_id", groupId);
    }

    /**
     * default shares its branch with case 0, so a missing extra (0) or any unmapped value, for
     * example 5, gives CreateGroupFragment.
     */
    public static BaseFragment createFragment(Intent intent) {
        int type = intent.getIntExtra("group_type", 0);
        Class<? extends BaseFragment> clazz;
        switch (type) {
            default:
            case 0:
                clazz = CreateGroupFragment.class;
                break;
            case 1:
                clazz = CreateClassFragment.class;
                break;
            case 2:
                clazz = CreateCrmClientFragment.class;
                break;
            case 3:
                clazz = CreateActivityGroupFragment.class;
                break;
        }
        return MGBaseFragmentActivity.getFragmentFromIntent(clazz, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        FragmentManager fm = getSupportFragmentManager();
        // Checking the tag keeps a recreated activity from adding a second fragment on top of the
        // restored one.
        if (fm.findFragmentByTag("saved_state") == null) {
            fm.beginTransaction()
                    .add(R.id.content_frame, createFragment(getIntent()), "saved_state")
                    .commit();
        }

    }



    @Override
    public void onBackPressed() {
        // When UIAction.hasActiveContentFragmentInActivity returns true, the default back handling is skipped.
        if (UIAction.hasActiveContentFragmentInActivity(this)) {
            return;
        }
        super.onBackPressed();
    }

}
