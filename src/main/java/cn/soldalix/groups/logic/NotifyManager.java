package cn.soldalix.groups.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;

/**
 * The notify (unread) counts of the user's groups, kept in the unread table (ur): a row with st 0
 * is unread, and its gno is the group it belongs to.
 */
public final class NotifyManager {

    private NotifyManager() {
    }

    /**
     * The user's unread counts per group number. extraCounts holds counts from elsewhere (for
     * example the server) that add to the stored ones; a screen shows the sum of both.
     */
    public static class Counts {

        private final Context context;
        private final String userId;
        private HashMap<String, Integer> groupCounts;
        public Map<String, Integer> extraCounts = new HashMap<String, Integer>();

        public Counts(Context context, String userId) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.userId = userId;
        }

        public HashMap<String, Integer> getGroupCounts() {
            return groupCounts;
        }

        /** Reads the stored counts again. */
        public void refresh() {
            groupCounts = queryGroupCounts(context, userId);
        }
    }

    /** The counts of unread rows (st 0) per group of the user; an empty map when none. */
    static HashMap<String, Integer> queryGroupCounts(Context context, String userId) {
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ClassTreeContract.UrUris.urUri, new String[]{"gno"},
                    "userId=? AND st=?", new String[]{userId, "0"}, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (number == null) {
                    continue;
                }
                Integer count = counts.get(number);
                counts.put(number, count == null ? 1 : count + 1);
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return counts;
    }

    /** Loads the user's counts. */
    public static Counts queryCounts(Context context, String userId) {
        Counts counts = new Counts(context, userId);
        counts.refresh();
        return counts;
    }

    /**
     * Brings the group's notify rows in line with the group being shown: its unread rows are
     * marked seen (st 1).
     */
    public static int syncGroup(Context context, String groupNumber, String userId) {
        if (groupNumber == null || userId == null) {
            return 0;
        }
        ContentValues values = new ContentValues(1);
        values.put("st", 1);
        return context.getContentResolver().update(ClassTreeContract.UrUris.urUri, values,
                "userId=? AND gno=? AND st=?", new String[]{userId, groupNumber, "0"});
    }
}
