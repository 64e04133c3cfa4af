package cn.soldalix.groups.logic.content.entity;

import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;

/** One chat session of the user (IMSession): the peer (wuId) of a chat type, with its draft. */
public class Conversation {

    private String peerId;
    private String type;
    private String name;
    private String avatar;

    public String getPeerId() {
        return peerId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    /** The user's session with that peer of that chat type, or null. */
    public static Conversation query(Context context, String peerId, String type, String userId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ClassTreeContract.IsUris.isUri,
                    new String[]{"wuId", "type", "wuName", "wuAvatar"}, "wuId=? AND type=? AND userId=?",
                    new String[]{peerId, type, userId}, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            Conversation conversation = new Conversation();
            conversation.peerId = c.getString(0);
            conversation.type = c.getString(1);
            conversation.name = c.getString(2);
            conversation.avatar = c.getString(3);
            return conversation;
        } finally {
            ContentQueries.closeQuietly(c);
        }
    }

    /** The draft left in the user's session with that peer (any chat type), or null. */
    public static String getDraft(Context context, String peerId, String userId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ClassTreeContract.IsUris.isUri, new String[]{"draft"},
                    "wuId=? AND userId=? AND draft IS NOT NULL", new String[]{peerId, userId}, "mTime DESC");
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            ContentQueries.closeQuietly(c);
        }
    }
}
