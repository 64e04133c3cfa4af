package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import cn.soldalix.groups.logic.content.ContentQueries;

import java.util.ArrayList;

/**
 * Loads the replies of one message stored for the user from the given reply table, oldest first,
 * and reloads when that table changes. With a since time set, only replies created after it are
 * loaded.
 */
public class ReplyListLoader extends ListLoader<ContentQueries.ReplyRecord> {

    private final String msgId;
    private final String userId;
    private final Uri replyUri;
    private long sinceTime;

    public ReplyListLoader(Context context, String msgId, String userId, Uri replyUri) {
        super(context);
        this.msgId = msgId;
        this.userId = userId;
        this.replyUri = replyUri;
    }

    public void setSinceTime(long sinceTime) {
        this.sinceTime = sinceTime;
    }

    @Override
    protected Loader<ArrayList<ContentQueries.ReplyRecord>>.ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        getContext().getContentResolver().registerContentObserver(replyUri, true, observer);
        return observer;
    }

    @Override
    public ArrayList<ContentQueries.ReplyRecord> loadInBackground() {
        ArrayList<ContentQueries.ReplyRecord> list = new ArrayList<ContentQueries.ReplyRecord>();
        String selection = "mId=? AND userId=? AND (status IS NULL OR status!='d')";
        String[] args = new String[]{msgId, userId};
        if (sinceTime > 0) {
            selection += " AND CAST(cTime AS INTEGER)>?";
            args = new String[]{msgId, userId, String.valueOf(sinceTime)};
        }
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(replyUri, null, selection, args, "CAST(cTime AS INTEGER)");
            while (c != null && c.moveToNext()) {
                list.add(ContentQueries.ReplyRecord.from(c));
            }
        } finally {
            ContentQueries.closeQuietly(c);
        }
        return list;
    }
}
