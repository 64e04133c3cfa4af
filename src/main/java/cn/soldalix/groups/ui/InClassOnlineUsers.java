/*
 * Hosts the in-class online user list. createIntent packs the group number, message type and user
 * id list into extras, and createDefaultFragment turns the launching intent into an
 * InClassOnlineUsersFragment through getFragmentFromIntent, so the fragment receives exactly the
 * extras set here.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.InClassOnlineUsersFragment;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 *
 *  课堂助手 在线用户列表
 */
public class InClassOnlineUsers extends MGBaseFragmentActivity {


    /**
     * 创建在线用户列表的Intent
     * @param context 创建Intent的上下文
     * @param groupNumber 群ID
     * @return 在线用户列表的Intent
     */
    public static Intent createIntent(Context context, String groupNumber, ArrayList<String> userIds, String messageType) {
        Intent intent = new Intent(context, InClassOnlineUsers.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type",messageType);
        intent.putStringArrayListExtra("user_ids",userIds);
        return intent;
    }

    /** 从Intent得到Fragment */
    public static InClassOnlineUsersFragment fragmentFromIntent(Intent intent) {
        return getFragmentFromIntent(InClassOnlineUsersFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return fragmentFromIntent(getIntent());
    }

    @Override
    public void onBackPressed() {
        // In landscape the back key is swallowed and the activity stays open; only portrait
        // reaches the default back handling.
        if (UIAction.isLandscape(this)) {
            return;
        }

        super.onBackPressed();
    }


}
