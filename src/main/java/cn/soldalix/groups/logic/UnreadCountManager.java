package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.logic.transport.data.NoticeInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the Unread table: one row per unread notice or message (st 0 unread, 1 read), counted per
 * group number (gno) and event type (et).
 */
public class UnreadCountManager {

    private final Context context;

    public UnreadCountManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Unread counts per group number: all types, and the system notices (the queried types). */
    public static class UnreadCounts {
        private final HashMap<String, Integer> counts = new HashMap<String, Integer>();
        private final HashMap<String, Integer> systemCounts = new HashMap<String, Integer>();

        public HashMap<String, Integer> getCounts() {
            return counts;
        }

        public HashMap<String, Integer> getSystemCounts() {
            return systemCounts;
        }
    }

    /** The newest message of a group shown on the home screens. */
    public static class UnreadDetail {
        public String content;
        public String text;
    }

    /** Adds the delete of the unread row of one message of one type. */
    public static void addDeleteByMsgId(Context context, String type, String msgId,
                                        ArrayList<ContentProviderOperation> operations, String userId) {
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri)
                .withSelection("et=? AND msgId=? AND userId=?", new String[]{type, msgId, userId}).build());
    }

    /** Adds the delete of every unread row of the message. */
    public static void addDeleteMessageOp(Context context, Message message,
                                          ArrayList<ContentProviderOperation> operations, String userId) {
        if (message == null || message.getId() == null) {
            return;
        }
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri)
                .withSelection("msgId=? AND userId=?", new String[]{String.valueOf(message.getId()), userId}).build());
    }

    /** Adds an unread row for the notice, of its message type in its group. */
    public static void fillMessageValues(Context context, NoticeInfo info, ContentQueries.MessageRecordUpdate update,
                                         ArrayList<ContentProviderOperation> operations, String userId,
                                         ContentValues values) {
        if (info == null || info.getId() == null) {
            return;
        }
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        String id = String.valueOf(info.getId());
        values.put("userId", userId);
        values.put("msgId", id);
        values.put("refId", id);
        values.put("type", info.msgType);
        values.put("et", info.msgType);
        values.put("st", 0);
        values.put("gno", info.getGroupId());
        values.put("content", info.getContent());
        values.put("ct", info.getCreateTime());
        operations.add(ContentProviderOperation.newInsert(ClassTreeContract.UrUris.urUri).withValues(values).build());
    }

    /** Adds an unread row for the message, of its type in its group. */
    public static void fillMessageValues(Context context, Message message, ContentQueries.MessageRecordUpdate update,
                                         ArrayList<ContentProviderOperation> operations, String userId,
                                         ContentValues values) {
        if (message == null || message.getId() == null) {
            return;
        }
        if (values == null) {
            values = new ContentValues();
        } else {
            values.clear();
        }
        String id = String.valueOf(message.getId());
        values.put("userId", userId);
        values.put("msgId", id);
        values.put("refId", message.getRefId());
        values.put("type", message.getType());
        values.put("et", message.getType());
        values.put("st", 0);
        values.put("gno", message.getGroupIdAlias());
        values.put("content", message.getContent());
        operations.add(ContentProviderOperation.newInsert(ClassTreeContract.UrUris.urUri).withValues(values).build());
    }

    /**
     * Counts the user's unread rows (st 0) per group among groupNumbers; rows whose type is one of
     * types also count as system notices. A group of realNumbers is counted under the number at
     * the same index of groupNumbers.
     */
    public static UnreadCounts queryUnreadByGroupNumbers(Context context, String userId, ArrayList<String> groupNumbers,
                                                         String[] types, ArrayList<String> realNumbers) {
        UnreadCounts result = new UnreadCounts();
        if (groupNumbers == null || groupNumbers.isEmpty()) {
            return result;
        }
        ArrayList<String> queried = realNumbers != null && realNumbers.size() == groupNumbers.size() ? realNumbers : groupNumbers;
        HashMap<String, String> keyOf = new HashMap<String, String>();
        for (int i = 0; i < queried.size(); i++) {
            keyOf.put(queried.get(i), groupNumbers.get(i));
        }
        StringBuilder sb = new StringBuilder("userId=? AND st=? AND gno");
        ContentQueries.appendInClause(queried.size(), sb);
        ArrayList<String> args = new ArrayList<String>();
        args.add(userId);
        args.add("0");
        args.addAll(queried);
        java.util.HashSet<String> systemTypes = new java.util.HashSet<String>();
        if (types != null) {
            java.util.Collections.addAll(systemTypes, types);
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ClassTreeContract.UrUris.urUri, new String[]{"gno", "et"},
                    sb.toString(), args.toArray(new String[args.size()]), null);
            while (c != null && c.moveToNext()) {
                String key = keyOf.get(c.getString(0));
                if (key == null) {
                    continue;
                }
                add(result.counts, key);
                if (systemTypes.contains(c.getString(1))) {
                    add(result.systemCounts, key);
                }
            }
        } finally {
            ContentQueries.closeQuietly(c);
        }
        return result;
    }

    private static void add(HashMap<String, Integer> map, String key) {
        Integer n = map.get(key);
        map.put(key, n == null ? 1 : n + 1);
    }

    /** Stores the latest message of each group of the list as its unread row with the given status. */
    public void saveLatestMessages(java.util.List<Message> messages, String userId, int status) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        ArrayList<MessageListData.MessageItem> items = new ArrayList<MessageListData.MessageItem>();
        for (Message message : messages) {
            if (message == null) {
                continue;
            }
            MessageListData.MessageItem item = new MessageListData.MessageItem();
            item.groupId = message.getGroupIdAlias();
            item.content = message.getContent();
            item.createTime = message.getCreateTime() != null ? String.valueOf(message.getCreateTime()) : null;
            items.add(item);
        }
        saveQueriedNotifies(items, userId, status);
    }

    /**
     * Stores the latest messages of groups as unread rows with the given status, replacing the
     * earlier row of each group.
     */
    public void saveQueriedNotifies(ArrayList<MessageListData.MessageItem> list, String userId, int status) {
        if (list == null || list.isEmpty()) {
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (MessageListData.MessageItem item : list) {
            if (item == null || item.groupId == null) {
                continue;
            }
            String msgId = "latest_" + item.groupId;
            operations.add(ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri)
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("msgId", msgId);
            values.put("gno", item.groupId);
            values.put("content", item.content);
            values.put("ct", item.createTime);
            values.put("st", status);
            operations.add(ContentProviderOperation.newInsert(ClassTreeContract.UrUris.urUri).withValues(values).build());
        }
        try {
            context.getContentResolver().applyBatch(ClassTreeContract.UrUris.urUri.getAuthority(), operations);
        } catch (RemoteException e) {
            // The provider is in this process; nothing to recover.
        } catch (OperationApplicationException e) {
            // The batch is dropped; the next query shows the old rows.
        }
    }
}
