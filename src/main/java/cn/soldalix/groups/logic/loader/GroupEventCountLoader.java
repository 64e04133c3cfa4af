/*
 * Builds a map from gno to a row count for one user through UrUris.groupBySubscriberNoUri, using a
 * fixed event type and status. Unlike the other count loader, it sets no update throttle and
 * observes only urUri, and only that exact URI.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract.UrUris;
import cn.soldalix.groups.logic.content.ContentQueries;

import java.util.HashMap;

/**
 * 按 gno 统计指定用户 et=1019 且 st=0 的记录数
 *
 */

public class GroupEventCountLoader extends MapLoader<String, Integer> {
    
    private String userId;
    
    private static final String[] PROJECTION = {
        "COUNT(1)",
        "gno"
    };
    
    public GroupEventCountLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        ContentResolver cr = getContext().getContentResolver();
        cr.registerContentObserver(UrUris.urUri, false, observer);
        return observer;
    }

    @Override
    public HashMap<String, Integer> loadInBackground() {
        // The gno checks exclude null and empty gno values, so the resulting map never has an
        // empty or null key. The arguments fill the placeholders in order: userId, "1019", "0".
        final String selection = "userId=? AND et=? AND et IS NOT NULL AND et!='' AND gno!='' AND gno IS NOT NULL AND st=?";
        final String typeStr = "1019";
        final String statusStr = String.valueOf(0);
        final String[] selectionArgs = new String[] {
            userId, typeStr, statusStr
        };
        Cursor cursor = null;
        HashMap<String, Integer> data = null;
        try {
            cursor = getContext().getContentResolver().query(UrUris.groupBySubscriberNoUri, PROJECTION,
                    selection, selectionArgs, null);
            // Returns null rather than an empty map when there are no matching rows.
            if (ContentQueries.count(cursor) > 0) {
                data = new HashMap<String, Integer>();
                while (cursor.moveToNext()) {
                    // The gno from index 1 becomes the key, and the count from index 0 becomes the
                    // value.
                    data.put(cursor.getString(1), cursor.getInt(0));
                }
            }
            return data;
        } finally  {
            ContentQueries.closeQuietly(cursor);
        }
    }
}
