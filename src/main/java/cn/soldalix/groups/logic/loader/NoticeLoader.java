/*
 * Loads one group's notices for one user, meaning type 9000 rows not marked deleted, whose [sTime,
 * eTime] window overlaps the current day, newest created first. The day's bounds are computed once
 * in the constructor. Every later reload by this loader, including one caused by a change under
 * the short-message URI, still filters against that same day. fillItem copies the eight selected
 * columns into each MessageEntry.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.MessageEntry;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class NoticeLoader extends ListLoader<MessageEntry> {

    private String userId;

    private String groupNo;

    /**
     * Start of the day of construction, in epoch milliseconds, and never updated afterwards.
     */
    private long startTime;

    private long endTime;

    private static final String[] columns =
        { "msgId", "title",  "content",
                "ex", "gNO", "iAction", "sTime", "eTime" };

    /**
     * 构造函数
     *
     * @param context
     * @param userId 用户Id
     * @param groupNo 组Id
     */
    public NoticeLoader(Context context, String userId, String groupNo) {
        super(context);
        this.userId = userId;
        this.groupNo = groupNo;
        setUpdateThrottle(500);
        Date date = new Date();
        // Both bounds come from the same Date, so they always describe one calendar day.
        startTime = TimeFormatUtil.getStartOfDay(date).getTime();
        endTime = TimeFormatUtil.getEndOfDay(date).getTime();
    }

    private void fillItem(Cursor cursor, MessageEntry item) {
        item.setMsgId(cursor.getString(0));
        item.setTitle(cursor.getString(1));
        item.setContent(cursor.getString(2));
        item.setEx(cursor.getString(3));
        item.setGNO(cursor.getString(4));
        item.setIAction(cursor.getString(5));
        // sTime and eTime are read as longs, matching the millisecond bounds used in the
        // selection.
        item.setSTime(cursor.getLong(6));
        item.setETime(cursor.getLong(7));
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(ClassTreeContract.SmsgUris.contentUri, true, observer);
        return observer;
    }

    @Override
    public ArrayList<MessageEntry> loadInBackground() {
        ArrayList<MessageEntry> list = null;

        // A row matches when its window overlaps the day: it starts no later than the day's end
        // and ends no earlier than the day's start. For example, a notice running from yesterday
        // noon to tomorrow noon passes both tests.
        String selection = "userId=? AND "
                + "gNO=? AND "
                + "type= 9000 AND "
                + "status NOT IN('d') AND "
                + "sTime<=?"
                + " AND "
                + "eTime>=? ";
        // Argument order follows the placeholders, so endTime goes to sTime<=? and startTime goes
        // to eTime>=?.
        String[] selectionArgs = new String[] { userId, groupNo, String.valueOf(endTime), String.valueOf(startTime)} ;

        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                    ClassTreeContract.SmsgUris.contentUri, columns, selection, selectionArgs, "cTime DESC");
            int count = ContentQueries.count(cursor);
            if (count > 0) {
                list = new ArrayList<MessageEntry>();
                while (cursor.moveToNext()) {
                    MessageEntry item = new MessageEntry();
                    list.add(item);
                    fillItem(cursor, item);
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return list;
    }
}
