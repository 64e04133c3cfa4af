package cn.soldalix.groups.logic;

import android.content.ContentValues;
import android.content.Context;

import cn.soldalix.groups.logic.content.ClassTreeContract;

/** The system messages stored for the user (SysMsg). */
public final class SysMessages {

    /** The status a read system message keeps; the lists leave out status "0" and "d". */
    private static final String STATUS_READ = "0";

    private SysMessages() {
    }

    /** Marks the user's system message of that id and type read. */
    public static int markRead(Context context, String msgId, String type, String userId) {
        ContentValues values = new ContentValues(1);
        values.put("status", STATUS_READ);
        if (type == null) {
            return context.getContentResolver().update(ClassTreeContract.SmsgUris.contentUri, values,
                    "msgId=? AND userId=?", new String[]{msgId, userId});
        }
        return context.getContentResolver().update(ClassTreeContract.SmsgUris.contentUri, values,
                "msgId=? AND type=? AND userId=?", new String[]{msgId, type, userId});
    }
}
