/*
 * Hosts the team selection screen. newIntent packs a message id, the group fields and a list of
 * user ids into extras, and createDefaultFragment turns the launch intent into a
 * SelectTeamFragment, returned as an InClassOnlineUsersFragment.
 */
package cn.soldalix.architecture.vclib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.InClassOnlineUsersFragment;

import java.util.ArrayList;

public class VcSelectTeamActivity extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String id, String groupId, String groupNumber,
                                   String type, String name, ArrayList<String> users) {
        Intent intent = new Intent(context, VcSelectTeamActivity.class);
        intent.putExtra("msg_id", id);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", type);
        intent.putExtra("group_name", name);
        // The users list is stored under user_ids as a string array list.
        intent.putStringArrayListExtra("user_ids", users);
        return intent;
    }

    public static InClassOnlineUsersFragment createFragment(Intent intent) {
        // The fragment is built from the whole launch intent, so it can read the extras set in
        // newIntent.
        return MGBaseFragmentActivity.getFragmentFromIntent(SelectTeamFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        Intent intent = getIntent();
        return createFragment(intent);
    }
}
