/*
 * Builds a map from gno to a row count for one user by querying UrUris.groupBySubscriberNoUri.
 * Change notifications on urUri and updateSubscriberUri trigger reloads, at most once every 500
 * ms.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract.UrUris;
import cn.soldalix.groups.logic.content.ContentQueries;

import java.util.HashMap;

/**
 * 按 gno 统计指定用户 st=0 的记录数, 排除 type 为 8 的群
 *
 */

public class GroupCountLoader extends MapLoader<String, Integer> {
    
    private String userId;
    
    /**
     * Index 0 holds the count and index 1 the gno; loadInBackground reads them by these positions.
     */
    private static final String[] PROJECTION = {
        "COUNT(1)",
        "gno"
    };
    
    public GroupCountLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
        setUpdateThrottle(500);
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        ContentResolver cr = getContext().getContentResolver();
        // With false, only notifications for exactly these URIs trigger a reload, not those for
        // URIs below them.
        cr.registerContentObserver(UrUris.urUri, false, observer);
        cr.registerContentObserver(UrUris.updateSubscriberUri, false, observer);
        return observer;
    }

    @Override
    public HashMap<String, Integer> loadInBackground() {
        final String selection = "userId=? AND st=? AND gno NOT IN (SELECT number FROM MGroup WHERE userId=? AND type=? AND status NOT IN ('d'))";
        final String typesStr = String.valueOf(8);
        // The four arguments fill the placeholders in order: userId, "0", userId, "8". userId
        // appears twice because the subquery also limits MGroup rows to this user.
        final String[] selectionArgs = new String[] {
            userId,
            String.valueOf(0),
            userId,
            typesStr
        };
        Cursor cursor = null;
        HashMap<String, Integer> data = null;
        try {
            cursor = getContext().getContentResolver().query(UrUris.groupBySubscriberNoUri,
                    PROJECTION, selection, selectionArgs, null);
            // Returns null rather than an empty map when the query yields no rows.
            if (ContentQueries.count(cursor) > 0) {
                data = new HashMap<String, Integer>();
                while (cursor.moveToNext()) {
                    // If a gno appeared on more than one row, the later row's count would
                    // overwrite the earlier one.
                    data.put(cursor.getString(1), cursor.getInt(0));
                }
            }
            // The finally block still closes the cursor after this return.
            return data;
        } finally  {
            ContentQueries.closeQuietly(cursor);
        }
    }
    
}
