package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.content.MainDatabaseHelper;
import cn.soldalix.groups.logic.transport.data.AddressData;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.DBUtil;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil2;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import com.google.gson.Gson;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 信息处理（及相关）
 */
public class MessageManager extends BaseLogic implements Response.ResponseListener {
    private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    private static Context appContext;

    public class FlagHolder {
        private boolean flag;

        public FlagHolder(boolean flag) {
            this.flag = flag;
        }

        public boolean isEnabled() {
            return flag;
        }
    }

    private void fillRecordFromEntry(Context context, ContentQueries.RecipientRecord record, AddressData data) {
        record.setRId(String.valueOf(data.getRId()));
        record.setAId(String.valueOf(data.getAId()));
        record.setStatus(data.getStatus());
        record.setAddress(data.getAddress());
        record.setSt(data.getSt());
        record.setEt(data.getEt());
    }

    private void fillRecordFromTime(Context context, ContentQueries.TimeEntry record, MsgTime msgTime) {
        record.setTimeId(String.valueOf(msgTime.getId()));
        record.setTitle(msgTime.getTitle());
        String time = msgTime.getTime();
        Date date = null;
        // Empty strings are skipped here as well as null. A time that is missing or cannot be
        // parsed stores -888L as the timestamp, while the raw string is still kept.
        if (!StringUtils.isEmpty(time)) {
            date = TimeFormatUtil.parseGmtTime(context, time);
        }
        record.setTimestamp(date != null ? date.getTime() : -888L);
        record.setTime(time);
        record.setType(msgTime.getType());
        record.setStatus(msgTime.getStatus());
        record.setCT(msgTime.getCT());
        record.setMT(msgTime.getMT());
    }

    private void fillRecordFromPosition(Context context, ContentQueries.LocationPoint record, Position position) {
        record.setPId(String.valueOf(position.getId()));
        record.setMsgId(position.getMsgId());
        record.setName(position.getName());
        record.setLat(position.getLat());
        record.setLon(position.getLon());
        record.setPType(position.getPType());
        record.setCTime(position.getCTime());
        record.setStatus(position.getStatus());
        record.setRange(position.getRange());
    }

    public static void fillRecordFromMedia(Context context, Media media, ContentQueries.Attachment record) {
        record.setAttachId(String.valueOf(media.getId()));
        record.setType(media.getType());
        record.setRemoteUri(media.getRemoteUri());
        record.setName(media.getName());
        record.setSize(media.getSize());
        record.setStatus(media.getStatus());
        record.setRemark(media.getRemark());
        record.setExtra(media.getExtra());
        record.setDescription(media.getDescription());
        record.setDownloadCount(media.getDownloadCount());
        record.setExtraType(media.getExtraType());
        // A null or unparseable create or modify time becomes -888L.
        Date date = null;
        String ctime = media.getCreateTime();
        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        record.setCreateTime(date != null ? date.getTime() : -888L);
        date = null;
        ctime = media.getModifyTime();
        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        record.setModifyTime(date != null ? date.getTime() : -888L);

        // A null download rate or write time is stored as -888.
        Long rate = media.getDownloadRate();
        record.setDownloadRate(rate != null ? rate : -888);

        rate = media.getWriteTime();
        record.setWriteTime(rate != null ? rate : -888);
    }

    private void fillRecordFromMessage(Context context, Message message,
                                       ContentQueries.ContentRecord record, boolean index) {

        record.setMsgId(String.valueOf(message.getId()));
        record.setTitle(message.getTitle());
        // When index is false, localId, refId and sendStatus are written as null rather than
        // copied from the message.
        if (index) {
            Long i = message.getLocalId();
            if (i != null) {
                record.setLocalId(String.valueOf(i));
            } else {
                record.setLocalId(null);
            }
            record.setRefId(message.getRefId());
            record.setSendStatus(message.getSendStatus());
        } else {
            record.setLocalId(null);
            record.setRefId(null);
            record.setSendStatus(null);
        }

        record.setType(message.getType());
        record.setSenderId(message.getSenderId());
        record.setSenderName(message.getSenderName());

        // Display content wins whenever it is non-null. Raw content is the fallback.
        String content = message.getDisplayContent();
        content = (content == null) ? message.getContent() : content;

        // For type "1011" the raw content is always stored, even when display content is present.
        content = "1011".equals(message.getType()) ? message.getContent() : content;
        record.setContent(content);

        record.setCategory(message.getCategory());
        record.setGroupName(message.getGroupName());
        // SyncFlag is never taken from the message; it is always -888.
        record.setSyncFlag(-888);
        record.setSubType(message.getSubType());

        record.setAvatar(message.getAvatar());
        record.setSource(message.getSource());

        // Time strings are parsed as GMT. A null string or a failed parse stores -888L, so readers
        // must treat -888 as "unknown" and not as a real epoch value.
        Date date = null;
        String ctime = message.getCreateTime();
        record.setAttachmentState(message.getAttachmentState());
        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        record.setCreateTime(date != null ? date.getTime() : -888L);
        date = null;
        ctime = message.getModifyTime();

        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        record.setModifyTime(date != null ? date.getTime() : -888L);


        record.setReadCount(message.getReadCount());

        record.setDescription(message.getDescription());
        record.setRemark(message.getRemark());


        // Nullable counters and priority fall back to -888. State and sequence fall back to -1
        // instead.
        Integer value = message.getPriority();
        if (value != null) {
            record.setPriority(value.intValue());
        } else {
            record.setPriority(-888);
        }

        List<String> notifyArray = message.getNotifyList();
        // Lists are stored as Gson JSON only when they hold at least one entry. A null list and an
        // empty list are both stored as null.
        if (notifyArray != null && !notifyArray.isEmpty()) {
            String s = GsonUtil.getGson().toJson(notifyArray);
            record.setNotifyJson(s);
        } else {
            record.setNotifyJson(null);
        }

        List<String> taggingArray = message.getTagList();
        if (taggingArray != null && !taggingArray.isEmpty()) {
            String s = GsonUtil.getGson().toJson(taggingArray);
            record.setTagJson(s);
        } else {
            record.setTagJson(null);
        }

        record.setExtra(message.getExtra());

        Long parentId = message.getParentMsgId();
        if (parentId != null) {
            record.setParentMsgId(String.valueOf(parentId));
        } else {
            record.setParentMsgId(null);
        }

        value = message.getReplyCount();
        if (value != null) {
            record.setReplyCount(value.intValue());
        } else {
            record.setReplyCount(-888);
        }

        value = message.getState();
        if (value != null) {
            record.setState(value.intValue());
        } else {
            record.setState(-1);
        }

        value = message.getPraiseCount();
        if (value != null) {
            record.setPraiseCount(value.intValue());
        } else {
            record.setPraiseCount(-888);
        } value = message.getFavoriteCount();
        if (value != null) {
            record.setFavoriteCount(value.intValue());
        } else {
            record.setFavoriteCount(-888);
        }

        value = message.getShareCount();
        if (value != null) {
            record.setShareCount(value.intValue());
        } else {
            record.setShareCount(-888);
        }

        value = message.getCommentCount();
        if (value != null) {
            record.setCommentCount(value.intValue());
        } else {
            record.setCommentCount(-888);
        }
        // Unlike the other fields, rateType is left untouched when null. A reused record keeps its
        // previous value.
        if (message.getRateType() != null) {
            record.setRateType(String.valueOf(message.getRateType()));
        }

        value = message.getViewCount();
        if (value != null) {
            record.setViewCount(value.intValue());
        } else {
            record.setViewCount(-888);
        }

        record.setScope(message.getScope());
        record.setLevel(message.getLevel());

        Long groupNo = message.getGroupNo();
        if (groupNo != null) {
            record.setGroupNo(String.valueOf(groupNo));
        } else {
            record.setGroupNo((String) null);
        }

        record.setGroupType(message.getGroupType());
        record.setDeadline(message.getDeadline());

        Long originalId = message.getOriginalId();
        if (originalId != null) {
            record.setOriginalId(String.valueOf(originalId));
        } else {
            record.setOriginalId(null);
        }

        record.setOriginalType(message.getOriginalType());
        record.setLabel(message.getLabel());

        record.setRemindType(message.getRemindType());
        record.setRemindTime(message.getRemindTime());
        record.setSignature(message.getSignature());
        record.setPermission(message.getPermission());

        record.setRelatedId(message.getRelatedId() != null ? String.valueOf(message.getRelatedId()) : null);
        Integer seq = message.getSequence();
        record.setSequence(seq != null ? seq.intValue() : -1);
        record.setBeginDate(message.getBeginDate());
        record.setEndDate(message.getEndDate());
        record.setReceiverGroupId(message.getReceiverGroupId());

        record.setFilterName(message.getFilterName());
        record.setLink(message.getLink());
        record.setCardType(message.cardType);
        record.setAction(message.action);
        record.setInterface(message.isInterface);
    }

    private void fillRecordFromMessageDefault(Context context, Message message, ContentQueries.WaitMessageStatusUpdater record) {
        fillRecordFromMessage(context, message, record, true);
    }

    /**
     * 保存消息到草稿箱
     *
     * @param context 应用程序的上下文
     * @param msg 发送的消息(包含信息内容，接收人信息)
     * @param category 消息二级分类
     * @param type 消息类型
     * @param user 用户
     */
    public static void saveMessageToDraft(Context context,
                                          Message msg,
                                          String category,
                                          String type,
                                          String user) {
        // Without a type there is no draft to write, so the method returns without touching the
        // file.
        if (StringUtils.isEmpty(type)) {
            return;
        }

        // The old draft is removed first, and the FileWriter opens in overwrite mode. A failed
        // write can therefore leave no draft at all.
        File draftFile = draftFile(context, category, type, user);
        //noinspection ResultOfMethodCallIgnored
        draftFile.delete();

        FileWriter out = null;
        BufferedWriter writer = null;
        try {
            out = new FileWriter(draftFile, false);
            writer = new BufferedWriter(out);
            Gson gson = GsonUtil.getGson();
            gson.toJson(msg, writer);
            writer.flush();
        } catch (Exception e) {
            // Errors are logged and not rethrown, so callers cannot tell whether the draft was
            // saved.
            FileLogger.errorWithThrowable("MessageManager", "saveMessageToDraft error", e);
        } finally {
            // Closing the BufferedWriter also closes the FileWriter underneath it.
            FileUtil2.closeQuietly(writer);
        }
    }

    public static void fillRecordFromReply(Context context, Reply reply,
                                           ContentQueries.ReplyRecord record, boolean index) {
        record.setReplyId(String.valueOf(reply.getId()));

        Long replyId = reply.getReplyToId();
        if (replyId != null) {
            record.setReplyToId(String.valueOf(replyId));
        } else {
            record.setReplyToId(null);
        }
        record.setContent(reply.getContent());

        // When index is false, the sender's id, name and avatar are written as null.
        if (index) {
            Long from = reply.getFromUserId();
            if (from != null) {
                record.setFromUserId(String.valueOf(from));
            } else {
                record.setFromUserId((String) null);
            }
            record.setFromUserName(reply.getFromUserName());
            record.setFromAvatar(reply.getFromAvatar());
        } else {
            record.setFromUserId((String) null);
            record.setFromUserName(null);
            record.setFromAvatar((String) null);
        }

        record.setToUserName(reply.getToUserName());
        record.setType(reply.getType());

        record.setStatus(reply.getStatus());
        // The local state is always reset to -888 and is never taken from the reply.
        record.setLocalState(-888);

        Date date = null;
        String ctime = reply.getCreateTime();
        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        record.setCreateTime(date != null ? date.getTime() : -888L);


        date = null;
        ctime = reply.getModifyTime();
        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        record.setModifyTime(date != null ? date.getTime() : -888L);
        record.setMsgId(reply.getMsgId());
        Long rId = reply.getRootId();
        if (rId != null) {
            record.setRootId(String.valueOf(rId));
        } else {
            record.setRootId(null);
        }
        record.setExtra(reply.getExtra());
        record.setAttachments(reply.getAttachments());
    }

    /**
     * 删除消息(所有)
     *
     * @param context 应用程序的上下文
     * @param groupId 群组id
     * @param userId 用户id
     */
    public static void deleteAllMessages(Context context, String groupId, String userId) {

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        String msgId = "msgId";
        String allSelection = "gNo=?  AND " + "userId=? AND " + "ls NOT IN ( "
                + "-14,"
                + "-12,"
                + "-14 ) ";
        StringBuilder max = new StringBuilder();
        max.append(" SELECT msgId");
        max.append(" FROM ").append(shortMessageTitle(groupId));
        max.append(" WHERE ");
        max.append(allSelection);

        StringBuilder sbSelection = new StringBuilder();
        SQLiteDatabase db = MainDatabaseHelper.getInstance(context).getWritableDatabase();
        if (db == null) {
            return;
        }
        boolean exist = DBUtil.tableExists(db, shortMessageTitle(groupId));
        // When the per-group table is missing, nothing is deleted and nothing is logged.
        if (exist) {//判断分表是否存在

            ContentProviderOperation.Builder op;

            sbSelection.append("msgId IN (").append(max.toString() + " ) AND ").append("userId=? ");
            op = ContentProviderOperation.newDelete(getMessageListUri(groupId)).
                    withSelection(sbSelection.toString(), new String[]{groupId, userId, userId});
            operationList.add(op.build());

            String t1 = max + " ) AND ";
            op = ContentProviderOperation.newDelete(getContactUri(groupId)).withSelection("mId IN ( " + t1 + "userId =? ", new String[]{groupId, userId, userId});
            operationList.add(op.build());
            String t2 = max + " ) AND ";
            op = ContentProviderOperation.
                    newDelete(getMessageUri(groupId)).
                    withSelection(msgId + " IN (" + t2 + "userId=? ", new String[]{groupId, userId, userId});
            operationList.add(op.build());

            String t3 = max + " ) AND ";
            op = ContentProviderOperation.
                    newDelete(ClassTreeContract.MtiUris.contentUri).
                    withSelection(msgId + " IN ( " + t3 + "userId=? ", new String[]{groupId, userId, userId});
            operationList.add(op.build());

            String t4 = max + " ) AND ";
            op = ContentProviderOperation.
                    newDelete(ClassTreeContract.MpUris.contentUri).
                    withSelection(msgId + " IN (" + t4 + "userId =?", new String[]{groupId, userId, userId});
            operationList.add(op.build());

            String maxSelection = "gNo=? AND " + "userId =? AND " + "ls NOT IN ( "
                    + "-14,"
                    + "-12,"
                    + "-14 ) ";

            String[] args = new String[2];
            args[0] = groupId;
            args[1] = userId;

            // This delete is added last on purpose. Its selection is the same one the subquery
            // uses, and every earlier operation finds its rows through that subquery. If it ran
            // first, those deletes would match nothing.
            op = ContentProviderOperation.newDelete(buildMessageUri(groupId)).
                    withSelection(maxSelection, args);
            operationList.add(op.build());

            ContentResolver resolver = context.getContentResolver();
            try {
                // Only writes to the log: the method returns nothing, so callers cannot tell
                // whether the batch applied. Success means one result per operation and every
                // result passing MGProvider.isBatchSuccessful.
                ContentProviderResult[] result = resolver.applyBatch("cn.soldalix.classtree", operationList);
                String message;
                if (result == null
                        || result.length != operationList.size()
                        || !MGProvider.isBatchSuccessful(result)) {
                    message = "deletedAllMessage failed.";
                } else {
                    message = "deletedAllMessage success";
                }
                FileLogger.warn("MessageManager", message);
            } catch (Exception ex) {
                FileLogger.errorWithThrowable("MessageManager", "deletedAllMessage error", ex);
            } finally {
                operationList.clear();
            }
        }
    }

    private void addPositionOperation(Context context, ArrayList<ContentProviderOperation> ops,
                                      Message message, String userId, ContentValues values) {
        Position position = message.getPosition();
        if (position == null) {
            return;
        }
        String status = position.getStatus();
        String pId = String.valueOf(position.getId());

        ContentProviderOperation.Builder op;
        // A status of "d" deletes the stored point by pId instead of saving it.
        if ("d".equals(status)) {
            op = ContentProviderOperation.newDelete(ClassTreeContract.MpUris.contentUri).
                    withSelection("pId=? AND userId=?", new String[]{pId, userId});
        } else {
            // The existence checks run now, while the batch is being built, not when it is
            // applied. Lookup order is by msgId (taken from refId), then by pId, and only then an
            // insert.
            String msgId = message.getRefId();
            ContentQueries.LocationPoint record = new ContentQueries.LocationPoint();
            record.setUserId(userId);

            fillRecordFromPosition(context, record, position);
            // values is shared with the caller and reused, so it is cleared before this position's
            // columns are written.
            values.clear();
            record.fillValues(values);

            if (!StringUtils.isEmpty(msgId) &&
                    ContentQueries.LocationPoint.queryFirst(context, userId, msgId) != null) {
                op = ContentProviderOperation.newUpdate(ClassTreeContract.MpUris.contentUri).
                        withValues(values).
                        withSelection("msgId=? AND userId=?", new String[]{msgId, userId});
            } else if (!StringUtils.isEmpty(pId) &&
                    ContentQueries.LocationPoint.queryByUserAndPId(context, userId, pId) != null) {
                op = ContentProviderOperation.newUpdate(ClassTreeContract.MpUris.contentUri).
                        withValues(values).
                        withSelection("pId=? AND userId=?", new String[]{pId, userId});
            } else {
                op = ContentProviderOperation.newInsert(ClassTreeContract.MpUris.contentUri).
                        withValues(values);
            }
        }
        // Only the operation is queued here. The caller is responsible for applying the batch.
        ops.add(op.build());
    }

    /**
     * 保存实践列表(更新或插入实践)
     *
     * @param context  应用程序的上下文
     * @param list     实践列表
     * @param userId   用户id
     * @param classId  班级id
     * @param schoolId 学校id
     */
    public static void savePraxisList(Context context,
                                      List<Question> list,
                                      String userId,
                                      String classId,
                                      String schoolId) {
        if (list == null || list.isEmpty()) {
            return;
        }

        ArrayList<String> qIdList = new ArrayList<>();
        // 过滤qId
        for (Question praxis : list) {
            String qId = String.valueOf(praxis.getQuestionId());
            if (StringUtils.isEmpty(qId)) {
                continue;
            }

            if (!qIdList.contains(qId)) {
                qIdList.add(qId);
            }
        }

        ArrayList<String> localQuestions = null;
        if (!qIdList.isEmpty()) {
            String[] ids = qIdList.toArray(new String[qIdList.size()]);
            localQuestions = ContentQueries.QuestionRecord.listQuestions(context, ids, userId);
        }

        SystemClock.uptimeMillis();
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // One record is reused for every question. userId, classId and schoolId are set once
        // (schoolId goes into CName). fillPraxisRecord then overwrites the per-question fields on
        // each pass.
        ContentQueries.QuestionRecord record = new ContentQueries.QuestionRecord();
        record.setUserId(userId);
        record.setCId(classId);
        record.setCName(schoolId);

        for (Question praxis : list) {
            String qId = String.valueOf(praxis.getQuestionId());
            ContentProviderOperation.Builder op;
            // A status of "d" deletes the local row for this qId instead of saving it.
            if ("d".equals(praxis.getStatus())) {
                op = ContentProviderOperation.newDelete(ClassTreeContract.PraUris.contentUri)
                        .withSelection("userId=? AND qId=?", new String[]{userId, qId});
            } else {
                fillPraxisRecord(record, praxis);
                values.clear();
                // localQuestions is read once, before any operation is applied. A qId that appears
                // twice in list and is not stored yet therefore gets one insert per occurrence.
                if (localQuestions != null && localQuestions.contains(qId)) {
                    record.fillValues(values);
                    op = ContentProviderOperation.newUpdate(ClassTreeContract.PraUris.contentUri)
                            .withValues(values)
                            .withSelection("userId=? AND qId=?", new String[]{userId, qId});
                } else {
                    record.fillValues(values);
                    op = ContentProviderOperation.newInsert(ClassTreeContract.PraUris.contentUri)
                            .withValues(values);
                }
            }
            operations.add(op.build());
        }

        if (operations.isEmpty()) {
            return;
        }

        try {
            SystemClock.uptimeMillis();
            ContentProviderResult[] results = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            boolean ret = results != null
                    && results.length == operations.size() && MGProvider.isBatchSuccessful(results);
            if (ret) {
            } else {
                FileLogger.warn("MessageManager", "savePraxisList failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "savePraxisList error.", e);
        } finally {
            operations.clear();
        }
    }

    /**
     * 填充实践实体类
     *
     * @param record 实例化的实践类
     * @param data 实践数据
     */
    public static void fillPraxisRecord(ContentQueries.QuestionRecord record, Question data) {
        // Every field is overwritten on each call, which is what makes reusing one record across
        // questions work.
        record.setStatus(data.getStatus());
        record.setTitle(data.getTitle());
        record.setContent(data.getContent());
        record.setAnswer(data.getAnswer());
        record.setType(data.getType());
        record.setQuestionId(String.valueOf(data.getQuestionId()));
    }

    private void putMessageStatus(Message message, Map<String, String> filterData, String type) {
        if ("108501".equals(message.getType()) || "106501".equals(message.getType()) && !StringUtils.isEmpty(type)) {
            filterData.put("status", type);
        }
    }

    private void setReceiverType(String messageType, PraiseInfo praiseInfo) {
        // Message type "106501" marks the receiver as "executor"; every other type uses "to".
        praiseInfo.setType("106501".equals(messageType) ? "executor" : "to");
    }

    /**
     * 设置信息的删除状态，不实际删除。
     *
     * @param context 应用程序上下文
     * @param uri     消息对应的uri对象
     * @param groupNumber   群组id
     * @param msgId   消息id
     * @param userId  用户id
     * @return 设置成功或失败
     */
    public static boolean markMessageDeleted(Context context, Uri uri, String groupNumber,String msgId, String userId) {

        // A null uri falls back to the group's message uri built from groupNumber.
        if (uri == null) {
            uri = buildMessageUri(groupNumber);
        }
        ContentValues values = new ContentValues(1);
        // This is a soft delete: the row stays and its status is set to "d".
        values.put("status", "d");
        ContentResolver resolver = context.getContentResolver();
        int ret = resolver.update(uri, values, "msgId=? AND userId=?", new String[]{msgId, userId});
        // The follow-up runs only when at least one row changed. Long.parseLong throws for a
        // non-numeric msgId, and by then the update has already been written.
        if (ret > 0) {
            Message message = new Message();
            message.setGroupId(groupNumber);
            // The notify message carries msgId as both parentId and originalIdAlias.
            message.setParentId(Long.parseLong(msgId));
            message.setOriginalIdAlias(Long.parseLong(msgId));
            ArrayList<Message> batch = new ArrayList<Message>();
            batch.add(message);
            SysMessageManager2.getInstance(context).saveNotifyMessages(batch, userId);
            // Observers of this one message are told about the change through its single uri.
            Uri single = buildSingleUri(groupNumber, msgId);
            notifyUriChanged(context, single);
            return true;
        }
        return false;
    }

    /**
     * 更新信息状态
     *
     * @param context 应用程序上下文
     * @param uri     消息对应的uri对象
     * @param groupId   群组id
     * @param msgId   消息id
     * @param userId  用户id
     * @param type    消息状态
     * @return 更新成功或失败
     */
    public static boolean updateMessageStatus(Context context,
                                              Uri uri,
                                              String groupId,
                                              String msgId,
                                              String userId,
                                              String type) {
        // A null uri falls back to the group's message uri built from groupId.
        if (uri == null) {
            uri = buildMessageUri(groupId);
        }
        ContentValues values = new ContentValues(1);
        values.put("status", type);
        ContentResolver resolver = context.getContentResolver();
        int ret = resolver.update(uri, values, "msgId=? AND userId=?", new String[]{msgId, userId});
        // The follow-up is the same as in markMessageDeleted: a notify message keyed by msgId,
        // then a change notice on the single uri. msgId must be numeric for it to run.
        if (ret > 0) {
            Message message = new Message();
            message.setGroupId(groupId);
            message.setParentId(Long.parseLong(msgId));
            message.setOriginalIdAlias(Long.parseLong(msgId));
            ArrayList<Message> batch = new ArrayList<Message>();
            batch.add(message);
            SysMessageManager2.getInstance(context).saveNotifyMessages(batch, userId);
            Uri single = buildSingleUri(groupId, msgId);
            notifyUriChanged(context, single);
            return true;
        }
        return false;
    }

    /**
     * 根据消息ID删除对应的推送消息列表
     *
     * @param context 应用程序上下文
     * @param groupId   群组id
     * @param msgId   消息id
     * @param userId  用户id
     * @return 删除成功或失败
     */
    public static boolean deleteNotifyListByMsgId(Context context, String groupId, String msgId, String userId) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        ContentProviderOperation.Builder op;
        op = ContentProviderOperation.newDelete(ClassTreeContract.UrUris.contentUri).
                withSelection("gno=? AND e1=? AND userId=?", new String[]{groupId, msgId, userId});
        operationList.add(op.build());

        op = ContentProviderOperation.newDelete(getGroupUri(groupId)).
                withSelection("gNo=? AND (smId=? OR pMsgId=?) AND userId=?", new String[]{groupId, msgId, msgId, userId});
        operationList.add(op.build());

        ContentResolver resolver = context.getContentResolver();
        try {
            ContentProviderResult[] result = resolver.applyBatch("cn.soldalix.classtree", operationList);
            if (result == null
                    || result.length != operationList.size()
                    || !MGProvider.isBatchSuccessful(result)) {
                FileLogger.warn("MessageManager", "deleteNotifyListByMsgId failed.");
                return false;
            }
            // Returns true only when the first delete (UrUris) removed at least one row. How many
            // rows the group-table delete removes does not change the result.
            if (result[0].count.intValue() <= 0) {
                return false;
            }
        } catch (Exception ex) {
            FileLogger.errorWithThrowable("MessageManager", "deleteNotifyListByMsgId error", ex);
            return false;
        } finally {
            operationList.clear();
        }
        return true;
    }

    public class MessageFields {
        private String key;
        private String label;
        private String subject;
        private String extra;

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    /**
     * The title is held in the groupId field and the file name in the msgId field.
     */
    public class AttachmentInfo {
        private String groupId;
        private String msgId;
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

        public void setTitle(String title) {
            this.groupId = title;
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
            this.msgId = fileName;
        }

        public String getFileName() {
            return msgId;
        }
    }
}
