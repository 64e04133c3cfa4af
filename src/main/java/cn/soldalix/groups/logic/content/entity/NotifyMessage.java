package cn.soldalix.groups.logic.content.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.content.ContentQueries;

/** A group message a chat notice refers to, as stored in the group's message table. */
public class NotifyMessage {

    private String msgId;
    private int type;
    private String title;

    public String getMsgId() {
        return msgId;
    }

    /** The message type as a number (for example 1002). */
    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The user's stored message msgId in the table at uri, or null when not stored. */
    public static NotifyMessage query(Context context, Uri uri, String msgId, String userId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{"msgId", "type", "title"},
                    "msgId=? AND userId=? AND status NOT IN ('d')", new String[]{msgId, userId}, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            NotifyMessage message = new NotifyMessage();
            message.msgId = c.getString(0);
            message.type = c.getInt(1);
            message.title = c.getString(2);
            return message;
        } finally {
            ContentQueries.closeQuietly(c);
        }
    }
}
