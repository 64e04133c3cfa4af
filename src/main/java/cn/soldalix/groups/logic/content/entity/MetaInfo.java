package cn.soldalix.groups.logic.content.entity;

import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;

/**
 * A setting kept for the user in MetaData: its key, its value and its default value (obj). A
 * group's setting names the group number in ex; a global one is found by key alone.
 */
public class MetaInfo {

    private static final String[] PROJECTION = {"key", "value", "obj"};

    private String key;
    private String value;
    private String defaultValue;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    private static MetaInfo first(Context context, String selection, String[] args) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ClassTreeContract.MdUris.contentUri, PROJECTION, selection, args,
                    "_id DESC");
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            MetaInfo info = new MetaInfo();
            info.key = c.getString(0);
            info.value = c.getString(1);
            info.defaultValue = c.getString(2);
            return info;
        } finally {
            ContentQueries.closeQuietly(c);
        }
    }

    /** The group's setting of that key, or null. */
    public static MetaInfo query(Context context, String groupNumber, String key, String userId) {
        return first(context, "ex=? AND key=? AND userId=?", new String[]{groupNumber, key, userId});
    }

    /** The setting of that key whatever group it names, or null. */
    public static MetaInfo queryGlobal(Context context, String key, String userId) {
        return first(context, "key=? AND userId=?", new String[]{key, userId});
    }
}
