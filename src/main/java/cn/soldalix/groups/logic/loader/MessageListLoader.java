/*
 * Loads the messages of one group number for one user, oldest first by rTime, skipping rows whose
 * ls is 'd'. bindMessage fills a MessageRecord2 from each row. The observer on the same URI, held
 * and unregistered by ListLoader, triggers reloads at most every 500 ms.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.MessageRecord2;

import java.util.ArrayList;

public class MessageListLoader extends ListLoader<MessageRecord2> {

    /**
     * bindMessage reads these columns by index, so reordering them means updating it too.
     */
    private static final String[] projection = {
        "msgId",
        "ls",
        "fuId",
        "fun",
        "fua",
        "content",
        "rTime"
    };

    private String groupNo;
    private Context context;
    private String userId;

    public MessageListLoader(Context context, String userId, String groupNo) {
        super(context);
        this.context =  context;
        this.userId = userId;
        this.groupNo = groupNo;
        setUpdateThrottle(500);
    }

    /**
     * Indexes follow the projection: 0 msgId, 1 ls, 2 fuId, 3 fun, 4 fua, 5 content, 6 rTime.
     */
    private void bindMessage(MessageRecord2 v, Cursor cursor) {
        v.setMsgId(cursor.getString(0));
        v.setLs(cursor.getInt(1));
        v.setFun(cursor.getString(3));
        v.setFuId(cursor.getString(2));
        v.setFua(cursor.getString(4));
        v.setRTime(cursor.getLong(6));
        v.setContent(cursor.getString(5));
    }

    @Override
    protected Loader<ArrayList<MessageRecord2>>.ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        getContext().getContentResolver().registerContentObserver(
                ClassTreeContract.ImUris.imLiveUri, true, observer);
        return observer;
    }

    @Override
    public ArrayList<MessageRecord2> loadInBackground() {
        ContentResolver  resolver = context.getContentResolver();
        StringBuilder builder = new StringBuilder();
        builder.append("userId=? AND ");
        builder.append("gno=? AND ");
        builder.append("ls NOT IN ('d')");
        String[] selectionArgs = new String[]{userId, groupNo};
        ArrayList<MessageRecord2> result = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(ClassTreeContract.ImUris.imLiveUri, projection,
                    builder.toString(), selectionArgs, "rTime ASC ");
            // A null cursor leaves result null, so ListLoader caches nothing and the next start
            // queries again; an empty cursor gives an empty list.
            if (cursor != null) {
                result = new ArrayList<MessageRecord2>();
                while (cursor.moveToNext()) {
                    MessageRecord2 v = new MessageRecord2();
                    result.add(v);
                    bindMessage(v, cursor);
                }
            }
        } finally {
            // Closing in finally releases the cursor even if binding a row throws.
            if (cursor != null) {
                ContentQueries.closeQuietly(cursor);
            }
        }
        return result;
    }
}
