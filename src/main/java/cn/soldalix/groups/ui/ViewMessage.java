package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewMessageFragment;
import cn.soldalix.groups.utils.UIAction;

/**
 * 查看消息
 */
public class ViewMessage extends MGBaseFragmentActivity {

    /**
     * Construct a intent for {@link ViewMessage}
     * @param context from
     * @param groupId group id
     * @param groupNumber group number
     * @param groupType group type
     * @param groupName group name
     * @param messageId message id
     * @return an intent sent to {@link ViewMessage}
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupType, String groupName, String messageId) {
        // Callers add the optional extras afterwards with putForceReload, putContentUri and
        // putGroupOnline on the returned intent.
        return new Intent(context, ViewMessage.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_type", groupType)
                .putExtra("group_name", groupName)
                .putExtra("msg_id", messageId);
    }

    /**
     * 是否需要强制刷新
     * @param intent {@link ViewMessage} 的参数
     * @param forceResume 是否需要强制刷新
     * @return 更新后的 intent
     */
    public static Intent putForceReload(Intent intent, boolean forceResume) {
        // Stored under "force_reload" even though the parameter is named forceResume.
        return intent.putExtra("force_reload", forceResume);
    }

    /**
     * Put content uri into a give {@code intent}
     *
     * @param intent A intent to save content mappings
     * @param contentUri the content to put
     * @return the updated {@code intent}
     */
    public static Intent putContentUri(Intent intent, Uri contentUri) {
        return intent.putExtra("content_uri", contentUri);
    }

    /**
     * 是否可编辑
     */
    public static Intent setEditable(Intent intent, boolean editable) {
        return intent.putExtra("editable", editable);
    }

    /**
     * 设置群在线状态
     *
     * @param intent The base intent for {@link ViewMessage}
     * @param groupOnline true if the group in online; false otherwise
     */
    public static void putGroupOnline(Intent intent, boolean groupOnline) {
        // Unlike the other helpers, this changes the intent in place and returns nothing, so it
        // cannot be chained.
        intent.putExtra("group_online", groupOnline);
    }

    /**
     * 根据 intent 参数获取 对应的 Fragment
     * @param intent {@link ViewMessage} intent 参数
     * @return {@link ViewMessageFragment}
     */
    public static ViewMessageFragment getFragment(Intent intent) {
        return getFragmentFromIntent(ViewMessageFragment.class, intent);
    }

    @Override
    protected boolean isNotFragmentHost() {
        // Whether this activity acts as a fragment host follows a user-level flag, read every time
        // this is called.
        return UserInfo.isDefaultFlagEnabled();
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }

    @Override
    public void onBackPressed() {
        // Back only reaches the default handling when no content fragment is active here;
        // otherwise the press is consumed and the activity stays open.
        if (!UIAction.hasActiveContentFragmentInActivity(this)) {
            super.onBackPressed();
        }
    }
}
