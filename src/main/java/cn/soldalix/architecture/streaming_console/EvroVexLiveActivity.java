package cn.soldalix.architecture.streaming_console;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;

/**
 * Plays the live stream of a recorded event with {@link EvroVexLiveFragment}.
 */
public class EvroVexLiveActivity extends MGBaseFragmentActivity {

    /**
     * @param path        the stream's address
     * @param groupNumber the group of the event
     * @param coverUrl    the picture shown before the stream starts
     * @param eventId     the event's message id (numeric)
     */
    public static Intent newIntent(Context context, String path, String groupNumber, String coverUrl, String eventId) {
        return new Intent(context, EvroVexLiveActivity.class)
                .putExtra("path", path)
                .putExtra("group_number", groupNumber)
                .putExtra("cover_path", coverUrl)
                .putExtra("msg_id", eventId);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragmentFromIntent(EvroVexLiveFragment.class, getIntent());
    }
}
