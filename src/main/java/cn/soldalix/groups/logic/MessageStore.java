package cn.soldalix.groups.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageItem;

/**
 * Fills MessageItems read from a message table with what other tables keep for them (replies,
 * attachments, category, the state of their group) and keeps their list rows current. Each call
 * takes the ids of the items (in the same order) and the user.
 */
public final class MessageStore {

    private MessageStore() {
    }

    /** Told once the replies of the items are set. */
    public interface ReplyCallback {
        void onRepliesUpdated(List<MessageItem> items);
    }

    /** Told once the attachments of the items are set. */
    public interface AttachmentCallback {
        void onAttachmentsUpdated(List<MessageItem> items);
    }

    /** Told once the categories of the items are set. */
    public interface CategoryCallback {
        void onCategoriesUpdated(List<MessageItem> items);
    }

    private static HashMap<String, MessageItem> byId(List<MessageItem> items) {
        HashMap<String, MessageItem> map = new HashMap<String, MessageItem>();
        for (MessageItem item : items) {
            if (item.getMessageId() != null) {
                map.put(item.getMessageId(), item);
            }
        }
        return map;
    }

    private static String inClause(String column, int count) {
        StringBuilder sb = new StringBuilder(column);
        ContentQueries.appendInClause(count, sb);
        return sb.toString();
    }

    private static String[] withUser(String[] ids, String userId) {
        String[] args = new String[ids.length + 1];
        System.arraycopy(ids, 0, args, 0, ids.length);
        args[ids.length] = userId;
        return args;
    }

    /** Sets the replies (Reply rows not deleted, oldest first) of each item. */
    public static void updateReplies(Context context, Uri uri, String[] ids, String userId, List<MessageItem> items,
                                     ReplyCallback callback) {
        if (uri == null || ids == null || ids.length == 0) {
            return;
        }
        HashMap<String, MessageItem> map = byId(items);
        HashMap<String, ArrayList<MessageItem.ReplyItem>> replies = new HashMap<String, ArrayList<MessageItem.ReplyItem>>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri,
                    new String[]{"rId", "mId", "fuId", "fun", "content", "tuId", "tuName"},
                    inClause("mId", ids.length) + " AND userId=? AND status NOT IN ('d')", withUser(ids, userId),
                    "cTime ASC");
            while (c != null && c.moveToNext()) {
                MessageItem.ReplyItem reply = new MessageItem.ReplyItem();
                reply.setId(c.getString(0));
                reply.setMessageId(c.getString(1));
                reply.setUserId(c.getString(2));
                reply.setUserName(c.getString(3));
                reply.setContent(c.getString(4));
                reply.setReplyToId(c.getString(5));
                reply.setReplyToName(c.getString(6));
                ArrayList<MessageItem.ReplyItem> list = replies.get(reply.getMessageId());
                if (list == null) {
                    list = new ArrayList<MessageItem.ReplyItem>();
                    replies.put(reply.getMessageId(), list);
                }
                list.add(reply);
            }
        } finally {
            ContentQueries.closeQuietly(c);
        }
        for (String id : map.keySet()) {
            ArrayList<MessageItem.ReplyItem> list = replies.get(id);
            map.get(id).setReplies(list != null ? list : new ArrayList<MessageItem.ReplyItem>());
        }
        if (callback != null) {
            callback.onRepliesUpdated(items);
        }
    }

    /**
     * The same as updateReplies, for the reply page: the replies with their contents. The flags
     * and listeners of the reply page are not needed to read them.
     */
    public static void updateReplyDetails(Context context, Uri uri, String[] ids, String userId,
                                          List<MessageItem> items, boolean withContent, Object filter,
                                          boolean withMedias, ReplyCallback callback) {
        updateReplies(context, uri, ids, userId, items, callback);
    }

    /** Sets the attachments of each item. */
    public static void updateAttachments(Context context, Uri uri, String[] ids, String userId,
                                         List<MessageItem> items, AttachmentCallback callback) {
        if (ids == null) {
            return;
        }
        HashMap<String, MessageItem> map = byId(items);
        for (String id : ids) {
            MessageItem item = map.get(id);
            if (item != null) {
                item.setAttachments(ContentQueries.Attachment.queryByMsgId(context, uri, id, userId));
            }
        }
        if (callback != null) {
            callback.onAttachmentsUpdated(items);
        }
    }

    /**
     * Reads the counts the list shows (replies, likes, read) of each item again from its list
     * row; with toTop the rows' modify time becomes now, which moves them to the top of the list.
     */
    public static void updateList(Context context, Uri uri, String[] ids, String userId, boolean toTop,
                                  List<MessageItem> items, ReplyCallback callback) {
        if (uri == null || ids == null || ids.length == 0) {
            return;
        }
        if (toTop) {
            ContentValues values = new ContentValues(1);
            values.put("mTime", String.valueOf(System.currentTimeMillis()));
            context.getContentResolver().update(uri, values, inClause("msgId", ids.length) + " AND userId=?",
                    withUser(ids, userId));
        }
        HashMap<String, MessageItem> map = byId(items);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{"msgId", "rc", "lc", "readed"},
                    inClause("msgId", ids.length) + " AND userId=?", withUser(ids, userId), null);
            while (c != null && c.moveToNext()) {
                MessageItem item = map.get(c.getString(0));
                if (item != null) {
                    item.setReplyCount(c.getInt(1));
                    item.setLikeCount(c.getInt(2));
                    item.setReaded(c.getInt(3));
                }
            }
        } finally {
            ContentQueries.closeQuietly(c);
        }
        if (callback != null) {
            callback.onRepliesUpdated(items);
        }
    }

    /** Sets the category (id and name) of each item from its row in the category table at uri. */
    public static void updateCategories(Context context, Uri uri, String[] ids, String userId,
                                        List<MessageItem> items, CategoryCallback callback) {
        if (uri == null || ids == null || ids.length == 0) {
            return;
        }
        HashMap<String, MessageItem> map = byId(items);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{"msgId", "cId", "cName"},
                    inClause("msgId", ids.length) + " AND userId=?", withUser(ids, userId), null);
            while (c != null && c.moveToNext()) {
                MessageItem item = map.get(c.getString(0));
                if (item != null) {
                    item.setCategoryId(c.getString(1));
                    item.setCategoryName(c.getString(2));
                }
            }
        } finally {
            ContentQueries.closeQuietly(c);
        }
        if (callback != null) {
            callback.onCategoriesUpdated(items);
        }
    }

    /**
     * The state of each item's group: when the user's relation row (GroupRelation at uri) of the
     * group is deleted, as on a dissolved group, the item's status becomes "d".
     */
    public static void updateGroups(Context context, Uri uri, String[] ids, String userId, List<MessageItem> items) {
        for (MessageItem item : items) {
            String number = item.getGroupNumber();
            if (number == null) {
                continue;
            }
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, new String[]{"status"}, "gNo=? AND pId=? AND userId=?",
                        new String[]{number, userId, userId}, null);
                if (c != null && c.moveToFirst() && "d".equals(c.getString(0))) {
                    item.setStatus("d");
                }
            } finally {
                ContentQueries.closeQuietly(c);
            }
        }
    }
}
