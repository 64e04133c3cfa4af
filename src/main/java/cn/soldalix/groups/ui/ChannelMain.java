package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.LiveChannelFragment;

/**
 * 直播频道: joins the live channel of a message with {@link LiveChannelFragment}.
 */
public class ChannelMain extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String msgId, String groupId, String groupNumber) {
        return new Intent(context, ChannelMain.class)
                .putExtra("msg_id", msgId)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber);
    }

    public static LiveChannelFragment getFragment(Intent intent) {
        return getFragmentFromIntent(LiveChannelFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }
}
