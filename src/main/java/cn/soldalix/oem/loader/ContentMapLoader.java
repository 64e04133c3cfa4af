package cn.soldalix.oem.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.soldalix.groups.logic.content.ClassTreeContract.UrUris;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.MapLoader;

/**
 * Counts the user's unread notices of the given types by group number (gno), for the groups set
 * with {@link #setFilterKeys(List)}. Reloads when the notices change.
 */
public class ContentMapLoader extends MapLoader<String, Integer> {

    private static final String[] PROJECTION = {
        "COUNT(1)",
        "gno"
    };

    private final String userId;
    private final ArrayList<String> noticeTypes;
    /** The groups counted; all when null. */
    private List<String> filterKeys;

    public ContentMapLoader(Context context, String userId, ArrayList<String> noticeTypes) {
        super(context);
        this.userId = userId;
        this.noticeTypes = noticeTypes;
        setUpdateThrottle(500);
    }

    /**
     * Counts only these groups from the next load on.
     */
    public void setFilterKeys(List<String> filterKeys) {
        this.filterKeys = filterKeys;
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
        StringBuilder selection = new StringBuilder("userId=? AND st=? AND gno IS NOT NULL AND gno!=''");
        ArrayList<String> args = new ArrayList<String>();
        args.add(userId);
        args.add(String.valueOf(0));
        if (noticeTypes != null && !noticeTypes.isEmpty()) {
            selection.append(" AND et");
            ContentQueries.appendInClause(noticeTypes.size(), selection);
            args.addAll(noticeTypes);
        }
        Cursor cursor = null;
        HashMap<String, Integer> data = new HashMap<String, Integer>();
        try {
            cursor = getContext().getContentResolver().query(UrUris.groupBySubscriberNoUri, PROJECTION,
                    selection.toString(), args.toArray(new String[args.size()]), null);
            if (ContentQueries.count(cursor) > 0) {
                while (cursor.moveToNext()) {
                    String gno = cursor.getString(1);
                    if (filterKeys == null || filterKeys.contains(gno)) {
                        data.put(gno, cursor.getInt(0));
                    }
                }
            }
            return data;
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
    }
}
