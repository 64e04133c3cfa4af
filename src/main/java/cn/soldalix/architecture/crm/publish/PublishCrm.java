package cn.soldalix.architecture.crm.publish;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.architecture.crm.authorize.PublishAuthorizeFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;

/**
 * Publishes a CRM entry (message type 1266, a client authorization) in a group, with {@link PublishAuthorizeFragment}.
 */
public class PublishCrm extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String groupNumber, String groupId, String groupName) {
        return new Intent(context, PublishCrm.class)
                .putExtra("group_number", groupNumber)
                .putExtra("group_id", groupId)
                .putExtra("group_name", groupName)
                .putExtra("message_type", "1266");
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragmentFromIntent(PublishAuthorizeFragment.class, getIntent());
    }
}
