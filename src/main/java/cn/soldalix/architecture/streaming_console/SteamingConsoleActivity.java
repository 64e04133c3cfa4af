package cn.soldalix.architecture.streaming_console;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;

/**
 * Shows the streaming console of one place with {@link SteamingConsoleFragment}.
 */
public class SteamingConsoleActivity extends MGBaseFragmentActivity {

    /**
     * @param placeId     the place whose console opens
     * @param groupNumber the group of the place
     * @param messageType the message type the console publishes under
     */
    public static Intent newIntent(Context context, Long placeId, String groupNumber, String messageType) {
        return new Intent(context, SteamingConsoleActivity.class)
                .putExtra("placeId", placeId)
                .putExtra("group_number", groupNumber)
                .putExtra("message_type", messageType);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragmentFromIntent(SteamingConsoleFragment.class, getIntent());
    }
}
