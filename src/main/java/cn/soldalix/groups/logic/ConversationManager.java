package cn.soldalix.groups.logic;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.entity.AudioMessage;
import cn.soldalix.groups.logic.content.entity.MessageRecord;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * The chat screen's side of IMManager: the chat messages of one conversation as the chat shows
 * them (saved rows, unread and read counts, the next audio to play). The work is IMManager's; this
 * class turns its rows into the chat's records.
 */
public class ConversationManager {

    /** The local status of a received message not yet read (or an audio not yet played). */
    private static final int STATUS_UNREAD = -10;

    private static ConversationManager instance;

    private final IMManager imManager;

    private ConversationManager(Context context) {
        imManager = IMManager.getInstance(context);
    }

    public static synchronized ConversationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConversationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Saves a message written here as the chat's newest row (see IMManager.saveLocalMessage);
     * null when it could not be saved.
     */
    public MessageRecord saveMessage(Message message, String chatId, String chatType, String userId) {
        ContentQueries.MessageRecord2 row = imManager.saveLocalMessage(message, chatId, chatType, userId);
        if (row == null) {
            return null;
        }
        MessageRecord record = new MessageRecord();
        record.setRowId(row.getId());
        record.setMsgId(row.getMsgId());
        record.setRefId(row.getRefId());
        record.setMsgType(message.getMsgType());
        record.setTarget(chatId);
        record.setStatus(row.getLs());
        return record;
    }

    /** Sends the revoke (action "d") of the message of that row. */
    public void revokeMessage(Message message, long rowId, String userId, Response.ResponseListener listener) {
        imManager.publishMessage(message, rowId, userId, listener);
    }

    /** Moves a failed message back to sending; false when it is not at the failed status. */
    public boolean prepareResend(Uri uri, String msgId, String userId) {
        return imManager.markRetracted(uri, msgId, userId);
    }

    /** Asks the service robot for its questions (the FAQ list). */
    public void enableRobot(boolean expand, Response.ResponseListener listener) {
        imManager.requestFaqList(expand, listener);
    }

    /** The table of the chat's messages for that message type and session. */
    public static Uri getChatUri(String msgType, String sessionId) {
        return IMManager.getUriForType(msgType, sessionId);
    }

    /** The messages of a group chat, where its unread ones are counted. */
    public static Uri getGroupUnreadUri(String groupNumber) {
        return IMManager.getUriForUser(groupNumber);
    }

    public static boolean deleteLocal(Context context, Uri uri, String msgId, String userId, boolean all) {
        return IMManager.deleteImMsgByMsgId(context, uri, msgId, userId, all);
    }

    /** Marks the conversation's messages read. */
    public static boolean markRead(Context context, String msgType, String sessionId, String receiverId,
                                   String userId) {
        return IMManager.updateMessageListToRead(context, msgType, sessionId, receiverId, userId);
    }

    /**
     * The next audio message after time from someone else that is still unplayed, with its
     * attachment; null when the next one is played or there is none.
     */
    public static AudioMessage queryNextAudio(Context context, Uri uri, String sessionId, long time, String userId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{"IMMsg.msgId", "IMMsg.ls", "IMMsg.rTime", "Attachment.lUri", "Attachment.rUri",
                            "Attachment.aId", "Attachment.ls"},
                    "IMMsg.cId=? AND IMMsg.rTime>? AND IMMsg.type=? AND IMMsg.fuId!=? AND Attachment.msgId IS NOT NULL AND IMMsg.userId=?",
                    new String[]{sessionId, String.valueOf(time), "audio", userId, userId},
                    "IMMsg.rTime ASC,IMMsg._id ASC LIMIT 1");
            if (!ContentQueries.moveToFirst(cursor) || cursor.getInt(1) != STATUS_UNREAD) {
                return null;
            }
            AudioMessage audio = new AudioMessage();
            audio.setMsgId(cursor.getString(0));
            audio.setTime(cursor.getLong(2));
            audio.setLocalPath(cursor.getString(3));
            audio.setFileId(cursor.getString(4));
            audio.setAttachmentId(cursor.getString(5));
            audio.setDownloadProgress(cursor.getInt(6));
            return audio;
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
    }

    /** Counts the messages of a conversation (not deleted), all or only those at one status. */
    static int countMessages(Context context, Uri uri, String sessionId, String groupNumber, String userId,
                             Integer status, boolean notStatus) {
        StringBuilder selection = new StringBuilder("cId=? AND userId=? AND status NOT IN ('d')");
        java.util.ArrayList<String> args = new java.util.ArrayList<String>();
        args.add(sessionId);
        args.add(userId);
        if (groupNumber != null) {
            selection.append(" AND gno=?");
            args.add(groupNumber);
        }
        if (status != null) {
            selection.append(notStatus ? " AND ls!=?" : " AND ls=?");
            args.add(String.valueOf(status));
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection.toString(),
                    args.toArray(new String[args.size()]), null);
            return ContentQueries.count(cursor);
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
    }

    /** The unread messages of a conversation (IMManager.UnreadQuery) and its message count. */
    public static class UnreadCounter {

        public static class Info {
            private int unreadCount;
            private int totalCount;
            private String firstUnreadId;

            /** How many messages are unread. */
            public int getUnreadCount() {
                return unreadCount;
            }

            /** How many messages the conversation has. */
            public int getTotalCount() {
                return totalCount;
            }

            /** The oldest unread message, where the unread mark goes. */
            public String getFirstUnreadId() {
                return firstUnreadId;
            }
        }

        private static Info from(IMManager.UnreadQuery.UnreadInfo unread, int total) {
            Info info = new Info();
            info.totalCount = total;
            if (unread != null) {
                info.unreadCount = unread.getCount();
                info.firstUnreadId = unread.getMsgId();
            }
            return info;
        }

        public static Info query(Context context, Uri uri, String sessionId, String userId) {
            return from(IMManager.UnreadQuery.queryFirstLast(context, uri, sessionId, userId),
                    countMessages(context, uri, sessionId, null, userId, null, false));
        }

        /** The same for the messages of one group (gno) in the conversation. */
        public static Info queryForReceiver(Context context, Uri uri, String sessionId, String groupNumber,
                                            String userId) {
            return from(IMManager.UnreadQuery.queryFirstByGroup(context, uri, sessionId, groupNumber, userId),
                    countMessages(context, uri, sessionId, groupNumber, userId, null, false));
        }
    }

    /** How far the user has read a group chat: the count of its messages no longer unread. */
    public static class ReadMark {

        public static class Info {
            private int readCount;

            public int getReadCount() {
                return readCount;
            }
        }

        public static Info query(Context context, String groupNumber, String userId) {
            Info info = new Info();
            info.readCount = countMessages(context, getGroupUnreadUri(groupNumber), groupNumber, null, userId,
                    STATUS_UNREAD, true);
            return info;
        }
    }
}
