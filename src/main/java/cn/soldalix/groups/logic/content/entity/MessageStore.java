package cn.soldalix.groups.logic.content.entity;

import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.StringUtil;

/** Single columns of a stored group message, read by its message id. */
public final class MessageStore {

    private MessageStore() {
    }

    /**
     * The stored create time (cTime) of the message, or -1 when no row of that id is stored.
     */
    public static long queryTime(Context context, Uri uri, String msgId, String userId) {
        String time = ContentQueries.ContentRecord.getColumnValue(context, uri, "cTime", msgId, userId);
        if (time == null) {
            return -1L;
        }
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** The root message id (pMsgId) kept with the message, or null. */
    public static String queryRootId(Context context, Uri uri, String msgId, String userId) {
        String rootId = ContentQueries.ContentRecord.getColumnValue(context, uri, "pMsgId", msgId, userId);
        return StringUtil.isEmpty(rootId) ? null : rootId;
    }
}
