package cn.soldalix.groups.logic.content.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.content.ContentQueries;

/**
 * One chat message row (IMMsg and the tables of its schema). A message written here is keyed by
 * its refId until the server's copy gives it a msgId, so a row is found by either. ls is the
 * local status: -12 sending, -14 failed, -10 received and not yet played (audio), -11 read.
 */
public class MessageRecord {

    public static final int STATUS_FAILED = -14;

    private long rowId;
    private String msgId;
    private String refId;
    private String msgType;
    private String target;
    private int status;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /** The server id once known, else the local (ref) id. */
    public String getMsgId() {
        return msgId != null && msgId.length() > 0 ? msgId : refId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /** The session the message goes to (a user or a group). */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private static final String BY_ID = "(msgId=? OR refId=?) AND userId=?";

    /** The user's message whose msgId or refId is id, or null. */
    public static MessageRecord query(Context context, Uri uri, String id, String userId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{"_id", "msgId", "refId", "mType", "sId", "ls"},
                    BY_ID, new String[]{id, id, userId}, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            MessageRecord record = new MessageRecord();
            record.rowId = c.getLong(0);
            record.msgId = c.getString(1);
            record.refId = c.getString(2);
            record.msgType = c.getString(3);
            record.target = c.getString(4);
            record.status = c.getInt(5);
            return record;
        } finally {
            ContentQueries.closeQuietly(c);
        }
    }

    /** The server id (msgId) of the message whose msgId or refId is id, or null. */
    public static String getServerId(Context context, Uri uri, String id, String userId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{"msgId"}, BY_ID, new String[]{id, id, userId},
                    null);
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            ContentQueries.closeQuietly(c);
        }
    }

    /** Marks the message failed (ls -14). */
    public static int markFailed(Context context, Uri uri, String id, String userId) {
        ContentValues values = new ContentValues(1);
        values.put("ls", STATUS_FAILED);
        return context.getContentResolver().update(uri, values, BY_ID, new String[]{id, id, userId});
    }

    /**
     * Moves the message from status from to status to; with onlyFrom false it is set to "to"
     * whatever its status.
     */
    public static int updateStatus(Context context, Uri uri, String id, String userId, int from, int to,
                                   boolean onlyFrom) {
        ContentValues values = new ContentValues(1);
        values.put("ls", to);
        if (onlyFrom) {
            return context.getContentResolver().update(uri, values, BY_ID + " AND ls=?",
                    new String[]{id, id, userId, String.valueOf(from)});
        }
        return context.getContentResolver().update(uri, values, BY_ID, new String[]{id, id, userId});
    }
}
