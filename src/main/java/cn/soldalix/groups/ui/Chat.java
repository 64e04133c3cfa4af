package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ChatFragment;

/**
 * 聊天界面: hosts {@link ChatFragment}. The intent's extras become the fragment's arguments
 * (chat_user_id, chat_type, chat_user_name, chat_user_avatar, group_number, session_id, online_server).
 * Chat type "1" is a chat with one user, "2" a group chat.
 */
public class Chat extends MGBaseFragmentActivity {

    /**
     * Intent for a group chat, or a user chat without avatar and group.
     */
    public static Intent newIntent(Context context, String chatId, String chatType, String chatName) {
        Intent intent = new Intent(context, Chat.class);
        intent.putExtra("chat_user_id", chatId);
        intent.putExtra("chat_type", chatType);
        intent.putExtra("chat_user_name", chatName);
        return intent;
    }

    /**
     * Intent for a chat with a user.
     *
     * @param avatar       the other side's avatar
     * @param groupNumber  the group the user was found in
     * @param sessionId    an existing session, or null
     * @param onlineServer true when the other side is the online service
     */
    public static Intent newIntent(Context context, String chatId, String chatType, String chatName, String avatar,
                                   String groupNumber, String sessionId, boolean onlineServer) {
        Intent intent = newIntent(context, chatId, chatType, chatName);
        intent.putExtra("chat_user_avatar", avatar);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("online_server", onlineServer);
        return intent;
    }

    public static Intent createIntent(Context context, String chatId, String chatType, String chatName) {
        return newIntent(context, chatId, chatType, chatName);
    }

    public static Intent createIntent(Context context, String chatId, String chatType, String chatName, String avatar,
                                      String groupNumber, String sessionId, boolean onlineServer) {
        return newIntent(context, chatId, chatType, chatName, avatar, groupNumber, sessionId, onlineServer);
    }

    public static Intent newChatIntent(Context context, String chatId, String chatType, String chatName, String avatar,
                                       String groupNumber, String sessionId, boolean onlineServer) {
        return newIntent(context, chatId, chatType, chatName, avatar, groupNumber, sessionId, onlineServer);
    }

    public static Intent createChatIntent(Context context, String chatId, String chatType, String chatName, String avatar,
                                          String groupNumber, String sessionId, boolean onlineServer) {
        return newIntent(context, chatId, chatType, chatName, avatar, groupNumber, sessionId, onlineServer);
    }

    public static Intent buildChatIntent(Context context, String chatId, String chatType, String chatName, String avatar,
                                         String groupNumber, String sessionId, boolean onlineServer) {
        return newIntent(context, chatId, chatType, chatName, avatar, groupNumber, sessionId, onlineServer);
    }

    /** Marks a chat opened right after its group was made. */
    public static void setFlag(Intent intent, boolean value) {
        intent.putExtra("new_group", value);
    }

    public static void putFlag(Intent intent, boolean value) {
        setFlag(intent, value);
    }

    /** Marks a chat opened from the contact selection. */
    public static void setFromContactSelect(Intent intent, boolean value) {
        intent.putExtra("from_contact_select", value);
    }

    /** Marks a chat opened from the contact list. */
    public static void setContactFlag(Intent intent, boolean value) {
        intent.putExtra("from_contact", value);
    }

    /** Marks a chat with the school's staff. */
    public static void setStaffChat(Intent intent, boolean value) {
        intent.putExtra("staff_chat", value);
    }

    /** Marks a chat opened from a notification. */
    public static void setFromNotification(Intent intent, boolean value) {
        intent.putExtra("from_notification", value);
    }

    /** Marks a chat with the service catalog, opened from outside an activity. */
    public static void putExtraFlag(Intent intent, boolean value) {
        intent.putExtra("service_chat", value);
    }

    public static ChatFragment getFragment(Intent intent) {
        return getFragmentFromIntent(ChatFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }
}
