package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import cn.soldalix.groups.logic.CourseMessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;

import java.util.ArrayList;

/**
 * Loads the course messages of one category (the category's CCourseMessage table) stored for the
 * user, newest first, optionally with each message's attachments. With a since time set, only
 * messages modified after it are loaded.
 */
public class SuMessageLoader extends ListLoader<SuMessageLoader.MessageItem> {

    /** One course message of the list. */
    public static class MessageItem {
        private String msgId;
        private int type;
        private String name;
        private int score;
        private int ia;
        private int tScore;
        private ArrayList<ContentQueries.Attachment> attachments;

        public String getMsgId() {
            return msgId;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public int getScore() {
            return score;
        }

        /** Whether the user has answered (1) the exercise. */
        public int getIa() {
            return ia;
        }

        /** The total score of the exercise. */
        public int getTScore() {
            return tScore;
        }

        public ArrayList<ContentQueries.Attachment> getAttachments() {
            return attachments;
        }
    }

    private final String categoryId;
    private final String userId;
    private final boolean withAttachments;
    private long sinceTime;

    public SuMessageLoader(Context context, String categoryId, String userId, boolean withAttachments) {
        super(context);
        this.categoryId = categoryId;
        this.userId = userId;
        this.withAttachments = withAttachments;
    }

    public void setSinceTime(long sinceTime) {
        this.sinceTime = sinceTime;
    }

    private Uri getUri() {
        return CourseMessageManager.buildMessageUri(categoryId);
    }

    @Override
    protected Loader<ArrayList<MessageItem>>.ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        getContext().getContentResolver().registerContentObserver(ClassTreeContract.CcmUris.ccmUri, true, observer);
        return observer;
    }

    @Override
    public ArrayList<MessageItem> loadInBackground() {
        ArrayList<MessageItem> list = new ArrayList<MessageItem>();
        String selection = "userId=? AND (status IS NULL OR status!='d')";
        String[] args = new String[]{userId};
        if (sinceTime > 0) {
            selection += " AND CAST(mTime AS INTEGER)>?";
            args = new String[]{userId, String.valueOf(sinceTime)};
        }
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(getUri(), null, selection, args, "CAST(cTime AS INTEGER) DESC");
            while (c != null && c.moveToNext()) {
                MessageItem item = new MessageItem();
                item.msgId = c.getString(c.getColumnIndexOrThrow("msgId"));
                item.type = c.getInt(c.getColumnIndexOrThrow("type"));
                item.name = c.getString(c.getColumnIndexOrThrow("name"));
                item.score = c.getInt(c.getColumnIndexOrThrow("score"));
                int i = c.getColumnIndex("ia");
                item.ia = i >= 0 ? c.getInt(i) : 0;
                i = c.getColumnIndex("tScore");
                item.tScore = i >= 0 ? c.getInt(i) : 0;
                list.add(item);
            }
        } finally {
            ContentQueries.closeQuietly(c);
        }
        if (withAttachments) {
            for (MessageItem item : list) {
                item.attachments = ContentQueries.Attachment.queryByMsgId(getContext(),
                        ClassTreeContract.AttaUris.ccattaUri, item.msgId, userId);
            }
        }
        return list;
    }
}
