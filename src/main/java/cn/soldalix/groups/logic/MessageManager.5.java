package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.content.ContentRecord;
import cn.soldalix.groups.logic.content.MessageRecordUpdate;
import cn.soldalix.groups.logic.content.WaitMessageStatusUpdater;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores server messages and their child rows through the content provider, applying all changes
 * of one call in a single batch.
 */
public class MessageManager extends BaseManager implements Response.ResponseListener {

    private static final Uri singleUri = Uri.parse(cn.soldalix.groups.logic.content.ClassTreeContract.baseUri + "/m/single");

    private static Context appContext;

    /**
     * An immutable boolean holder.
     */
    public class FlagHolder {
        private boolean flag;

        public FlagHolder(boolean enabled) {
            flag = enabled;
        }

        public boolean isEnabled() {
            return flag;
        }
    }

    /**
     * 可变的数据
     */
    public class MutableFlag {
        /**
         * Starts false when built with the no-argument constructor. saveMessages relies on this
         * and sets the final result explicitly.
         */
        private boolean flag;

        public MutableFlag() {
        }

        public MutableFlag(boolean enabled) {
            flag = enabled;
        }

        public void setEnabled(boolean enabled) {
            flag = enabled;
        }

        public boolean isEnabled() {
            return flag;
        }
    }

    /**
     * 保存消息
     */
    public synchronized MutableFlag saveMessages(List<Message> messages, String userId, Uri uri, Uri attachmentUri, Uri personUri, Uri rUri, Uri mmUri,
                                                 boolean isDeleteExistMsg, boolean ignoreNull, boolean containsAttachment,
                                                 boolean dn, Uri assemblyUri, Uri assemblyExistMsgUri) {
        // A null or empty list is reported as success without touching the provider. The method is
        // synchronized, so existence queries and the batch of one call never interleave with
        // another call on the same instance.
        if (messages == null || messages.isEmpty()) {
            return new MutableFlag(true);
        }
        // t1 is the start time for the total cost logged after the batch.
        long t1 = SystemClock.uptimeMillis();
        Context context = getContext();

        HashMap<String, ArrayList<String>> refIdMap = new HashMap<String, ArrayList<String>>();
        HashMap<String, ArrayList<String>> msgIdMap = new HashMap<String, ArrayList<String>>();
        // 查询已存在记录时使用的Uri, 未指定uri时按群组切换
        Uri queryUri = uri;
        HashMap<String, Uri> uriMap = null;
        HashMap<String, Uri> groupIdMap = null;
        HashMap<String, ArrayList<String>> deletedMsgIdMap = null;
        boolean boolResult = true;  // 是否执行成功

        // The first pass only groups ids by group so that each table is queried once per group.
        // Messages with status "d" or "n" are left out because no existence check is needed for
        // them.
        for (Message m : messages) {
            if (m == null) {
                continue;
            }

            Long msgId = m.getId();
            if (msgId == null) {
                continue;
            }

            String msgType = m.getStatus();
            // d 和 n 状态的消息不参与查询
            if ("d".equals(msgType) || "n".equals(msgType)) {
                continue;
            }

            String groupId = m.getGroupId();
            if (groupId == null) {
                // A null group is treated as "". That key later resolves to a shared content URI
                // instead of a per-group one.
                groupId = "";
            }

            String type = m.getType();
            String sMsgId = String.valueOf(msgId);

            // Types "1" and "2" and msgType "27" take the statistics path. The same test is
            // repeated in the second pass and both must stay identical, or ids are looked up in
            // one table and written to another.
            if ("1".equals(type) || "2".equals(type) || "27".equals(m.getMsgType())) {
                if (!StringUtils.isEmpty(groupId) && (groupIdMap == null || !groupIdMap.containsKey(groupId))) {
                    queryUri = getGroupUri(groupId);
                    if (groupIdMap == null) {
                        groupIdMap = new HashMap<String, Uri>();
                    }
                    groupIdMap.put(groupId, queryUri);
                }

                if (deletedMsgIdMap == null) {
                    deletedMsgIdMap = new HashMap<String, ArrayList<String>>();
                }

                ArrayList<String> msgIds = deletedMsgIdMap.get(groupId);
                if (msgIds == null) {
                    msgIds = new ArrayList<String>();
                    deletedMsgIdMap.put(groupId, msgIds);
                }
                // The contains check keeps each id once per group, so duplicated input messages
                // are queried only once.
                if (!msgIds.contains(sMsgId)) {
                    msgIds.add(sMsgId);
                }
            } else {
                if (uri == null && !StringUtils.isEmpty(groupId) && (uriMap == null || !uriMap.containsKey(groupId))) {
                    queryUri = buildMessageUri(groupId);
                    if (uriMap == null) {
                        uriMap = new HashMap<String, Uri>();
                    }
                    uriMap.put(groupId, queryUri);
                }

                ArrayList<String> msgIds = msgIdMap.get(groupId);
                if (msgIds == null) {
                    msgIds = new ArrayList<String>();
                    msgIdMap.put(groupId, msgIds);
                }
                if (!msgIds.contains(sMsgId)) {
                    msgIds.add(sMsgId);
                }

                String refId = m.getRefId();
                // A null refId, or "system" in any letter case, is never looked up as an existing
                // reference.
                if (refId == null || "system".equalsIgnoreCase(refId)) {
                    continue;
                }
                ArrayList<String> refIds = refIdMap.get(groupId);
                if (refIds == null) {
                    refIds = new ArrayList<String>();
                    refIdMap.put(groupId, refIds);
                }
                if (!refIds.contains(refId)) {
                    refIds.add(refId);
                }
            }
        }
        ArrayList<String> refId = null;

        // refId gathers, across all groups, the refIds already stored for this user. Only these
        // can trigger the update-by-refId branch below.
        if (!refIdMap.isEmpty()) {
            for (Map.Entry<String, ArrayList<String>> entry : refIdMap.entrySet()) {
                String groupId = entry.getKey();
                ArrayList<String> refIds = entry.getValue();
                if (uri == null) {
                    if (StringUtils.isEmpty(groupId)) {
                        queryUri = ClassTreeContract.Messages.CONTENT_URI;
                    } else {
                        queryUri = uriMap.get(groupId);
                    }
                }
                // Only refIds that are actually stored for this user come back. Those are merged
                // into refId.
                ArrayList<String> r = ContentRecord.
                        queryExistingRefIds(context, queryUri, refIds.toArray(new String[refIds.size()]), userId);
                if (r != null && !r.isEmpty()) {
                    if (refId == null) {
                        refId = new ArrayList<String>();
                    }
                    refId.addAll(r);
                    r.clear();
                }
                refIds.clear();
            }
            refIdMap.clear();
        }

        ArrayList<String> existingMsgId = null;
        ArrayList<String> existingExtraMsgId = null;

        // For each group, ids already in the target table become updates and the rest become
        // inserts. assemblyExistMsgUri is checked separately because it makes its own update or
        // insert decision.
        for (Map.Entry<String, ArrayList<String>> entry : msgIdMap.entrySet()) {
            String groupId = entry.getKey();
            ArrayList<String> msgIds = entry.getValue();
            if (uri == null) {
                if (StringUtils.isEmpty(groupId)) {
                    queryUri = ClassTreeContract.Messages.CONTENT_URI;
                } else {
                    queryUri = uriMap.get(groupId);
                }
            }
            String[] ms = msgIds.toArray(new String[msgIds.size()]);

            // The same id set is also checked against the dedicated table, since its rows are
            // written independently of uri1.
            if (assemblyExistMsgUri != null) {
                // 专用的已存在的消息集合
                ArrayList<String> r = ContentRecord.queryExistingMsgIds(context, assemblyExistMsgUri, ms, userId);
                if (r != null && !r.isEmpty()) {
                    if (existingExtraMsgId == null) {
                        existingExtraMsgId = new ArrayList<String>();
                    }
                    existingExtraMsgId.addAll(r);
                    r.clear();
                }
            }

            // URL对应的已存在的消息集合
            ArrayList<String> r = ContentRecord.queryExistingMsgIds(context, queryUri, ms, userId);
            if (r != null && !r.isEmpty()) {
                if (existingMsgId == null) {
                    existingMsgId = new ArrayList<String>();
                }
                existingMsgId.addAll(r);
                r.clear();
            }
            msgIds.clear();
        }
        msgIdMap.clear();

        // Despite its name, this holds the statistics-message ids already present in their group
        // tables. It decides update versus insert for that path.
        ArrayList<String> deletedMsgId = null;
        if (deletedMsgIdMap != null && !deletedMsgIdMap.isEmpty()) {
            for (Map.Entry<String, ArrayList<String>> entry : deletedMsgIdMap.entrySet()) {
                String groupId = entry.getKey();
                ArrayList<String> msgIds = entry.getValue();
                if (uri == null) {
                    if (StringUtils.isEmpty(groupId)) {
                        queryUri = ClassTreeContract.GroupMessages.CONTENT_URI;
                    } else {
                        queryUri = groupIdMap.get(groupId);
                    }
                }
                ArrayList<String> r = ContentRecord.queryExistingMsgIds(context, queryUri, msgIds.toArray(new String[msgIds.size()]), userId);
                if (r != null && !r.isEmpty()) {
                    if (deletedMsgId == null) {
                        deletedMsgId = new ArrayList<String>();
                    }
                    deletedMsgId.addAll(r);
                    r.clear();
                }
                msgIds.clear();
            }
            deletedMsgIdMap.clear();
        }

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentRecord contentRecord = new ContentRecord();
        contentRecord.setUserId(userId);

        ArrayList<String> medias = new ArrayList<String>();
        ContentValues values = null;
        WaitMessageStatusUpdater statusUpdater = null;
        MessageRecordUpdate messageRecordUpdater = null;
        // The second pass builds the operations. Here "n" messages are still skipped, while "d"
        // messages produce deletes.
        for (Message message : messages) {
            if (message == null) {
                continue;
            }
            Long msgId = message.getId();
            if (msgId == null) {
                continue;
            }

            String msgType = message.getStatus();
            if ("n".equals(msgType)) {
                continue;
            }

            String msgIdNum = String.valueOf(msgId);
            String groupId = message.getGroupId();
            String type = message.getType();
            boolean isGroupStatistics = "1".equals(type) || "2".equals(type) || "27".equals(message.getMsgType());
            Uri uri1;
            if (isGroupStatistics) {
                if (!StringUtils.isEmpty(groupId)) {
                    // The per-group URI maps from the first pass are reused. They are filled
                    // lazily here for groups that pass did not record.
                    uri1 = groupIdMap != null ? groupIdMap.get(groupId) : null;
                    if (uri1 == null) {
                        uri1 = getGroupUri(groupId);
                        if (groupIdMap == null) {
                            groupIdMap = new HashMap<String, Uri>();
                        }
                        groupIdMap.put(groupId, uri1);
                    }
                } else {
                    uri1 = ClassTreeContract.Messages.CONTENT_URI;
                }
            } else if (uri != null) { // 只使用指定的URI
                uri1 = uri;
            } else if (!StringUtils.isEmpty(groupId)) {
                uri1 = uriMap != null ? uriMap.get(groupId) : null;
                if (uri1 == null) {
                    uri1 = buildMessageUri(groupId);
                    if (uriMap == null) {
                        uriMap = new HashMap<String, Uri>();
                    }
                    uriMap.put(groupId, uri1);
                }
            } else {
                uri1 = ClassTreeContract.Messages.CONTENT_URI;
            }

            if ("d".equals(msgType)) {
                // 删除消息
                String[] args = dn ? new String[]{msgIdNum, userId} :
                        new String[]{msgIdNum, userId, "d'n"};

                operations.add(ContentProviderOperation.newDelete(uri1)
                        .withSelection("msgId=? AND userId=?", args).build());

                // This skips a second, identical delete when assemblyUri is the same table as
                // uri1.
                if (assemblyUri != null && !assemblyUri.equals(uri1)) {
                    operations.add(ContentProviderOperation.newDelete(assemblyUri)
                            .withSelection("msgId=? AND userId=?", args).build());
                }

                if (assemblyExistMsgUri != null) {
                    operations.add(ContentProviderOperation.newDelete(assemblyExistMsgUri)
                            .withSelection("msgId=? AND userId=?", args).build());
                }
                if (isGroupStatistics) {
                    UnreadCountManager.addDeleteMessageOp(context, message, operations, userId);
                    // Dropping the id from the existence lists means a later non-delete copy of
                    // the same id in this batch is inserted, not updated against a row the batch
                    // has just deleted.
                    if (deletedMsgId != null) {
                        deletedMsgId.remove(msgIdNum);
                    }
                } else {
                    if (existingMsgId != null) {
                        existingMsgId.remove(msgIdNum);
                    }
                    if (existingExtraMsgId != null) {
                        existingExtraMsgId.remove(msgIdNum);
                    }
                    // Child rows are removed only when containsAttachment is set. Each null URI
                    // argument falls back to the default table.
                    if (containsAttachment) {
                        operations.add(ContentProviderOperation.newDelete(attachmentUri != null ?
                                attachmentUri : ClassTreeContract.AttaUris.attaUri)
                                .withSelection("msgId=? AND userId=?", args).build());

                        operations.add(ContentProviderOperation.newDelete(personUri != null ?
                                personUri : ClassTreeContract.MmUris.prUri)
                                .withSelection("msgId=? AND userId=?", args).build());

                        operations.add(ContentProviderOperation.newDelete(mmUri != null ?
                                mmUri : ClassTreeContract.MmUris.mmUri)
                                .withSelection("msgId=? AND userId=?", args).build());

                        // The reply table is keyed by mId rather than msgId.
                        operations.add(ContentProviderOperation.newDelete(rUri != null ?
                                rUri : ClassTreeContract.RUris.rUri)
                                .withSelection("mId=? AND userId=?", args).build());

                        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.MpUris.contentUri)
                                .withSelection("msgId=? AND userId=?", args).build());
                    }
                }
            } else {
                boolean isMsgIdContained;
                if (isGroupStatistics) {
                    isMsgIdContained = deletedMsgId != null && deletedMsgId.contains(msgIdNum);
                } else {
                    isMsgIdContained = existingMsgId != null && existingMsgId.contains(msgIdNum);
                }

                boolean handled = false;
                boolean isExtraContained = existingExtraMsgId != null && existingExtraMsgId.contains(msgIdNum) ;

                String refId1 = null;
                // A non-statistics message whose msgId is not yet stored may still match a stored
                // record by refId. Only when the sender is this user is that record updated by
                // refId with status -15, instead of a new row being inserted.
                if (!isGroupStatistics && !isMsgIdContained) {
                    // A refFlag of "0" makes the message's own id serve as its refId, so the match
                    // uses the id rather than getRefId().
                    if (message.getRefFlag() != null && StringUtils.isEqual(message.getRefFlag(), "0")) {
                        refId1 = String.valueOf(message.getId());
                    } else {
                        refId1 = message.getRefId();
                    }
                    if (refId1 != null && refId != null && refId.contains(refId1)) {
                        Long fromId = message.getFromUserId();
                        if (fromId != null) {
                            // userId must be non-null to reach this comparison. The sender id is
                            // compared as its decimal string.
                            if (userId.equals(String.valueOf(fromId))) {
                                // 自己发的消息已按refId存在时, 更新该记录
                                handled = true;
                                fillRecordFromMessage(context, message, contentRecord, false);
                                contentRecord.setStatus(-15);
                                if (contentRecord.getFlag() == null) {
                                    contentRecord.setFlag("1");
                                }
                                // One ContentValues instance is reused for every message and
                                // cleared before each fill.
                                if (values == null) {
                                    values = new ContentValues();
                                } else {
                                    values.clear();
                                }
                                if (!dn) {
                                    values.put("d'n", true);
                                }
                                contentRecord.fillValues(values);

                                operations.add(ContentProviderOperation.newUpdate(uri1).withValues(values)
                                        .withSelection("refId=? AND userId=?", new String[]{refId1, userId}).build());
                                if (assemblyExistMsgUri != null) {
                                    if (isExtraContained) {
                                        operations.add(ContentProviderOperation.newUpdate(assemblyExistMsgUri).withValues(values)
                                                .withSelection("refId=? AND userId=?", new String[]{refId1, userId}).build());
                                    } else {
                                        operations.add(ContentProviderOperation.newInsert(assemblyExistMsgUri).withValues(values).build());
                                    }
                                }

                                // The id is marked as existing so that a duplicate of this message
                                // later in the same batch becomes an update rather than a second
                                // insert.
                                if (existingMsgId == null) {
                                    existingMsgId = new ArrayList<String>();
                                }
                                if (!existingMsgId.contains(msgIdNum)) {
                                    existingMsgId.add(msgIdNum);
                                }
                                // 保存附件
                                saveMedia(context, attachmentUri, operations, message.getMedia(), refId1, contentRecord.getMediaKey(), medias,
                                        userId, true, values);

                                saveMsgTimes(context, null, operations, message.getMsgTimes(), message, contentRecord, userId, true, values);

                                saveReplies(context, rUri, operations, message.getReplies(), userId, values,
                                        null, false, dn, attachmentUri, medias);

                                saveMsgMembers(message.getPersons(), message, personUri, operations, userId, false, dn, true);

                                saveMsgMembers(message.getToUsers(), message, mmUri, operations, userId, false, dn, false);
                                saveMessageExtras(context, operations, message, userId, values);
                                saveAddresses(context, null, operations, message.getAddresses(), message, contentRecord, userId, true, values);
                                savePositions(context, null, operations, message.getPositions(), message, contentRecord, userId, true, values);
                            }
                        }
                    }
                }

                if (!handled) {
                    if (isGroupStatistics) {
                        if (statusUpdater == null) {
                            statusUpdater = new WaitMessageStatusUpdater();
                            statusUpdater.setUserId(userId);
                        }
                        fillRecordFromMessageDefault(context, message, statusUpdater);
                    } else {
                        fillRecordFromMessage(context, message, contentRecord, !isMsgIdContained);
                    }

                    if (values == null) {
                        values = new ContentValues();
                    } else {
                        values.clear();
                    }

                    if (isMsgIdContained) {
                        if (isGroupStatistics) {
                            statusUpdater.fillValues(values);
                        } else {
                            if (!ignoreNull) {
                                // Unless ignoreNull is set, updated rows get the order value -888.
                                contentRecord.setOrderValue(-888L);
                            }
                            if (!dn) {
                                values.put("d'n", true);
                            }
                            contentRecord.fillValues(values);
                        }
                        operations.add(ContentProviderOperation.newUpdate(uri1).withValues(values)
                                        .withSelection("msgId=? AND userId=?", new String[]{msgIdNum, userId}).build()
                        );
                        // The mirror update is skipped when assemblyUri is the same table as uri1,
                        // to avoid updating the same row twice.
                        if (assemblyUri != null && !assemblyUri.equals(uri1)) {
                            operations.add(ContentProviderOperation.newUpdate(assemblyUri)
                                            .withValues(values)
                                            .withSelection("msgId=? AND userId=?", new String[]{msgIdNum, userId}).build()
                            );
                        }
                    } else {
                        if (isGroupStatistics) {
                            // The flag defaults to "1" only when the filled record left it null.
                            if (statusUpdater.getFlag() == null) {
                                statusUpdater.setFlag("1");
                            }
                            // New statistics rows get status -10. New ordinary rows get -15 when
                            // sent by this user and -10 otherwise.
                            statusUpdater.setStatus(-10);
                            statusUpdater.fillValues(values);
                        } else {
                            if (contentRecord.getFlag() == null) {
                                contentRecord.setFlag("1");
                            }
                            Long fromId = message.getFromUserId();
                            if (fromId != null && userId.equals(String.valueOf(fromId))) {
                                contentRecord.setStatus(-15);
                            } else {
                                contentRecord.setStatus(-10);
                            }
                            if (!dn) {
                                values.put("d'n", true);
                            }
                            contentRecord.fillValues(values);
                        }
                        operations.add(ContentProviderOperation.newInsert(uri1).withValues(values).build());

                        // The same bookkeeping applies to the statistics path: once an insert is
                        // queued, repeats of this id in the batch are turned into updates.
                        if (isGroupStatistics) {
                            if (deletedMsgId == null) {
                                deletedMsgId = new ArrayList<String>();
                            }
                            if (!deletedMsgId.contains(msgIdNum)) {
                                deletedMsgId.add(msgIdNum);
                            }
                            if (messageRecordUpdater == null) {
                                messageRecordUpdater = new MessageRecordUpdate();
                            }
                            UnreadCountManager.fillMessageValues(context, message, messageRecordUpdater, operations, userId, values);
                        } else {
                            if (existingMsgId == null) {
                                existingMsgId = new ArrayList<String>();
                            }
                            if (!existingMsgId.contains(msgIdNum)) {
                                existingMsgId.add(msgIdNum);
                            }
                        }
                    }
                    // assemblyExistMsgUri is kept in step for non-statistics messages. It gets an
                    // update when the id was already there and an insert otherwise.
                    if (assemblyExistMsgUri != null && !isGroupStatistics) {
                        if (isExtraContained) {
                            operations.add(ContentProviderOperation.newUpdate(assemblyExistMsgUri)
                                            .withValues(values)
                                            .withSelection("msgId=? AND userId=?", new String[]{msgIdNum, userId}).build()
                            );
                        } else {
                            operations.add(ContentProviderOperation.newInsert(assemblyExistMsgUri)
                                            .withValues(values).build()
                            );
                        }
                    }
                    if (!isGroupStatistics) {
                        int position = operations.size();
                        // 附件
                        saveMedia(context, attachmentUri, operations, message.getMedia(), message.getRefId(), contentRecord.getMediaKey(), medias,
                                userId, false, values);
                        saveMsgMembers(message.getPersons(), message, personUri, operations, userId, false, dn, true);

                        saveMsgMembers(message.getToUsers(), message, mmUri, operations, userId, false, dn, false);

                        // 回复
                        saveReplies(context, rUri, operations, message.getReplies(), userId, values,
                                contentRecord, isDeleteExistMsg, dn, attachmentUri, medias);

                        saveMessageExtras(context, operations, message, userId, values);
                        saveMsgTimes(context, null, operations, message.getMsgTimes(), message, contentRecord, userId, false, values);
                        // 保存地址
                        saveAddresses(context, null, operations, message.getAddresses(), message, contentRecord, userId, false, values);
                        // 保存位置信息
                        savePositions(context, null, operations, message.getPositions(), message, contentRecord, userId, false, values);
                        SystemClock.uptimeMillis();
                    }
                }
            }
        }

        medias.isEmpty();

        // When every message was skipped, nothing is applied and success is returned.
        if (operations.isEmpty()) {
            return new MutableFlag(true);
        }
        MutableFlag data = new MutableFlag();
        try {
            long t3 = SystemClock.uptimeMillis();
            // All operations go in one applyBatch call on the "cn.soldalix.classtree" authority,
            // which must match the provider's registration.
            final ContentProviderResult[] results = getContext().getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // A batch that returns with failed or missing results is only logged, and the returned
            // flag stays true. Only an exception from applyBatch makes it false.
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) { // 有错误
                FileLogger.warn("MessageManager", "saveMessages failed.");
            }
            long t2 = SystemClock.uptimeMillis();
            FileLogger.debug("MessageManager", "saveMessages cost " + (t2 - t1) + "ms, datacost " + (t2 - t3) + "ms");
        } catch (Exception e) {
            boolResult = false;
            FileLogger.errorWithThrowable("MessageManager", "saveMessages error", e);
        } finally {
            // The working lists are emptied whether the batch succeeded or threw.
            operations.clear();
            if (refId != null) {
                refId.clear();
            }
            if (existingMsgId != null) {
                existingMsgId.clear();
            }
            if (deletedMsgId != null) {
                deletedMsgId.clear();
            }
        }
        if (uriMap != null) {
            uriMap.clear();
        }
        if (groupIdMap != null) {
            groupIdMap.clear();
        }
        data.setEnabled(boolResult);
        return data;
    }
}
