package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ClassTreeContract.AdUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.AttaUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.MUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.RUris;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.content.ContentQueries.ContentRecord;
import cn.soldalix.groups.logic.content.ContentQueries.RecipientRecord;
import cn.soldalix.groups.logic.content.ContentQueries.ReplyRecord;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.transport.data.AddressData;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Call;

public class MessageManager extends BaseLogic
        implements Response.ResponseListener {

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

        public void setMessage(Message message) {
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
     * The accessor names differ from the fields: subject is categoryId, extra is content, label is
     * bizId and key is courseId.
     */
    public class MessageFields {

        private String categoryId;

        private String content;

        private String bizId;

        private String courseId;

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

    public class FlagHolder {
        private boolean flag;

        public FlagHolder(boolean flag) {
            this.flag = flag;
        }

        public boolean isEnabled() {
            return flag;
        }
    }

    private static MessageManager instance;

    private static final ReentrantLock lock = new ReentrantLock();

    private static Context appContext;

    private static IRetrofitEngineProxy engineProxy;

    private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    private MessageManager(Context context) {
        // Only the application context is kept, since it is stored in a static field.
        super(context.getApplicationContext());
        MessageManager.appContext = context.getApplicationContext();
        MessageManager.engineProxy = MGApp.getRetrofitEngine(appContext);
    }

    /**
     * 根据群组的id构造URI
     *
     * @param groupId 群组的id
     * @return 构造的URI, groupId为null时返回null
     */
    public static Uri buildMessageUri(Long groupId) {
        // For example, groupId 42 appends "42" to mGnoUri.
        return groupId == null ? null : Uri.withAppendedPath(MUris.mGnoUri, String.valueOf(groupId));
    }

    /**
     * 构造单条内容查询的URI
     *
     * @param groupId 群组id
     * @param msgId 消息id
     * @return 单条内容查询的URI
     * @see #singleUri
     */
    public static Uri buildSingleUri(String groupId, String msgId) {
        // For example, groupId "5" and msgId "9" append "5/9". withAppendedPath takes an already
        // encoded path, so the slash stays a segment separator. A null id becomes "null".
        return Uri.withAppendedPath(singleUri, String.format("%1$s/%2$s", groupId, msgId));
    }

    /**
     * 保存本地回复消息
     *
     * @param context 上下文环境
     * @param reply 要保存的回复消息
     * @param userId 登陆用户的id
     * @param notifyUri 要插入回复的URI, 如果为null, 使用群组对应的URI
     * @return 如果保存成功返回记录的{@link ReplyRecord},否则null
     */
    public static ContentQueries.ReplyRecord saveLocalReply(Context context, Reply reply,
            String userId, Uri notifyUri) {
        // A missing refId is filled from randomId(). It then serves as the rId and refId of the
        // local row and as the msgId of its attachments.
        if (reply.getRefId() == null) {
            reply.setRefId(randomId());
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ReplyRecord record = new ReplyRecord();
        record.setRId(reply.getRefId());
        Long parentId = reply.getParentId();
        if (parentId != null) {
            record.setMId(String.valueOf(parentId));
        }
        record.setGNo(reply.getGroupId());
        Long fromUserId = reply.getFromUserId();
        if (fromUserId != null) {
            record.setFuId(String.valueOf(fromUserId));
        }
        record.setFun(reply.getFromUserName());
        record.setFua(reply.getFromUserAvatar());
        record.setFcId(reply.getFromClientId());
        record.setUserId(userId);
        record.setContent(reply.getContent());
        // Local replies are saved with ls -12 and status "1", stamped with the current time.
        record.setLs(-12);
        record.setRefId(reply.getRefId());
        record.setCTime(System.currentTimeMillis());
        record.setStatus("1");
        Long id = reply.getUserId();
        if (id != null) {
            record.setTuId(String.valueOf(id));
        }
        record.setTuName(reply.getUserName());
        record.setTuAvatar(reply.getAvatar());
        List<String> notify = reply.getNotify();
        if (notify != null && !notify.isEmpty()) {
            record.setNuIds(GsonUtil.getGson().toJson(notify));
        }
        ContentValues values = new ContentValues();
        record.fillValues(values);
        operations.add(
                ContentProviderOperation.newInsert(notifyUri == null ? getContactUri(record.getGNo()) : notifyUri)
                        .withValues(values).build());

        // 构造附件信息项
        List<Media> medias = reply.getMedias();
        if (medias != null && !medias.isEmpty()) {
            Attachment attachment = new Attachment();
            attachment.setUserId(userId);
            for (Media media : medias) {
                attachment.setMsgId(record.getRId());
                attachment.setType(media.getType());
                attachment.setLocalUri(media.getFileId());
                attachment.setLocalStatus(-1);
                attachment.setSize(media.getSize());
                attachment.setName(media.getFileName());
                Long duration = media.getDuration();
                // Without a duration, downloadRate is set to -888.
                attachment.setDownloadRate(duration != null ? duration : -888);
                attachment.setStatus("1");
                // values still holds the reply row, so it is cleared before each attachment is
                // filled.
                values.clear();
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(AttaUris.attaUri).withValues(values).build());
            }
        }
        try {
            ContentProviderResult[] results = context
                    .getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // The reply counts as saved only if every queued operation returned a successful
            // result. Otherwise null is returned and no uri is notified.
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("MessageManager", "saveLocalReply failed.");
                return null;
            }
            String groupId = record.getGNo();
            String msgId = record.getMId();
            // Observers of the single-message uri are notified only when both the group id and the
            // parent message id are known.
            if (!StringUtils.isEmpty(groupId) && !StringUtils.isEmpty(msgId)) {
                notifyUriChanged(context, buildSingleUri(groupId, msgId));
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "saveLocalReply error", e);
            return null;
        } finally {
            // The list is cleared on every path, whether the batch succeeded, failed or threw.
            operations.clear();
        }
        return record;
    }

    /**
     * 把消息转为json, 再合并上额外的字段
     */
    private JsonObject mergeJson(Message message, JsonObject extra) {
        // Entries of extra replace message fields with the same name, because add overwrites an
        // existing member.
        JsonObject json = GsonUtil.getGson().toJsonTree(message).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : extra.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        return json;
    }

    public static String getChildMessageKey(Context context, String id) {
        // For example, id "42" gives "vc_child_msg_42", and a null id gives "vc_child_msg_null".
        return String.format("vc_child_msg_%s", id);
    }

    /**
     * 按消息中的查询条件请求群组消息
     *
     * @param message 带查询条件的消息
     * @param page 页码, 可以为null
     */
    private Call<MessageResp> requestGroupMessages(Message message, Integer page) {
        Map<String, String> params = new HashMap<>();
        // extension must be non-null, and each key that is present must hold a JSON primitive for
        // getAsString.
        JsonObject extension = message.getExtension();
        String groupId = message.getGroupId();
        String userId = extension.has("userId") ? extension.get("userId").getAsString() : null;
        String id = extension.has("id") ? extension.get("id").getAsString() : null;
        String type = extension.has("type") ? extension.get("type").getAsString() : null;
        String startDate = extension.has("startDate") ? extension.get("startDate").getAsString() : null;
        String endDate = extension.has("endDate") ? extension.get("endDate").getAsString() : null;
        String queryType = extension.has("queryType") ? extension.get("queryType").getAsString() : null;
        String categoryId = extension.has("categoryId") ? extension.get("categoryId").getAsString() : null;
        String status = extension.has("status") ? extension.get("status").getAsString() : null;
        // Only non-empty values become query parameters. groupId is also passed on its own to the
        // call.
        if (!StringUtils.isEmpty(groupId)) {
            params.put("groupId", groupId);
        }
        if (!StringUtils.isEmpty(type)) {
            params.put("type", type);
        }
        if (!StringUtils.isEmpty(startDate)) {
            params.put("startDate", startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            params.put("endDate", endDate);
        }
        if (!StringUtils.isEmpty(categoryId)) {
            params.put("categoryId", categoryId);
        }
        if (!StringUtils.isEmpty(queryType)) {
            params.put("queryType", queryType);
        }
        // page is sent as currentPage, and a null page leaves it out.
        if (page != null) {
            params.put("currentPage", String.valueOf(page));
        }
        if (!StringUtils.isEmpty(userId)) {
            params.put("userId", userId);
        }
        if (!StringUtils.isEmpty(status)) {
            params.put("status", status);
        }
        if (!StringUtils.isEmpty(id)) {
            params.put("id", id);
        }
        return createMessageServer().getGroupMessages(groupId, params);
    }

    public static void notifyUriChanged(Context context, Uri uri) {
        // A null observer means no observer is excluded from the notification.
        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Queues the address rows of a message into operations. Nothing is written until the caller
     * applies the batch. A null uri uses AdUris.contentUri.
     */
    private void saveAddresses(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
            List<AddressData> addressList, Message message, ContentRecord record,
            String userId, boolean includeDeleted, ContentValues values) {
        if (uri == null) {
            uri = AdUris.contentUri;
        }
        // Queued before the inserts below, so the old address rows of this message are removed
        // first when the batch is applied.
        if (includeDeleted) { // 先删除该消息旧的地址记录
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("mId=? AND userId=?", new String[]{message.getRefId(), userId}).build());
        }

        if (addressList == null || addressList.isEmpty()) {
            return;
        }

        ArrayList<String> receiptIdList = new ArrayList<>();
        for (AddressData address : addressList) {
            if (address == null) {
                continue;
            }
            Long id = address.getId();
            if (id == null) {
                continue;
            }
            String status = address.getStatus();
            if ("d".equals(status)) {
                continue;
            }
            String receiptId = String.valueOf(id);
            if (!receiptIdList.contains(receiptId)) {
                receiptIdList.add(receiptId);
            }
        }
        List<String> oldReceiptList = null;
        // One query finds which receipt ids are already stored. Deleted and id-less entries are
        // excluded from it.
        if (!receiptIdList.isEmpty()) {
            String[] args = receiptIdList.toArray(new String[receiptIdList.size()]);
            oldReceiptList = RecipientRecord.listReceiptIds(context, uri, args, userId);
            receiptIdList.clear();
        }

        RecipientRecord fillRecord = new RecipientRecord();
        fillRecord.setUserId(userId);
        int size = addressList.size();
        String msgId;
        for (int i = 0; i < size; i++) {
            AddressData address = addressList.get(i);
            if (address == null) {
                continue;
            }
            Long id = address.getId();
            if (id == null) {
                continue;
            }
            String receiptId = String.valueOf(id);
            String status = address.getStatus();
            if ("d".equals(status)) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("rId=? AND userId=?", new String[] {receiptId, userId}).build());
                continue;
            }
            // The record's msgId wins over the address's own. Without either, the entry is skipped
            // with a warning.
            if (record != null) {
                msgId = record.getMsgId(); // 优先使用这里的msgId
            } else {
                Long msOd = address.getMsgId();
                if (msOd == null) {
                    FileLogger.warn("MessageManager", "saveAddressDate[id: " + receiptId + "] but empty msgId");
                    continue;
                }
                msgId = String.valueOf(msOd);
            }
            fillRecord.setMId(msgId);
            boolean shouldUpdate = (oldReceiptList != null && oldReceiptList.contains(receiptId));
            fillRecordFromEntry(context, fillRecord, address);
            // The caller may pass null values. They are then created once and cleared before each
            // reuse.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            ContentProviderOperation operation;
            if (shouldUpdate) {
                fillRecord.fillValues(values);
                operation = ContentProviderOperation.newUpdate(uri).withValues(values)
                        .withSelection("rId=? AND userId=?", new String[]{receiptId, userId}).build();
            } else {
                // Status defaults to "1" only on insert.
                String status1 = fillRecord.getStatus();
                if (status1 == null) {
                    fillRecord.setStatus("1");
                }
                fillRecord.fillValues(values);
                operation = ContentProviderOperation.newInsert(uri).withValues(values).build();
                // Inserted ids are recorded so that a repeat of the same id later in the list is
                // updated, not inserted twice.
                if (oldReceiptList == null) {
                    oldReceiptList = new ArrayList<>();
                }
                if (!oldReceiptList.contains(receiptId)) {
                    oldReceiptList.add(receiptId);
                }
            }

            operations.add(operation);
        }

        if (oldReceiptList != null) {
            oldReceiptList.clear();
        }
    }

    /**
     * 保存回复消息
     *  @param context 上下文环境
     * @param replyUri 要保存的 URI. 如果为null, 使用{@link RUris#rUri}
     * @param operations 操作列表
     * @param replyList 要保存的回复信息列表
     * @param userId 登陆用户的 id
     * @param receiverValues 构造{@link ReplyRecord}时的辅助参数
     * @param message 消息
     * @param saveAll 是不是保存全部的回复, 如果为真, 先删除所有消息的回复
     * @param saveOnlyMedia 为false时记录写入 d'n 标记
     * @param attaUri 附件的uri
     * @param deletedIds 已经删除的附件ID
     */
    private static void saveReplies(Context context, Uri replyUri,
            ArrayList<ContentProviderOperation> operations,
            List<Reply> replyList, String userId, ContentValues receiverValues,
            ContentRecord message, boolean saveAll, boolean saveOnlyMedia,
            Uri attaUri, ArrayList<String> deletedIds) {
        // Null uris fall back to the default reply and attachment uris.
        if (replyUri == null) {
            replyUri = RUris.rUri;
        }
        if (attaUri == null) {
            attaUri = AttaUris.attaUri;
        }
        // 1. 如果需要保存全部的回复,则需要先删除指定消息下的回复
        if (saveAll) {
            operations.add(ContentProviderOperation.newDelete(replyUri)
                    .withSelection("mId=? AND userId=?",
                            saveOnlyMedia ? new String[]{message.getMsgId(), userId}
                                    : new String[]{message.getMsgId(), userId, "d'n"}).build());
        }

        // 2. 保存回复
        if (replyList != null && !replyList.isEmpty()) {
            // 1.1. 如果是非删除旧数据保存, 构造已经存在的回执列表
            List<String> oldReceiptList = null;
            List<String> relationReceiptList = null;
            // Stored rows are looked up only without saveAll. With saveAll, every row of the
            // message is deleted first, so every reply is inserted.
            if (!saveAll) {
                ArrayList<String> receiptIdList = new ArrayList<>();
                ArrayList<String> relationIdList = new ArrayList<>();
                for (Reply reply : replyList) {
                    if (reply == null) {
                        continue;
                    }
                    Long id = reply.getId();
                    if (id == null) {
                        continue;
                    }
                    String status = reply.getStatus();
                    if ("d".equals(status)) {
                        continue;
                    }

                    String receiptId = String.valueOf(id);
                    if (!receiptIdList.contains(receiptId)) {
                        receiptIdList.add(receiptId);
                    }
                    String relationId = reply.getRefId();
                    // A refId equal to "system", in any letter case, is never looked up as a local
                    // match.
                    if (relationId != null && !"system".equalsIgnoreCase(relationId) && !relationIdList.contains(relationId)) {
                        relationIdList.add(relationId);
                    }
                }
                {
                    if (!receiptIdList.isEmpty()) {
                        String[] args = receiptIdList.toArray(new String[receiptIdList.size()]);
                        oldReceiptList = ReplyRecord.listRIds(context, replyUri, args, userId);
                        receiptIdList.clear();
                    }
                }
                {
                    if (!relationIdList.isEmpty()) {
                        String[] args = relationIdList.toArray(new String[relationIdList.size()]);
                        relationReceiptList = ReplyRecord.listRefIds(context, replyUri, args, userId);
                        relationIdList.clear();
                    }
                }

            }

            // One record and one ContentValues are reused for all replies, and the values are
            // cleared before each fill.
            ReplyRecord fillRecord = new ReplyRecord();
            fillRecord.setUserId(userId);

            for (Reply reply : replyList) {
                if (reply == null) {
                    continue;
                }
                Long id = reply.getId();
                if (id == null) {
                    continue;
                }
                String receiptId = String.valueOf(id);
                String status = reply.getStatus();
                // A deleted reply removes both its row and the attachments stored under its id.
                if ("d".equals(status)) {
                    operations.add(ContentProviderOperation.newDelete(replyUri)
                            .withSelection("rId=? AND userId=?", saveOnlyMedia
                                    ? new String[]{receiptId, userId} : new String[]{receiptId, userId, "d'n"}).build());
                    operations.add(ContentProviderOperation.newDelete(attaUri)
                            .withSelection("msgId=? AND userId=?", new String[]{receiptId, userId}).build());
                    if (oldReceiptList != null && oldReceiptList.contains(receiptId)) {
                        oldReceiptList.add(receiptId);
                    }
                    continue;
                }

                boolean shouldUpdate = (!saveAll)
                        && oldReceiptList != null && oldReceiptList.contains(receiptId);
                // A new reply whose refId matches a stored row and that was sent by the logged-in
                // user replaces that local row. The update selects by refId, not by rId. userId
                // must be non-null here.
                if (!shouldUpdate && !saveAll) {
                    String refId = reply.getRefId();
                    if (refId != null && relationReceiptList != null && relationReceiptList.contains(refId)) {
                        Long fromId = reply.getFromUserId();
                        if (fromId != null && userId.equals(String.valueOf(fromId))) {
                            fillRecordFromReply(context, reply, fillRecord, false);
                            fillRecord.setLs(-15);
                            String status1 = fillRecord.getStatus();
                            if (status1 == null) {
                                fillRecord.setStatus("1");
                            }
                            if (receiverValues == null) {
                                receiverValues = new ContentValues();
                            } else {
                                receiverValues.clear();
                            }
                            if (!saveOnlyMedia) {
                                receiverValues.put("d'n", true);
                            }
                            fillRecord.fillValues(receiverValues);
                            operations.add(ContentProviderOperation.newUpdate(replyUri).withValues(receiverValues)
                                    .withSelection("refId=? AND userId=?", new String[]{refId, userId}).build());
                            List<Media> medias = reply.getMedias();
                            String localMsgId = fillRecord.getRId();
                            // updateMedia
                            saveMedia(context, attaUri, operations, medias, refId, localMsgId,
                                    deletedIds, userId, true, receiverValues);
                            // Recording the id makes a repeat of this reply later in the list take
                            // the update path.
                            if (oldReceiptList == null) {
                                oldReceiptList = new ArrayList<>();
                            }
                            if (!oldReceiptList.contains(receiptId)) {
                                oldReceiptList.add(receiptId);
                            }
                            continue;

                        }
                    }
                }
                fillRecordFromReply(context, reply, fillRecord, !shouldUpdate);
                if (receiverValues == null) {
                    receiverValues = new ContentValues();
                } else {
                    receiverValues.clear();
                }
                if (!saveOnlyMedia) {
                    receiverValues.put("d'n", true);
                }
                if (shouldUpdate) { // 已存在的记录执行更新
                    // The rId is cleared before filling, and the row is found by rId in the
                    // selection instead.
                    fillRecord.setRId(null);
                    fillRecord.fillValues(receiverValues);
                    operations.add(ContentProviderOperation.newUpdate(replyUri).withValues(receiverValues)
                            .withSelection("rId=? AND userId=?", new String[]{receiptId, userId}).build());
                } else {
                    String status1 = fillRecord.getStatus();
                    if (status1 == null) {
                        fillRecord.setStatus("1");
                    }
                    // New replies get ls -15 when sent by the logged-in user and -11 otherwise,
                    // matching the -15 used for the local match above.
                    Long fromId = reply.getFromUserId();
                    if (fromId != null && userId.equals(String.valueOf(fromId))) {
                        fillRecord.setLs(-15);
                    } else {
                        fillRecord.setLs(-11);
                    }
                    fillRecord.fillValues(receiverValues);
                    operations.add(ContentProviderOperation.newInsert(replyUri).withValues(receiverValues).build());
                    if (oldReceiptList == null) {
                        oldReceiptList = new ArrayList<>();
                    }
                    if (!oldReceiptList.contains(receiptId)) {
                        oldReceiptList.add(receiptId);
                    }
                }

                List<Media> medias = reply.getMedias();
                String localMsgId = fillRecord.getRId();
                // Attachments of a regular reply are stored under the reply's refId, with its rId
                // as the fallback. Old attachments are not deleted first.
                saveMedia(context, attaUri, operations, medias, reply.getRefId(), localMsgId,
                        deletedIds, userId, false, receiverValues);
            }

            if (oldReceiptList != null) {
                oldReceiptList.clear();
            }

            if (relationReceiptList != null) {
                relationReceiptList.clear();
            }
        }
    }

    /**
     * 保存附件
     *
     * @param context 上下文环境
     * @param attaUri 要保存的附件URI
     * @param operations 操作列表
     * @param mediaList 媒体资源列表
     * @param msgId 消息Id
     * @param localMessageId 本地消息Id, 附件自身没有消息Id时使用
     * @param deletedIds 已经删除的资源列表
     * @param userId 登陆用户Id
     * @param saveAll 是否删除之前附件
     * @param values 辅助参数
     */
    public static void saveMedia(Context context, Uri attaUri,
            ArrayList<ContentProviderOperation> operations, List<Media> mediaList,
            String msgId, String localMessageId, ArrayList<String> deletedIds,
            String userId, boolean saveAll, ContentValues values) {
        if (attaUri == null) {
            attaUri = AttaUris.attaUri;
        }
        // 1. 如果需要保存全部的附件，则需要先删除对应消息的附件
        if (saveAll) {
            // Queued before any insert of this call, so it runs first when the batch is applied.
            operations.add(ContentProviderOperation.newDelete(attaUri)
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
        }

        // 2. 保存附件
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }
        // 2.1. 构造附件的id集合
        ArrayList<String> attachmentIdList = new ArrayList<>();
        for (Media media : mediaList) {
            if (media == null) {
                continue;
            }
            Long id = media.getId();
            if (id == null) {
                continue;
            }
            String status = media.getStatus();
            if ("d".equals(status)) {
                continue;
            }
            String attachId = String.valueOf(id);
            if (!attachmentIdList.contains(attachId)) {
                attachmentIdList.add(attachId);
            }
        }
        List<String> oldAttachmentIdList = null;
        // One query finds which ids are already stored, so each entry becomes either an update or
        // an insert. Deleted and id-less entries are left out of it.
        if (!attachmentIdList.isEmpty()) { // 如果之前的记录也存在, 这里应该update而不是insert
            String[] args = attachmentIdList.toArray(new String[attachmentIdList.size()]);
            oldAttachmentIdList = Attachment.queryAttachIds(context, attaUri, args, userId);
            attachmentIdList.clear();
        }

        Attachment fillAttachment = new Attachment();
        fillAttachment.setUserId(userId);
        String msgId1;
        Map<String, String> localUriExist = null;
        {
            // This query runs at once, while the delete queued above runs only when the batch is
            // applied, so the stored local attachments can still be read here. The map goes from
            // rUri to lUri, so a re-saved attachment whose fileId equals a stored rUri keeps its
            // local file.
            if (saveAll) { // 只有全更新的时候需要保留localUri
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(attaUri,
                            new String[]{"lUri", "rUri"},
                            "msgId=? AND userId=? AND aId IS NULL AND lUri IS NOT NULL AND rUri IS NOT NULL",
                            new String[]{msgId, userId}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        localUriExist = new HashMap<>();
                        while (cursor.moveToNext()) {
                            localUriExist.put(cursor.getString(1), cursor.getString(0));
                        }
                    }
                } finally {
                    ContentQueries.closeQuietly(cursor);
                }
            }
        }

        for (Media media : mediaList) {
            if (media == null) {
                continue;
            }
            Long id = media.getId();
            if (id == null) {
                continue;
            }
            String attachId = String.valueOf(id);
            String status = media.getStatus();
            if ("d".equals(status)) {
                // deletedIds must be non-null here. The id is recorded so that later saves in the
                // same batch insert it instead of updating it.
                operations.add(ContentProviderOperation.newDelete(attaUri)
                        .withSelection("aId=? AND userId=?", new String[]{attachId, userId}).build());
                if (!deletedIds.contains(attachId)) {
                    deletedIds.add(attachId);
                }

                continue;
            }
            // The media's own msgId takes precedence. localMessageId is only the fallback, and an
            // entry with neither is skipped with a warning.
            Long msaOd = media.getMsgId();
            if (msaOd != null) {
                msgId1 = String.valueOf(msaOd);
            } else {
                if (localMessageId == null) {
                    FileLogger.warn("MessageManager", "saveAttachments[id: " + attachId + "] but empty msgId");
                    continue;
                } else {
                    msgId1 = localMessageId;
                }
            }
            fillAttachment.setMsgId(msgId1);
            // An id listed in deletedIds was deleted by an earlier operation in the same batch, so
            // it is inserted again rather than updated.
            boolean shouldUpdate = (oldAttachmentIdList != null && oldAttachmentIdList.contains(attachId)
                    && !deletedIds.contains(attachId));
            fillRecordFromMedia(context, media, fillAttachment);
            if (localUriExist != null && localUriExist.containsKey(media.getFileId())) {
                fillAttachment.setLocalUri(localUriExist.get(media.getFileId()));
            }
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            if (shouldUpdate) {
                // The aId is cleared before filling, and the row is found by aId in the selection
                // instead.
                fillAttachment.setAttachId((String) null);
                fillAttachment.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(attaUri).withValues(values)
                        .withSelection("aId=? AND userId=?", new String[]{attachId, userId}).build());

            } else {
                if (fillAttachment.getStatus() == null) {
                    fillAttachment.setStatus("1");
                }
                fillAttachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(attaUri).withValues(values)
                        .build());
                // inserted must add to list
                if (oldAttachmentIdList == null) {
                    oldAttachmentIdList = new ArrayList<>();
                }
                // Recording inserted ids makes a repeat of the same id later in the list produce
                // an update, not a second insert.
                if (!oldAttachmentIdList.contains(attachId)) {
                    oldAttachmentIdList.add(attachId);
                }
            }
            // Once re-saved, the id no longer counts as deleted for later calls that share
            // deletedIds.
            if (deletedIds != null) {
                deletedIds.remove(attachId);
            }
        }

        if (localUriExist != null) {
            localUriExist.clear();
        }

        if (oldAttachmentIdList != null) {
            oldAttachmentIdList.clear();
        }
    }

}
