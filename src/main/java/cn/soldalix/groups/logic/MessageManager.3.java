package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.api.MessageServer;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.content.MainDatabaseHelper;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.DBUtil;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil2;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton that turns server message data into ContentProviderOperation batches applied against
 * the "cn.soldalix.classtree" authority, and keeps message drafts as JSON files.
 */
public class MessageManager extends BaseLogic implements Response.ResponseListener {

    private static MessageManager instance;
    private static Context appContext;

    private static final ReentrantLock lock = new ReentrantLock();
    private static IRetrofitEngineProxy engineProxy;

    private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    public static class MessageDraft {
        private Message message;
        private String groupId;
        private int count;
        private Uri uri;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setMessage(cn.soldalix.groups.logic.transport.data.Message message) {
            this.message = message;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public Message getMessage() {
            return message;
        }

        public Uri getUri() {
            return uri;
        }

        public String getGroupId() {
            return groupId;
        }
    }

    /**
     * The value is fixed at construction. MutableFlag is the settable variant.
     */
    public class FlagHolder {
        private boolean flag;
        public FlagHolder(boolean flag) {
            this.flag = flag;
        }

        public boolean isEnabled() {
            return flag;
        }
    }
    public class MutableFlag {
        private boolean flag;
        public MutableFlag() {
        }

        public MutableFlag(boolean flag) {
            this.flag = flag;
        }

        public void setEnabled(boolean enabled) {
            flag = enabled;
        }

        public boolean isEnabled() {
            return flag;
        }
    }
    /**
     * Accessor names differ from the fields they use: Subject maps to categoryId, Extra to
     * content, Label to bizId, Key to courseId.
     */
    public class MessageFields {
        private String courseId;
        private String categoryId;
        private String bizId;
        private String content;

        public String getSubject() {
            return categoryId;
        }

        public void setSubject(String subject) {
            this.categoryId = subject;
        }

        public String getExtra() {
            return content;
        }

        public void setExtra(String extra) {
            this.content = extra;
        }

        public String getLabel() {
            return bizId;
        }

        public void setLabel(String label) {
            this.bizId = label;
        }

        public String getKey() {
            return courseId;
        }

        public void setKey(String key) {
            this.courseId = key;
        }
    }

    /**
     * setTitle/getTitle use groupId and setFileName/getFileName use msgId.
     */
    public class AttachmentInfo {
        private String groupId;
        private String msgId;
        private Uri uri;
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setTitle(String title) {
            groupId = title;
        }

        public void setTags(String[] tags) {
        }

        public String getTitle() {
            return groupId;
        }

        public void setSummary(String summary) {
        }

        public Uri getUri() {
            return uri;
        }

        public void setFileName(String fileName) {
            msgId = fileName;
        }

        public String getFileName() {
            return msgId;
        }
    }
    /**
     * Path is MsgDraft/<type>/d_<categoryId>_<userId> under the app files directory. For example,
     * type "t", categoryId "12" and userId "7" give MsgDraft/t/d_12_7. Missing parent directories
     * are created on every lookup.
     */
    private static File draftFile(Context context, String categoryId, String userId, String type) {
        File file = new File(context.getFilesDir(), String.format("MsgDraft/%s/d_%s_%s", type, categoryId, userId));
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return file;
    }
	public static String classInitInfoKey(Context context, String groupNumber) {
        return String.format("vc_class_init_info_msg_%s", groupNumber);
    }

    /**
     * Keeps the last two characters of the trimmed id. " 12345 " gives "Message45" and "7" gives
     * "Message7". Null or blank input gives null. The result is also used as a table name in
     * deleteAllMessages2.
     */
    public static String shortMessageTitle(String categoryId) {
        if (categoryId != null) {
            String id = categoryId.trim();
            int idLen = id.length();
            if (idLen >= 2) {
                return String.format("%1$s%2$s", "Message", id.substring(idLen - 2));
            } else if (idLen >= 1) {
                return String.format("%1$s%2$s", "Message", id);
            }
        }
        return null;
    }


    public static String userUriFor(String baseUri, String userId) {
        return String.format("%1$s?userId=%2$s", baseUri, userId);
    }

    /**
     * Local broadcast, so only receivers inside this app see it. The type value travels in the
     * "group_number" extra.
     */
    public static void sendRefreshBroadcast(Context context, String type) {
        Intent intent = new Intent("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
        intent.putExtra("group_number", type);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static String messageListFileName(Context context, String type, String userId) {
        return String.format("message_list_file_%s_%s", type, userId);
    }

    /**
     * For every type except "1043", a message whose first child has isInterface equal to 1 is
     * replaced by that child. Order and count are preserved. Null or empty input gives an empty
     * list.
     */
    private List<Message> unwrapMessages(List<Message> messages) {
        List<Message> list = CollectionFactory.newList();
        if (Utility.isNotEmpty(messages)) {
            for (Message message : messages) {
                String type = message.getType();
                List<Message> children = message.getChildren();
                if (!"1043".equals(type)) {
                    if (Utility.isNotEmpty(children)) {
                        Message first = children.get(0);
                        Integer isInterface = first.isInterface;
                        if (isInterface != null && isInterface == 1) {
                            message = first;
                        }
                    }
                }
                list.add(message);
            }
        }
        return list;
    }

    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds delete, update or insert operations for each member. Returns true without doing
     * anything when userId or members is empty. When batch is false, operations are only appended
     * for the caller to apply. When batch is true, they are applied here and the list is cleared.
     */
    private boolean saveMsgMembers(List<PraiseInfo> members, Message m, Uri contentUri,
                                   ArrayList<ContentProviderOperation> operations,
                                   String userId, boolean batch, boolean includeMember, boolean containId) {
        if (StringUtil.isEmpty(userId)) {
            return true;
        }
        if (members == null || members.isEmpty()) {
            return true;
        }
        Uri uri = contentUri == null ? ClassTreeContract.MmUris.mmUri : contentUri;
        Context context = getContext();

        ArrayList<String> oldIds = null;
        ArrayList<String> newIds = new ArrayList<String>();
        // Find the new ids and verify that the id is valid
        for (PraiseInfo member : members) {
            if (member == null) {
                continue;
            }
            Long mId = member.getId();
            if (mId == null) {
                continue;
            }
            if ("d".equals(member.getStatus())) {
                continue;
            }
            String sId = String.valueOf(mId);
            if (!newIds.contains(sId)) {
                newIds.add(sId);
            }
        }

        // With no live ids, oldIds stays null, so every surviving member becomes an insert.
        if (!newIds.isEmpty()) {
            oldIds = ContentQueries.MessageMember.listMIds(context, uri, newIds.toArray(new String[newIds.size()]), userId);
        }

        ContentValues values = null;

        for (PraiseInfo member : members) {
            if (member == null) {
                continue;
            }
            Long mId = member.getId();
            if (mId == null) {
                continue;
            }
            String sMsgId = String.valueOf(m != null ? m.getId() : member.getMsgId());
            String sId = String.valueOf(mId);
            if ("d".equals(member.getStatus())) {
                String[] args = includeMember ? new String[]{sMsgId, sId, userId}
                        : new String[]{sMsgId, sId, userId, "d'n"};
                operations.add(ContentProviderOperation.newDelete(uri).
                        withSelection("msgId=? AND mId=? AND userId=?", args).build());
                // Removing the id keeps a later entry with the same id in this list from being
                // treated as an update of the row just deleted.
                if (oldIds != null) {
                    oldIds.remove(sId);
                }
                continue;
            }

            boolean replaceMember = oldIds != null && oldIds.contains(sId);
            ContentQueries.MessageMember mMember = new ContentQueries.MessageMember();
            mMember.setUserId(userId);

            fillMessageFields(context, mMember, member);

            // One ContentValues is reused across members. It is cleared first so no column from
            // the previous member carries over.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            // The "d'n" column is written only when includeMember is false.
            if (!includeMember) {
                values.put("d'n", true);
            }
            if (replaceMember) {
                String[] args = new String[]{sMsgId, sId, userId};
                mMember.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(uri).
                        withValues(values).
                        withSelection("msgId=? AND mId=? AND userId=?", args).build());
            } else {
                mMember.fillValues(values);
                // When containId is set and the member belongs to userId, the row with mId "-1"
                // for the same msgId is removed before the real row is inserted.
                if (containId && userId.equals(mMember.getMuId())) {
                    operations.add(ContentProviderOperation.newDelete(uri).
                            withSelection("mId=? AND msgId=? AND userId=?",
                                    new String[]{"-1", mMember.getMsgId(), userId}).build());
                }
                operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                // Recording the inserted id makes a duplicate id later in the same list produce an
                // update rather than a second insert.
                if (oldIds == null) {
                    oldIds = new ArrayList<>();
                }
                if (!oldIds.contains(sId)) {
                    oldIds.add(sId);
                }
            }
        }

        if (oldIds != null) {
            oldIds.clear();
        }
        newIds.clear();

        if (!batch) {
            return true;
        }

        try {
            ContentProviderResult[] results =
                    getContext().getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // A batch that runs but reports failure is only logged, and the method still returns
            // true. False comes only from an exception.
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("MessageManager", "saveMsgMember failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "saveMsgMember error", e);
            return false;
        } finally {
            // Runs on every path, so the caller's list is always empty afterwards.
            operations.clear();
        }

        return true;

    }

    /**
     * Same pattern as saveMsgMembers, keyed by pId. Operations are only appended, never applied
     * here. The caller's values object is cleared and overwritten for each row.
     */
    private void savePositions(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                               List<Position> pts, Message message, ContentQueries.ContentRecord record,
                               String userId, boolean isRetry, ContentValues values) {
        final Uri contentUri = uri == null ? ClassTreeContract.MpUris.contentUri : uri;
        String id;
        String msgId;
        if (isRetry) {
            // 重试的时候，先删除所有的
            msgId = message.getRefId();
            operations.add(ContentProviderOperation.newDelete(contentUri).
                    withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
        }

        if (pts == null || pts.isEmpty()) {
            return;
        }

        ArrayList<String> oldIds = null;
        ArrayList<String> newIds = new ArrayList<String>();
        // Find the new ids and verify that the id is valid
        for (Position pt : pts) {
            if (pt == null) {
                continue;
            }
            Long pId = pt.getId();
            if (pId == null) {
                continue;
            }
            if ("d".equals(pt.getStatus())) {
                continue;
            }
            String sId = String.valueOf(pId);
            if (!newIds.contains(sId)) {
                newIds.add(sId);
            }
        }

        if (!newIds.isEmpty()) {
            oldIds = ContentQueries.LocationPoint.queryPIds(context, contentUri, newIds.toArray(new String[newIds.size()]), userId);
            newIds.clear();
        }

        ContentValues contentValues = values;
        ContentQueries.LocationPoint lP = new ContentQueries.LocationPoint();
        lP.setUserId(userId);
        for (Position pt : pts) {
            if (pt == null) {
                continue;
            }
            Long pId = pt.getId();
            if (pId == null) {
                continue;
            }
            id = String.valueOf(pId);
            if ("d".equals(pt.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(contentUri).
                        withSelection("pId=? AND userId=?", new String[]{id, userId}).build());
                continue;
            }
            // A record overrides each position's own msgId. Without one, positions lacking a msgId
            // are logged and skipped.
            if (record != null) {
                msgId = record.getMsgId();
            } else {
                String projectId = pt.getMsgId();
                if (projectId == null) {
                    FileLogger.warn("MessageManager", "savePosition[id: " + id + "] but empty msgId");
                    continue;
                }
                msgId = String.valueOf(projectId);
            }

            lP.setMsgId(msgId);
            boolean fillId = oldIds != null && oldIds.contains(id);
            fillRecordFromPosition(context, lP, pt);

            if (contentValues == null) {
                contentValues = new ContentValues();
            } else {
                contentValues.clear();
            }
            if (fillId) {
                lP.fillValues(contentValues);
                operations.add(ContentProviderOperation.newUpdate(contentUri).
                        withValues(contentValues).
                        withSelection("pId=? AND userId=?", new String[]{id, userId}).build());
            } else {
                // New rows default to status "1". Updates keep whatever status the position
                // carries.
                if (lP.getStatus() == null) {
                    lP.setStatus("1");
                }

                lP.fillValues(contentValues);
                operations.add(ContentProviderOperation.newInsert(contentUri).withValues(contentValues).build());
                if (oldIds == null) {
                    oldIds = new ArrayList<>();
                }
                if (!oldIds.contains(id)) {
                    oldIds.add(id);
                }
            }
        }

        if (oldIds != null) {
            oldIds.clear();
        }
    }

    /**
     * Mirrors savePositions for MsgTime rows, keyed by timeId, with the same retry delete on refId
     * and the same status "1" default for inserts.
     */
    private void saveMsgTimes(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                              List<MsgTime> times, Message message, ContentQueries.ContentRecord record,
                              String userId, boolean isRetry, ContentValues values) {
        final Uri contentUri = uri == null ? ClassTreeContract.MtiUris.contentUri : uri;
        String id;
        String msgId;
        if (isRetry) {
            // 重试的时候，先删除所有的
            msgId = message.getRefId();
            operations.add(ContentProviderOperation.newDelete(contentUri).
                    withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
        }

        if (times == null || times.isEmpty()) {
            return;
        }

        ArrayList<String> oldIds = null;
        ArrayList<String> newIds = new ArrayList<String>();
        // Find the new ids and verify that the id is valid
        for (MsgTime time : times) {
            if (time == null) {
                continue;
            }
            Long tid = time.getId();
            if (tid == null) {
                continue;
            }
            if ("d".equals(time.getStatus())) {
                continue;
            }
            String sId = String.valueOf(tid);
            if (!newIds.contains(sId)) {
                newIds.add(sId);
            }
        }

        if (!newIds.isEmpty()) {
            oldIds = ContentQueries.TimeEntry.queryTimeIds(context, contentUri, newIds.toArray(new String[newIds.size()]), userId);
            newIds.clear();
        }

        ContentValues contentValues = values;
        ContentQueries.TimeEntry tE = new ContentQueries.TimeEntry();
        tE.setUserId(userId);
        for (MsgTime time : times) {
            if (time == null) {
                continue;
            }
            Long tid = time.getId();
            if (tid == null) {
                continue;
            }
            id = String.valueOf(tid);
            if ("d".equals(time.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(contentUri).
                        withSelection("timeId=? AND userId=?", new String[]{id, userId}).build());
                continue;
            }
            if (record != null) {
                msgId = record.getMsgId();
            } else {
                Long projectId = time.getMsgId();
                if (projectId == null) {
                    FileLogger.warn("MessageManager", "saveMsgTimes[id: " + id + "] but empty msgId");
                    continue;
                }
                msgId = String.valueOf(projectId);
            }

            tE.setMsgId(msgId);
            boolean fillId = oldIds != null && oldIds.contains(id);
            fillRecordFromTime(context, tE, time);

            if (contentValues == null) {
                contentValues = new ContentValues();
            } else {
                contentValues.clear();
            }
            if (fillId) {
                tE.fillValues(contentValues);
                operations.add(ContentProviderOperation.newUpdate(contentUri).
                        withValues(contentValues).
                        withSelection("timeId=? AND userId=?", new String[]{id, userId}).build());
            } else {

                if (tE.getStatus() == null) {
                    tE.setStatus("1");
                }

                tE.fillValues(contentValues);
                operations.add(ContentProviderOperation.newInsert(contentUri).withValues(contentValues).build());
                if (oldIds == null) {
                    oldIds = new ArrayList<>();
                }
                if (!oldIds.contains(id)) {
                    oldIds.add(id);
                }
            }
        }

        if (oldIds != null) {
            oldIds.clear();
        }
    }

    /**
     * Returns false for special notify types and for the codes "1107" and "10029". Every other
     * code, including null, counts as retryable.
     */
    public static boolean isRetryable(String code) {
        return !isSpecialNotifyType(code) && !"1107".equals(code) && !"10029".equals(code);
    }

    /**
     * Deletes the user's rows across the message list, contact, message, time and position tables.
     * The ids to delete come from a subquery over the per-group table named by shortMessageTitle.
     * Returns quietly when there is no database or that table does not exist.
     */
    public static void deleteAllMessages2(Context context, String groupNumber, String userId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Each selection contains two placeholders: the subquery's userId comes first and the
        // outer userId second, so both entries hold the same value.
        String[] args = new String[]{userId, userId};

        StringBuilder messageIds = new StringBuilder();
        messageIds.append(" SELECT msgId");
        messageIds.append(" FROM " + shortMessageTitle(groupNumber));
        messageIds.append(" WHERE ");
        messageIds.append("userId=? AND ");
        messageIds.append("ls NOT IN ( ");
        messageIds.append("-14,");
        messageIds.append("-12,");
        messageIds.append("-14 ) ");

        StringBuilder selection = new StringBuilder();
        SQLiteDatabase db = MainDatabaseHelper.getInstance(context).getWritableDatabase();
        if (db == null) {
            return;
        }
        if (!DBUtil.hasTable(db, shortMessageTitle(groupNumber))) {
            return;
        }
        Uri uri = getMessageListUri(groupNumber);
        selection.append("msgId IN (").append(messageIds.toString() + " ) AND ").append("userId=? ");
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection.toString(), args).build());
        uri = getContactUri(groupNumber);
        selection = new StringBuilder();
        selection.append("mId IN ( ").append(messageIds.toString() + " ) AND ").append("userId =? ");
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection.toString(), args).build());

        uri = getMessageUri(groupNumber);
        selection = new StringBuilder();
        selection.append("msgId IN (").append(messageIds.toString() + " ) AND ").append("userId=? ");
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection.toString(), args).build());


        selection = new StringBuilder();
        selection.append("msgId IN ( ").append(messageIds.toString() + " ) AND ").append("userId=? ");
        uri = ClassTreeContract.MtiUris.contentUri;
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection.toString(), args).build());

        selection = new StringBuilder();
        selection.append("msgId IN (").append(messageIds.toString() + " ) AND ").append("userId =?");
        uri = ClassTreeContract.MpUris.contentUri;
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection.toString(), args).build());


        // Long.valueOf runs outside the try, so a non-numeric groupNumber throws
        // NumberFormatException before anything is applied.
        uri = buildMessageUri(Long.valueOf(groupNumber));
        selection = new StringBuilder();
        selection.append("userId =? ");
        // This selection has a single placeholder, so args is rebuilt with one entry.
        args = new String[]{userId};
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection.toString(), args).build());

        try {
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // The outcome is only logged. Callers get no signal on failure.
            if (results != null && results.length == operations.size() && MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("MessageManager", "deletedAllMessage success");
            } else {
                FileLogger.warn("MessageManager", "deletedAllMessage failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "deletedAllMessage error", e);

        } finally {
            operations.clear();
        }
    }

    /**
     * 将评论标记为删除
     *
     * @param uri             删除的Uri
     * @param categoryId        消息关联
     * @param originalId 消息的Id
     * @return true 删除成功 否则失败
     */
    public static boolean markMessageDeleted(Context context, Uri uri, String groupNumber, String categoryId,
                                             String originalId, String userId) {
        // Soft delete: the row stays and only its status becomes "d". categoryId binds to rId and
        // originalId to mId.
        Uri deleteUri = uri == null ? ClassTreeContract.RUris.rUri : uri;
        ContentValues values = new ContentValues(1);
        values.put("status", "d");
        ContentResolver contentResolver = context.getContentResolver();
        String[] args = new String[]{categoryId, originalId, userId};
        int count = contentResolver.update(deleteUri, values, "rId=? AND mId=? AND userId=?", args);
        if (count > 0) {
            Message message = new Message();
            message.setGroupId(groupNumber);
            // Both ids are parsed as long after the update has already committed, so non-numeric
            // input throws with the row already marked.
            message.setParentId(Long.parseLong(originalId));
            message.setOriginalIdAlias(Long.parseLong(categoryId));
            ArrayList<Message> list = new ArrayList<Message>();
            list.add(message);
            SysMessageManager2.getInstance(context).saveNotifyMessages(list, userId);
            // The single-message URI is notified only when both groupNumber and originalId are
            // non-empty.
            if (!StringUtil.isEmpty(groupNumber) && !StringUtil.isEmpty(originalId)) {
                notifyUriChanged(context, buildSingleUri(groupNumber, originalId));
            }
            return true;
        }
        return false;
    }


    /**
     * Does nothing for an empty userId. The delete result is ignored, so a missing file is not an
     * error.
     */
    public static void deleteDraft(Context context, String categoryId, String userId, String type) {
        if (StringUtil.isEmpty(userId)) {
            return;
        }
        File file = draftFile(context, categoryId, userId, type);
        file.delete();
    }

    public static Uri getGroupMessageUri(String wId) {
        return Uri.withAppendedPath(ClassTreeContract.MUris.mGnoUri, wId);
    }

    /**
     * Returns null for an empty userId, a missing or unreadable file, or JSON that fails to parse;
     * parse errors are also logged. The stream is closed on every path.
     */
    public static Message restoreDraft(Context context, String categoryId, String userId, String type) {
        if (StringUtil.isEmpty(userId)) {
            return null;
        }
        File file = draftFile(context, categoryId, userId, type);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            return null;
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(stream)));
            return (Message) GsonUtil.getGson().fromJson(reader, Message.class);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "restoreMessageFromDraft error", e);
        } finally {
            FileUtil2.closeQuietly(stream);
        }
        return null;
    }

    /**
     * The context passed on each call replaces appContext, even when the instance already exists.
     * createMessageServer runs only on the call that finds instance null at the outer check, and
     * its result is discarded.
     */
    public static MessageManager getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(context);
                }
                createMessageServer();
            }
        }
        return instance;
    }

    /**
     * Reads engineProxy and appContext, so engineProxy must be set and getInstance must have
     * stored a context before this is called.
     */
    public static MessageServer createMessageServer() {
        return engineProxy.createHttpServer(ApiUrls.getBaseUrl(), MGApp.getHttpClient(appContext), MessageServer.class);
    }

    /**
     * 保存评论数据
     *
     * @param context 应用程序上下文对象
     * @param uri 消息映射的Uri
     * @param replies 评论列表
     * @param userId 用户Id
     * @return 没有可保存的操作或保存出错时返回 false
     */
    public static boolean saveReplies(Context context, List<Reply> replies, String userId, Uri uri, boolean containId) {
        // Null or empty replies return true with no work done. False comes only when no operations
        // are produced or applyBatch throws. A batch that reports failure is logged but still
        // returns true.
        if (replies != null && !replies.isEmpty()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            appendReplyOperations(context, uri, operations, replies, userId, null, null, false, containId, null, null);
            if (operations.isEmpty()) {
                return false;
            }
            try {
                ContentProviderResult[] results =
                        context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
                if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                    FileLogger.warn("MessageManager", "saveReplies failed.");
                }
            } catch (Exception e) {
                FileLogger.errorWithThrowable("MessageManager", "saveReplies error", e);
                return false;
            } finally {
                operations.clear();
            }
            return true;
        }
        return true;
    }
}
