/*
 * Activity that shows the push-notification list for one group inside a NotifyListFragment built
 * from its own intent extras. createIntent stores the group's id, number, name and type;
 * putShowOnlyNew adds a show_only_new flag to such an intent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.NotifyListFragment;
import cn.soldalix.groups.utils.UIAction;

/**
 *   推送列表
 */
public class NotifyList extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String groupId, String number, String name, String type) {
        Intent intent = new Intent(context, NotifyList.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", number);
        intent.putExtra("group_name", name);
        intent.putExtra("group_type", type);
        return intent;
    }

    public static Intent putShowOnlyNew(Intent intent, boolean showOnlyNew) {
        intent.putExtra("show_only_new", showOnlyNew);
        return intent;
    }

    public static NotifyListFragment getNotifyFragment(Intent intent) {
        return getFragmentFromIntent(NotifyListFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getNotifyFragment(getIntent());
    }

    @Override
    public void onBackPressed() {
        // Back is ignored in landscape and works normally in portrait.
        if (!UIAction.isLandscape(this)) {
            super.onBackPressed();
        }
    }
}
