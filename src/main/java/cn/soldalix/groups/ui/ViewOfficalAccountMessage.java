package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewOfficalAccountMessageFragment;

/**
 * Display a official account message
 *
 */
public class ViewOfficalAccountMessage extends MGBaseFragmentActivity {

    /**
     * Construct a intent for {@link ViewOfficalAccountMessage}
     *
     * @param context      from
     * @param groupId      group id
     * @param groupNumber  group number
     * @param groupType    group type
     * @param groupName    group name
     * @param messageId    message id
     *
     * @param contentUri   Absolute content uri
     * @param groupOnline  true if the group in online; false otherwise
     * @return an intent sent to {@link ViewOfficalAccountMessage}
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupType, String groupName, String messageId,
                                   Uri contentUri, boolean groupOnline) {
        // Uses the same extra keys as ViewMessage, but content uri and online state are set here
        // in one call rather than through separate helpers.
        return new Intent(context, ViewOfficalAccountMessage.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_type", groupType)
                .putExtra("group_name", groupName)
                .putExtra("msg_id", messageId)
                .putExtra("content_uri", contentUri)
                .putExtra("group_online", groupOnline);
    }

    /**
     * Gets the official account message fragment
     *
     * @param intent   The intent for {@link ViewOfficalAccountMessage}
     * @return {@link ViewOfficalAccountMessageFragment}
     */
    public static ViewOfficalAccountMessageFragment getFragment(Intent intent) {
        return getFragmentFromIntent(ViewOfficalAccountMessageFragment.class, intent);
    }

    @Override
    protected boolean isNotFragmentHost() {
        // Same user-level flag as ViewMessage decides the fragment-host mode.
        return UserInfo.isDefaultFlagEnabled();
    }

    @Override
    protected Fragment createDefaultFragment() {
        // The fragment is built from the launching intent, so every extra set in newIntent is
        // available to it.
        return getFragment(getIntent());
    }
}
