/*
 * Stores message data from the server in the local content provider and sends message requests to
 * the server. The save methods turn messages, replies, attachments, members, times, positions and
 * addresses into ContentProviderOperation lists. They pick insert, update or delete for each row
 * by checking which ids are already stored, and apply each call's list in one applyBatch. The
 * request methods build a Retrofit call and attach a Request whose id and data object tell
 * onResponse how to store the answer. getInstance must run first, because it sets the static
 * context and engine proxy that every request uses.
 */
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
import cn.soldalix.groups.logic.transport.data.MessageListResp;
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

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import cn.soldalix.groups.logic.content.MainDatabaseHelper;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.utils.DBUtil;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import com.google.gson.Gson;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import cn.soldalix.groups.logic.api.MessageServer;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;
import com.google.gson.stream.JsonReader;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.UUID;
import android.content.ContentUris;
import cn.soldalix.groups.logic.transport.data.PraiseRequest;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.content.ContentQueries.MessageRecordUpdate;
import cn.soldalix.groups.logic.content.ContentQueries.WaitMessageStatusUpdater;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ComplaintRequest;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.JsonUtil;
import okhttp3.RequestBody;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.ForwardMessage;
import cn.soldalix.groups.logic.transport.data.ForwardMessageHolder;
import cn.soldalix.groups.logic.transport.data.GroupQuery;
import cn.soldalix.groups.logic.transport.data.InterestInfo;
import cn.soldalix.groups.logic.transport.data.LeaveMessageData;
import cn.soldalix.groups.logic.transport.data.LeaveMessageRequest;
import cn.soldalix.groups.logic.transport.data.MediaPageData;
import cn.soldalix.groups.logic.transport.data.MessageRecord;
import cn.soldalix.groups.logic.transport.data.MessageResp2;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.RecordForm;
import cn.soldalix.groups.logic.transport.data.ReplyRequest;
import cn.soldalix.groups.logic.transport.data.ResourceInfo2;
import cn.soldalix.groups.logic.transport.data.SurfaceResp;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.logic.transport.data.FileInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.data.TypedStatus;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.data.TagCountResp;
import cn.soldalix.groups.logic.transport.data.TsData;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.TopicSpans;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.logic.transport.data.PraiseResp;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.utils.MGReceiver;

/**
 * 信息处理（及相关）
 * Singleton that turns server message data into ContentProviderOperation batches applied against
 * the "cn.soldalix.classtree" authority, and keeps message drafts as JSON files.
 * Stores server messages and their child rows through the content provider, applying all changes
 * of one call in a single batch.
 * Builds and enqueues the message list, tag and report requests. This class is passed as the
 * internal response listener on every enqueue, next to the caller's listener.
 * 消息管理类
 * 消息处理模块功能接口类
 * 消息接口管理类.
 * The context, the proxy and the instance are static, so they are shared by every MessageManager
 * object.
 */

public class MessageManager extends BaseLogic
        implements Response.ResponseListener {

	/**
	 * Carries a request's context back to onResponse for ids 1026, 1027, 1036, 1043 and 1057. That
	 * branch reads groupId as the user id that owns the rows, uri as the table to save into, and
	 * message for its group alias and refId. In every caller here, groupId holds a user or key
	 * value rather than a group number, so read it by how onResponse uses it.
	 */
	public static class MessageDraft {
		private Message message;
		private Uri uri;
		private String groupId;

		/**
		 * 数量
		 */
		private int count;

		/**
		 * For request 1027, onResponse reads count as a mode. Values 1 and 4 keep the save to the
		 * draft's uri alone; any other value also updates the group's message table, unless that
		 * is the same uri. updateGroupMessage4 fills count from its selfImage argument.
		 */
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
	 * Small carrier set as Request data. onResponse 4370 reads key as the user id, subject as the
	 * class id and extra as the third savePraxisList argument. For 1051, 1065, 2845 and 7426,
	 * onResponse reads key as the user id and label as the group for buildMessageUri. It stops
	 * when label is empty.
	 */
	public class MessageFields {
		/**
		 * 标识符
		 */
		private String key;

		/**
		 * 主题
		 */
		private String subject;


		/**
		 * 额外字段
		 */
		private String extra;

		/**
		 * 标签
		 */
		private String label;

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
     * Returned by togglePraise; isEnabled is true when the message ends up praised locally after
     * the toggle, and false when the toggle removed the praise.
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

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built object
     * to threads that skip the synchronized block.
     */
    private static volatile MessageManager instance;

    /**
     * Static, so every onResponse save on any MessageManager is serialized on it. It is taken
     * inside the already synchronized onResponse, around each saveMessages or row update.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Replaced with the latest caller's application context on every getInstance call.
     * createMessageServer reads it to build the common request headers.
     */
    private static Context appContext;

    /**
     * Assigned only in the constructor. createMessageServer and every enqueue dereference it, so
     * no request method works until getInstance has created the instance.
     */
    private static IRetrofitEngineProxy engineProxy;

    /**
     * Base for buildSingleUri; the group and message ids are appended under "/m/single" so
     * observers can watch one message.
     */
    private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    /**
     * Keeps only the application context, so the long-lived singleton does not hold an Activity.
     * The static context and engine proxy are set from that context here.
     */
    private MessageManager(Context context) {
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
    public static Uri buildMessageUri(String groupId) {
        // Appends the group id as one path segment of mGnoUri. A null id gives a null Uri, and
        // callers that pass it on, such as markMessageDeleted when its uri argument is null,
        // depend on a non-null group.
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
        // withAppendedPath does not encode the slash, so the result has two segments. For example,
        // group "g1" and message "m9" give baseUri/m/single/g1/m9. notifyUriChanged is called with
        // these uris after single-message changes.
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
        // A reply without refId gets a random UUID. Because the Reply object itself is changed,
        // the caller later sends the same refId that this local row is stored under, and
        // saveReplies matches the server's answer back to this row by that refId.
        if (reply.getRefId() == null) {
            reply.setRefId(randomId());
        }
        // The reply row and its attachment rows go in one list and one applyBatch, so they are
        // written together in a single provider call.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ReplyRecord record = new ReplyRecord();
        // The local row's rId and refId both take the refId, since the server id is not known yet.
        // saveReplies later updates the row selected by "refId=?" when the server's copy arrives.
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
        // -12 is the local state given to rows created on the device here and to messages in
        // saveMessage. Rows written from server data get -11 or -15 in saveReplies and
        // saveMessages.
        record.setLs(-12);
        record.setRefId(reply.getRefId());
        // Creation time comes from the device clock, in milliseconds since the epoch.
        record.setCTime(System.currentTimeMillis());
        record.setStatus("1");
        Long id = reply.getUserId();
        if (id != null) {
            record.setTuId(String.valueOf(id));
        }
        record.setTuName(reply.getUserName());
        record.setTuAvatar(reply.getAvatar());
        // Notify targets are stored as a JSON array string, and only when the list has entries;
        // otherwise the column is left unset on the record.
        List<String> notify = reply.getNotify();
        if (notify != null && !notify.isEmpty()) {
            record.setNuIds(GsonUtil.getGson().toJson(notify));
        }
        ContentValues values = new ContentValues();
        record.fillValues(values);
        // getContactUri ignores its argument and returns RUris.rUri, so without an explicit
        // notifyUri every local reply goes to that one reply table.
        operations.add(
                ContentProviderOperation.newInsert(notifyUri == null ? getContactUri(record.getGNo()) : notifyUri)
                        .withValues(values).build());

        // 构造附件信息项
        List<Media> medias = reply.getMedias();
        if (medias != null && !medias.isEmpty()) {
            // A single Attachment object is reused for every media. values is cleared before each
            // fill so entries from the reply or a previous media do not carry into the next
            // insert.
            Attachment attachment = new Attachment();
            attachment.setUserId(userId);
            for (Media media : medias) {
                // Attachments are keyed by the reply's rId, which is its refId. This lets
                // saveReplies find and replace them by that refId once the server answers.
                attachment.setMsgId(record.getRId());
                attachment.setType(media.getType());
                // The media's fileId goes into the local uri column, and local status -1 is
                // written for each attachment saved here.
                attachment.setLocalUri(media.getFileId());
                attachment.setLocalStatus(-1);
                attachment.setSize(media.getSize());
                attachment.setName(media.getFileName());
                Long duration = media.getDuration();
                // The media duration is stored in the download-rate column; -888 is written when
                // the media has no duration.
                attachment.setDownloadRate(duration != null ? duration : -888);
                attachment.setStatus("1");
                values.clear();
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(AttaUris.attaUri).withValues(values).build());
            }
        }
        try {
            ContentProviderResult[] results = context
                    .getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // Success needs one result per operation and MGProvider.isBatchSuccessful to accept
            // them. Any other outcome is logged and the method returns null.
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("MessageManager", "saveLocalReply failed.");
                return null;
            }
            String groupId = record.getGNo();
            String msgId = record.getMId();
            // Observers of the parent message's single uri are told to reload so a shown thread
            // picks up the new reply. This is skipped when the group or parent message id is
            // missing.
            if (!StringUtils.isEmpty(groupId) && !StringUtils.isEmpty(msgId)) {
                notifyUriChanged(context, buildSingleUri(groupId, msgId));
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "saveLocalReply error", e);
            return null;
        } finally {
            // The operation list is cleared in finally, whether the batch succeeded, failed or
            // threw.
            operations.clear();
        }
        return record;
    }

    /**
     * 把消息转为json, 再合并上额外的字段
     */
    private JsonObject mergeJson(Message message, JsonObject extra) {
        // Gson serializes the message, then each entry of extra is added over it, and
        // JsonObject.add replaces a key present in both. Example: message {"type":"1","id":5} with
        // extra {"type":"2","x":1} gives {"type":"2","id":5,"x":1}. extra must not be null.
        JsonObject json = GsonUtil.getGson().toJsonTree(message).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : extra.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * The context is not used. Id "42" gives "vc_child_msg_42", the cache name under which
     * onResponse stores list mode 6 answers for parent message 42.
     */
    public static String getChildMessageKey(Context context, String id) {
        return String.format("vc_child_msg_%s", id);
    }

    /**
     * 按消息中的查询条件请求群组消息
     *
     * @param message 带查询条件的消息
     * @param page 页码, 可以为null
     */
    private Call<MessageResp> requestGroupMessages(Message message, Integer page) {
        // Used by queryMessages for operation 9 when the message has params. The query values come
        // from the message's extension string, which must parse as a JSON object, since
        // parseString or getAsJsonObject throws on other text.
        Map<String, String> params = new HashMap<>();
        JsonObject extension = com.google.gson.JsonParser.parseString(message.getExtension()).getAsJsonObject();
        String groupId = message.getGroupId();
        // Each key is read only if present, and getAsString expects a primitive value there. An
        // absent key leaves the local null, and the checks below skip it.
        String userId = extension.has("userId") ? extension.get("userId").getAsString() : null;
        String id = extension.has("id") ? extension.get("id").getAsString() : null;
        String type = extension.has("type") ? extension.get("type").getAsString() : null;
        String startDate = extension.has("startDate") ? extension.get("startDate").getAsString() : null;
        String endDate = extension.has("endDate") ? extension.get("endDate").getAsString() : null;
        String queryType = extension.has("queryType") ? extension.get("queryType").getAsString() : null;
        String categoryId = extension.has("categoryId") ? extension.get("categoryId").getAsString() : null;
        String status = extension.has("status") ? extension.get("status").getAsString() : null;
        // Only non-empty values become query parameters, so absent and empty fields are both left
        // out of the request.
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
        // The page number goes as "currentPage" only when given; a null page asks the server for
        // its default page.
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
        // The group id is passed both as the path argument and, when non-empty, as the "groupId"
        // query parameter.
        return createMessageServer().getGroupMessages(groupId, params);
    }

    public static void notifyUriChanged(Context context, Uri uri) {
        // The null observer means no observer is excluded, so every observer registered on this
        // uri, or on a parent with descendants enabled, is notified.
        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Only adds operations to the caller's list; the caller applies them. Rows are matched by the
     * address entry id as rId, scoped to userId.
     */
    private void saveAddresses(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
            List<AddressData> addressList, Message message, ContentRecord record,
            String userId, boolean includeDeleted, ContentValues values) {
        // A null uri falls back to the address table's content uri.
        if (uri == null) {
            uri = AdUris.contentUri;
        }
        // In retry mode, every existing address row of the message, found by its refId, is deleted
        // first. This removes rows the server no longer lists before the loop below writes the
        // current ones.
        if (includeDeleted) { // 先删除该消息旧的地址记录
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("mId=? AND userId=?", new String[]{message.getRefId(), userId}).build());
        }

        if (addressList == null || addressList.isEmpty()) {
            return;
        }

        // First pass: collect the distinct ids of entries that are not deleted, so existing rows
        // can be found with one query instead of one per entry.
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
        if (!receiptIdList.isEmpty()) {
            String[] args = receiptIdList.toArray(new String[receiptIdList.size()]);
            // Returns which of those ids already have a row for this user. Those entries become
            // updates and the rest become inserts.
            oldReceiptList = RecipientRecord.listReceiptIds(context, uri, args, userId);
            receiptIdList.clear();
        }

        // One record object is reused for every entry, with userId set once; the fields filled per
        // entry overwrite the previous entry's values.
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
            // Status "d" from the server deletes the row by rId and skips the insert or update for
            // that entry.
            if ("d".equals(status)) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("rId=? AND userId=?", new String[] {receiptId, userId}).build());
                continue;
            }
            // The message record's msgId is used when the caller has one. Otherwise the entry's
            // own msgId is used, and an entry with neither is skipped with a warning.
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
            // values may come from the caller and already hold another row's data, so it is
            // cleared here, or created on first use.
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
                // A new row with no status from the server is stored with status "1".
                String status1 = fillRecord.getStatus();
                if (status1 == null) {
                    fillRecord.setStatus("1");
                }
                fillRecord.fillValues(values);
                operation = ContentProviderOperation.newInsert(uri).withValues(values).build();
                // The inserted id joins the known list, so if the same id appears again later in
                // this list it becomes an update instead of a second insert.
                if (oldReceiptList == null) {
                    oldReceiptList = new ArrayList<>();
                }
                if (!oldReceiptList.contains(receiptId)) {
                    oldReceiptList.add(receiptId);
                }
            }

            operations.add(operation);
        }

        // Clears the list returned by the query.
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
        // A null reply uri falls back to RUris.rUri and a null attachment uri to AttaUris.attaUri,
        // so callers may pass null for either.
        if (replyUri == null) {
            replyUri = RUris.rUri;
        }
        if (attaUri == null) {
            attaUri = AttaUris.attaUri;
        }
        // 1. 如果需要保存全部的回复,则需要先删除指定消息下的回复
        if (saveAll) {
            // With saveAll, all stored replies of the message are deleted before the new list is
            // written, so replies the server no longer returns disappear. message must then be
            // non-null for its msgId. When saveOnlyMedia is false the argument array carries "d'n"
            // as an extra element; the values written below carry the same marker as a key.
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
            // Only in incremental mode, existing rows are looked up. Server ids show which replies
            // to update, and refIds show which locally created replies the server has now
            // confirmed.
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
                    // refIds equal to "system", ignoring case, are not looked up, so such replies
                    // are never matched to a local row.
                    String relationId = reply.getRefId();
                    if (relationId != null && !"system".equalsIgnoreCase(relationId) && !relationIdList.contains(relationId)) {
                        relationIdList.add(relationId);
                    }
                }
                {
                    if (!receiptIdList.isEmpty()) {
                        String[] args = receiptIdList.toArray(new String[receiptIdList.size()]);
                        // listRIds returns the given server reply ids that already have a row for
                        // this user.
                        oldReceiptList = ReplyRecord.listRIds(context, replyUri, args, userId);
                        receiptIdList.clear();
                    }
                }
                {
                    if (!relationIdList.isEmpty()) {
                        String[] args = relationIdList.toArray(new String[relationIdList.size()]);
                        // listRefIds returns the given refIds that match rows created locally,
                        // such as those written by saveLocalReply.
                        relationReceiptList = ReplyRecord.listRefIds(context, replyUri, args, userId);
                        relationIdList.clear();
                    }
                }

            }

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
                // A deleted reply loses its row and every attachment stored under its server id.
                // Its id also leaves the known list, so a later entry with the same id is inserted
                // fresh.
                if ("d".equals(status)) {
                    operations.add(ContentProviderOperation.newDelete(replyUri)
                            .withSelection("rId=? AND userId=?", saveOnlyMedia
                                    ? new String[]{receiptId, userId} : new String[]{receiptId, userId, "d'n"}).build());
                    operations.add(ContentProviderOperation.newDelete(attaUri)
                            .withSelection("msgId=? AND userId=?", new String[]{receiptId, userId}).build());
                    if (oldReceiptList != null && oldReceiptList.contains(receiptId)) {
                        oldReceiptList.remove(receiptId);
                    }
                    continue;
                }

                // An update is chosen only in incremental mode, and only when the server id is
                // already stored.
                boolean shouldUpdate = (!saveAll)
                        && oldReceiptList != null && oldReceiptList.contains(receiptId);
                // Case for a reply sent from this device: no row has its server id yet, but a
                // local row has its refId. If the current user sent it, that local row is updated
                // in place, selected by refId, instead of inserting a duplicate.
                if (!shouldUpdate && !saveAll) {
                    String refId = reply.getRefId();
                    if (refId != null && relationReceiptList != null && relationReceiptList.contains(refId)) {
                        Long fromId = reply.getFromUserId();
                        if (fromId != null && userId.equals(String.valueOf(fromId))) {
                            // index false sets the sender id, name and avatar on the record to
                            // null. Local state -15 is set, the value this method gives to replies
                            // from the current user.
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
                            // The "d'n" key is added before fillValues, so the update carries it
                            // alongside the record's columns.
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
                            // The id joins the known list, so later entries with the same server
                            // id become updates.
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
                // index is true only for inserts, so new rows get the sender columns while updates
                // have them set to null on the record.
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
                    // rId is cleared on the reused record before the update values are filled. The
                    // selection already names the row by rId.
                    fillRecord.setRId(null);
                    fillRecord.fillValues(receiverValues);
                    operations.add(ContentProviderOperation.newUpdate(replyUri).withValues(receiverValues)
                            .withSelection("rId=? AND userId=?", new String[]{receiptId, userId}).build());
                } else {
                    String status1 = fillRecord.getStatus();
                    if (status1 == null) {
                        fillRecord.setStatus("1");
                    }
                    // Replies from the current user are stored with local state -15, all others
                    // with -11.
                    Long fromId = reply.getFromUserId();
                    if (fromId != null && userId.equals(String.valueOf(fromId))) {
                        fillRecord.setLs(-15);
                    } else {
                        fillRecord.setLs(-11);
                    }
                    fillRecord.fillValues(receiverValues);
                    operations.add(ContentProviderOperation.newInsert(replyUri).withValues(receiverValues).build());
                    // The inserted id joins the known list so a repeat of it in incremental mode
                    // becomes an update.
                    if (oldReceiptList == null) {
                        oldReceiptList = new ArrayList<>();
                    }
                    if (!oldReceiptList.contains(receiptId)) {
                        oldReceiptList.add(receiptId);
                    }
                }

                // Attachments of every saved reply are written incrementally, under the reply's
                // refId. localMsgId is used for media that carry no msgId of their own.
                List<Media> medias = reply.getMedias();
                String localMsgId = fillRecord.getRId();
                saveMedia(context, attaUri, operations, medias, reply.getRefId(), localMsgId,
                        deletedIds, userId, false, receiverValues);
            }

            // Clears the lists returned by the queries.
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
        // Only adds operations to the caller's list. deletedIds is shared with other calls in the
        // same batch and must be non-null whenever a media has status "d"; callers in this file
        // always pass a list.
        if (attaUri == null) {
            attaUri = AttaUris.attaUri;
        }
        // 1. 如果需要保存全部的附件，则需要先删除对应消息的附件
        if (saveAll) {
            // With saveAll, every attachment of msgId for this user is deleted before the current
            // list is written, so attachments the server dropped go away.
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
        if (!attachmentIdList.isEmpty()) { // 如果之前的记录也存在, 这里应该update而不是insert
            String[] args = attachmentIdList.toArray(new String[attachmentIdList.size()]);
            // queryAttachIds returns the given attachment ids that already have a row for this
            // user; those media become updates.
            oldAttachmentIdList = Attachment.queryAttachIds(context, attaUri, args, userId);
            attachmentIdList.clear();
        }

        Attachment fillAttachment = new Attachment();
        fillAttachment.setUserId(userId);
        String msgId1;
        Map<String, String> localUriExist = null;
        {
            // Only in saveAll mode, the local file uri is read from rows being replaced that have
            // no server id but have both a local and a remote uri. These are rows created on this
            // device, and the lookup lets the re-inserted rows keep the local file.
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
                            // The map is keyed by the remote uri column (index 1) and holds the
                            // local uri (index 0). The loop below looks it up with each media's
                            // fileId.
                            localUriExist.put(cursor.getString(1), cursor.getString(0));
                        }
                    }
                } finally {
                    // The cursor is closed in finally, also when query throws or returns an empty
                    // cursor.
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
            // A deleted media removes its row by server id and is recorded in deletedIds. Another
            // call in the same batch that meets the id again then inserts instead of updating a
            // row that will be gone.
            if ("d".equals(status)) {
                operations.add(ContentProviderOperation.newDelete(attaUri)
                        .withSelection("aId=? AND userId=?", new String[]{attachId, userId}).build());
                if (!deletedIds.contains(attachId)) {
                    deletedIds.add(attachId);
                }

                continue;
            }
            // The media's own msgId wins. Otherwise localMessageId is used, and a media with
            // neither is skipped with a warning.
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
            // An update is chosen only when the row exists and has not been deleted earlier in
            // this batch. A deleted-then-resent id is inserted, because its delete runs first when
            // the batch is applied.
            boolean shouldUpdate = (oldAttachmentIdList != null && oldAttachmentIdList.contains(attachId)
                    && !deletedIds.contains(attachId));
            fillRecordFromMedia(context, media, fillAttachment);
            // If a local file was recorded for this media's fileId before the replace, it is
            // written back so the new row keeps that file.
            if (localUriExist != null && localUriExist.containsKey(media.getFileId())) {
                fillAttachment.setLocalUri(localUriExist.get(media.getFileId()));
            }
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            if (shouldUpdate) {
                // attachId is cleared on the reused object before filling the update values; the
                // selection already names the row by aId.
                fillAttachment.setAttachId((String) null);
                fillAttachment.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(attaUri).withValues(values)
                        .withSelection("aId=? AND userId=?", new String[]{attachId, userId}).build());

            } else {
                // New attachments without a server status are stored with status "1".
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
                if (!oldAttachmentIdList.contains(attachId)) {
                    oldAttachmentIdList.add(attachId);
                }
            }
            // Once saved, the id leaves deletedIds, so later calls in the batch no longer treat it
            // as deleted.
            if (deletedIds != null) {
                deletedIds.remove(attachId);
            }
        }

        // Clears the local-uri map and the id list returned by the query.
        if (localUriExist != null) {
            localUriExist.clear();
        }

        if (oldAttachmentIdList != null) {
            oldAttachmentIdList.clear();
        }
    }

    /**
     * Copies an address entry's fields onto a recipient record; msgId and userId are set by the
     * caller.
     */
    private void fillRecordFromEntry(Context context, ContentQueries.RecipientRecord record, AddressData data) {
        record.setRId(String.valueOf(data.getRId()));
        record.setAId(String.valueOf(data.getAId()));
        record.setStatus(data.getStatus());
        record.setAddress(data.getAddress());
        record.setSt(data.getStartTime());
        record.setEt(data.getEndTime());
    }

    /**
     * The set time is kept as text and also parsed with parseGmtTime into epoch milliseconds. -888
     * is stored as the timestamp when the text is empty or cannot be parsed.
     */
    private void fillRecordFromTime(Context context, ContentQueries.TimeEntry record, MsgTime msgTime) {
        record.setTimeId(String.valueOf(msgTime.getId()));
        record.setTitle(msgTime.getTitle());
        String time = msgTime.getSetTime();
        Date date = null;
        if (!StringUtils.isEmpty(time)) {
            date = TimeFormatUtil.parseGmtTime(context, time);
        }
        record.setTimestamp(date != null ? date.getTime() : -888L);
        record.setTime(time);
        record.setType(msgTime.getType());
        record.setStatus(msgTime.getStatus());
        record.setCT(msgTime.getCreateTime());
        record.setMT(msgTime.getModifyTime());
    }

    /**
     * Copies a position's id, message id, name, coordinates, type, creation time, status and range
     * onto the location record; userId is set by the caller.
     */
    private void fillRecordFromPosition(Context context, ContentQueries.LocationPoint record, Position position) {
        record.setPId(String.valueOf(position.getId()));
        record.setMsgId(position.getMsgId());
        record.setName(position.getName());
        record.setLat(position.getLatitude());
        record.setLon(position.getLongitude());
        record.setPType(position.getType());
        record.setCTime(position.getCreateTime());
        record.setStatus(position.getStatus());
        record.setRange(position.getRange());
    }

    /**
     * Both times are parsed with parseGmtTime into epoch milliseconds; -888 is stored when a time
     * is missing or unparsable. The download rate and write time also get -888 when the media has
     * none.
     */
    public static void fillRecordFromMedia(Context context, Media media, ContentQueries.Attachment record) {
        record.setAttachId(String.valueOf(media.getId()));
        record.setType(media.getType());
        record.setRemoteUri(media.getRemoteUri());
        record.setName(media.getFileName());
        record.setSize(media.getSize());
        record.setStatus(media.getStatus());
        record.setRemark(media.getRemark());
        record.setExtra(media.getExtra());
        record.setDescription(media.getDescription());
        record.setDownloadCount(media.getDownLoadCount());
        record.setExtraType(media.getExtraType());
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

        Long rate = media.getDownloadRate();
        record.setDownloadRate(rate != null ? rate : -888);

        rate = media.getWriteTime();
        record.setWriteTime(rate != null ? rate : -888);
    }

    private void fillRecordFromMessage(Context context, Message message,
                                       ContentQueries.ContentRecord record, boolean index) {

        // Fills the record in place. The record is reused for many messages, so each field is set,
        // or explicitly cleared, on every call.
        record.setMsgId(String.valueOf(message.getId()));
        record.setTitle(message.getTitle());
        // index true copies the local id, refId and send status for an insert. index false clears
        // them, which is how updates of rows already matched are filled.
        if (index) {
            String i = message.getLocalId();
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
        // senderId is taken as it is unless it is null and fromUserId is set. Example: senderId
        // null and fromUserId 7 give "7"; senderId "s1" wins over any fromUserId.
        record.setSenderId(message.getSenderId() != null || message.getFromUserId() == null
                ? message.getSenderId() : String.valueOf(message.getFromUserId()));
        record.setSenderName(message.getFromUserName());

        // displayContent is preferred over content when present. Type "1011" always stores the raw
        // content instead.
        String content = message.getDisplayContent();
        content = (content == null) ? message.getContent() : content;

        content = "1011".equals(message.getType()) ? message.getContent() : content;
        record.setContent(content);

        record.setCategory(message.getCategory());
        record.setCategoryId(message.getCategoryId() != null ? String.valueOf(message.getCategoryId()) : null);
        record.setGroupName(message.getGroupName());
        record.setSubTitle(message.getBusinessName());
        // syncFlag gets -888 on every fill.
        record.setSyncFlag(-888);
        // the message's kind (a relay's plain "1" or question form) comes as msgType, as Message holds it
        record.setSubType(message.getSubType() != null ? message.getSubType() : message.getMsgType());

        record.setAvatar(message.getAvatar());
        record.setSource(message.getSource());

        Date date = null;
        String ctime = message.getCreateTime();
        record.setAttachmentState(message.getAttachmentState());
        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        // Creation and modification times are parsed into epoch milliseconds; -888 is stored when
        // missing or unparsable.
        record.setCTime(date != null ? date.getTime() : -888L);
        date = null;
        ctime = message.getModifyTime();

        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        record.setModifyTime(date != null ? date.getTime() : -888L);


        record.setReadCount(message.getReadCount());
        record.setReaded(message.getReaded());
        record.setReviewCount(message.getReviewCount());

        record.setDescription(message.getDescription());
        record.setRemark(message.getRemark());


        // Priority gets -888 when the server sent none. The same rule applies to reply, praise,
        // favorite, share, comment and view counts below, while state gets -1 and sequence gets
        // -1.
        Integer value = message.getPriority();
        if (value != null) {
            record.setPriority(value.intValue());
        } else {
            record.setPriority(-888);
        }

        // Notify and tag lists are stored as JSON array strings, and set to null when empty so a
        // reused record does not keep the previous message's list.
        List<String> notifyArray = message.getNotifyList();
        if (notifyArray != null && !notifyArray.isEmpty()) {
            String s = GsonUtil.getGson().toJson(notifyArray);
            record.setNotifyJson(s);
        } else {
            record.setNotifyJson(null);
        }

        List<String> taggingArray = message.getTagging();
        if (taggingArray != null && !taggingArray.isEmpty()) {
            String s = GsonUtil.getGson().toJson(taggingArray);
            record.setTagJson(s);
        } else {
            record.setTagJson(null);
        }

        record.setExtensionType(message.getExtensionType());
        record.setExtension(message.getExtension());
        record.setExtra(message.getExtra());
        record.setMsgJson(message.getMsgJson());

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
        // rateType is cleared when null, so a reused record does not keep its previous value.
        record.setRateType(message.getRateType() != null ? String.valueOf(message.getRateType()) : null);

        value = message.getViewCount();
        if (value != null) {
            record.setViewCount(value.intValue());
        } else {
            record.setViewCount(-888);
        }

        record.setScope(message.getScope());
        record.setLevel(message.getLevel());

        // A message from the server names its group number as groupId.
        Long groupNo = message.getGroupNo();
        if (groupNo != null) {
            record.setGroupNo(String.valueOf(groupNo));
        } else {
            record.setGroupNo(message.getGroupIdAlias());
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

        // relatedId, like the other Long ids here, is turned into text or left null.
        record.setRelatedId(message.getRelatedId() != null ? String.valueOf(message.getRelatedId()) : null);
        Integer seq = message.getSequence();
        record.setSequence(seq != null ? seq.intValue() : -1);
        record.setBeginDate(message.getBeginDate());
        record.setEndDate(message.getEndDate());
        record.setReceiverGroupId(message.getReceiverGroupId());

        record.setFilterName(message.getFilterName());
        record.setLink(message.getLink());
        // cardType, action and isInterface are read straight from public fields of Message.
        record.setCardType(message.cardType);
        record.setAction(message.action);
        record.setInterface(message.isInterface);
    }

    private void fillRecordFromMessageDefault(Context context, Message message, ContentQueries.WaitMessageStatusUpdater record) {
        // Starts from the full message fill with index true, then overrides the two columns the
        // notices list reads.
        fillRecordFromMessage(context, message, record, true);
        // a notice's kind (msgType: a to-do 27, a system notice 9000) is the mType its list reads
        record.setSubType(message.getMsgType());
        // its status ("4": done, as the notices list hands it) is the status column the list reads
        if (message.getState() == null && message.getStatus() != null && message.getStatus().matches("-?\\d+")) {
            // The numeric status text replaces state only when the server sent no state. Example:
            // state null and status "4" give state 4, while status "d" does not match and state
            // keeps the -1 set above.
            record.setState(Integer.parseInt(message.getStatus()));
        }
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
        // Nothing is written when type is empty.
        if (StringUtils.isEmpty(type)) {
            return;
        }

        // Any previous draft at this path is deleted before the new one is written.
        File draftFile = draftFile(context, category, type, user);
        //noinspection ResultOfMethodCallIgnored
        draftFile.delete();

        FileWriter out = null;
        BufferedWriter writer = null;
        try {
            out = new FileWriter(draftFile, false);
            writer = new BufferedWriter(out);
            Gson gson = GsonUtil.getGson();
            // The whole Message is written as JSON with the shared Gson, in the platform default
            // charset that FileWriter uses; restoreDraft reads it back with the same default
            // charset.
            gson.toJson(msg, writer);
            writer.flush();
        } catch (Exception e) {
            // Write errors are only logged; the caller gets no result.
            FileLogger.errorWithThrowable("MessageManager", "saveMessageToDraft error", e);
        } finally {
            // Closing the BufferedWriter also closes the FileWriter under it.
            FileUtil.closeQuietly(writer);
        }
    }

    public static void fillRecordFromReply(Context context, Reply reply,
                                           ContentQueries.ReplyRecord record, boolean index) {
        // The server reply id goes into the reply-id column; the reply-to id and root id are
        // stored as text or null.
        record.setReplyId(String.valueOf(reply.getId()));

        Long replyId = reply.getReplyToId();
        if (replyId != null) {
            record.setReplyToId(String.valueOf(replyId));
        } else {
            record.setReplyToId(null);
        }
        record.setContent(reply.getContent());

        // index true copies sender id, name and avatar for new rows; index false sets them to null
        // on the record for updates.
        if (index) {
            Long from = reply.getFromUserId();
            if (from != null) {
                record.setFromUserId(String.valueOf(from));
            } else {
                record.setFromUserId((String) null);
            }
            record.setFromUserName(reply.getFromUserName());
            record.setFromAvatar(reply.getFromUserAvatar());
        } else {
            record.setFromUserId((String) null);
            record.setFromUserName(null);
            record.setFromAvatar((String) null);
        }

        record.setTuName(reply.getToUserName());
        record.setType(reply.getType());

        record.setStatus(reply.getStatus());
        // Local state gets -888 here; saveReplies then sets -11 or -15 for rows it inserts or
        // matches by refId.
        record.setLocalState(-888);

        Date date = null;
        String ctime = reply.getCreateTime();
        if (ctime != null) {
            date = TimeFormatUtil.parseGmtTime(context, ctime);
        }
        // Times are parsed into epoch milliseconds, with -888 when missing or unparsable.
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

        // Deletes every synced message of one group for one user, along with the member, reply,
        // praise, time and position rows of those messages. Every delete goes in one batch through
        // the provider.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        String msgId = "msgId";
        // Rows with local state -12 or -14 are excluded, so messages still held only on this
        // device survive the wipe.
        String allSelection = "gNo=?  AND " + "userId=? AND " + "ls NOT IN ( "
                + "-14,"
                + "-12,"
                + "-14 ) ";
        // Sub-select that lists the group's synced message ids from the group's table, for example
        // "Message45" for group "12345". The child deletes use it with "IN".
        StringBuilder max = new StringBuilder();
        max.append(" SELECT msgId");
        max.append(" FROM ").append(shortMessageTitle(groupId));
        max.append(" WHERE ");
        max.append(allSelection);

        StringBuilder sbSelection = new StringBuilder();
        // The database is opened directly only to check that the group's table exists. If it does
        // not, the method returns without deleting anything.
        SQLiteDatabase db = MainDatabaseHelper.getInstance(context).getWritableDatabase();
        if (db == null) {
            return;
        }
        boolean exist = DBUtil.tableExists(db, shortMessageTitle(groupId));
        if (exist) {//判断分表是否存在

            ContentProviderOperation.Builder op;

            sbSelection.append("msgId IN (").append(max.toString() + " ) AND ").append("userId=? ");
            // getMessageListUri ignores the group and returns MmUris.mmUri. The three arguments
            // fill the sub-select's gNo and userId and then the outer userId.
            op = ContentProviderOperation.newDelete(getMessageListUri(groupId)).
                    withSelection(sbSelection.toString(), new String[]{groupId, userId, userId});
            operationList.add(op.build());

            String t1 = max + " ) AND ";
            // getContactUri returns RUris.rUri; replies are matched by their message id column
            // mId.
            op = ContentProviderOperation.newDelete(getContactUri(groupId)).withSelection("mId IN ( " + t1 + "userId =? ", new String[]{groupId, userId, userId});
            operationList.add(op.build());
            String t2 = max + " ) AND ";
            // getMessageUri returns MmUris.prUri, the praise member table.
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

            // The message rows themselves go last, after every delete that finds its ids through
            // the sub-select.
            op = ContentProviderOperation.newDelete(buildMessageUri(groupId)).
                    withSelection(maxSelection, args);
            operationList.add(op.build());

            ContentResolver resolver = context.getContentResolver();
            try {
                ContentProviderResult[] result = resolver.applyBatch("cn.soldalix.classtree", operationList);
                String message;
                // The outcome is only logged; the method returns nothing either way.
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
        // Handles the single position attached to a message. values must be non-null, since it is
        // cleared before use; both callers in saveMessages pass one already created.
        Position position = message.getPosition();
        if (position == null) {
            return;
        }
        String status = position.getStatus();
        String pId = String.valueOf(position.getId());

        ContentProviderOperation.Builder op;
        // Status "d" deletes the row by position id.
        if ("d".equals(status)) {
            op = ContentProviderOperation.newDelete(ClassTreeContract.MpUris.contentUri).
                    withSelection("pId=? AND userId=?", new String[]{pId, userId});
        } else {
            String msgId = message.getRefId();
            ContentQueries.LocationPoint record = new ContentQueries.LocationPoint();
            record.setUserId(userId);

            fillRecordFromPosition(context, record, position);
            values.clear();
            record.fillValues(values);

            // Both lookups run now, outside the batch. The row is updated by the message's refId
            // if one exists, else by position id if that exists, and otherwise inserted.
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
        // Nothing is done for a null or empty list.
        if (list == null || list.isEmpty()) {
            return;
        }

        // Distinct question ids are collected so the stored ones are found with one query.
        ArrayList<String> qIdList = new ArrayList<>();
        // 过滤qId
        for (Question praxis : list) {
            String qId = String.valueOf(praxis.getId());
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
        // One record is reused; the class id and the schoolId argument go into the cId and cName
        // columns of every row.
        ContentQueries.QuestionRecord record = new ContentQueries.QuestionRecord();
        record.setUserId(userId);
        record.setCId(classId);
        record.setCName(schoolId);

        for (Question praxis : list) {
            String qId = String.valueOf(praxis.getId());
            ContentProviderOperation.Builder op;
            // Status "d" deletes the question row; stored ids are updated and new ones inserted.
            if ("d".equals(praxis.getStatus())) {
                op = ContentProviderOperation.newDelete(ClassTreeContract.PraUris.contentUri)
                        .withSelection("userId=? AND qId=?", new String[]{userId, qId});
            } else {
                fillPraxisRecord(record, praxis);
                values.clear();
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

        // With no operations nothing is applied.
        if (operations.isEmpty()) {
            return;
        }

        try {
            SystemClock.uptimeMillis();
            ContentProviderResult[] results = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // Success needs one result per operation and isBatchSuccessful; otherwise the failure
            // is only logged.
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
        // Copies status, title, content, answer, type and id onto the question record; user and
        // class columns are set by the caller.
        record.setStatus(data.getStatus());
        record.setTitle(data.getTitle());
        record.setContent(data.getContent());
        record.setAnswer(data.getAnswer());
        record.setType(data.getType());
        record.setQuestionId(String.valueOf(data.getId()));
    }

    private void putMessageStatus(Message message, Map<String, String> filterData, String type) {
        // && binds tighter than ||. Type "108501" always adds the status, while "106501" adds it
        // only when type is non-empty. Example: "108501" with "" puts status ""; "106501" with ""
        // puts nothing.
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

        // Soft delete: the row's status becomes "d" and nothing is removed. A null uri uses the
        // group's message uri.
        if (uri == null) {
            uri = buildMessageUri(groupNumber);
        }
        ContentValues values = new ContentValues(1);
        values.put("status", "d");
        ContentResolver resolver = context.getContentResolver();
        // The update matches the row by server msgId and user.
        int ret = resolver.update(uri, values, "msgId=? AND userId=?", new String[]{msgId, userId});
        if (ret > 0) {
            // Only when a row changed, a stub Message with the group and msgId as parent and
            // original id is handed to SysMessageManager2.saveNotifyMessages. msgId must be
            // decimal digits, since Long.parseLong throws NumberFormatException otherwise.
            Message message = new Message();
            message.setGroupId(groupNumber);
            message.setParentId(Long.parseLong(msgId));
            message.setOriginalIdAlias(Long.parseLong(msgId));
            ArrayList<Message> batch = new ArrayList<Message>();
            batch.add(message);
            SysMessageManager2.getInstance(context).saveNotifyMessages(batch, userId);
            // Observers of the message's single uri are told to reload.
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
        // Same flow as markMessageDeleted, but the status column gets the given type instead of
        // "d".
        if (uri == null) {
            uri = buildMessageUri(groupId);
        }
        ContentValues values = new ContentValues(1);
        values.put("status", type);
        ContentResolver resolver = context.getContentResolver();
        int ret = resolver.update(uri, values, "msgId=? AND userId=?", new String[]{msgId, userId});
        // Only when a row changed, the notify stub is saved and the single uri notified; msgId
        // must be decimal digits for parseLong.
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
        // Two deletes in one batch: notify list rows whose e1 column is the message id, then group
        // notification rows whose smId or pMsgId is the message id.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        ContentProviderOperation.Builder op;
        op = ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri).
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
            // true needs a good batch and at least one deleted notify list row. The count from the
            // second delete does not affect the result.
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

    /**
     * Request data for 1037 and 1041. onResponse reads title as the group for uris and
     * notifications, fileName as the user id of the rows, and count as the mode: 1 or 4 skip the
     * second table update.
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

        /**
         * summary is not kept.
         */
        public void setSummary(String summary) {
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setTitle(String title) {
            this.groupId = title;
        }

        public String getTitle() {
            return groupId;
        }

        public Uri getUri() {
            return uri;
        }

        public void setFileName(String filename) {
            this.msgId = filename;
        }

        public String getFileName() {
            return msgId;
        }

        /**
         * tags are not kept.
         */
        public void setTags(String[] tags) {
        }
    }

    /**
     * 可变的数据
     */
    public class MutableFlag {
        /**
         * Returned by saveMessages; false only when applyBatch threw, since a batch reported as
         * failed is logged but leaves the flag true.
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
    private static File draftFile(Context context, String categoryId, String userId, String type) {
        // Path under the app files dir: categoryId "c1", userId "u2" and type "t3" give
        // MsgDraft/t3/d_c1_u2. The parent folder is created when missing.
        File file = new File(context.getFilesDir(), String.format("MsgDraft/%s/d_%s_%s", type, categoryId, userId));
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return file;
    }
	public static String classInitInfoKey(Context context, String groupNumber) {
        // Group "88" gives "vc_class_init_info_msg_88"; the context is not used. onResponse 1066
        // caches under this name.
        return String.format("vc_class_init_info_msg_%s", groupNumber);
    }

    public static String shortMessageTitle(String categoryId) {
        // The id is trimmed and only its last two characters kept. "12345" gives "Message45", " 7
        // " gives "Message7", and null or blank gives null.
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

    public static void sendRefreshBroadcast(Context context, String type) {
        // Sent through LocalBroadcastManager, so only receivers in this process get it; the type
        // goes in the "group_number" extra.
        Intent intent = new Intent("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
        intent.putExtra("group_number", type);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static String messageListFileName(Context context, String type, String userId) {
        // The first argument goes first: ("a","b") gives "message_list_file_a_b". onResponse mode
        // 7 calls it as (userId, type).
        return String.format("message_list_file_%s_%s", type, userId);
    }

    private List<Message> unwrapMessages(List<Message> messages) {
        List<Message> list = CollectionFactory.newList();
        // The output keeps the input order and has one entry per input message.
        if (Utility.isNotEmpty(messages)) {
            for (Message message : messages) {
                String type = message.getType();
                List<Message> children = message.getChildren();
                // For messages not of type "1043", a first child whose isInterface is 1 replaces
                // its parent in the output; any other message passes through unchanged.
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
        // A random version 4 UUID as a 36-character string, used as refId and clientId for rows
        // created before the server assigns ids.
        return UUID.randomUUID().toString();
    }

    private boolean saveMsgMembers(List<PraiseInfo> members, Message m, Uri contentUri,
                                   ArrayList<ContentProviderOperation> operations,
                                   String userId, boolean batch, boolean includeMember, boolean containId) {
        // Empty user or member list returns true at once without adding or applying anything.
        if (StringUtil.isEmpty(userId)) {
            return true;
        }
        if (members == null || members.isEmpty()) {
            return true;
        }
        Uri uri = contentUri == null ? ClassTreeContract.MmUris.mmUri : contentUri;
        Context context = getContext();

        // Stored member ids decide update versus insert, found with one query over the distinct
        // ids of live members.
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
            // The row's message id comes from m when given; otherwise each member's own msgId is
            // used, as in the praise answer for request 1028.
            String sMsgId = String.valueOf(m != null ? m.getId() : member.getMsgId());
            String sId = String.valueOf(mId);
            if ("d".equals(member.getStatus())) {
                // A deleted member removes its row and leaves the known list. When includeMember
                // is false the argument array carries "d'n" as an extra element.
                String[] args = includeMember ? new String[]{sMsgId, sId, userId}
                        : new String[]{sMsgId, sId, userId, "d'n"};
                operations.add(ContentProviderOperation.newDelete(uri).
                        withSelection("msgId=? AND mId=? AND userId=?", args).build());
                if (oldIds != null) {
                    oldIds.remove(sId);
                }
                continue;
            }

            boolean replaceMember = oldIds != null && oldIds.contains(sId);
            // A fresh MessageMember is built for each member and filled with fillMessageFields.
            ContentQueries.MessageMember mMember = new ContentQueries.MessageMember();
            mMember.setUserId(userId);

            fillMessageFields(context, mMember, member);

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            // When includeMember is false the "d'n" key is written with the row values.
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
                // When containId is set and the member is the current user, the "-1" placeholder
                // that togglePraise inserts for this message is deleted first. The server's row
                // then replaces it instead of sitting beside it.
                if (containId && userId.equals(mMember.getMuId())) {
                    operations.add(ContentProviderOperation.newDelete(uri).
                            withSelection("mId=? AND msgId=? AND userId=?",
                                    new String[]{"-1", mMember.getMsgId(), userId}).build());
                }
                operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                // The inserted id joins the known list so a repeat in the same list becomes an
                // update.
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

        // With batch false the operations stay in the caller's list for the caller to apply.
        if (!batch) {
            return true;
        }

        try {
            ContentProviderResult[] results =
                    getContext().getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // A batch reported as failed is only logged and true is returned; false comes only
            // when applyBatch throws.
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("MessageManager", "saveMsgMember failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "saveMsgMember error", e);
            return false;
        } finally {
            operations.clear();
        }

        return true;

    }

    private void savePositions(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                               List<Position> pts, Message message, ContentQueries.ContentRecord record,
                               String userId, boolean isRetry, ContentValues values) {
        // A null uri falls back to the position table.
        final Uri contentUri = uri == null ? ClassTreeContract.MpUris.contentUri : uri;
        String id;
        String msgId;
        // In retry mode every position of the message, found by its refId, is deleted first so
        // only the current list remains.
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

        // Stored position ids decide update versus insert, found in one query.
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
            // Status "d" deletes the row by position id.
            if ("d".equals(pt.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(contentUri).
                        withSelection("pId=? AND userId=?", new String[]{id, userId}).build());
                continue;
            }
            // The record's msgId wins. Otherwise the position's own msgId is used, and a position
            // with neither is skipped with a warning.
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
            // Stored ids are updated by position id; new ones are inserted with status "1" when
            // none came, and then join the known list.
            if (fillId) {
                lP.fillValues(contentValues);
                operations.add(ContentProviderOperation.newUpdate(contentUri).
                        withValues(contentValues).
                        withSelection("pId=? AND userId=?", new String[]{id, userId}).build());
            } else {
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

    private void saveMsgTimes(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                              List<MsgTime> times, Message message, ContentQueries.ContentRecord record,
                              String userId, boolean isRetry, ContentValues values) {
        // A null uri falls back to the time table.
        final Uri contentUri = uri == null ? ClassTreeContract.MtiUris.contentUri : uri;
        String id;
        String msgId;
        // In retry mode every time row of the message, found by its refId, is deleted first.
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

        // Stored time ids decide update versus insert, found in one query.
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
            // Status "d" deletes the row by time id.
            if ("d".equals(time.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(contentUri).
                        withSelection("timeId=? AND userId=?", new String[]{id, userId}).build());
                continue;
            }
            // The record's msgId wins. Otherwise the entry's own msgId is used, and an entry with
            // neither is skipped with a warning.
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
            // Stored ids are updated by time id; new ones are inserted with status "1" when none
            // came, and then join the known list.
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

    public static boolean isRetryable(String code) {
        // Codes "1017", "1066", "1107" and "10029" give false; every other code, including null,
        // gives true.
        return !isSpecialNotifyType(code) && !"1107".equals(code) && !"10029".equals(code);
    }

    /**
     * Variant of deleteAllMessages whose sub-select filters by user only, not by group. Its
     * selection arguments are the user id twice: once for the sub-select and once for the outer
     * check.
     */
    public static void deleteAllMessages2(Context context, String groupNumber, String userId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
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
        // Nothing is deleted when the group's table is missing or the database is null.
        if (!DBUtil.tableExists(db, shortMessageTitle(groupNumber))) {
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


        // The group number is normalized through Long, so "007" becomes "7". A non-numeric value
        // throws NumberFormatException before any delete is applied.
        uri = buildMessageUri(String.valueOf(Long.valueOf(groupNumber)));
        selection = new StringBuilder();
        selection.append("userId =? ");
        args = new String[]{userId};
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection.toString(), args).build());

        try {
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // The outcome is only logged; the method returns nothing.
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
        // Soft-deletes a reply: the row with rId equal to categoryId and mId equal to originalId
        // gets status "d". A null uri uses RUris.rUri.
        Uri deleteUri = uri == null ? ClassTreeContract.RUris.rUri : uri;
        ContentValues values = new ContentValues(1);
        values.put("status", "d");
        ContentResolver contentResolver = context.getContentResolver();
        String[] args = new String[]{categoryId, originalId, userId};
        int count = contentResolver.update(deleteUri, values, "rId=? AND mId=? AND userId=?", args);
        // Only when a row changed, a notify stub is saved with originalId as parent and categoryId
        // as original id. Both must be decimal digits for parseLong, and observers of the parent
        // message's single uri are then notified.
        if (count > 0) {
            Message message = new Message();
            message.setGroupId(groupNumber);
            message.setParentId(Long.parseLong(originalId));
            message.setOriginalIdAlias(Long.parseLong(categoryId));
            ArrayList<Message> list = new ArrayList<Message>();
            list.add(message);
            SysMessageManager2.getInstance(context).saveNotifyMessages(list, userId);
            if (!StringUtil.isEmpty(groupNumber) && !StringUtil.isEmpty(originalId)) {
                notifyUriChanged(context, buildSingleUri(groupNumber, originalId));
            }
            return true;
        }
        return false;
    }


    public static void deleteDraft(Context context, String categoryId, String userId, String type) {
        // Nothing is deleted when userId is empty; otherwise the file at the path draftFile builds
        // is removed, if present.
        if (StringUtil.isEmpty(userId)) {
            return;
        }
        File file = draftFile(context, categoryId, userId, type);
        file.delete();
    }

    public static Uri getGroupMessageUri(String wId) {
        // Like buildMessageUri but with no null check on the id.
        return Uri.withAppendedPath(ClassTreeContract.MUris.mGnoUri, wId);
    }

    /**
     * The cache file of a class message's (msgId) cards: onResponse saves them there when they
     * are queried in list mode 6, and the class session reads them back.
     */
    public static String getUuid(Context context, String msgId) {
        return getChildMessageKey(context, msgId);
    }

    /**
     * The source type of a message published from the app's own publish screens ("2" and "3" are
     * set by the scan and CRM screens).
     */
    public static String getSourceType() {
        return "1";
    }

    public static Message restoreDraft(Context context, String categoryId, String userId, String type) {
        // null is returned when userId is empty, the file is missing, not a plain file,
        // unreadable, or not valid JSON for Message.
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
            // The reader uses the platform default charset, the same one saveMessageToDraft writes
            // with.
            JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(stream)));
            return (Message) GsonUtil.getGson().fromJson(reader, Message.class);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "restoreMessageFromDraft error", e);
        } finally {
            // Closing the FileInputStream releases the file; the reader wrappers hold no other
            // resource.
            FileUtil.closeQuietly(stream);
        }
        return null;
    }

    /**
     * The application context of the context passed on each call replaces appContext, even when
     * the instance already exists.
     * createMessageServer runs only on the call that finds instance null at the outer check, and
     * its result is discarded.
     */
    public static MessageManager getInstance(Context context) {
        // The check of instance happens twice, outside and inside the class lock, so concurrent
        // first calls create only one object.
        appContext = context.getApplicationContext();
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

    public static MessageServer createMessageServer() {
        // A new server proxy is built on every call from the current base url and from headers
        // made with appContext. A request therefore picks up base url and header changes made
        // before it.
        return engineProxy.createHttpServer(ApiUrls.getBaseUrl(), MGApp.buildCommonHeaders(appContext), MessageServer.class);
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
        // Saves replies incrementally into the default reply table. containId is passed as
        // saveOnlyMedia, so true leaves out the "d'n" marker and false adds it.
        if (replies != null && !replies.isEmpty()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            saveReplies(context, uri, operations, replies, userId, null, null, false, containId, null, new ArrayList<String>());
            // No operation means nothing to save, and false is returned.
            if (operations.isEmpty()) {
                return false;
            }
            try {
                ContentProviderResult[] results =
                        context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
                // A batch reported as failed is only logged; true is still returned, and false
                // comes from an exception or from an empty operation list.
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

    /**
     * Request data for replies; onResponse 1029 and 1033 read comment as the user id that owns the
     * rows and reply for its parent, group and refId.
     */
    public static class ReplyInfo {
        private Reply reply;
        private String comment;
        private Uri uri;
        private String userId;

        public Reply getReply() {
            return reply;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setReply(Reply reply) {
            this.reply = reply;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public Uri getUri() {
            return uri;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * Plain holder of group number, user id, message id and uri; setIndex does not keep its value.
     */
    public class ItemDetail {
        private String groupNo;
        private String userId;
        private String msgId;
        private Uri uri;

        public String getGroupNo() {
            return groupNo;
        }

        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setIndex(int index) {
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }
    }

    public static String buildMemberTag(String userId) {
        // Only the last character of the trimmed id is kept: "12345" gives "MsgMember5". Null or
        // blank gives null.
        if (userId != null) {
            userId = userId.trim();
            if (userId.length() >= 1) {
                userId = userId.substring(userId.length() - 1);
                return String.format("%1$s%2$s", "MsgMember", userId);
            }
        }
        return null;
    }

    public static String buildNotifyTag(String userId) {
        // The last two characters of the trimmed id are kept: "12345" gives "Notify45", "7" gives
        // "Notify7", and null or blank gives null.
        if (userId != null) {
            userId = userId.trim();
            if (userId.length() >= 1) {
                if (userId.length() < 2) {
                    return String.format("%1$s%2$s", "Notify", userId);
                }
                userId = userId.substring(userId.length() - 2);
                return String.format("%1$s%2$s", "Notify", userId);
            }
        }
        return null;
    }

    public ContentQueries.ContentRecord saveMessage(Message from, String groupId) {
        // A message composed on the device without a refId gets a UUID, written back into the
        // Message so the later send carries the same id.
        String refId = from.getRefId();
        if (refId == null) {
            refId = randomId();
            from.setRefId(refId);
        }

        // The message row and all its child rows go in one batch, so they are applied in a single
        // provider call.
        ArrayList<ContentProviderOperation> array = new ArrayList<ContentProviderOperation>();
        ContentQueries.ContentRecord record = new ContentQueries.ContentRecord();

        record.setRefId(refId);
        // The refId also serves as msgId until the server assigns a real id; every child row below
        // is keyed by it.
        record.setMsgId(refId);

        record.setType(from.getType());
        // The groupId argument fills the userId column here and in every child row below.
        record.setUserId(groupId);

        record.setContent(from.getContent());

        record.setTitle(from.getTitle());

        Long fromUserId = from.getFromUserId();

        if (fromUserId != null) {
            record.setFromUserId(String.valueOf(fromUserId));
        }

        Long parentId = from.getParentId();
        if (parentId != null) {
            record.setParentId(String.valueOf(parentId));
        }

        record.setFromUserName(from.getFromUserName());
        record.setFromUserAvatar(from.getFromUserAvatar());

        record.setFromClientId(from.getFromClientId());

        record.setGroupIdAlias(from.getGroupIdAlias());

        // Status -12 is the value deleteAllMessages excludes from its wipe, so the unsent message
        // survives a refresh of the group.
        record.setStatus(-12);
        record.setRefIdAlias(from.getRefId());
        record.setCTime(System.currentTimeMillis());
        record.setSyncState("1");

        record.setExtensionType(from.getExtensionType());
        record.setExtension(from.getExtension());
        record.setIsPrivate(from.getIsPrivate());
        record.setMsgJson(from.getMsgJson());
        record.setMsgType(from.getMsgType());
        record.setRecommend(from.getRecommend());

        record.setClientId(from.getClientId() == null ? null : String.valueOf(from.getClientId()));
        if (from.getRemark() != null) {
            record.setRemark(from.getRemark());
        }
        if (from.getMainDisplay() != null) {
            record.setMainDisplay(from.getMainDisplay());
        }
        if (from.getParentType() != null) {
            record.setParentType(from.getParentType());
        }
        if (from.getIsComment() != null) {
            record.setIsComment(from.getIsComment());
        }

        // Missing read state gets -1, and missing share, read and collect counts get -888.
        Integer readed = from.getReaded();
        if (readed != null) {
            record.setReaded(readed);
        } else {
            record.setReaded(-1);
        }
        if (from.getShareCount() != null) {
            record.setShareCount(from.getShareCount());
        } else {
            record.setShareCount(-888);
        }

        if (from.getReadCount() != null) {
            record.setReadCount(from.getReadCount());
        } else {
            record.setReadCount(-888);
        }

        if (from.getCollectCount() != null) {
            record.setCollectCount(from.getCollectCount());
        } else {
            record.setCollectCount(-888);
        }
        if (from.getScore() != null) {
            record.setScore(String.valueOf(from.getScore()));
        }
        record.setGroupName(from.getGroupName());
        if (from.getCategoryId() != null) {
            record.setCategoryId(String.valueOf(from.getCategoryId()));
        }
        record.setCategoryName(from.getCategoryName());
        record.setGroupName(from.getGroupName());
        List<String> notifyList = from.getNotify();
        // Notify and tag lists are stored as JSON array strings, and only when non-empty.
        if (notifyList != null && !notifyList.isEmpty()) {
            record.setNotify(GsonUtil.getGson().toJson(notifyList));
        }
        List<String> taggingList = from.getTagging();
        if (taggingList != null && !taggingList.isEmpty()) {
            record.setTagging(GsonUtil.getGson().toJson(taggingList));
        }

        ContentValues values = new ContentValues();
        record.fillValues(values);
        // The row goes into the message uri of the message's group alias.
        array.add(ContentProviderOperation.newInsert(buildMessageUri(from.getGroupIdAlias()))
                .withValues(values).build());

        //创建消息时设置的Position相关数据
        List<Position> positions = from.getPositions();
        if (positions != null && !positions.isEmpty()) {
            ContentQueries.LocationPoint point = new ContentQueries.LocationPoint();
            // Every position row gets the message's creation time formatted as text, since the
            // location table stores it that way.
            String createTime = TimeFormatUtil.formatDateTimeMinuteDate(getContext(), new Date(record.getCTime()));
            for (Position pos : positions) {
                // One LocationPoint is reused; each position gets status "1", and values are
                // cleared before each fill.
                point.setMsgId(record.getMsgId());
                point.setUserId(groupId);
                point.setName(pos.getName());
                point.setStatus("1");
                point.setLat(pos.getLatitude());
                point.setLon(pos.getLongitude());
                point.setPType(pos.getType());
                point.setCTime(createTime);
                point.setRange(pos.getRange());
                values.clear();
                point.fillValues(values);
                array.add(ContentProviderOperation.newInsert(ClassTreeContract.MpUris.contentUri)
                        .withValues(values).build());
            }
        }

        //创建消息时设置的Media相关数据
        List<Media> medias = from.getMedias();
        if (medias != null && !medias.isEmpty()) {
            ContentQueries.Attachment attachment = new ContentQueries.Attachment();
            attachment.setUserId(groupId);
            // One Attachment is reused; the media's fileId goes in as the local uri, and the
            // duration is written into the download-rate column, or -888 when there is none.
            for (Media media : medias) {
                attachment.setMsgId(record.getMsgId());
                attachment.setType(media.getType());
                attachment.setLocalUri(media.getFileId());
                attachment.setLocalStatus(-1);
                attachment.setSize(media.getSize());
                attachment.setName(media.getFileName());
                attachment.setExtra(media.getExtension());
                attachment.setExtraType(media.getExtensionType());
                attachment.setRemark(media.getRemark());
                Long duration = media.getDuration();
                attachment.setDownloadRate(duration != null ? duration : -888L);
                String status = media.getStatus();
                // A media without status is stored with status "1"; a given status is kept.
                attachment.setStatus(status == null ? "1" : status);
                values.clear();
                attachment.fillValues(values);
                array.add(ContentProviderOperation.newInsert(ClassTreeContract.AttaUris.attaUri)
                        .withValues(values).build());
            }
        }

        //创建消息时设置的成员数据
        List<PraiseInfo> praises = from.getPraises();
        if (praises != null && !praises.isEmpty()) {
            ContentQueries.MessageMember member = new ContentQueries.MessageMember();
            member.setUserId(groupId);
            for (PraiseInfo userInfo : praises) {
                // The praise's user id fills both muId and mId, since no server member id exists
                // yet.
                member.setMsgId(record.getMsgId());
                member.setMuId(String.valueOf(userInfo.getUserId()));
                member.setName(userInfo.getName());
                member.setStatus(userInfo.getStatus());
                member.setMId(String.valueOf(userInfo.getUserId()));
                member.setAvatar(userInfo.getAvatar());
                member.setType(userInfo.getType());
                member.setUType(userInfo.getUserType());
                member.setGroupNo(userInfo.getGroupId());
                member.extra = userInfo.getExtension();
                if (userInfo.getValue() != null) {
                    member.setValue(String.valueOf(userInfo.getValue()));
                }
                values.clear();
                member.fillValues(values);

                // getMessageListUri ignores its argument and returns MmUris.mmUri.
                array.add(ContentProviderOperation.newInsert(getMessageListUri(record.getGroupId()))
                        .withValues(values).build());
            }
        }

        //创建消息时设置的时间数据
        List<MsgTime> morningCheckTimes = from.getTimes();
        if (morningCheckTimes != null && !morningCheckTimes.isEmpty()) {
            ContentQueries.TimeEntry entry = new ContentQueries.TimeEntry();
            entry.setUserId(groupId);
            for (MsgTime msgTime : morningCheckTimes) {
                // Every time row gets the message id as its time id as well as its msgId, and the
                // message's creation time.
                entry.setTimeId(record.getMsgId());
                entry.setMsgId(record.getMsgId());
                entry.setType(msgTime.getType());
                entry.setCreateTime(record.getCTime());
                String time = msgTime.getSetTime();
                if (!StringUtils.isEmpty(time)) {
                    entry.setTime(time);
                    // The timestamp is set only when the text parses. The entry object is reused,
                    // so its other fields carry over unless set here.
                    Date date = TimeFormatUtil.parseGmtTime(getContext(), time);

                    if (date != null) {
                        entry.setTimestamp(date.getTime());
                    }
                }
                entry.setStatus("1");
                values.clear();
                entry.fillValues(values);
                array.add(ContentProviderOperation.newInsert(ClassTreeContract.MtiUris.contentUri)
                        .withValues(values).build());
            }
        }

        //创建消息时设置的地址数据
        List<AddressData> address = from.getAddressDates();
        if (address != null && !address.isEmpty()) {
            ContentQueries.RecipientRecord record1 = new ContentQueries.RecipientRecord();
            // Each address row uses the message id for mId, rId and aId, since no server ids exist
            // yet.
            for (AddressData data : address) {
                record1.setMId(record.getMsgId());
                record1.setRId(record.getMsgId());
                record1.setAId(record.getMsgId());
                record1.setAddress(data.getAddress());
                record1.setSt(data.getStartTime());
                record1.setEt(data.getEndTime());
                record1.setUserId(groupId);
                values.clear();
                record1.fillValues(values);
                array.add(ContentProviderOperation.newInsert(ClassTreeContract.AdUris.contentUri)
                        .withValues(values).build());
            }
        }

        try {
            ContentProviderResult[] results = getContext().getContentResolver().
                    applyBatch("cn.soldalix.classtree", array);
            // Success needs one result per operation and isBatchSuccessful; otherwise null is
            // returned. An exception is logged and also gives null.
            if (results == null || results.length != array.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("MessageManager", "saveLocalMessage failed.");
                return null;
            }
            return record;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "saveLocalMessage error", e);
        } finally {
            array.clear();
        }
        return null;
    }

    public synchronized FlagHolder togglePraise(String msgId, String groupId, String userId, int index, Uri uri,
            Response.ResponseListener listener) {
        // Synchronized entry point with request id 1028, the id whose answer onResponse saves as
        // praise members.
        return togglePraise(msgId, groupId, userId, index, uri, listener, 1028);
    }

    // 先在本地切换点赞状态，再把请求发给服务器
    public FlagHolder togglePraise(String msgId, String groupId, String userId, int index, Uri uri,
            Response.ResponseListener listener, int requestId) {
        FlagHolder result;
        // Locks the same monitor as the synchronized overload, so a nested call re-enters it
        // without blocking.
        synchronized (this) {
            Context context = getContext();
            Uri praiseUri = getMessageUri(groupId);
            // Finds the current user's member row for this message in the praise table,
            // MmUris.prUri; praiseState 1 means the user has praised it.
            ContentQueries.MessageMember member = ContentQueries.MessageMember.query(context, praiseUri, userId, msgId, userId);
            boolean praised = member != null && 1 == member.getPraiseState();
            ContentResolver cr = context.getContentResolver();
            String clientId = randomId();
            // Without a row, a placeholder with mId "-1" and a fresh clientId is inserted as
            // praised. saveMsgMembers with containId later deletes it when the server's row for
            // this user arrives.
            if (member == null) {
                ContentQueries.MessageMember newMember = new ContentQueries.MessageMember();
                newMember.setMsgId(msgId);
                newMember.setMId("-1");
                newMember.setClientId(clientId);
                newMember.setMuId(userId);
                // Name and avatar come from the latest group member record of the user, when one
                // exists.
                ContentQueries.GroupMember memberRecord = ContentQueries.GroupMember.findLatestMember(context, groupId, userId, userId);
                if (memberRecord != null) {
                    newMember.setName(memberRecord.getName());
                    newMember.setAvatar(memberRecord.getAvatar());
                }
                newMember.setPraiseState(1);
                newMember.setGroupId(userId);
                newMember.setStatus("1");
                ContentValues values = new ContentValues();
                newMember.fillValues(values);
                cr.insert(praiseUri, values);
            } else {
                // With an existing row, only the "pr" column is flipped: 1 becomes 0 and 0 becomes
                // 1.
                String[] selectionArgs = {msgId, userId, userId};
                ContentValues values = new ContentValues(1);
                values.put("pr", praised ? Integer.valueOf(0) : Integer.valueOf(1));
                cr.update(praiseUri, values, "msgId=? AND muId=? AND userId=?", selectionArgs);
            }
            Request request = new Request();
            request.setRequestId(requestId);
            // Travels with the request as its data, carrying the group, message, user and target
            // uri; the 1028 answer reads it back as a PraiseRequest.
            PraiseRequest detail = new PraiseRequest();
            detail.setGroupId(groupId);
            detail.setMsgId(msgId);
            detail.setUserId(userId);
            detail.setType(index);
            detail.setUri(uri);
            request.setData(detail);
            PraiseInfo praise = new PraiseInfo();
            praise.setMsgId(Long.valueOf(Long.parseLong(msgId)));
            praise.setGroupId(groupId);
            // A member with a server id is sent by id. Otherwise the clientId and user id are
            // sent, using the member's stored clientId when it has one, so repeated taps before
            // the answer refer to the same pending praise. msgId and userId must be decimal digits
            // for parseLong.
            if (member != null && !"-1".equals(member.getMId())) {
                praise.setId(Long.valueOf(Long.parseLong(member.getMId())));
            } else {
                praise.setClientId(member != null && !StringUtils.isEmpty(member.getClientId()) ? member.getClientId() : clientId);
                praise.setUserId(Long.valueOf(Long.parseLong(userId)));
            }
            String status;
            // Removing a praise sends praised 0 with status "d"; adding sends praised 1 with
            // status "1".
            if (praised) {
                praise.setPraised(Integer.valueOf(0));
                status = "d";
            } else {
                praise.setPraised(Integer.valueOf(1));
                status = "1";
            }
            praise.setStatus(status);
            // The transport class with the same simple name as the inner PraiseRequest, so it is
            // written fully qualified; it is the body sent to the server.
            cn.soldalix.groups.logic.transport.data.PraiseRequest praiseRequest = new cn.soldalix.groups.logic.transport.data.PraiseRequest();
            praiseRequest.setPraise(praise);
            // this is passed as internal listener, so onResponse 1028 stores the server's praise
            // rows before the caller's listener is called.
            engineProxy.enqueue(createMessageServer().like(praiseRequest), getContext(), request, this, listener);
            // Observers reload at once, so the local toggle shows before the server answers.
            notifyUriChanged(getContext(), buildSingleUri(groupId, msgId));
            result = new FlagHolder(!praised);
        }
        return result;
    }

    public static boolean markLevelOneNotifyRead(Context context, String groupId, String userId) {
        // Marks level-one notifications of a group as read, in two updates applied as one batch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues(2);
        values.put("st", 1);
        // Notify list rows of type 1 or 2 at level 1 go from st 0 to st 1. In SQL, "mType != 27"
        // is not true for a NULL mType, so rows with no mType are left unchanged here, unlike in
        // markNotifyListRead.
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UrUris.urUri)
                .withValues(values)
                .withSelection("gno=? AND type IN (?,?) AND st=? AND lv=? AND userId=? AND mType != 27", new String[]{groupId, "1", "2", String.valueOf(0), "1", userId})
                .build());

        // Group notification rows at local state -10 and level 1 move to -11, with the "d'n"
        // marker.
        values.clear();
        values.put("ls", -11);
        values.put("d'n", true);
        operations.add(ContentProviderOperation.newUpdate(getGroupUri(groupId))
                .withValues(values)
                .withSelection("gNo=? AND ls=? AND lv=? AND userId=? AND mType != 27", new String[]{groupId, String.valueOf(-10), "1", userId})
                .build());

        boolean result = false;
        try {
            ContentResolver cr = context.getContentResolver();

            ContentProviderResult[] res = cr.applyBatch("cn.soldalix.classtree", operations);
            if (res != null && res.length == operations.size() && MGProvider.isBatchSuccessful(res)) {
                // true only when the batch succeeded and the first update changed at least one
                // row.
                if (res[0].count > 0) {
                    result = true;
                }
            } else {
                FileLogger.warn("MessageManager", "updateNotifyListToReaded failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "updateNotifyListToReaded error", e);
        } finally {
            operations.clear();
        }
        return result;
    }

    public static boolean markNotifyListRead(Context context, String groupId, String userId) {
        // Same as markLevelOneNotifyRead without the level filter. Rows whose mType is NULL are
        // included through the "mType is null" test.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues(2);
        values.put("st", 1);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UrUris.urUri)
                .withValues(values)
                .withSelection("gno=? AND type IN (?,?) AND st=? AND userId=? AND (mType != 27 OR mType is null)", new String[]{groupId, "1", "2", String.valueOf(0), userId})
                .build());

        values.clear();
        values.put("ls", -11);
        values.put("d'n", true);
        operations.add(ContentProviderOperation.newUpdate(getGroupUri(groupId))
                .withValues(values)
                .withSelection("gNo=? AND ls=? AND userId=? AND (mType != 27 OR mType is null)", new String[]{groupId, String.valueOf(-10), userId})
                .build());

        boolean result = false;
        try {
            ContentResolver cr = context.getContentResolver();

            ContentProviderResult[] res = cr.applyBatch("cn.soldalix.classtree", operations);
            if (res != null && res.length == operations.size() && MGProvider.isBatchSuccessful(res)) {
                // true only when the batch succeeded and the first update changed at least one
                // row.
                if (res[0].count > 0) {
                    result = true;
                }
            } else {
                FileLogger.warn("MessageManager", "updateNotifyListToReaded failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "updateNotifyListToReaded error", e);
        } finally {
            operations.clear();
        }
        return result;
    }

    public static boolean markMessageNotifyRead(Context context, String groupId, String msgId, String userId) {
        // Same marking limited to one message: notify rows whose e1 or msgId is the message, and
        // group rows whose pMsgId or msgId is it.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues(2);
        values.put("st", 1);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UrUris.urUri)
                .withValues(values)
                .withSelection("gno=? AND type IN (?,?) AND st=? AND (e1=? OR msgId=?) AND userId=? AND (mType != 27 OR mType is null)", new String[]{groupId, "1", "2", String.valueOf(0), msgId, msgId, userId})
                .build());

        values.clear();
        values.put("ls", -11);
        values.put("d'n", true);
        operations.add(ContentProviderOperation.newUpdate(getGroupUri(groupId))
                .withValues(values)
                .withSelection("gNo=? AND ls=? AND (pMsgId=? OR msgId=?) AND userId=? AND (mType != 27 OR mType is null)", new String[]{groupId, String.valueOf(-10), msgId, msgId, userId})
                .build());

        boolean result = false;
        try {
            ContentResolver cr = context.getContentResolver();

            ContentProviderResult[] res = cr.applyBatch("cn.soldalix.classtree", operations);
            if (res != null && res.length == operations.size() && MGProvider.isBatchSuccessful(res)) {
                // true only when the batch succeeded and the first update changed at least one
                // row.
                if (res[0].count > 0) {
                    result = true;
                }
            } else {
                FileLogger.warn("MessageManager", "updateNotifyListToReaded failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "updateNotifyListToReaded error", e);
        } finally {
            operations.clear();
        }
        return result;
    }

    public synchronized MutableFlag saveMessages(List<Message> messages, String groupId, Uri uri, Uri singleUri, Uri replyUri, Uri attachUri, Uri locationUri, boolean readAppend, boolean isReadReply, boolean saveNotifyRecord, boolean isTransform, Uri publishUserTypeUri) {
        // Forwards by position to the main saveMessages with assemblyExistMsgUri null. The
        // parameter names differ: groupId is the user id, singleUri the attachment uri, replyUri
        // the person uri, attachUri the reply uri, locationUri the mm uri. readAppend is
        // isDeleteExistMsg, isReadReply ignoreNull, saveNotifyRecord containsAttachment,
        // isTransform dn, and publishUserTypeUri assemblyUri.
        return saveMessages(messages, groupId, uri, singleUri, replyUri, attachUri, locationUri,
                readAppend, isReadReply, saveNotifyRecord, isTransform, publishUserTypeUri, null) ;
    }

    public static boolean insertNotifyRecord(Context context, String groupId, String msgId, String userId) {
        // Inserts one row of group, message and user into the DmiUris table; true when the insert
        // returned a uri whose id is above 0.
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(3);
        values.put("gNo", groupId);
        values.put("msgId", msgId);
        values.put("userId", userId);
        Uri result = cr.insert(ClassTreeContract.DmiUris.contentUri, values);
        values.clear();
        return result != null && ContentUris.parseId(result) > 0;
    }

    public static Uri getMessageUri(String msgId) {
        // The argument is not used; the praise member table uri is returned every time.
        return ClassTreeContract.MmUris.prUri;
    }

    public static Uri getMessageListUri(String groupId) {
        // The argument is not used; the message member table uri is returned every time.
        return ClassTreeContract.MmUris.mmUri;
    }

    public static Uri getContactUri(String groupId) {
        // The argument is not used; the reply table uri is returned every time.
        return ClassTreeContract.RUris.rUri;
    }

    public static Uri getGroupUri(String groupId) {
        // Group notification uri: the group id appended as one segment of ntfGnoUri.
        return Uri.withAppendedPath(ClassTreeContract.NtfUris.ntfGnoUri, groupId);
    }

    public static boolean isSpecialNotifyType(String type) {
        // true only for "1017" and "1066"; isRetryable returns false for both.
        return "1017".equals(type) || "1066".equals(type);
    }

    public static String buildPraiseTag(String userId) {
        // The last two characters of the trimmed id are kept: "12345" gives "Praise45", "7" gives
        // "Praise7", and null or blank gives null.
        if (userId != null) {
            userId = userId.trim();
            if (userId.length() >= 1) {
                if (userId.length() < 2) {
                    return String.format("%1$s%2$s", "Praise", userId);
                }
                userId = userId.substring(userId.length() - 2);
                return String.format("%1$s%2$s", "Praise", userId);
            }
        }
        return null;
    }

    public static String buildReplyTag(String userId) {
        // The last two characters of the trimmed id are kept: "12345" gives "Reply45", "7" gives
        // "Reply7", and null or blank gives null.
        if (userId != null) {
            userId = userId.trim();
            if (userId.length() >= 1) {
                if (userId.length() < 2) {
                    return String.format("%1$s%2$s", "Reply", userId);
                }
                userId = userId.substring(userId.length() - 2);
                return String.format("%1$s%2$s", "Reply", userId);
            }
        }
        return null;
    }

    /**
     * 保存消息
     */
    public synchronized MutableFlag saveMessages(List<Message> messages, String userId, Uri uri, Uri attachmentUri, Uri personUri, Uri rUri, Uri mmUri,
                                                 boolean isDeleteExistMsg, boolean ignoreNull, boolean containsAttachment,
                                                 boolean dn, Uri assemblyUri, Uri assemblyExistMsgUri) {
        // Works in three passes over the list. The first groups ids by group and queries once per
        // group which are already stored. The second builds delete, update or insert operations
        // per message plus its child rows. The last applies all of them in one applyBatch. Type
        // "1" or "2" or msgType "27" messages go to the group notification table instead of a
        // message table.
        if (messages == null || messages.isEmpty()) {
            return new MutableFlag(true);
        }
        // Start time, logged with the batch time at the end.
        long t1 = SystemClock.uptimeMillis();
        Context context = getContext();

        // Per-group lists of refIds and msgIds to query, keyed by group id, with "" for messages
        // without a group.
        HashMap<String, ArrayList<String>> refIdMap = new HashMap<String, ArrayList<String>>();
        HashMap<String, ArrayList<String>> msgIdMap = new HashMap<String, ArrayList<String>>();
        // 查询已存在记录时使用的Uri, 未指定uri时按群组切换
        Uri queryUri = uri;
        HashMap<String, Uri> uriMap = null;
        HashMap<String, Uri> groupIdMap = null;
        HashMap<String, ArrayList<String>> deletedMsgIdMap = null;
        boolean boolResult = true;  // 是否执行成功

        for (Message m : messages) {
            if (m == null) {
                continue;
            }

            Long msgId = m.getId();
            if (msgId == null) {
                continue;
            }

            // Despite the name this holds the message status: "d" is a deletion and "n" is skipped
            // entirely.
            String msgType = m.getStatus();
            // d 和 n 状态的消息不参与查询
            if ("d".equals(msgType) || "n".equals(msgType)) {
                continue;
            }

            // A null group becomes "" so it can key the maps; the "" group is queried in
            // MUris.mUri.
            String groupId = m.getGroupId();
            if (groupId == null) {
                groupId = "";
            }

            String type = m.getType();
            String sMsgId = String.valueOf(msgId);

            // Messages of type "1" or "2", or msgType "27", are looked up in their group's
            // notification uri. Their ids go into deletedMsgIdMap, which despite the name holds
            // the ids to check there.
            if ("1".equals(type) || "2".equals(type) || "27".equals(m.getMsgType())) {
                if (!StringUtils.isEmpty(groupId) && (groupIdMap == null || !groupIdMap.containsKey(groupId))) {
                    Uri groupUri = getGroupUri(groupId);
                    if (groupIdMap == null) {
                        groupIdMap = new HashMap<String, Uri>();
                    }
                    groupIdMap.put(groupId, groupUri);
                }

                if (deletedMsgIdMap == null) {
                    deletedMsgIdMap = new HashMap<String, ArrayList<String>>();
                }

                ArrayList<String> msgIds = deletedMsgIdMap.get(groupId);
                if (msgIds == null) {
                    msgIds = new ArrayList<String>();
                    deletedMsgIdMap.put(groupId, msgIds);
                }
                if (!msgIds.contains(sMsgId)) {
                    msgIds.add(sMsgId);
                }
            } else {
                // Without an explicit uri, each group's message uri is built once and cached in
                // uriMap.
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
                // A null or "system" refId cannot match a local row, so it is not queried.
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

        if (!refIdMap.isEmpty()) {
            for (Map.Entry<String, ArrayList<String>> entry : refIdMap.entrySet()) {
                String groupId = entry.getKey();
                ArrayList<String> refIds = entry.getValue();
                // The table to query is the explicit uri when given; otherwise the "" group uses
                // MUris.mUri and any other group its cached uri.
                if (uri == null) {
                    if (StringUtils.isEmpty(groupId)) {
                        queryUri = ClassTreeContract.MUris.mUri;
                    } else {
                        queryUri = uriMap.get(groupId);
                    }
                }
                // refIds already stored locally, meaning messages created on this device that the
                // server now returns with ids.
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

        for (Map.Entry<String, ArrayList<String>> entry : msgIdMap.entrySet()) {
            String groupId = entry.getKey();
            ArrayList<String> msgIds = entry.getValue();
            if (uri == null) {
                if (StringUtils.isEmpty(groupId)) {
                    queryUri = ClassTreeContract.MUris.mUri;
                } else {
                    queryUri = uriMap.get(groupId);
                }
            }
            String[] ms = msgIds.toArray(new String[msgIds.size()]);

            // When a second table is given, the same ids are looked up there too. Per message,
            // that result decides update versus insert in that table.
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

        ArrayList<String> deletedMsgId = null;
        // Notification-table messages are looked up in their group's notification uri, or in
        // mGnoUri or the explicit uri when they have no group.
        if (deletedMsgIdMap != null && !deletedMsgIdMap.isEmpty()) {
            for (Map.Entry<String, ArrayList<String>> entry : deletedMsgIdMap.entrySet()) {
                String groupId = entry.getKey();
                ArrayList<String> msgIds = entry.getValue();
                if (!StringUtils.isEmpty(groupId)) {
                    queryUri = groupIdMap.get(groupId);
                } else if (uri == null) {
                    queryUri = ClassTreeContract.MUris.mGnoUri;
                } else {
                    queryUri = uri;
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
        // One record is reused for every normal message, with userId set once; the fill methods
        // set or clear every field per message.
        ContentRecord contentRecord = new ContentRecord();
        contentRecord.setUserId(userId);

        // Attachment ids deleted so far in this batch, shared by every saveMedia and saveReplies
        // call below.
        ArrayList<String> medias = new ArrayList<String>();
        ContentValues values = null;
        WaitMessageStatusUpdater statusUpdater = null;
        MessageRecordUpdate messageRecordUpdater = null;
        for (Message message : messages) {
            if (message == null) {
                continue;
            }
            Long msgId = message.getId();
            if (msgId == null) {
                continue;
            }

            String msgType = message.getStatus();
            // Status "n" messages are skipped entirely, with no row written or removed.
            if ("n".equals(msgType)) {
                continue;
            }

            String msgIdNum = String.valueOf(msgId);
            String groupId = message.getGroupId();
            String type = message.getType();
            boolean isGroupStatistics = "1".equals(type) || "2".equals(type) || "27".equals(message.getMsgType());
            Uri uri1;
            // Target table: notification messages use their group's notification uri, or mUri
            // without a group. Others use the explicit uri, then their group's message uri, then
            // mUri.
            if (isGroupStatistics) {
                if (!StringUtils.isEmpty(groupId)) {
                    uri1 = groupIdMap != null ? groupIdMap.get(groupId) : null;
                    if (uri1 == null) {
                        uri1 = getGroupUri(groupId);
                        if (groupIdMap == null) {
                            groupIdMap = new HashMap<String, Uri>();
                        }
                        groupIdMap.put(groupId, uri1);
                    }
                } else {
                    uri1 = ClassTreeContract.MUris.mUri;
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
                uri1 = ClassTreeContract.MUris.mUri;
            }

            // Deletion. When dn is false the argument array carries "d'n" as an extra element. The
            // same delete is also applied to assemblyUri when it differs from the target and to
            // assemblyExistMsgUri.
            if ("d".equals(msgType)) {
                // 删除消息
                String[] args = dn ? new String[]{msgIdNum, userId} :
                        new String[]{msgIdNum, userId, "d'n"};

                operations.add(ContentProviderOperation.newDelete(uri1)
                        .withSelection("msgId=? AND userId=?", args).build());

                if (assemblyUri != null && !assemblyUri.equals(uri1)) {
                    operations.add(ContentProviderOperation.newDelete(assemblyUri)
                            .withSelection("msgId=? AND userId=?", args).build());
                }

                if (assemblyExistMsgUri != null) {
                    operations.add(ContentProviderOperation.newDelete(assemblyExistMsgUri)
                            .withSelection("msgId=? AND userId=?", args).build());
                }
                // Notification messages also get UnreadCountManager's delete operations, and leave
                // the found list so a re-sent id in the same list is inserted.
                if (isGroupStatistics) {
                    UnreadCountManager.addDeleteMessageOp(context, message, operations, userId);
                    if (deletedMsgId != null) {
                        deletedMsgId.remove(msgIdNum);
                    }
                } else {
                    // Normal messages leave both found lists so a re-sent id later in the list is
                    // inserted.
                    if (existingMsgId != null) {
                        existingMsgId.remove(msgIdNum);
                    }
                    if (existingExtraMsgId != null) {
                        existingExtraMsgId.remove(msgIdNum);
                    }
                    // With containsAttachment, the message's attachment, praise member, message
                    // member, reply and position rows are deleted too, using the given uris or
                    // their defaults.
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

                        operations.add(ContentProviderOperation.newDelete(rUri != null ?
                                rUri : ClassTreeContract.RUris.rUri)
                                .withSelection("mId=? AND userId=?", args).build());

                        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.MpUris.contentUri)
                                .withSelection("msgId=? AND userId=?", args).build());
                    }
                }
            } else {
                // Whether the message is already stored, checked in the notification results or
                // the message results by its kind.
                boolean isMsgIdContained;
                if (isGroupStatistics) {
                    isMsgIdContained = deletedMsgId != null && deletedMsgId.contains(msgIdNum);
                } else {
                    isMsgIdContained = existingMsgId != null && existingMsgId.contains(msgIdNum);
                }

                boolean handled = false;
                boolean isExtraContained = existingExtraMsgId != null && existingExtraMsgId.contains(msgIdNum) ;

                String refId1 = null;
                if (!isGroupStatistics && !isMsgIdContained) {
                    // refFlag "0" means the message's own server id is used as refId; otherwise
                    // its refId is.
                    if (message.getRefFlag() != null && StringUtils.isEqual(message.getRefFlag(), "0")) {
                        refId1 = String.valueOf(message.getId());
                    } else {
                        refId1 = message.getRefId();
                    }
                    // A normal message not yet stored by server id whose refId matches a local row
                    // is handled here when the current user sent it. That local row is updated in
                    // place, selected by refId.
                    if (refId1 != null && refId != null && refId.contains(refId1)) {
                        Long fromId = message.getFromUserId();
                        if (fromId != null) {
                            if (userId.equals(String.valueOf(fromId))) {
                                // 自己发的消息已按refId存在时, 更新该记录
                                handled = true;
                                // index false clears local id, refId and send status on the
                                // record; status -15 is the value own messages get.
                                fillRecordFromMessage(context, message, contentRecord, false);
                                contentRecord.setStatus(-15);
                                if (contentRecord.getFlag() == null) {
                                    contentRecord.setFlag("1");
                                }
                                if (values == null) {
                                    values = new ContentValues();
                                } else {
                                    values.clear();
                                }
                                if (!dn) {
                                    values.put("d'n", true);
                                }
                                contentRecord.fillValues(values);

                                // The local row is found by refId, not msgId, since it still
                                // carries the refId as its msgId.
                                operations.add(ContentProviderOperation.newUpdate(uri1).withValues(values)
                                        .withSelection("refId=? AND userId=?", new String[]{refId1, userId}).build());
                                // The second table gets an update when it already had the id and
                                // an insert otherwise.
                                if (assemblyExistMsgUri != null) {
                                    if (isExtraContained) {
                                        operations.add(ContentProviderOperation.newUpdate(assemblyExistMsgUri).withValues(values)
                                                .withSelection("refId=? AND userId=?", new String[]{refId1, userId}).build());
                                    } else {
                                        operations.add(ContentProviderOperation.newInsert(assemblyExistMsgUri).withValues(values).build());
                                    }
                                }

                                // The id joins the found list so a repeat of it later in this list
                                // becomes a plain update.
                                if (existingMsgId == null) {
                                    existingMsgId = new ArrayList<String>();
                                }
                                if (!existingMsgId.contains(msgIdNum)) {
                                    existingMsgId.add(msgIdNum);
                                }
                                // 保存附件
                                saveMedia(context, attachmentUri, operations, message.getMedias(), refId1, contentRecord.getMediaKey(), medias,
                                        userId, true, values);

                                saveMsgTimes(context, null, operations, message.getTimes(), message, contentRecord, userId, true, values);

                                // Replies are written incrementally, with message null since
                                // saveAll is false.
                                saveReplies(context, rUri, operations, message.getReplys(), userId, values,
                                        null, false, dn, attachmentUri, medias);

                                // Persons go to the person uri with containId true, so the current
                                // user's "-1" praise placeholder is removed; receivers go to the
                                // mm uri.
                                saveMsgMembers(message.getPersons(), message, personUri, operations, userId, false, dn, true);

                                saveMsgMembers(message.getToUsers(), message, mmUri, operations, userId, false, dn, false);
                                addPositionOperation(context, operations, message, userId, values);
                                saveAddresses(context, null, operations, message.getAddressDates(), message, contentRecord, userId, true, values);
                                savePositions(context, null, operations, message.getPositions(), message, contentRecord, userId, true, values);
                            }
                        }
                    }
                }

                // Normal path for messages not matched by refId.
                if (!handled) {
                    if (isGroupStatistics) {
                        if (statusUpdater == null) {
                            statusUpdater = new WaitMessageStatusUpdater();
                            statusUpdater.setUserId(userId);
                        }
                        // Notification messages use one lazily created WaitMessageStatusUpdater,
                        // which reads msgType and numeric status into the columns the list reads.
                        fillRecordFromMessageDefault(context, message, statusUpdater);
                    } else {
                        // index is true only for new rows, so updates have local id, refId and
                        // send status cleared on the record.
                        fillRecordFromMessage(context, message, contentRecord, !isMsgIdContained);
                    }

                    if (values == null) {
                        values = new ContentValues();
                    } else {
                        values.clear();
                    }

                    // Stored messages are updated by msgId in the target table and in assemblyUri
                    // when it differs.
                    if (isMsgIdContained) {
                        if (isGroupStatistics) {
                            statusUpdater.fillValues(values);
                        } else {
                            // With ignoreNull false, the order value is set to -888 before the
                            // update values are filled.
                            if (!ignoreNull) {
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
                        if (assemblyUri != null && !assemblyUri.equals(uri1)) {
                            operations.add(ContentProviderOperation.newUpdate(assemblyUri)
                                            .withValues(values)
                                            .withSelection("msgId=? AND userId=?", new String[]{msgIdNum, userId}).build()
                            );
                        }
                    } else {
                        // New notification rows get flag "1" when unset and status -10.
                        if (isGroupStatistics) {
                            if (statusUpdater.getFlag() == null) {
                                statusUpdater.setFlag("1");
                            }
                            statusUpdater.setStatus(-10);
                            statusUpdater.fillValues(values);
                        } else {
                            // New normal rows get flag "1" when unset, and status -15 when the
                            // current user sent them, -10 otherwise.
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

                        // The id joins the found list so a repeat in the same list updates.
                        // UnreadCountManager then adds its operations for the new notification,
                        // using the shared updater.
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
                            // The id joins the found list so a repeat in the same list updates.
                            if (existingMsgId == null) {
                                existingMsgId = new ArrayList<String>();
                            }
                            if (!existingMsgId.contains(msgIdNum)) {
                                existingMsgId.add(msgIdNum);
                            }
                        }
                    }
                    // For normal messages the second table gets the same values: an update when it
                    // already had the id, an insert otherwise.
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
                    // Child rows of normal messages are written incrementally under the message's
                    // refId.
                    if (!isGroupStatistics) {
                        int position = operations.size();
                        // 附件
                        saveMedia(context, attachmentUri, operations, message.getMedias(), message.getRefId(), contentRecord.getMediaKey(), medias,
                                userId, false, values);
                        saveMsgMembers(message.getPersons(), message, personUri, operations, userId, false, dn, true);

                        saveMsgMembers(message.getToUsers(), message, mmUri, operations, userId, false, dn, false);

                        // 回复
                        saveReplies(context, rUri, operations, message.getReplys(), userId, values,
                                contentRecord, isDeleteExistMsg, dn, attachmentUri, medias);

                        addPositionOperation(context, operations, message, userId, values);
                        saveMsgTimes(context, null, operations, message.getTimes(), message, contentRecord, userId, false, values);
                        // 保存地址
                        saveAddresses(context, null, operations, message.getAddressDates(), message, contentRecord, userId, false, values);
                        // 保存位置信息
                        savePositions(context, null, operations, message.getPositions(), message, contentRecord, userId, false, values);
                        SystemClock.uptimeMillis();
                    }
                }
            }
        }

        medias.isEmpty();

        // With nothing to write, success is returned without calling the provider.
        if (operations.isEmpty()) {
            return new MutableFlag(true);
        }
        MutableFlag data = new MutableFlag();
        try {
            long t3 = SystemClock.uptimeMillis();
            // All operations go in one applyBatch call on the "cn.soldalix.classtree" authority,
            // which must match the provider's registration.
            final ContentProviderResult[] results = getContext().getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // A batch reported as failed is only logged and the flag stays true.
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) { // 有错误
                FileLogger.warn("MessageManager", "saveMessages failed.");
            }
            long t2 = SystemClock.uptimeMillis();
            // Logs the total time since the start and the time spent in the provider call.
            FileLogger.debug("MessageManager", "saveMessages cost " + (t2 - t1) + "ms, datacost " + (t2 - t3) + "ms");
        } catch (Exception e) {
            // Only an exception from applyBatch makes the result false.
            boolResult = false;
            FileLogger.errorWithThrowable("MessageManager", "saveMessages error", e);
        } finally {
            // The id lists and the operation list are cleared in finally, whatever the outcome.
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

    /**
     * 消息列表数据请求信息
     */
    public static class MessageBundle {

        /**
         * Request data for message list requests. onResponse reads key as the user id owning the
         * rows and count2 as the list mode. It also reads uri as the table to save into, otherUri
         * as the second table, and message for direction, type, parent and group alias.
         */
        private String keyword;

        /**
         * List mode read by onResponse: 8 saves nothing, 6 caches and saves, 7 only caches, 3
         * needs uri, 2 and 5 pick default uris, 1 and 12 may clear the group first. Other values
         * save with force false.
         */
        private int count2;

        public int getCount2() {
            return count2;
        }

        public void setCount2(int count2) {
            this.count2 = count2;
        }

        /**
         * The argument is dropped; the page is not kept in the bundle.
         */
        public void ignoreInteger(Integer data) {
        }

        public void ignoreString(String data) {
        }

        /**
         * 对应请求的Message引用
         */
        private Message message;

        /**
         * Set by callers as a serial or position; the onResponse branches here do not read it.
         */
        private int count;

        private Uri uri;

        private Uri referenceUri;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setReferenceUri(Uri referenceUri) {
            this.referenceUri = referenceUri;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public void setKey(String key) {
            this.keyword = key;
        }

        public Message getMessage() {
            return message;
        }

        public Uri getUri() {
            return uri;
        }

        public Uri getOtherUri() {
            return referenceUri;
        }

        public String getKey() {
            return keyword;
        }
    }


    public Call<MessageResp> queryCategoryMessages(int oldMessageRequestId,
                                                   Message message,
                                                   String serverUrl,
                                                   int count,
                                                   Integer page,
                                                   Response.ResponseListener listener) {
        Request request = new Request();
        // The caller chooses the request id, and that id picks the data shape onResponse gets
        // back.
        request.setRequestId(oldMessageRequestId);
        Object requestObj;
        // For 4370 the data is MessageFields. onResponse reads key as user id, subject as class id
        // and extra as the third savePraxisList value.
        if (oldMessageRequestId == 4370) {
            MessageFields messageFields = new MessageFields();
            requestObj = messageFields;
            messageFields.setKey(serverUrl);
            messageFields.setSubject(String.valueOf(message.getCategoryId()));
            messageFields.setExtra(message.getCategoryName());
        } else {
            MessageBundle bundle = new MessageBundle();
            requestObj = bundle;
            bundle.setMessage(message);
            bundle.setKey(serverUrl);
            bundle.setCount(count);
            bundle.ignoreInteger(page);
        }
        request.setData(requestObj);

        // Sender fields are filled before the group alias is read for the path.
        Utility.fillSenderInfo(message);
        String groupId = message.getGroupIdAlias();
        // 查询群消息
        Map<String, String> map = new HashMap<String, String>();
        if (page != null) {
            map.put("currentPage", String.valueOf(page));
        }

        Call<MessageResp> customerLibrary = null;
        String category = message.getExtension();
        // Only the "category" extension builds a call; for any other, null is returned and nothing
        // is enqueued.
        if ("category".equals(category)) {
            map.put("queryType", "category");
            String content = message.getContent();
            if (!StringUtils.isEmpty(content)) {
                map.put("keyword", content);
            }
            if (!StringUtils.isEmpty(message.getType())) {
                map.put("type", message.getType());
            }
            String categoryId = message.getCategoryId() == null ? "" : String.valueOf(message.getCategoryId());
            if (!StringUtils.isEmpty(categoryId)) {
                map.put("categoryId", categoryId);
            }
            if (message.getUserId() != null) {
                map.put("userId", String.valueOf(message.getUserId()));
            }
            if (!StringUtils.isEmpty(message.getMsgJson())) {
                map.put("json", message.getMsgJson());
            }
            customerLibrary = createMessageServer().getGroupMessages(groupId, map);
        }
        if (customerLibrary != null) {
            engineProxy.enqueue(customerLibrary, getContext(), request, this, listener);
        }
        return customerLibrary;
    }

    /**
     * 从我的课程里面查询课程下面的标注
     * @param searchMessage   查询的标注结构
     * @param keyword         筛选条件
     * @param page            当前页
     * @param groupId         群Id
     * @param talkMessagePosition  回话的位置
     * @param listener        监听
     */
    public Call<MessageResp> searchCourseTagMessages(GetMessageListOptions searchMessage, String keyword, Integer page,
                                                     String groupId, int talkMessagePosition, WeakRefResponseListener listener) {
        // Request 1090 with list mode 3 and uri mcSUri, so onResponse saves the answer into that
        // table with force false.
        Request request = new Request();
        MessageBundle messageBundle = new MessageBundle();
        messageBundle.setMessage(searchMessage);
        messageBundle.setKey(groupId);
        // The talk position goes in count; the key is the group id, which onResponse uses as the
        // row owner.
        messageBundle.setCount(talkMessagePosition);
        messageBundle.setUri(ClassTreeContract.McUris.mcSUri);
        messageBundle.setCount2(3);
        messageBundle.ignoreInteger(page);
        request.setData(messageBundle);
        Utility.fillSenderInfo(searchMessage);
        request.setData(messageBundle);
        request.setRequestId(1090);
        HashMap<String,String> map = new HashMap<>();
        map.put("keyword",keyword);
        // A null page is sent as the text "null", since String.valueOf on a null Integer returns
        // that.
        map.put("currentPage",String.valueOf(page));
        Call<MessageResp> respCall = createMessageServer().searchTagMessageFromCourse(map);
        engineProxy.enqueue(respCall,getContext(),request,this,listener);
        return respCall;
    }

    /**
     * 查询某一类型的消息列表
     *
     * @param message 检查选项
     * @param groupId 查询的班级Id
     * @param type    查询类型
     * @param count   条数
     * @param page    分页
     */
    public Call<MessageResp> queryTypeMessages(Message message, String groupId, int page, int count, int type,
                                               Uri uri, Response.ResponseListener listener) {
        // Request 1024 with the type as list mode; the query is of kind "type" for the given group
        // id as user id.
        Request request = new Request();
        request.setRequestId(1024);
        MessageBundle messageBundle = new MessageBundle();
        messageBundle.setMessage(message);
        messageBundle.setKey(groupId);
        messageBundle.setCount(count);
        messageBundle.setCount2(type);
        messageBundle.ignoreInteger(page);
        messageBundle.setUri(uri);
        request.setData(messageBundle);

        Utility.fillSenderInfo(message);

        // The path uses the message's group alias after fillSenderInfo.
        String clientId = message.getGroupIdAlias();
        // 查询群消息
        Map<String, String> map = new HashMap<String, String>();
        map.put("currentPage", String.valueOf(page));
        map.put("queryType", "type");
        map.put("type", message.getType());
        map.put("userId", groupId);
        // Start date, end date, status and category are added only when non-empty.
        if (!StringUtils.isEmpty(message.getStartDate())) {
            map.put("startDate", message.getStartDate());
        }
        if (!StringUtils.isEmpty(message.getEndDate())) {
            map.put("endDate", message.getEndDate());
        }
        String type1 = message.getStatus();
        if (!StringUtils.isEmpty(type1)) {
            map.put("status", type1);
        }

        String cid = message.getCategoryId() == null ? "" : String.valueOf(message.getCategoryId());
        if (!StringUtils.isEmpty(cid)) {
            map.put("categoryId", cid);
        }

        Call<MessageResp> call = createMessageServer().getGroupMessages(clientId, map);
        if (call != null) {
            engineProxy.enqueue(call, getContext(), request, this, listener);
        }
        return call;
    }

    /**
     * Shortcut that calls queryMessages with no page.
     */
    public Call<MessageResp> queryMessagesByDefault(Message message, String groupId, int count, int operation,
                                                    Uri uri, Response.ResponseListener listener) {
        return queryMessages(message, groupId, count, operation, uri, null, listener);
    }

    /**
     * 查询群消息列表(分页)
     *
     * Request id 1024, like queryMessages: the bundle keeps the user id as key, the caller's serial
     * as count and the list mode as count2, so onResponse saves the page into uri and the screen
     * can drop answers to superseded requests. remainCount goes as the page.
     */
    public Call<MessageListResp> requestMessageList(Message options, String userId, int serial, int listMode,
                                                    Uri uri, Integer remainCount, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1024);
        MessageBundle messageBundle = new MessageBundle();
        messageBundle.setMessage(options);
        messageBundle.setKey(userId);
        messageBundle.setCount(serial);
        messageBundle.setCount2(listMode);
        messageBundle.ignoreInteger(remainCount);
        messageBundle.setUri(uri);
        request.setData(messageBundle);

        Utility.fillSenderInfo(options);
        RequestBody body = Utility.createJsonRequestBody(options.toJsonString());
        Call<MessageListResp> call = createMessageServer().getGroupMessageList(body);
        engineProxy.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * Fetches one message (its id set on message) the same way; serial -1 matches no list
     * request, so screens only see it saved into uri.
     */
    public Call<MessageListResp> requestMessage(Message message, String userId, int listMode, Uri uri,
                                                Response.ResponseListener listener) {
        return requestMessageList(message, userId, -1, listMode, uri, null, listener);
    }

    /**
     * 查询群消息
     *
     * @param message   检查选项
     * @param groupId   查询的班级Id
     * @param count     条数
     * @param operation 查询方式
     * @param page      分页
     * @param listener  异步操作状态监听
     */
    public Call<MessageResp> queryMessages(Message message, String groupId, int count,
                                           int operation, Uri uri, Integer page, Response.ResponseListener listener) {
        // Request 1024 carrying the bundle. The branch below picks the endpoint from the user
        // flag, whether the message has params, and the operation and extension values.
        Request request = new Request();
        request.setRequestId(1024);
        MessageBundle messageBundle = new MessageBundle();
        messageBundle.setMessage(message);
        messageBundle.setKey(groupId);
        messageBundle.setCount(count);
        messageBundle.setCount2(operation);
        messageBundle.ignoreInteger(page);
        messageBundle.setUri(uri);
        request.setData(messageBundle);

        Utility.fillSenderInfo(message);

        String clientId = message.getGroupIdAlias();

        Call<MessageResp> call = null;
        JsonObject jsonObject = message.getParams();

        Map<String, String> map = new HashMap<String, String>();
        if (page != null) {
            map.put("currentPage", String.valueOf(page));
        }

        // With the default flag set, the exclusive endpoint gets a JSON body. fromUserId is
        // removed for serialization and restored after, and an empty fromClientId is filled with
        // the app's client id and left set.
        if (UserInfo.isDefaultFlag()) {
            Long userId = message.getFromUserId();
            message.setFromUserId(null);
            if (StringUtils.isEmpty(message.getFromClientId())) {
                message.setFromClientId(MGApp.getClientId(getContext()));
            }
            String messageJson;
            // With params, they are merged over the serialized message; otherwise the message's
            // own JSON is sent.
            if (jsonObject != null) {
                jsonObject = mergeJson(message, jsonObject);
                messageJson = GsonUtil.getGson().toJson(jsonObject);
            } else {
                messageJson = message.toJsonString();
            }
            RequestBody body = Utility.createJsonRequestBody(messageJson);
            call = createMessageServer().getExlusiveMessage(body);
            message.setFromUserId(userId);
        } else if (jsonObject != null) {
            // On this branch fromUserId is cleared and stays null after the call. The read and
            // restore around mergeJson therefore keep it null.
            message.setFromUserId(null);
            // For operations 3, 6 and 7 the params become query values, with queryType "creator"
            // when absent. The page is added last, so it overrides a "currentPage" in the params.
            if (operation == 3 || operation == 6 || operation == 7) {
                Map<String, String> stringMap = JsonUtil.toStringMap(jsonObject);
                if (!stringMap.containsKey("queryType")) {
                    stringMap.put("queryType", "creator");
                }
                stringMap.putAll(map);
                call = createMessageServer().getGroupMessages(clientId, stringMap);
            } else if (operation == 9) {
                call = requestGroupMessages(message, page);
            } else {
                // Other operations send the merged JSON body to the optimize endpoint.
                Long userId = message.getFromUserId();
                jsonObject = mergeJson(message, jsonObject);
                message.setFromUserId(userId);
                String messageJson = GsonUtil.getGson().toJson(jsonObject);
                RequestBody body = Utility.createJsonRequestBody(messageJson);
                call = createMessageServer().getOptimizeMessage(body);
            }
        } else {
            // The body is built before the branch; only the empty-keyword and fallback cases below
            // use it.
            String messageJson = message.toJsonString();
            RequestBody body = Utility.createJsonRequestBody(messageJson);
            // Operations 3, 6, 7 and 8 choose the query by the message's extension value.
            if (operation == 3 || operation == 6 || operation == 7
                    || operation == 8) {
                String category = message.getExtension();
                // These four extensions share a "type" query. "praise" also asks for sorting by
                // praise, and the start date is sent as "startTime".
                if ("type".equals(category) || "overall".equals(category) ||
                        "praise".equals(category) || "crm_summary_v2".equals(category)) {
                    map.put("type", message.getType());
                    map.put("queryType", "type");
                    // parentId
                    Long parentId = message.getParentId();
                    if (parentId != null) {
                        map.put("parentId", String.valueOf(parentId));
                    }
                    Long userId = message.getUserId();
                    if (userId != null) {
                        map.put("userId", String.valueOf(userId));
                    }
                    String startTime = message.getStartDate();
                    if (!StringUtils.isEmpty(startTime)) {
                        map.put("startTime", startTime);
                    }
                    if ("praise".equals(category)) {
                        map.put("sortType", category);
                    }
                    String type1 = message.getStatus();
                    if (StringUtils.isNotEmpty(type1)) {
                        // Status goes through putMessageStatus, which sends it only for types
                        // "108501" and "106501".
                        putMessageStatus(message, map, type1);
                    }
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("keyword".equals(category)) {
                    // 关键字
                    String content = message.getContent();
                    // An empty keyword falls back to the body endpoint.
                    if (StringUtils.isEmpty(content)) {
                        call = createMessageServer().getGroupMessages(body);
                    } else {
                        map.put("keyword", content);
                        map.put("queryType", "keyword");
                        if (message.getType() != null) {
                            map.put("type", message.getType());
                        }
                        call = createMessageServer().getGroupMessages(clientId, map);
                    }
                } else if ("file".equals(category)) {
                    map.put("queryType", "file");
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("tagging".equals(category)) {
                    String content = message.getContent();
                    if (!StringUtils.isEmpty(content)) {
                        map.put("keyword", content);
                        map.put("queryType", "tagging");
                        call = createMessageServer().getGroupMessages(clientId, map);
                    }
                } else if ("keyTag".equals(category)) {
                    // 按关键词查询重点标注
                    String content = message.getContent();
                    if (!StringUtils.isEmpty(content)) {
                        map.put("queryType", "keyTag");
                        if (!StringUtils.isEmpty(message.getType())) {
                            map.put("type", message.getType());
                        }
                        map.put("keyword",content);
                        call = createMessageServer().getGroupMessages(clientId, map);
                    }
                } else if ("vshow".equals(category)) {
                    // "vshow" defaults its type to "1135" when none is given.
                    String type1 = message.getType();
                    map.put("queryType", category);
                    if (StringUtils.isEmpty(type1)) {
                        type1 = "1135";
                    }
                    map.put("type", type1);
                    Long userId = message.getUserId();
                    if (userId != null) {
                        map.put("userId", String.valueOf(userId));
                    }

                    String msgJson = message.getMsgJson();
                    if (!StringUtils.isEmpty(msgJson)) {
                        map.put("json", msgJson);
                    }
                    String categoryId = message.getCategoryId() == null ? "" : String.valueOf(message.getCategoryId());
                    if (!StringUtils.isEmpty(categoryId)) {
                        map.put("categoryId", categoryId);
                    }
                    String startDate = message.getStartDate();
                    if (!StringUtils.isEmpty(startDate)) {
                        map.put("startTime", startDate);
                    }
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else  if ("category".equals(category)) {
                    map.put("queryType", "category");
                    String content = message.getContent();
                    if (!StringUtils.isEmpty(content)) {
                        map.put("keyword", content);
                    }
                    if (!StringUtils.isEmpty(message.getType())) {
                        map.put("type", message.getType());
                    }
                    String categoryId = message.getCategoryId() == null ? "" : String.valueOf(message.getCategoryId());
                    if (!StringUtils.isEmpty(categoryId)) {
                        map.put("categoryId", categoryId);
                    }
                    if (message.getUserId() != null) {
                        map.put("userId", String.valueOf(message.getUserId()));
                    }
                    if (!StringUtils.isEmpty(message.getMsgJson())) {
                        map.put("json", message.getMsgJson());
                    }
                    if (!StringUtils.isEmpty(message.getExtension())) {
                        map.put("extension", message.getExtension());
                    }
                    if (!StringUtils.isEmpty(message.getStartDate())) {
                        map.put("startDate", message.getStartDate());
                    }
                    if (!StringUtils.isEmpty(message.getEndDate())) {
                        map.put("endDate", message.getEndDate());
                    }
                    map.put("groupId", clientId);
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("parentId".equals(category)) {
                    String type1 = message.getType();
                    if ("1090".equals(type1)
                            || "125501".equals(type1)
                            || "129001".equals(type1)) {
                        if (message.getUserIdAlias() != null ){
                            map.put("userId", String.valueOf(message.getUserIdAlias()));
                        }
                    } else if ("1244".equals(type1)) {
                        Long cid = message.getCategoryId();
                        if (cid != null) {
                            map.put("categoryId", String.valueOf(cid));
                        }
                    } else if ("1002".equals(type1)) {
                        String content = message.getContent();
                        if (!StringUtils.isEmpty(content)) {
                            map.put("keyword", content);
                        }
                    }
                    map.put("queryType", category);
                    String parentId = message.getParentId() == null ? "" : String.valueOf(message.getParentId());
                    if (!StringUtils.isEmpty(parentId)) {
                        map.put("parentId", parentId);
                    }
                    if (!StringUtils.isEmpty(type1)) {
                        map.put("type", type1);
                    }

                    if (StringUtils.isNotEmpty(message.getStartDate())) {
                        map.put("startDate", message.getStartDate());
                    }
                    if (StringUtils.isNotEmpty(message.getEndDate())) {
                        map.put("endDate", message.getEndDate());
                    }
                    String groupIds = message.getGroupIds() == null ? null : android.text.TextUtils.join(",", message.getGroupIds());
                    if (!StringUtils.isEmpty(groupIds)) {
                        map.put("groupIds", groupIds);
                        map.put("queryType", "filter");
                    }
                    map.put("groupId", clientId);
                    type1 = message.getType();
                    if (StringUtils.isNotEmpty(type1) && ("1233".equals(type1)
                    || "1232".equals(type1))) {
                        map.put("type", type1);
                    }
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("user".equals(category)) {
                    Long userId = message.getUserId();
                    if (userId != null) {
                        map.put("userId", String.valueOf(userId));
                    }
                    map.put("queryType", "userId");
                    String type1 = message.getType();
                    if (!StringUtils.isEmpty(type1)) {
                        map.put("type", type1);
                    }
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("creator".equals(category)) {
                    map.put("queryType", "creator");
                    map.put("type", message.getType());
                    map.put("userId", String.valueOf(message.getUserId()));
                    if (StringUtils.isNotEmpty(message.getStatus())) {
                        map.put("status", message.getStatus());
                    }
                    if (StringUtils.isNotEmpty(message.getStartDate())) {
                        map.put("startDate", message.getStartDate());
                    }
                    if (StringUtils.isNotEmpty(message.getEndDate())) {
                        map.put("endDate", message.getEndDate());
                    }
                    call = createMessageServer().getGroupMessages(message.getGroupIdAlias(), map);
                } else if ("teacherId".equals(category) || "chapter".equals(category)) {
                    map.put("queryType", "teacherId".equals(category) ?
                            "teacherId" : "chapter");
                    Long userId = message.getUserIdAlias();
                    if (userId != null) {
                        map.put("userId", String.valueOf(userId));
                    }
                    String type1 = message.getType();
                    if (!StringUtils.isEmpty(type1)) {
                        map.put("type", type1);
                    }
                    String cid = message.getCategoryId() == null ? "" : String.valueOf(message.getCategoryId());
                    if (!StringUtils.isEmpty(cid)) {
                        map.put("categoryId", cid);
                    }
                    String startDate = message.getStartDate();
                    if (!StringUtils.isEmpty(startDate)) {
                        map.put("startDate", startDate);
                    }
                    String endDate = message.getEndDate();
                    if (!StringUtils.isEmpty(endDate)) {
                        map.put("endDate", endDate);
                    }
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("history".equals(category)) {
                    map.put("userId", String.valueOf(message.getUserIdAlias()));
                    map.put("groupId", message.getGroupIdAlias());
                    map.put("type", message.getType());
                    map.put("queryType", "history");
                    if (!StringUtils.isEmpty(message.getStartDate())) {
                        map.put("startDate", message.getStartDate());
                    }
                    if (!StringUtils.isEmpty(message.getEndDate())) {
                        map.put("endDate", message.getEndDate());
                    }

                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("clientId".equals(category)) {
                    map.put("queryType", "clientId");
                    map.put("userId", groupId);
                    map.put("type", message.getType());
                    map.put("clientId", String.valueOf(message.getClientId()));
                    if (!StringUtils.isEmpty(message.getStartDate())) {
                        map.put("startDate", message.getStartDate());
                    }
                    if (!StringUtils.isEmpty(message.getEndDate())) {
                        map.put("endDate", message.getEndDate());
                    }
                    map.put("groupId", message.getGroupIdAlias());
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("autoRecord".equals(category)) {
                    map.put("queryType", "clientId");
                    map.put("type", message.getType());
                    map.put("clientId", String.valueOf(message.getClientId()));
                    if (!StringUtils.isEmpty(message.getStartDate())) {
                        map.put("startDate", message.getStartDate());
                    }
                    if (!StringUtils.isEmpty(message.getEndDate())) {
                        map.put("endDate", message.getEndDate());
                    }
                    map.put("groupId", message.getGroupIdAlias());
                    call = createMessageServer().getGroupMessages(message.getGroupIdAlias(), map);
                } else if ("executor".equals(category)) {
                    map.put("queryType", category);
                    map.put("userId", groupId);
                    map.put("type", message.getType());
                    map.put("groupId", message.getGroupIdAlias());
                    if (!StringUtils.isEmpty(message.getStartDate())) {
                        map.put("startDate", message.getStartDate());
                    }
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("groupId".equals(category)) {
                    map.put("queryType", category);
                    String type1 = message.getType();
                    if (StringUtils.isNotEmpty(type1)) {
                        map.put("type", type1);
                    }
                    if (StringUtils.isNotEmpty(message.getStartDate())) {
                        map.put("startDate", message.getStartDate());
                    }
                    if (StringUtils.isNotEmpty(message.getEndDate())) {
                        map.put("endDate", message.getEndDate());
                    }
                    String extension = message.getExtension();
                    map.put("extension", extension);
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("crm_project_visit".equals(category)) {
                    map.put("queryType", category);
                    String type1 = message.getType();
                    if (StringUtils.isNotEmpty(type1)) {
                        map.put("type", type1);
                    }
                    Long id = message.getId();
                    if (id != null) {
                        map.put("id", String.valueOf(id));
                    }
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else {
                    call = createMessageServer().getGroupMessages(body);
                }
            } else if (!StringUtils.isEmpty(clientId)) {
                Long userId = message.getUserId();
                if (userId != null) {
                    map.put("userId", String.valueOf(userId));
                    map.put("queryType", "creator");
                }
                String type1 = message.getType();
                if (!StringUtils.isEmpty(type1)) {
                    map.put("type", type1);
                }
                // 下拉刷新时带上已保存的时间戳
                if ("down".equals(message.getDirection())) {
                    long ts = UserPrefsCache.loadGroupMessageTime(getContext(), groupId, clientId);
                    if (ts != 0L) {
                        map.put("ts", String.valueOf(ts));
                    }
                }
                call = createMessageServer().getGroupMessages(clientId, map);
            }
        }

        if (call != null) {
            engineProxy.enqueue(call, getContext(), request, this, listener);
        }
        return call;
    }

    /**
     * 举报信息
     */
    public Call<BaseResp> reportMessage(ComplaintRequest req, String data, Response.ResponseListener listener) {
        // Request 1030 carries the data string; onResponse has no branch for 1030, so only the
        // base handling and the caller's listener see the answer.
        Request request = new Request();
        request.setRequestId(1030);
        request.setData(data);
        Call<BaseResp> call = createMessageServer().report(req);
        engineProxy.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    public Call<MessageResp> queryTagMessageList(Long messageId,
                                                 String tag,
                                                 Integer page,
                                                 Response.ResponseListener listener) {
        // The direction is "down" for the first page (null) and "up" for later pages.
        Message message = new GetMessageListOptions();
        message.setDirection(page == null ? "down" : "up");

        Request request = new Request();
        MessageBundle messageBundle = new MessageBundle();
        messageBundle.ignoreString(tag);
        messageBundle.setMessage(message);
        // The bundle keys rows to the current user, with list mode 12. Its reference uri is the
        // message uri of messageId, whose last segment onResponse hands to deleteAllMessages2 for
        // a first-page load.
        messageBundle.setKey(UserInfo.getInstance().getUserId());
        messageBundle.setCount(0);
        messageBundle.setCount2(12);
        messageBundle.ignoreInteger(page);
        messageBundle.setReferenceUri(buildMessageUri(String.valueOf(messageId)));
        request.setData(messageBundle);

        Utility.fillSenderInfo(message);

        request.setRequestId(1101);

        HashMap<String,String> map = new HashMap<>();
        map.put("category",tag);
        // "currentPage" is sent only for later pages.
        if (page != null) {
            map.put("currentPage",String.valueOf(page));
        }
        Call<MessageResp> listCall = createMessageServer().getTagMessageList(map);
        engineProxy.enqueue(listCall,getContext(),request,this,listener);

        return listCall;
    }


    /**
     * Request data for 1035, 1049, 1061 and 1075. onResponse reads category as the user id owning
     * the rows, content as the group, and uri as the target table. When enabled is false, no save
     * happens.
     */
    public class GradeRequest {
        private String category;

        private String content;
        private boolean enabled = true;
        private Uri uri;

        public String getContent() {
            return content;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Uri getUri() {
            return uri;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }
    }

    /**
     * 删除
     *
     * @param groupId     班群号
     * @param messageId   消息Id
     */
    public void sendMessage(Uri uri, String groupId, String number, String messageId, String messageType, int selfImage, Response.ResponseListener l) {
        // A null uri uses the group's message uri.
        if(uri == null) {
            uri = getGroupMessageUri(groupId);
        }

        // 先在本地标记消息删除，成功后再通知服务器
        if (markMessageDeleted(getContext(),uri, groupId, messageId, messageType)) {
            Message message = new Message();
            try {
                // A non-numeric messageId ends the method after the local mark, with nothing sent.
                message.setId(Long.parseLong(messageId));
            } catch (NumberFormatException e) {
                return ;
            }
            message.setGroupId(groupId);
            // A fresh refId and status "d" make this update a deletion on the server; number, when
            // given, sets the message type.
            message.setRefId(randomId());
            Utility.fillSenderInfo(message);

            // 标记为已删除
            message.setStatus("d");
            if (!StringUtil.isEmpty(number)) {
                message.setType(number);

            }

            updateGroupMessage4(message, messageType, selfImage,l,uri);
        }
    }

    /***
     * 更新群消息
     */
    public void updateGroupMessage4(Message msg,String key, int selfImage, Response.ResponseListener l, Uri uri) {
        // Request 1027: the draft carries key as the user id, selfImage as the mode and uri as the
        // target table for onResponse.
        Request req = new Request();
        req.setRequestId(1027);
        MessageDraft message = new MessageDraft();
        message.setMessage(msg);
        message.setGroupId(key);
        message.setCount(selfImage);
        message.setUri(uri);
        req.setData(message);
        // 设置请求参数
        MessageWrapper data = new MessageWrapper();
        data.setMessage(msg);
        engineProxy.enqueue(createMessageServer().updateGroupMessage(data), getContext(), req, this, l);
    }

    /**
     * 查询群消息(批量,增量)
     *
     * @param type     查询消息类型
     * @param current  请求id
     * @param l        请求监听器
     */
	public Call<MessageResp> getGroupMessages2(String type, int current, String groupId, String courseId, RequestBody params, Response.ResponseListener l) {
		// The caller's id becomes the request id, and the body is sent unchanged.
		Request req = new Request();
		req.setRequestId(current);

        // For 1034 the groupId argument is parsed as the message id and courseId becomes its
        // group. A non-numeric id logs and returns null without a request.
        if (current == 1034) {
            MessageBundle bundle = new MessageBundle();
            Message message = new Message();
            try {
                message.setId(Long.parseLong(groupId));
            } catch (Exception e) {
                FileLogger.errorWithThrowable("MessageManager", "queryModelEassy get msgId error", e);
                return null;
            }
            message.setGroupId(courseId);
            Utility.fillSenderInfo(message);
            message.setRefId(randomId());
            bundle.setMessage(message);
            bundle.setKey(type);
            req.setData(bundle);
        } else {
            // For any other id only the type travels back, as the MessageFields key.
            MessageFields messageField = new MessageFields();
            messageField.setKey(type);
            req.setData(messageField);
        }
		Call<MessageResp> mCall = createMessageServer().getGroupMessages(params);
        engineProxy.enqueue(mCall, getContext(), req, this, l);
        return mCall;
	}


	/**
	 * 查询群相册
	 * @param listener
	 */

	public Call<MediaPageData> getGroupImages2(String groupId, String groupNumber, Integer currentPage, Response.ResponseListener listener) {
		// Request 1025 with a BadgeItem; BaseQuery drops name and title, so only the page number
		// is kept. onResponse has no branch for 1025.
		Request request = new Request();
		request.setRequestId(1025);
		BadgeItem badgeItem = new BadgeItem();
		badgeItem.setName(groupId);
		badgeItem.setTitle(groupNumber);
		badgeItem.setBadge(currentPage);
		request.setData(badgeItem);

		Call<MediaPageData> mediaCall = createMessageServer().getGroupImages(groupNumber, currentPage);
		engineProxy.enqueue(mediaCall, getContext(), request, this, listener);
		return mediaCall;
	}


	/**
	 * Only the badge value is stored; the inherited setters keep nothing.
	 */
	public class BadgeItem extends BaseQuery {

		private Integer badge;

		public Integer getBadge() {
			return badge;
		}

		public void setBadge(Integer badge) {
			this.badge = badge;
		}

	}

	/**
     * 根据消息id查询消息
     *
	 * @param id     消息id
	 * @param l      请求监听器
	 */
	public Call<MessageResp> getMessageById2(String id, String groupId, String key, Response.ResponseListener l) {
		// A non-numeric id logs and returns null without a request.
		Message message = new Message();
        try {
            message.setId(Long.parseLong(id));
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "getGroupMessageById error", e);
            return null;
        }
		message.setGroupId(groupId);

		Request req = new Request();
		req.setRequestId(1034);
		MessageBundle bundle = new MessageBundle();
		Utility.fillSenderInfo(message);
		// Request 1034: onResponse saves the answer for the key as user id and notifies this
		// message's group alias.
		message.setRefId(randomId());
		bundle.setMessage(message);
		bundle.setKey(key);
		req.setData(bundle);
		Call<MessageResp> mCall = createMessageServer().getMessageById(id);
		engineProxy.enqueue(mCall, getContext(), req, this, l);
		return mCall;

	}

    /**
     * 根据消息id查询消息(附带查询参数)
     *
     * @param id     消息id
     * @param l      请求监听器
     */
    public Call<MessageResp> getMessageByIdWithParam2(String id,String groupId,String key,Map<String, String> params, Response.ResponseListener l) {
        // Same as getMessageById2 with extra query values; a non-numeric id returns null.
        Message message = new Message();
        try {
            message.setId(Long.parseLong(id));
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "getGroupMessageById error", e);
            return null;
        }
		message.setGroupId(groupId);

		Request req = new Request();
		req.setRequestId(1034);
		MessageBundle bundle = new MessageBundle();
		Utility.fillSenderInfo(message);
		message.setRefId(randomId());

		bundle.setMessage(message);
		bundle.setKey(key);
		req.setData( bundle);
		Call<MessageResp> mCall = createMessageServer().getMessageByIdWithParam(id, params);
        engineProxy.enqueue(mCall, getContext(), req, this, l);
        return mCall;
    }

    /**
     * 获取回收站消息
     */
    public void getRecycleBoxData2(int type, Response.ResponseListener l) {
        // Request 1099 carries no data; onResponse has no branch for it.
        Request req = new Request();
        req.setRequestId(1099);
        engineProxy.enqueue(createMessageServer().getRecycleBoxData(type), getContext(), req, this, l);
    }

    /**
     * 查询有通知权限的班群
     *
     * @param l      请求监听器
     */
    public void queryNotifyGroups2(long id, String type, Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(1031);
        // onResponse 1031 reads the type as the key that owns the saved notifies and the id as the
        // "since" time.
        req.setData(new Object[] {type, id});

		Map<String, String> params = new HashMap<>();
		// "ver" is "1" only when the group feature is off.
		if (!CommCheck.isGroupFeatureOn()) params.put("ver", "1");

		engineProxy.enqueue(createMessageServer().queryNotifyGroups(id, params), getContext(), req, this, l);
    }

    /**
     * Copies a member's ids, name, avatar, status, refId, job, group, type and value onto the row.
     * Missing praise and forward flags get -888, and both times are parsed or set to -888.
     */
    public void fillMessageFields(Context context, ContentQueries.MessageMember member, PraiseInfo info) {
        member.setMId(String.valueOf(info.getId()));
        Long uId = info.getUserId();
        member.setMuId(uId == null ? null : String.valueOf(uId));
        member.setName(info.getName());
        member.setAvatar(info.getAvatar());
        member.setStatus(info.getStatus());
        member.setMsgId(String.valueOf(info.getMsgId()));
        member.setRefId(info.getRefId());
        member.job = info.job;
        member.setGroupNo(info.getGroupId());
        Integer pr = info.getIsPraise();
        member.setPr(pr == null ? -888 : pr);
        Integer fw = info.getIsForward();
        member.setFw(fw == null ? -888 : fw);
        String ct = info.getCreateTime();
        Date d;
        if (ct != null && ((d = TimeFormatUtil.parseGmtTime(context, ct)) != null)) {
            member.setCTime(d.getTime());
        } else {
            member.setCTime(-888L);
        }

        member.setType(info.getType());
        member.setUType(info.getUserType());
        member.extra = info.getExtension();
        if (info.getValue() != null) {
            member.setValue(String.valueOf(info.getValue()));
        }
        String mt = info.getLastModifyTime();
        if (mt != null && ((d = TimeFormatUtil.parseGmtTime(context, mt)) != null)) {
            member.setMTime(d.getTime());
        } else {
            member.setMTime(-888L);
        }
    }

    /**
	 * 保存留言
	 * @param key
	 * @param isSave
	 * @param l
	 */
    public void publishGroupMessage3(LeaveMessageData leaveMessageData, String key, boolean isSave, Response.ResponseListener l) {
        // Request 1026: the draft's groupId is the key onResponse uses as user id, and the local
        // row of the message's refId is marked failed after the answer.
        Request req = new Request();
        req.setRequestId(1026);

        // 设置请求参数
        MessageDraft message = new MessageDraft();
        message.setMessage(leaveMessageData);
        message.setGroupId(key);
        req.setData(message);

        LeaveMessageRequest data = new LeaveMessageRequest();
		data.setMessage(leaveMessageData);

		engineProxy.enqueue(createMessageServer().publishGroupMessage(data), getContext(), req, this, l);
    }

    /**
     * 获取分享消息 uri
     *
     * @param message 当前需要分享的 message
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void getShareUri2(Message message, String groupId, int type2, Uri uri, Response.ResponseListener l) {
        // Request 1032: onResponse writes the returned extension into the "ex" column of the row
        // in the given uri, matched by message id and the groupId argument as user id.
        Request req = new Request();
        req.setRequestId(1032);

        // 设置请求参数
        MessageDraft draft = new MessageDraft();
        draft.setMessage(message);
        draft.setGroupId(groupId);
        draft.setCount(type2);
        draft.setUri(uri);
        req.setData(draft);

        Utility.fillSenderInfo(message);

        MessageResp2 resp = new MessageResp2();
        resp.message = message;

		engineProxy.enqueue(createMessageServer().getShareUri(resp), getContext(), req, this, l);
    }

    /**
     * 创建新的群消息
     * @param message 最终要发布的 message
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void saveMessage(final Message message, final String groupId, final Response.ResponseListener l) {
        // Sends the same 1026 publish request as publishGroupMessageWithFlag, with the flag set to
        // true.
        publishGroupMessageWithFlag(message, groupId, true, l);
    }

    /**
     * 更新群消息
     * @param message 群消息
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void updateGroupMessage(Message message, String groupId, boolean isSave, Response.ResponseListener l) {
        // Request 1026 with the update endpoint; onResponse saves the answer for groupId as user
        // id.
        Request req = new Request();
        req.setRequestId(1026);
        MessageDraft draft = new MessageDraft();
        draft.setMessage(message);
        draft.setGroupId(groupId);
        req.setData(draft);
        MessageWrapper data = new MessageWrapper();
        data.setMessage(message);
        engineProxy.enqueue(createMessageServer().updateGroupMessage(data), getContext(), req, this, l);
    }

    /**
     * 保存reply
     * @param reply
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void replyMessage(Reply reply, String groupId, Response.ResponseListener l) {
        // Request 1029: onResponse saves the returned replies with saveOnlyMedia true and updates
        // the review count. It then calls cancelPendingLs for the reply's refId whatever the
        // answer.
        Request req = new Request();
        req.setRequestId(1029);

        ReplyInfo replyInfo = new ReplyInfo();
        replyInfo.setReply(reply);
        replyInfo.setComment(groupId);
        req.setData(replyInfo);

        ReplyRequest data = new ReplyRequest();
		data.setReply(reply);
        engineProxy.enqueue(createMessageServer().reply(data), getContext(), req, this, l);
    }

    public void setAccumulateSetting(InterestInfo accumulateInfo, Response.ResponseListener listener) {
        // Request 1093 has no branch in onResponse.
        Request request = new Request(1093);
        engineProxy.enqueue(createMessageServer().setAccumluateSetting(accumulateInfo), getContext(), request, this, listener);
    }

    public void addDownloadHistory2(SurfaceResp surfaceResp, Response.ResponseListener listener) {
		// enqueue2 is inherited; id 1083 has no branch in onResponse.
		enqueue2(createMessageServer().addDownloadHistory(surfaceResp), 1083, null, listener);
    }

    public void getShareUrlFromType2(MessageResp messageResp, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1066);
		// Request 1066 with no data; onResponse 1066 stops when the data is not an enabled
		// FileRequest.
		engineProxy.enqueue(createMessageServer().getShareUrlFromType(messageResp), getContext(), request, this, listener);
    }

    public void saveMessageTemplate2(MessageRecord messageRecord, Response.ResponseListener listener) {
		// A null template sends nothing.
		if (null == messageRecord) return;

        Request req = new Request();
        req.setRequestId(1080);

        MessageResp data = new MessageResp();
		data.template = messageRecord;

		engineProxy.enqueue(createMessageServer().saveMessageTemplate(data), getContext(), req, this, listener);
    }

	/**
	 * 审批人(添加审批人、删除审批人）
	 *
	 */
	public void modifyDocumentApprovers2(ApprovalListResp resp, String type, String groupId, Response.ResponseListener l) {
		// Request 9736: onResponse saves the returned messages for type as user id and notifies
		// the group.
		Message message = new Message();
		message.setGroupId(groupId);

		MessageBundle bundle = new MessageBundle();

		bundle.setMessage(message);
		bundle.setKey(type);

		enqueue2(createMessageServer().modifyDocumentApprovers(resp), 9736, bundle, l);
	}

	public void findTagModifyTime2(Response.ResponseListener listener) {
		enqueue2(createMessageServer().findTagModifyTime(), 1100, null, listener);
	}


	public void queryMessageById2(Long mId, Response.ResponseListener listener) {
		// Request 1086: rows belong to the current user, with list mode 1 in the bundle;
		// onResponse saves and notifies the first message's group.
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		bundle.setKey(UserInfo.getInstance().getUserId());
		bundle.setCount(0);
		bundle.setCount2(1);
		bundle.setMessage(message);
		enqueue2(createMessageServer().queryMessageById(mId), 1086, bundle, listener);
	}

	/**
	 * 获取书籍评论信息
	 */
	public void getBookComment2(String type, int type2, int count,
								Uri uri, String bookId, String hotId, String rangeId,
								String sortType, String id, String groupId, Long miliSecond,
								Integer mode, Response.ResponseListener l){
		// Request 1024: the type argument is the user key, type2 the count and count the list
		// mode. No sort type marks the load as "down".
		Request req = new Request();
		req.setRequestId(1024);
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		message.setExtensionType(StringUtil.isEmpty(sortType)? "down" : "up");
		bundle.setMessage(message);
		bundle.setKey(type);
		bundle.setCount(type2);
		bundle.setCount2(count);
		bundle.setUri(uri);
		req.setData(bundle);

		Map<String, String> param = new HashMap<>();
		// Each filter is sent only when present.
		if (!StringUtil.isEmpty(sortType)) param.put("type", sortType);
		if (!StringUtil.isEmpty(hotId)) param.put("hotId", hotId);
		if (!StringUtil.isEmpty(rangeId)) param.put("rangeId", rangeId);
		if (!StringUtil.isEmpty(id)) param.put("id", id);
		if (mode != null) param.put("praiseCount", String.valueOf(mode));
		if (miliSecond != null) param.put("ts", String.valueOf(miliSecond + ""));
		if (!StringUtil.isEmpty(groupId)) param.put("groupId", groupId);
		engineProxy.enqueue(createMessageServer().getBookComment(bookId, param), getContext(), req, this, l);
	}

    /**
     * 送贺卡
     * @param msgId 消息 id
     * @param categoryId 贺卡类型
     * @param description 留言描述
     * @param userId 用户 id
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void giveGreetingCard(String msgId, long categoryId, String description, String userId, String groupId, int selfImage, Response.ResponseListener l) {

        // Request 1050 has no branch in onResponse; the bundle carries selfImage and groupId.
        Request req = new Request();
        req.setRequestId(1050);

        MessageBundle b = new MessageBundle();
        b.setCount(selfImage);
        b.setKey(groupId);
        req.setData(b);

        RecordForm card = new RecordForm();
		card.record = new RecordForm.RecordDetail();
		card.record.categoryId = String.valueOf(categoryId);
		RecordForm.RecordDetail record = card.record;
		record.description = description;
		record.userId = userId;
		record.msgId = msgId;
        engineProxy.enqueue(createMessageServer().giveGreetingCardAsPresent(card), getContext(), req, this, l);
    }

	/**
	 * 转发消息
	 * @param key
	 * @param message
	 */

	public void forward2(String key, ForwardMessage message, Response.ResponseListener l) {
		// Request 1036: onResponse saves the forwarded message for key as user id.
		Request req = new Request();
		req.setRequestId(1036);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(key);
		req.setData(draft);
		ForwardMessageHolder data = new ForwardMessageHolder();
		data.setMessage(message);
		engineProxy.enqueue(createMessageServer().forward(data), getContext(), req, this, l);
	}


	/**
	 * 布置调查问卷及提交调查问卷
	 * @param key
	 * @param questionInfo
	 * @param l
	 */
	public void submitQuestion2(String key, QuestionInfo.Questionnaire questionInfo, String content, String category, Uri uri, Response.ResponseListener l ){
		// Request 1035: onResponse reads category as user id and content as the group, and saves
		// into uri or the group's message uri.
		Request req = new Request();
		req.setRequestId(1035);
        GradeRequest request = new GradeRequest();
        request.setContent(content);
        request.setCategory(category);
        request.setUri(uri);
        req.setData(request);
		QuestionInfo questionInfo1 = new QuestionInfo();
		questionInfo1.setQuestionnaire(questionInfo);

		// This exact path sends to the merge endpoint; any other key uses the normal questionnaire
		// endpoint.
		boolean isMergePraxis = "/rest/subjectmerge/submit/praxis.json".equals(key);
		engineProxy.enqueue(isMergePraxis ?
        		createMessageServer().sumitMergePraxis(questionInfo) :
				createMessageServer().submitQuestion(questionInfo), getContext(), req, this, l);
	}

	/**
	 * 功能描述：无身份用户递交问卷调查
	 */
	public void submitPublicQuestionnaire2(String key, QuestionInfo info, Response.ResponseListener listener) {
		// Request 1068 has no branch in onResponse.
		enqueue2(createMessageServer()
				.submitPublicQuestionnaire(info), 1068,
		null, listener);
	}

	/**
	 * 查询用户积分设置
	 */
	public void getAccumulateSetting(String key, Response.ResponseListener listener) {
		// Request 1094 has no branch in onResponse.
		Request req = new Request(1094);
		engineProxy.enqueue(createMessageServer().getAccumluateSetting(key), getContext(), req, this, listener);
	}

	/**
	 * 查询复查详情
	 */
	public void getReexamDetail2(String id, WeakRefResponseListener l) {
		// Request 1098 has no branch in onResponse.
		Request req = new Request();
		req.setRequestId(1098);
		engineProxy.enqueue(createMessageServer().getReexamDetail(id), getContext(), req, this, l);
	}

	/**
	 * 查询课件
	 *
	 */
	public void queryCourseWares2(String groupId, Integer catId, Message businessParam, Response.ResponseListener l) {
		// Request 1052 has no branch in onResponse. businessParam must be non-null, since its
		// fields are read for the query.
		Request req = new Request();
		req.setRequestId(1052);
		MessageFields f = new MessageFields();
		f.setKey(groupId);
		req.setData(f);

		Map<String, String> params = new HashMap<>();
		if (!StringUtil.isEmpty(businessParam.getGroupIdAlias())) params.put("groupId", businessParam.getGroupIdAlias());
		if (businessParam.getCategoryId() != null) params.put("categoryId", String.valueOf(businessParam.getCategoryId()));
		if (catId != null) params.put("currentPage", String.valueOf(catId));
		if (!StringUtil.isEmpty(businessParam.getExtensionType())) params.put("extensionType", businessParam.getExtensionType());

		engineProxy.enqueue(createMessageServer()
				.queryCourseWares(params), getContext(), req, this, l);
	}

	/**
	 * 查询教材
	 *
	 */
	public void queryResources2(String groupId, Integer catId, ResourceInfo2 businessParam, Response.ResponseListener l) {
		// Request 1052 with the resources endpoint; businessParam must be non-null.
		Request req = new Request();
		req.setRequestId(1052);
		MessageFields f = new MessageFields();
		f.setKey(groupId);
		req.setData(f);

		Map<String, String> params = new HashMap<>();
		if (!StringUtil.isEmpty(businessParam.getRange())) params.put("range", String.valueOf(businessParam.getRange( )));
		if (businessParam.getChapterId() != null) params.put("chapterId", String.valueOf(businessParam.getChapterId()));
		if (catId != null) params.put("currentPage", String.valueOf(catId));

		engineProxy.enqueue(createMessageServer().queryResources(params), getContext(), req, this, l);
	}

	/**
	 * 推送微课
	 *
	 */
	public void publishVcMessageList2(String vcId, Long groupNum, String groupId, String tag, String status, String userId, List<String> groupIds, Response.ResponseListener l) {
		Request req = new Request();
		// Status "d" uses id 7428, which has no branch in onResponse. Any other status uses 7426,
		// whose answer is saved into the message uri of userId with vcId as user id.
		req.setRequestId("d".equals(status) ? 7428 : 7426);
		MessageFields f = new MessageFields();
		f.setKey(vcId);
		f.setLabel(userId);
		req.setData(f);

		GroupQuery businessParam = new GroupQuery();
		businessParam.setId(groupNum);
		businessParam.setType(groupId);

		if (groupIds != null && !groupIds.isEmpty()) {
			businessParam.setGroupIds(groupIds);
		}
		// A non-empty tag must be decimal digits; it is sent as the parent id.
		if (!StringUtil.isEmpty(tag)) businessParam.setParentId(Long.parseLong(tag));
		businessParam.setStatus(status);
		engineProxy.enqueue(createMessageServer().publishVcMessageList(businessParam), getContext(), req, this, l);
	}

	/**
	 * 获取文章消息
	 *
	 */
	public void getArticleMessageList(String groupId, String key, int type, int type2, Uri uri, Response.ResponseListener l) {
		// Request 1024: key is the user id, type2 the count and type the list mode, with direction
		// "down".
		Request req = new Request();
		req.setRequestId(1024);
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		message.setExtensionType("down");
		bundle.setMessage(message);
		bundle.setKey(key);
		bundle.setCount(type2);
		bundle.setCount2(type);
		bundle.setUri(uri);
		req.setData(bundle);
		engineProxy.enqueue(createMessageServer().getarticleMessageList(key, groupId), getContext(), req, this, l);
	}

	/**
	 * 获取热门评论列表信息
	 *
	 */
	public void getHotBookComment2(String groupId, String key, int type, int type2, Uri uri, String commentId, Response.ResponseListener l) {
		// Request 1024: type goes in count and type2 in the list mode, with direction "down".
		Request req = new Request();
		req.setRequestId(1024);
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		message.setExtensionType("down");
		bundle.setMessage(message);
		bundle.setKey(key);
		bundle.setCount(type);
		bundle.setCount2(type2);
		bundle.setUri(uri);
		req.setData(bundle);
		engineProxy.enqueue(createMessageServer().getHotBookComment(commentId), getContext(), req, this, l);
	}

	/**
	 * 获取文章评论列表信息
	 *
	 */
    public void getConvertMessagesByProductId2(String type, String id, int type2,
                                               int count, Uri uri, String groupId, Response.ResponseListener l, String praiseCount){
        // Request 1024: a given praiseCount marks the load as "up" and is sent as "id". type is
        // sent as "groupId" and groupId as "categoryId".
        Request req = new Request();
        req.setRequestId(1024);
        MessageBundle bundle = new MessageBundle();
        Message message = new Message();
		message.setExtensionType(StringUtil.isEmpty(praiseCount)?"down":"up");
        bundle.setMessage(message);
        bundle.setKey(id);
        bundle.setCount(type2);
        bundle.setCount2(count);
        bundle.setUri(uri);
        req.setData(bundle);

        Map<String, String> reqData = new HashMap<>();
        reqData.put("groupId", type);
        reqData.put("categoryId", groupId);

        if (!StringUtil.isEmpty(praiseCount)) reqData.put("id", praiseCount);

		engineProxy.enqueue(createMessageServer().getConvertMessagesByProductId(reqData), getContext(), req, this, l);
    }


	/**
	 * Request 1084: the userId argument is stored as the direction value and nodeId as the list
	 * mode; catId is the page sent.
	 */
	public void queryMySelfMessage2(String userId, String key, int nodeId, Uri uri, int catId, Response.ResponseListener l) {
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		message.setExtensionType(userId);
		bundle.setKey(key);
		bundle.setCount(0);
		bundle.setCount2(nodeId);
		bundle.setMessage(message);
		bundle.ignoreInteger(catId);
		bundle.setUri(uri);
		enqueue2(createMessageServer().queryMySelfMessage(catId), 1084, bundle, l);
	}

    /**
     * 评价msg
     */
    public void encourageMessage(String msgId, String id, int good, Uri uri, String flag,String url, Response.ResponseListener responseListener) {
        // A non-numeric msgId logs and returns without a request.
        Message message = new Message();
        try {
            message.setId(Long.parseLong(msgId));
        }catch (Exception e){
            FileLogger.errorWithThrowable("MessageManager","encourageMessage error",e);
            return;
        }

        message.setGroupId(id);
        message.setScore(good);

        // Request 1043: flag is the user id onResponse saves for, and uri is the table it notifies
        // after saving.
        MessageDraft rd = new MessageDraft();
        rd.setMessage(message);
        rd.setGroupId(flag);
        rd.setUri(uri);

        Request r = new Request();
        r.setData(rd);
        r.setRequestId(1043);
        Call<MessageResp> call;
        // This exact url sends to the merge score endpoint keyed by msgId; any other sends the
        // one-key score endpoint keyed by id.
        if ("/rest/subjectmerge/score.json".equals(url)) {
            CourseSubscribeResp.HomeworkData data = new CourseSubscribeResp.HomeworkData();
            data.setUserId(flag);
            data.setMsgId(msgId);
            data.setScore(String.valueOf(good));
            ArrayList<CourseSubscribeResp.HomeworkData> list = new ArrayList<>();
            list.add(data);
            call = createMessageServer().encourageMessageMerge(list);
        } else {
            CourseSubscribeResp.HomeworkData data = new CourseSubscribeResp.HomeworkData();
            data.setUserId(flag);
            data.setId(msgId);
            data.setScore(String.valueOf(good));
            ArrayList<CourseSubscribeResp.HomeworkData> list = new ArrayList<>();
            list.add(data);
            CourseSubscribeResp courseSubscribeResp = new CourseSubscribeResp();
            courseSubscribeResp.setHomeworkDatas(list);
            call = createMessageServer().oneKeyScore(courseSubscribeResp);

        }
        engineProxy.enqueue(call, getContext(), r, this, responseListener);
    }
    /**
     * app 待办列表
     */
    public void loadAppTodoList(String groupId, String serviceId, long timeStamp, Response.ResponseListener responseListener) {
        // Request 1082 has no branch in onResponse.
        enqueue2(createMessageServer().getAppTodoList(serviceId, timeStamp), 1082, null, responseListener);
    }
    /**
     * 更新群消息
     */
    public void updateGroupMessage3(String groupId, String userId, Message msg, Response.ResponseListener responseListener) {
        // Request 2845: onResponse saves the answer with groupId as user id into the message uri
        // built from userId.
        Request r = new Request();
        r.setRequestId(2845);

        MessageFields rd = new MessageFields();
        rd.setKey(groupId);
        rd.setLabel(userId);
        r.setData(rd);

        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage(msg);

        engineProxy.enqueue(createMessageServer().updateGroupMessage(wrapper), getContext(), r, this, responseListener);
    }
    /**
     * 查询 CRM 计划是否已存在
     */
    public void queryCrmPlanExisted2(String groupId, String userId, DutyTime dutyTime, Response.ResponseListener l) {
        // Request 1074 carries the duty time; the date is sent formatted as year, month and day.
        Request r = new Request();
        r.setRequestId(1074);
        r.setData(dutyTime);

        Date date = dutyTime.getDate();
        engineProxy.enqueue(createMessageServer().queryCrmPlanExisted(groupId, userId, TimeFormatUtil.formatYearMonthDate(getContext(), date)), getContext(), r, this, l);
    }
    /**
     * 发布课件
     */
    public void publishCourseWare(String groupId, String userId, MessageWrapper wrapper, Response.ResponseListener responseListener) {
        // Request 7426: onResponse saves the answer with groupId as user id into the message uri
        // built from userId.
        Request r = new Request();
        r.setRequestId(7426);

        MessageFields rd = new MessageFields();
        rd.setKey(groupId);
        rd.setLabel(userId);
        r.setData(rd);

        engineProxy.enqueue(createMessageServer().publishCourseWare(wrapper), getContext(), r, this, responseListener);
    }
    /**
     * 发布资源
     */
    public void publishResource(String groupId, String userId, ResourceInfo2 resource, Response.ResponseListener responseListener) {
        // Request 1051: saved like 7426, with groupId as user id and userId as the group for the
        // uri.
        Request r = new Request();
        r.setRequestId(1051);

        MessageFields rd = new MessageFields();
        rd.setKey(groupId);
        rd.setLabel(userId);
        r.setData(rd);

        engineProxy.enqueue(createMessageServer().publishResource(resource), getContext(), r, this, responseListener);
    }
    /**
     * 删除资源
     */
    public void deleteResource(String groupId, String resourceId, Response.ResponseListener responseListener) {
        // Request 1053 carries no data and has no branch in onResponse.
        Request r = new Request();
        r.setRequestId(1053);
        new MessageFields().setKey(groupId);
        engineProxy.enqueue(createMessageServer().deleteResource(resourceId), getContext(), r, this, responseListener);
    }
    /**
     * 获取群组消息
     */
    public void loadGroupMessages(String groupId, String selectedType, String key, int count, int page, Uri uri, Response.ResponseListener l) {
        // Request 1076: key must be decimal digits for the alias user id and selectedType for the
        // parent id. onResponse does not cache 1076 answers in mode 6.
        Request r = new Request();
        r.setRequestId(1076);

        MessageBundle rd = new MessageBundle();
        Message m = new Message();
        m.setUserIdAlias(Long.valueOf(key));
        m.setType("107301");
        m.setGroupId(groupId);
        m.setParentId(Long.valueOf(selectedType));
        m.setExtensionType("down");
        rd.setMessage(m);
        rd.setKey(key);
        rd.setCount(0);
        rd.setCount2(count);
        rd.ignoreInteger(page);
        rd.setUri(uri);
        r.setData(rd);

        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", groupId);
        params.put("queryType", "parentId");
        params.put("parentId", selectedType);
        params.put("type", "107301");
        params.put("currentPage", String.valueOf(page));
        engineProxy.enqueue(createMessageServer().getGroupMessages(groupId, params), getContext(), r, this, l);

    }
    /**
     * 发送消息
     */
    public void sendTextMessage(String groupId, String msgId, String fromId, int apiVersion,
                                String msgType,String type, int count,
                                Response.ResponseListener responseListener,Uri uri) {
        // A non-numeric msgId returns without a request.
        Message message = new Message();
        try {
            message.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        message.setGroupId(groupId);
        message.setRefId(randomId());

        message.setType(msgType);

        Utility.fillSenderInfo(message);
        // apiVersion goes in as the top flag, and a non-empty type as the top type.
        message.setIsTop(apiVersion);
        if (!StringUtils.isEmpty(type)) {
            message.setTopType(type);
        }

        updateGroupMessage4(message, fromId, count, responseListener,uri);
    }


    /**
     * 发送带审批项接收人的消息
     */
    public void sendMemberMessage(String groupId, String msgId, String id, final MessageDetail.ApprovalItem item, String type,String msgType,
                                  int count,
                                  Response.ResponseListener
            responseListener,Uri uri) {
        // A non-numeric msgId or a null item returns without a request; id must be decimal digits
        // for the receiver's user id.
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            e.printStackTrace();
            return;
        }
        if (item == null) {
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        msg.setType(msgType);
        // msgType "1" is set, and the department name is placed in the avatar field before
        // fillSenderInfo runs.
        msg.setMsgType("1");
        msg.setFromUserAvatar(UserInfo.getInstance().getDepartmentName());
        Utility.fillSenderInfo(msg);
        List<PraiseInfo> recvs = null;
        PraiseInfo receiver = new PraiseInfo();
        receiver.setMsgId(Long.valueOf(msgId));
        receiver.setUserId(Long.parseLong(id));
        receiver.setName(item.getPersonName());
        receiver.setAvatar(item.getPersonAvatar());
        receiver.setUserType(item.getPersonType());
        receiver.setStatus(type);
        receiver.setId(Long.valueOf(item.getId()));
        if (item.getValue() != null) {
            receiver.setValue(Float.valueOf(item.getValue()));
        }
        receiver.setType(item.getType());
        recvs = new ArrayList<PraiseInfo>();
        recvs.add(receiver);
        if (Utility.isNotEmpty(recvs)) {
            msg.setToUsers(recvs);
        }

        updateGroupMessage4(msg, id, count, responseListener,uri);
    }
    /**
     * 发送关系成员消息
     */
    public void sendRelationMessage(String groupId, String msgId, String id, GroupRelationInfo item, String msgType,
                                    int count,
                                    Response.ResponseListener responseListener, Uri uri) {
        sendRelationMessageWithFile(groupId, msgId, id, item, msgType, count, null, null, responseListener, uri);

    }

    /**
     * 发送关系成员消息，可附带图片附件
     */
    public void sendRelationMessageWithFile(String groupId, String msgId, String id, GroupRelationInfo item, String msgType,
                                            int count, String attachFileId,File attachFile,
                                            Response.ResponseListener responseListener, Uri uri) {
        // A non-numeric msgId returns without a request; msgType "4" is set.
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        msg.setMsgType("4");
        msg.setType(msgType);
        // A photo attachment is added only when both a file id and a file are given; the file's
        // length is sent as the size.
        if(StringUtils.isNotEmpty(attachFileId) && attachFile!=null){
            ArrayList<Media> attachFiles = new ArrayList<>();
            msg.setMedias(attachFiles);
            Media media = new Media();
            media.setType("photo");
            media.setFileId(attachFileId);
            media.setFileName(attachFile.getName());
            media.setSize(String.valueOf(attachFile.length()));
            media.setLocalStatus("1");
            attachFiles.add(media);
        }
        PraiseInfo receiver = new PraiseInfo();
        if (!StringUtils.isEmpty(item.getUserId())) {
            receiver.setUserId(Long.parseLong(item.getUserId()));
        }
        // For "1001", the receiver's user type is sent when present.
        boolean is1001 = "1001".equals(msgType);
        if (is1001) {
            if (!StringUtils.isEmpty(item.getUserType())) {
                receiver.setUserType(item.getUserType());
            }
        }
        receiver.setAvatar(item.getAvatar());
        setReceiverType(msgType, receiver);
        receiver.setStatus("1");
        receiver.setName(item.getName());
        // Types "121201", "1105", "1225" and "1001" send the receiver without its record id and
        // message id; all other types include both.
        if (!"121201".equals(msgType)
                && !"1105".equals(msgType)
                && !"1225".equals(msgType)
                && !is1001) {
            receiver.setId(item.getId());
            receiver.setMsgId(Long.parseLong(msgId));
        }
        ArrayList<PraiseInfo> recvs = new ArrayList<PraiseInfo>();
        recvs.add(receiver);
        msg.setToUsers(recvs);

        updateGroupMessage4(msg, id, count, responseListener,uri);
    }
    /**
     * 加入问卷调查
     */
    public void sendQuestionJoin(String groupId, String msgId, String id, QuestionInfo.Questionnaire newsInfo,
                                 int count, Response.ResponseListener responseListener,
                                 Uri uri,String msgType) {
        // A non-numeric msgId returns without a request; the questionnaire goes as JSON content
        // with extension type "join".
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        msg.setContent(newsInfo.toJson());
        msg.setType(msgType);
        msg.setExtensionType("join");
        updateGroupMessage4(msg, id, count, responseListener,uri);
    }



    /**
     * Request data for 1046, holding the key, code and group id. enabled starts false and this
     * class gives it no setter.
     */
    public class FileRequest {

        private Integer code;
        private String count;

        private boolean enabled;

        private String groupId;

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public void setKey(String key) {
            this.count = key;
        }

        public String getKey() {
            return count;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * 推荐消息
     */
    public void recommendMessage(String groupId, String msgId, String personType, Long categoryId, String content,
                                 Response.ResponseListener responseListener) {
        // A non-numeric msgId returns without a request. The recommendation is sent as TypedStatus
        // JSON with status "1"; request 1056 has no branch in onResponse.
        Message msg = new Message();
        try {
            msg.setParentId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        msg.setCategoryId(categoryId);
        TypedStatus recommend = new TypedStatus();
        recommend.setType(personType);

        recommend.setStatus("1");
        msg.setRecommend(recommend.toJson());

        Request r = new Request();
        r.setRequestId(1056);
        engineProxy.enqueue(createMessageServer().recommend(msg), getContext(), r, this, responseListener);
    }

    /**
     * 审批推荐
     */
    public void approveRecommend(String msgId, String id, String personType, String recommendStatus,
                                 int count, String userId,
                                 Uri uri, Response.ResponseListener responseListener) {
        // Request 1057: onResponse saves the answer for userId as owner into uri, and count is the
        // mode.
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(id);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        TypedStatus recommend = new TypedStatus();
        recommend.setType(personType);
        recommend.setStatus(recommendStatus);
        msg.setRecommend(recommend.toJson());

        Request r = new Request();
        r.setRequestId(1057);

        MessageDraft rd = new MessageDraft();
        rd.setMessage(msg);
        rd.setCount(count);
        rd.setUri(uri);
        rd.setGroupId(userId);
        r.setData(rd);

        engineProxy.enqueue(createMessageServer().recommendApprove(msg), getContext(), r, this, responseListener);
    }

    /**
     * 回复消息
     */
    public void replyToMessage(String id, String userId, String toUserId, String replyContent,
                               Response.ResponseListener responseListener) {
        // id must be decimal digits. A non-numeric toUserId only prints the error and leaves the
        // parent id unset.
        Reply reply = new Reply();
        reply.setId(Long.parseLong(id));
        if (!StringUtils.isEmpty(toUserId)) {
            try {
                reply.setParentId(Long.parseLong(toUserId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reply.setGroupId(userId);
        // Type "d" marks the reply as a deletion. Request 1033 saves the answer with saveOnlyMedia
        // false, and the replyContent argument travels as the user id onResponse uses.
        reply.setType("d");
        Utility.fillReplySender(reply);

        Request r = new Request();
        r.setRequestId(1033);

        ReplyInfo data = new ReplyInfo();
        data.setReply(reply);
        data.setComment(replyContent);
        r.setData(data);

        ReplyRequest replyRequest = new ReplyRequest();
        replyRequest.setReply(reply);

        engineProxy.enqueue(createMessageServer().reply(replyRequest), getContext(), r, this, responseListener);
    }

    /**
     * 删除回复: the local row is marked deleted first, then the deletion goes to the server as
     * replyToMessage does (request id 1033).
     */
    public void deleteReply(Uri uri, String replyId, String groupNumber, String msgId, String userId,
                            Response.ResponseListener responseListener) {
        markMessageDeleted(getContext(), uri, groupNumber, replyId, msgId, userId);
        replyToMessage(replyId, groupNumber, msgId, userId, responseListener);
    }

    /**
     * 发送执行人消息
     */
    public void sendExecutorMessage(String groupId, String msgId, String fromId, String msgType,
                                    String type,int count,
                                    Response.ResponseListener
                                            responseListener,Uri uri) {
        // A non-numeric msgId returns without a request; fromId must be decimal digits for msgType
        // "8" and "10".
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        msg.setType(type);

        Utility.fillSenderInfo(msg);

        msg.setMsgType(msgType);

        List<PraiseInfo> recvs = new ArrayList<PraiseInfo>();
        // 只有类型 8 和 10 才带执行人
        if ("8".equals(msgType) || "10".equals(msgType)) {
            PraiseInfo receiver = new PraiseInfo();
            receiver.setUserId(Long.parseLong(fromId));
            receiver.setType("executor");
            recvs.add(receiver);
        }
        if (Utility.isNotEmpty(recvs)) {
            msg.setToUsers(recvs);
        }

        updateGroupMessage4(msg, fromId, count, responseListener,uri);
    }

    /**
     * 提交审批意见
     *
     * Like sendExecutorMessage: msgType is the action ("4" agree, "5" reject), the opinion's type
     * goes as the approval status and its text as the remark.
     */
    public void submitApprovalWithOpinion(String groupId, String msgId, String fromId,
                                          cn.soldalix.groups.logic.model.MessageItem.Opinion opinion,
                                          String msgType, String type, int count,
                                          Response.ResponseListener responseListener, Uri uri) {
        // A non-numeric msgId returns without a request; without an opinion the message carries no
        // approval status or remark.
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        } catch (NumberFormatException e) {
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        msg.setType(type);
        Utility.fillSenderInfo(msg);
        msg.setMsgType(msgType);
        if (opinion != null) {
            msg.setApprovalStatus(opinion.getType());
            msg.setRemark(opinion.getContent());
        }
        updateGroupMessage4(msg, fromId, count, responseListener, uri);
    }

    /**
     * 发送带类型的消息
     */
    public void sendTypedMessage(String groupId, String parentId, String userId, String type, String msgType,
                                 String msgTypes,
                                 int count,
                                 Response.ResponseListener
                                         responseListener,Uri uri) {
        // A non-numeric parentId prints and returns; userId must be decimal digits for the single
        // receiver of the given type.
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(parentId));
        }catch (NumberFormatException e){
            e.printStackTrace();
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        msg.setType(msgTypes);

        Utility.fillSenderInfo(msg);

        msg.setMsgType(msgType);

        List<PraiseInfo> recvs = null;
        PraiseInfo receiver = new PraiseInfo();
        receiver.setUserId(Long.parseLong(userId));
        receiver.setType(type);
        recvs = new ArrayList<PraiseInfo>();
        recvs.add(receiver);

        if (Utility.isNotEmpty(recvs)) {
            msg.setToUsers(recvs);
        }

        updateGroupMessage4(msg, userId, count, responseListener,uri);
    }

    /**
     * 批量发送关系成员消息，可附带图片附件
     */
    public void sendBatchRelationMessage(String groupId, String msgId, String id, List<GroupRelationInfo> items, String msgType,
                                         int count, String attachFileId, File attachFile,
                                         Response.ResponseListener
                                                 responseListener,Uri uri) {
        // A non-numeric msgId returns without a request; msgType "4" is set, and a photo is
        // attached only when both file id and file are given.
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        msg.setMsgType("4");

        msg.setType(msgType);
        if(StringUtils.isNotEmpty(attachFileId) && attachFile!=null){
            ArrayList<Media> attachFiles = new ArrayList<>();
            msg.setMedias(attachFiles);
            Media media = new Media();
            media.setType("photo");
            media.setFileId(attachFileId);
            media.setFileName(attachFile.getName());
            media.setSize(String.valueOf(attachFile.length()));
            media.setLocalStatus("1");
            attachFiles.add(media);
        }
        ArrayList<PraiseInfo> recvs = new ArrayList<PraiseInfo>();
        // One receiver per item, with the same type and id rules as sendRelationMessageWithFile.
        for (GroupRelationInfo item : items) {
            PraiseInfo receiver = new PraiseInfo();
            if (!StringUtils.isEmpty(item.getUserId())) {
                receiver.setUserId(Long.parseLong(item.getUserId()));
            }
            boolean is1001 = "1001".equals(msgType);
            if (is1001) {
                if (!StringUtils.isEmpty(item.getUserType())) {
                    receiver.setUserType(item.getUserType());
                }
            }
            receiver.setAvatar(item.getAvatar());
            setReceiverType( msgType, receiver);
            receiver.setStatus("1");
            receiver.setName(item.getName());
            if (!"121201".equals(msgType)
                    && !"1105".equals(msgType)
                    && !"1225".equals(msgType)
                    && !is1001) {
                receiver.setId(item.getId());
                receiver.setMsgId(Long.parseLong(msgId));
            }
            recvs.add(receiver);
        }
        msg.setToUsers(recvs);
        updateGroupMessage4(msg, id, count, responseListener,uri);
    }

    /**
     * 发布作业成绩
     */
    public void publishHomeworkGrade3(String id, String userId, boolean recvsAll,Homework homework,
                                           Response.ResponseListener responseListener) {
        // Request 1061 with no uri, so onResponse saves into the message uri of the userId
        // argument, owned by id.
        Request r = new Request();
        r.setRequestId(1061);
        GradeRequest rd = new GradeRequest();
        rd.setCategory(id);
        rd.setContent(userId);
        rd.setEnabled(recvsAll);
        r.setData(rd);
        engineProxy.enqueue(createMessageServer().publishHomeworkChildGrade(homework), getContext(), r, this, responseListener);
    }

    /**
     * 通知消息变更
     */
    public void notifyMessageChanged(String groupId, List<Message> children) {
        // Only the first message is used. Its group alias stands in when groupId is empty, and its
        // single uris are notified by server id and by refId.
        if (null == children || children.isEmpty()) {
            return;
        }
        Message m = children.get(0);
        if (m != null) {
            if (StringUtils.isEmpty(groupId)) {
                groupId = m.getGroupIdAlias();
            }
            if (StringUtils.isEmpty(groupId)) {
                return;
            }
            Long id = m.getId();
            if (id != null) {
                notifyUriChanged(getContext(), buildSingleUri(groupId, String.valueOf(id)));
            }
            String refId = m.getRefId();
            if (!StringUtils.isEmpty(refId)) {
                notifyUriChanged(getContext(), buildSingleUri(groupId, refId));
            }
        }
    }

    /**
     * 准备文件消息的请求数据（不发起网络请求）
     */
    public void sendFileMessage(String fileId, String[] idArray, String fileName, int fileSize,
                                Uri uri, Response.ResponseListener responseListener) {
        // The first id must be all digits; otherwise nothing is prepared.
        if (!Utility.isAllDigits(idArray[0])) {
            return;
        }
        Request r = new Request();
        r.setRequestId(1037);

        AttachmentInfo rd = new AttachmentInfo();
        rd.setTitle(fileId);
        rd.setTags(idArray);
        rd.setFileName(fileName);
        rd.setCount(fileSize);
        rd.setUri(uri);
        r.setData(rd);

        FileInfo data = new FileInfo();
        data.setFileId(idArray[0]);
        data.setFileName(fileName);
    }

    /**
     * 标记消息已读
     */
    public void markMessagesRead(List<String> refIdsSet) {
        // Request 1096 passes null as the caller's listener; onResponse has no branch for it.
        MessageResp messageResp = new MessageResp();
        messageResp.msgIds = refIdsSet;
        engineProxy.enqueue(createMessageServer().pushMessageRead(messageResp), getContext(), new Request(1096), this, null);
    }

    /**
     * 将消息加入结果列表，类型为 1043 或 1034 的消息连同其子消息一起展开
     */
    public void flattenMessages(List<Message> result, List<Message> messages) {
        // unwrapMessages runs on each level. Messages of type "1043" or "1034" are followed by
        // their children, depth first. Example: A (1034) with children B and C gives A, B, C.
        if (messages != null && !messages.isEmpty()) {
            for (Message message : unwrapMessages(messages)) {
                if (!"1043".equals(message.getMessageType()) && !"1034".equals(message.getMessageType())) {
                    result.add(message);
                    continue;
                }
                result.add(message);
                flattenMessages(result, message.getChildren());
            }
        }
    }

    /**
     * 本地标记成功且 id 为数字时发送回复
     *
     * @param uri     为空时使用默认 Uri
     * @param id      消息ID
     * @param userId  用户ID
     * @param replyContent  回复内容
     * @param responseListener 回调接口
     */
    public boolean updateMessageIfChanged(Uri uri, String id, String userId, String toUserId, String replyContent,
                                          Response.ResponseListener responseListener) {
        // A null uri uses the reply table. The reply is sent only when a local row was marked and
        // id is all digits.
        if (uri == null) {
            uri = ClassTreeContract.RUris.rUri;
        }
        if (markMessageDeleted(getContext(), uri, userId, id, toUserId, replyContent) && Utility.isAllDigits(id)) {
            replyToMessage(id, userId, toUserId, replyContent, responseListener);
            return true;
        }
        return false;
    }

    /**
     * 更新本地消息记录，成功后交由发送进程处理
     * @param groupId 群ID
     * @param messageId 消息Id
     * @param userId 用户Id
     */
    public boolean saveMessage(String groupId, String messageId, String userId) {
        // The message uri is built from messageId. Only when ContentRecord.claim returns true does
        // the async send process start, and true is returned.
        Uri uri = buildMessageUri(messageId);
        boolean b = ContentQueries.ContentRecord.claim(getContext(), uri, groupId, userId, -14, -12);
        if (b) {
            SendMessageProcess.getInstance(getContext().getApplicationContext()).sendMessageAsync(groupId,messageId,userId);
            return true;
        }
        return false;
    }

    public void loadReplies(String message, String userId, Integer code, Integer size, Response.ResponseListener responseListener) {
        // Request 1046 has no branch in onResponse; the data records the message, code and user.
        Request r = new Request();
        r.setRequestId(1046);

        FileRequest rd = new FileRequest();
        rd.setKey(message);
        rd.setCode(code);
        rd.setGroupId(userId);
        r.setData(rd);

        engineProxy.enqueue(createMessageServer().getReplyList(message, code, size), getContext(), r, this, responseListener);
    }

    /**
     * Same as loadReplies with the size given as text.
     */
    public void loadRepliesAfter(String message, String userId, Integer code, String size, Response.ResponseListener responseListener) {
        Request r = new Request();
        r.setRequestId(1046);

        FileRequest rd = new FileRequest();
        rd.setKey(message);
        rd.setCode(code);
        rd.setGroupId(userId);
        r.setData(rd);

        engineProxy.enqueue(createMessageServer().getReplyList(message, code, size), getContext(), r, this, responseListener);
    }

	/**
	 * sourceGroupId is used as the message id of the local record and its attachments, position
	 * and times. Without a stored record, false is returned and nothing is sent.
	 */
	public boolean forwardMessage(String sourceGroupId, String senderId, String userId, String[] groupIds, Uri forwardTrackUri, Long categoryId, String categoryName, Response.ResponseListener responseListener) {
		if (forwardTrackUri == null) {
			forwardTrackUri = buildMessageUri(senderId);
		}
		Context context = getContext();
		ContentQueries.ContentRecord record = ContentQueries.ContentRecord.queryRecord(context, forwardTrackUri, sourceGroupId, userId);
		if (record != null) {

			List<ContentQueries.Attachment> ta = ContentQueries.Attachment.queryLocalUrisByType(context, ClassTreeContract.AttaUris.attaUri, sourceGroupId, userId);
			ContentQueries.LocationPoint point = ContentQueries.LocationPoint.queryFirst(context, userId, sourceGroupId);
			List<ContentQueries.TimeEntry> timeEntries = ContentQueries.TimeEntry.queryByMsgId(context, userId, sourceGroupId);
			ForwardMessage message = new ForwardMessage();

			message.setGroupIds(groupIds);
			//发送随机Id
			message.setRandomId(randomId());

			// The original message id is forwarded: the record's source id when set and not "0",
			// otherwise the forwarded message's id. A parse failure is only logged.
			String tempSourceMsgId = record.getSourceMsgId();
			if (StringUtils.isEmpty(tempSourceMsgId) || "0".equals(tempSourceMsgId)) {
				try {
					message.setSourceMsgId(Long.parseLong(sourceGroupId));
				} catch (NumberFormatException e) {
					FileLogger.error("MessageManager", "forward parse msgId error, " + sourceGroupId);
				}
			} else {
				try {
					message.setSourceMsgId(Long.parseLong(tempSourceMsgId));
				} catch (NumberFormatException e) {
					FileLogger.error("MessageManager", "forward parse sourceMsgId error, " + tempSourceMsgId);
				}
			}

			Utility.fillSenderInfo(message);

			// Mentions are turned back into display text and topics found in it are sent with the
			// message.
			String content = record.getContent();
			if (content != null && content.length() > 0) {
				content = MentionUtils.toDisplayText(content);
				ArrayList<String> topics = TopicSpans.findTopics(content);
				if (topics != null && !topics.isEmpty()) { //话题
					message.setTopics(topics);
				}
			}
			message.setContent(content);

			if (ta != null && !ta.isEmpty()) {
				ArrayList<Media> taL = new ArrayList<Media>();
				for (int i = 0, j = ta.size(); i < j; i++) {
					ContentQueries.Attachment attachment = ta.get(i);
					Media m = new Media();
					m.setUrl(attachment.getUrl());
					m.setFileName(attachment.getName());
					m.setType(attachment.getType());
					m.setLocalPath(attachment.getLocalPath());
					m.setMimeType(attachment.getMimeType());
					m.setDuration(attachment.getDuration());
					// Size is sent only when positive; an empty size counts as 0.
					long fSize = StringUtils.isEmpty(attachment.getSize()) ? 0 : Long.parseLong(attachment.getSize());
					if (fSize > 0) {
						m.setSize(String.valueOf(fSize));
					}
					taL.add(m);
				}
				ta.clear();
				if (!taL.isEmpty()) {
					message.setMedias(taL);
				}
			}
			if (point != null) {
				Position position = new Position();
				position.setLatitude(point.getLatitude());
				position.setLongitude(point.getLongitude());
				position.setAddress(point.getAddress());
				position.setName(point.getPlaceName());
				position.setStatus("1");
				message.setPosition(position);
			}
			if (timeEntries != null && !timeEntries.isEmpty()) {
				List<MsgTime> msgTime = new ArrayList<MsgTime>();
				for (ContentQueries.TimeEntry tp : timeEntries) {
					MsgTime msgTime1 = new MsgTime();
					msgTime1.setStartTime(tp.getStartTime());
					msgTime1.setEndTime(tp.getEndTime());
					msgTime1.setTimeType(tp.getTimeType());
					msgTime1.setStatus("1");
					msgTime.add(msgTime1);
				}
				if (!msgTime.isEmpty()) {
					message.setMsgTimes(msgTime);
				}
				timeEntries.clear();
			}
			message.setMessageType(record.getMessageType());
			message.setSubType(record.getSubType());
			message.setExtension(record.getExtension());
			message.setTitle(record.getTitle());

			// The given category wins when both id and name are given; otherwise the stored
			// category is used, if any.
			if (categoryId != null && !StringUtils.isEmpty(categoryName)) {
				message.setCategoryId(categoryId);
				message.setCategoryName(categoryName);
			} else if (!StringUtils.isEmpty(record.getCategoryId())) {
				message.setCategoryId(Long.parseLong(record.getCategoryId()));
				message.setCategoryName(record.getCategoryName());
			}
			// Request 1036: onResponse saves the answer for userId as owner.
			Request request = new Request();
			request.setRequestId(1036);
			MessageDraft draft = new MessageDraft();
			draft.setMessage(message);
			draft.setGroupId(userId);
			request.setData(draft);

			ForwardMessageHolder forwardMessageHolder = new ForwardMessageHolder();
			forwardMessageHolder.setMessage(message);
			engineProxy.enqueue(createMessageServer().forward(forwardMessageHolder), getContext(), request, this, responseListener);
			return true;
		}
		return false;
	}

	/**
	 * A null track uri uses the message uri of keyId. Nothing is sent unless markMessageDeleted
	 * changed a local row.
	 */
	public void sendMessage2(Uri trackUri, String keyId, String extra, String currentId, String userId, int typeKey, Response.ResponseListener listener) {
		if (trackUri == null) {
			trackUri = buildMessageUri(keyId);
		}
		Context context = getContext();
		if (markMessageDeleted(context, trackUri, keyId, currentId, userId)) {
			Message message = new Message();
			try {
				message.setId(Long.parseLong(currentId));
			} catch (NumberFormatException e) {
				return;
			}

			message.setGroupId(keyId);
			message.setRefId(randomId());
			Utility.fillSenderInfo(message);
			// Status "2" and the given extension are sent as an update through request 1027.
			message.setStatus("2");
			if (!StringUtils.isEmpty(extra)) {
				message.setExtension(extra);

			}
			updateGroupMessage4(message, userId, typeKey, listener, trackUri);
		}
	}

	/**
	 * Request 1073 has no branch in onResponse.
	 */
	public void sendGroupMessage(Message message, String recipientGroupId, Response.ResponseListener responseListener) {
		Request request = new Request();
		request.setRequestId(1073);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(recipientGroupId);
		request.setData(draft);

		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);
		engineProxy.enqueue(createMessageServer().publishGroupMessage(wrapper), getContext(), request, this, responseListener);
	}

	/**
	 * Request 1026 with the book comment endpoint; the update flag is not sent.
	 */
	public void publishBookComment(Message message, String userGroupId, boolean update, Response.ResponseListener responseListener) {
		Request request = new Request();
		request.setRequestId(1026);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(userGroupId);
		request.setData(draft);

		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);
		engineProxy.enqueue(createMessageServer().publishAddBookComment(wrapper), getContext(), request, this, responseListener);
	}

	/**
	 * Request 1097 has no branch in onResponse.
	 */
	public void pushUncommittedTip2(MessageResp mess, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1097);
		engineProxy.enqueue(createMessageServer().pushUncommittedTip(mess), getContext(), request, this, listener);
	}

	public void queryNews2(Response.ResponseListener listener) {
		enqueue2(createMessageServer().queryNews(), 1067, null, listener);
	}

	/**
	 * Request 1060 carries the group id and has no branch in onResponse.
	 */
	public void submitQuestionnaire2(String groupId, QuestionInfo questionInfo, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1060);
		request.setData(groupId);
		engineProxy.enqueue(createMessageServer().submitQuestionnaire(questionInfo), getContext(), request, this, listener);
	}

	public void getPointBankChildren2(String userId, Response.ResponseListener listener) {
		Request request = new Request(1092);
		engineProxy.enqueue(createMessageServer().getPointBankChildren(userId), getContext(), request, this, listener);
	}

	public void getShareQrCode2(String methodName, WeakRefResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1078);
		engineProxy.enqueue(createMessageServer().getShareQrCode(methodName), getContext(), request, this, listener);
	}

	public void publishVcMessage2(String recipientId, String groupId, Message message, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(7426);
		MessageFields messageFields = new MessageFields();
		messageFields.setKey(recipientId);
		messageFields.setLabel(groupId);
		request.setData(messageFields);
		engineProxy.enqueue(createMessageServer().publishVcMessage(message), getContext(), request, this, listener);
	}

	public void queryWeekPlanExisted2(String recipientId, String categoryId, DutyTime obj, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1047);
		request.setData(obj);
		Date date = obj.getDate();
		// The date is sent as epoch milliseconds and must be non-null.
		engineProxy.enqueue(createMessageServer().queryWeekPlanExisted(recipientId, categoryId, date.getTime()), getContext(), request, this, listener);
	}

	public void getCommuterRecord2(String groupNumber, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1062);
		request.setData(userId);
		engineProxy.enqueue(createMessageServer().getCommuterRecord(groupNumber), getContext(), request, this, listener);
	}

	public void getReplyList2(String recipientId, String sender, Integer code, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1046);
		FileRequest fileRequest = new FileRequest();
		fileRequest.setKey(recipientId);
		fileRequest.setCode(code);
		fileRequest.setGroupId(sender);
		request.setData(fileRequest);
		engineProxy.enqueue(createMessageServer().getReplyList(recipientId, code, (Integer) null), getContext(), request, this, listener);
	}

	/**
	 * Request 1041: sid becomes the group for uris, messageId the row's user id and status the
	 * mode read by onResponse. mid and messageId must be decimal digits.
	 */
	public void markMessageEnroll2(String sid, String mid, String messageId, int groupType, int status, Uri uri, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1041);
		AttachmentInfo messageFields = new AttachmentInfo();
		messageFields.setTitle(sid);
		messageFields.setSummary(mid);
		messageFields.setFileName(messageId);
		messageFields.setCount(status);
		messageFields.setUri(uri);
		request.setData(messageFields);
		Message message = new Message();
		message.setId(Long.parseLong(mid));
		message.setTargetId(Long.parseLong(messageId));
		message.setEnrollStatus(groupType);
		ArrayList<Message> list = new ArrayList<Message>();
		list.add(message);
		engineProxy.enqueue(createMessageServer().markMessageEnroll(list), getContext(), request, this, listener);
	}

	public boolean checkMessage(Message message, String userId) {
		// Returns false for every input.
		return false;
	}

	public void getGroupTaggentCount2(String groupNumber, String tags, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1048);
		request.setData(groupNumber);
		TagCountResp.TagCountReq tagCountReq = new TagCountResp.TagCountReq();
		tagCountReq.setTags(tags);
		tagCountReq.setUserId(userId);
		engineProxy.enqueue(createMessageServer().getGroupTaggentCount(tagCountReq), getContext(), request, this, listener);
	}

	/**
	 * Request 1085: the timestamp is the key onResponse uses as user id, and currentPage the list
	 * mode.
	 */
	public Call<MessageResp> searchComplexMessageByKeyWords2(String body, String word, String timeStamp, int index, int currentPage, Uri uri, Response.ResponseListener listener) {
		MessageBundle sendBundle = new MessageBundle();
		Message message = new Message();
		sendBundle.setKey(timeStamp);
		sendBundle.setCount(index);
		sendBundle.setCount2(currentPage);
		sendBundle.setMessage(message);
		sendBundle.setUri(uri);
		Call<MessageResp> restfulResult = createMessageServer().searchComplexMessageByKeyWords(body, word);
		enqueue2(restfulResult, 1085, sendBundle, listener);
		return restfulResult;
	}

	public void publishGroupMessage2(Message message, String groupNumber, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1026);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(groupNumber);
		request.setData(draft);

		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);
		engineProxy.enqueue(createMessageServer().publishGroupMessage(wrapper), getContext(), request, this, listener);
	}

	/**
	 * The msgSyn flag does not change the request; it is the same 1026 publish as
	 * publishGroupMessage2.
	 */
	public void publishGroupMessageWithFlag(Message message, String groupNumber, boolean msgSyn, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1026);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(groupNumber);
		request.setData(draft);

		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);
		engineProxy.enqueue(createMessageServer().publishGroupMessage(wrapper), getContext(), request, this, listener);
	}

	public void submitTeacherAppraisal(String groupId, QuestionInfo questionInfo, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1068);
		request.setData(groupId);
		engineProxy.enqueue(createMessageServer().submitTeacherAppaisal(questionInfo), getContext(), request, this, listener);
	}

	public void noticeboardSignUp2(String methodName, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1071);
		engineProxy.enqueue(createMessageServer().noticeboardSignUp(methodName), getContext(), request, this, listener);
	}

	public void getGroupQCodeMessageById2(String sender, String methodName, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1063);
		request.setData(methodName);
		engineProxy.enqueue(createMessageServer().getGroupQCodeMessageById(sender), getContext(), request, this, listener);
	}

	public void getMessageMid2(String recipientId, String sender, String categoryId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1045);
		TsData.TypeQueryParams body = new TsData.TypeQueryParams();
		body.setRecipientId(recipientId);
		if (!StringUtils.isEmpty(sender)) {
			body.setSender(sender);
		}
		body.setCategoryId(categoryId);
		request.setData(body);
		engineProxy.enqueue(createMessageServer().getMessageMid(body), getContext(), request, this, listener);
	}

	/**
	 * The single grade is wrapped in a one-item list. Request 1049 saves the answer with object as
	 * user id and methodName as the group.
	 */
	public void publishHomeworkGrade2(String object, String methodName, boolean securityKey, Homework grade, Response.ResponseListener listener) {
		Request request = new Request();
		Homework grades = new Homework();
		ArrayList<Homework> gradesList = new ArrayList<Homework>(1);
		gradesList.add(grade);
		grades.setItems(gradesList);
		request.setRequestId(1049);
		GradeRequest draft = new GradeRequest();
		draft.setCategory(object);
		draft.setContent(methodName);
		draft.setEnabled(securityKey);
		request.setData(draft);

		engineProxy.enqueue(createMessageServer().publishHomeworkGrade(grades), getContext(), request, this, listener);

	}

	/**
	 * Request 1075 with uri mcSUri: onResponse updates each returned message's row there directly
	 * instead of running saveMessages.
	 */
	public void publishHomeworkGradeWithAttach(String groupNumber, String userNumber, boolean isPublic, Homework grade, Response.ResponseListener listener) {
		Request request = new Request();
		Homework grades = new Homework();
		ArrayList<Homework> gradesList = new ArrayList<Homework>(1);
		gradesList.add(grade);
		grades.setItems(gradesList);
		request.setRequestId(1075);
		GradeRequest gradeRequest = new GradeRequest();
		gradeRequest.setCategory(groupNumber);
		gradeRequest.setContent(userNumber);
		gradeRequest.setEnabled(isPublic);
		gradeRequest.setUri(ClassTreeContract.McUris.mcSUri);
		request.setData(gradeRequest);

		engineProxy.enqueue(createMessageServer().publishHomeworkGrade(grades), getContext(), request, this, listener);
	}

	public void updateGroupMessage2(Message message, String userId, Response.ResponseListener listener) {
		//创建任务
		Request request = new Request();
		request.setRequestId(1026);
		//存储消息
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(userId);
		request.setData(draft);
		//修改消息
		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);

		engineProxy.enqueue(createMessageServer().updateGroupMessage(wrapper), getContext(), request, this, listener);
	}

	public void getLatestDes2(String recipientId, String sender, Response.ResponseListener listener) {
		// enqueue2 and buildCacheKey are inherited; request 1081 has no branch in onResponse.
		enqueue2(createMessageServer().getLatestDes(sender), 1081, buildCacheKey(recipientId, sender, String.valueOf(1081)), listener);
	}

	public void getPublicQuestionnaireDetail(String groupId, String questionId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1077);
		request.setData(buildCacheKey(groupId, questionId, String.valueOf(1077)));
		engineProxy.enqueue(createMessageServer().getPulicQuestionaireDetail(questionId), getContext(), request, this, listener);
	}

	public void getMessageTemplateList2(String msgType, String categoryId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1079);
		engineProxy.enqueue(createMessageServer().getMessageTemplateList(msgType, categoryId), getContext(), request, this, listener);
	}

	public void getNextHomeWorkAnswer2(String recipientId, String sender, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1069);
		request.setData(new MessageDraft());

		// null is passed as internal listener, so onResponse is not called for this request.
		engineProxy.enqueue(createMessageServer().getNextHomeWorkAnswer(recipientId, sender), getContext(), request, null, listener);
	}

	public void getQuestionnaireDetail2(String groupNumber, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1077);
		request.setData(buildCacheKey(groupNumber, userId, String.valueOf(1077)));
		engineProxy.enqueue(createMessageServer().getQuestionnaireDetail(userId), getContext(), request, this, listener);
	}

	public void searchModelEssayTags(String recipientId, String categoryId, String request, Response.ResponseListener listener) {
		Request request1 = new Request();
		request1.setRequestId(1067);
		request1.setData(recipientId);
		Map<String, String> params = new HashMap<String, String>();
		// categoryId is sent as the search word and request as the page, each only when non-empty.
		if (!StringUtils.isEmpty(categoryId)) {
			params.put("word", categoryId);
		}

		if (!StringUtils.isEmpty(request)) {
			params.put("currentPage", request);
		}
		engineProxy.enqueue(createMessageServer().getModelEssayTagLists(params), getContext(), request1, this, listener);
	}

	public Call<SearchResultResp> getModelEssayReadedCounts2(String sortType, String pageIndex, String pageCount, Response.ResponseListener listener) {
		Request request1 = new Request();
		request1.setRequestId(1069);
		request1.setData(sortType);
		Map<String, String> params = new HashMap<String, String>();
		// pageIndex is sent as "groupId" and pageCount as "msgId", each only when non-empty.
		if (!StringUtils.isEmpty(pageIndex)) {
			params.put("groupId", pageIndex);
		}

		if (!StringUtils.isEmpty(pageCount)) {
			params.put("msgId", pageCount);
		}
		Call<SearchResultResp> restfulResult = createMessageServer().getModelEssayReadedCounts(params);
		engineProxy.enqueue(restfulResult, getContext(), request1, this, listener);
		return restfulResult;
	}

	public Call<SearchResultResp> getModelEssayTagLists2(String recipientId, String categoryId, String request, Response.ResponseListener listener) {
		Request request1 = new Request();
		request1.setRequestId(1069);
		// request must be decimal digits when non-empty; it sets the Request page and is sent as
		// "currentPage".
		if (!StringUtils.isEmpty(request)) {
			request1.setPage(Integer.parseInt(request));
		}
		request1.setData(recipientId);
		Map<String, String> params = new HashMap<String, String>();
		if (!StringUtils.isEmpty(categoryId)) {
			params.put("word", categoryId);
		}

		if (!StringUtils.isEmpty(request)) {
			params.put("currentPage", request);
		}
		Call<SearchResultResp> restfulResult = createMessageServer().getModelEssayTagLists(params);
		engineProxy.enqueue(restfulResult, getContext(), request1, this, listener);
		return restfulResult;
	}

	public void getTemplateMessageCount(String groupNumber, String groupId, Response.ResponseListener listener) {
		Request request = new Request(1091);
		engineProxy.enqueue(createMessageServer().getTemlapteMessageCount(groupNumber, groupId), getContext(), request, this, listener);
	}

    /**
     * Request data for 1028, as togglePraise fills it. onResponse reads group, message, user and
     * uri back; setType does not keep its value.
     */
    public class PraiseRequest {
        private String groupId;
        private String userId;
        private String msgId;
        private Uri uri;

        public String getGroupId() {
            return groupId;
        }

        public void setType(int type) {
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public Uri getUri() {
            return uri;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    @Override
    public synchronized void onResponse(Response response) {
        super.onResponse(response);
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 1024:
            case 1039:
            case 1076:
            case 1084:
            case 1085:
            case 1087:
            case 1090:
            // List requests: the answer is flattened and saved, guided by the list mode in the
            // bundle.
            case 1101: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    MessageBundle info = (MessageBundle) request.getData();
                    Message msg = info.getMessage();
                    int count2 = info.getCount2();
                    if (count2 == 8) {
                        return;
                    }
                    // count2如果等于6则缓存消息
                    if (count2 == 6 && requestId != 1076) {
                        if (msg == null) {
                            return;
                        }
                        String categoryId = String.valueOf(msg.getParentId());
                        Utility.saveContentToCache(getContext(),
                                info.getKey(), getChildMessageKey(getContext(), categoryId), resp);
                    } else if (count2 == 7) {
                        if ("down".equals(msg.getExtensionType())) {
                            String userId = info.getKey();
                            String cacheTag = messageListFileName(getContext(), userId, msg.getType());
                            Utility.saveContentToCache(getContext(), userId, cacheTag, resp);
                        }
                        return;
                    }

                    Uri uri = info.getUri();
                    final String userId = info.getKey();
                    final Uri otherTableUri = info.getOtherUri();
                    boolean force;
                    // Mode 3 needs an explicit uri and saves without deleting child rows.
                    if (count2 == 3) {
                        if (uri == null) {
                            return;
                        }
                        force = false;
                    } else {
                        if (count2 == 2) {
                            Long fUserId = info.getMessage().getUserId();
                            // Mode 2 on the user's own list deletes child rows of deleted
                            // messages. Otherwise it saves into mPsUri when no uri is given.
                            if (StringUtils.isEqual(info.getKey(), String.valueOf(fUserId))) {
                                force = true;
                            } else {
                                force = false;
                                if (uri == null) {
                                    uri = ClassTreeContract.MUris.mPsUri;
                                }
                            }
                        } else if (count2 == 5) {
                            force = false;
                            if (uri == null) {
                                uri = ClassTreeContract.MUris.mSubUri;
                            }
                        } else if (count2 == 1) {
                            // Mode 1 "down" with any messages wipes the group's synced messages
                            // first, in a separate batch, and stores the server's timestamp for
                            // the next "down" load.
                            if ("down".equals(msg.getExtensionType())) {
                                // 检查是否需要删除全部消息
                                if (resp.getMessageItem() != null
                                        || (resp.getMessages() != null
                                        && !resp.getMessages().isEmpty())) {
                                    deleteAllMessages(getContext(),
                                            msg.getGroupIdAlias(), userId);
                                }

                                // 保存组的更新时间
                                final Long ts = resp.getTs();
                                if (ts != null) {
                                    UserPrefsCache.saveGroupMessageTime(getContext(),
                                            userId, msg.getGroupIdAlias(), ts);
                                }
                            }
                            force = true;
                        } else if (count2 == 12) {
                            // Mode 12 "down" with a reference uri wipes the group named by that
                            // uri's last segment first.
                            if ("down".equals(msg.getExtensionType())
                                    && otherTableUri != null) {
                                // 检查是否需要删除全部消息
                                if (resp.getMessageItem() != null
                                        || (resp.getMessages() != null
                                        && !resp.getMessages().isEmpty())) {
                                    deleteAllMessages2(getContext(),
                                            otherTableUri.getLastPathSegment(), userId);
                                }
                            }

                            force = true;
                        } else {
                            force = false;
                        }
                    }

                    ArrayList<Message> messages = new ArrayList<Message>();
                    flattenMessages(messages, resp.getMessages());

                    MutableFlag flag;
                    try {
                        lock.lock();
                        // saved with its change notice: the list's loader, made on the first answer, reloads on it
                        flag = saveMessages(messages, userId, uri, null,
                                ClassTreeContract.MmUris.prUri, null, null, true, true, force, true, null,
                                otherTableUri);
                    } finally {
                        lock.unlock();
                    }

                    if (!flag.isEnabled()) {
                        return;
                    }

                    response.setBusinessCode(1);
                }
                break;
            }

            // Request 1075 updates each returned message's row in the request's uri directly, by
            // message id and the category value as user id. The uri must be non-null.
            case 1075: {
                GradeRequest r = (GradeRequest) request.getData();
                if (!r.enabled) {
                    return;
                }
                final String userId = r.getCategory();
                final String groupId = r.getContent();
                Uri u = r.getUri();

                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<Message> ml = new ArrayList<>();
                    flattenMessages(ml, resp.getMessages());
                    try {
                        lock.lock();
                        for (Message msg : ml) {
                            ContentQueries.ContentRecord cr = new ContentQueries.ContentRecord();
                            fillRecordFromMessage(getContext(), msg, cr, false);
                            ContentValues in = new ContentValues();
                            cr.fillContentValues(in);
                            getContext().getContentResolver().update(u, in,
                                    "msgId=? AND userId=?",
                                    new String[]{
                                            String.valueOf(msg.getId()), userId
                                    });
                        }
                        notifyMessageChanged(groupId, ml);
                        response.setBusinessCode(1);
                    } finally {
                        lock.unlock();
                    }
                }
                break;
            }

            case 1035:
            case 1049:
            case 1061: {
                GradeRequest r = (GradeRequest) request.getData();
                // Nothing is saved when enabled is false; a null uri falls back to the message uri
                // of the content value.
                if (!r.enabled) {
                    return;
                }
                final String userId = r.getCategory();
                final String groupId = r.getContent();
                Uri u = r.getUri();
                if (u == null) {
                    u = buildMessageUri(groupId);
                }

                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                ArrayList<Message> ml = new ArrayList<Message>();
                flattenMessages(ml, resp.getMessages());

                MutableFlag flag;
                try {
                    lock.lock();
                    flag = saveMessages(ml, userId, u, null, ClassTreeContract.MmUris.prUri, null, null,
                            true, true, true, true, null);
                } finally {
                    lock.unlock();
                }

                if (!flag.isEnabled()) {
                    return;
                }

                notifyMessageChanged(groupId, ml);
                response.setBusinessCode(1);
                break;
            }

            case 1051:
            case 1065:
            case 2845:
            case 7426: {
                // Missing data or an empty label stops here. The answer is saved into the label's
                // message uri for the key as user id, and both the single and list uris are
                // notified.
                MessageFields fields = (MessageFields) request.getData();
                if (fields == null) {
                    return;
                }
                final String key = fields.getKey();
                final String label = fields.getLabel();
                if (StringUtils.isEmpty(label)) {
                    return;
                }

                Uri u = buildMessageUri(label);
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }

                ArrayList<Message> messages = new ArrayList<Message>();
                flattenMessages(messages, resp.getMessages());

                MutableFlag flag;
                try {
                    lock.lock();
                    flag = saveMessages(messages, key, u, null, ClassTreeContract.MmUris.prUri, null, null,
                            true, true, true, true, null);
                } finally {
                    lock.unlock();
                }

                if (!flag.isEnabled()) {
                    return;
                }

                notifyMessageChanged(label, messages);
                notifyUriChanged(getContext(), u);
                response.setBusinessCode(1);
                break;
            }

            case 1066: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                // Needs a message item and an enabled FileRequest, then caches the answer under
                // classInitInfoKey of the key for the group id.
                if (resp.getMessageItem() == null) {
                    return;
                }
                FileRequest r = (FileRequest) request.getData();
                if (r == null || !r.isEnabled()) {
                    return;
                }
                String userId = r.getKey();
                String groupId = r.getGroupId();
                if (!StringUtils.isEmpty(groupId)) {
                    String key = classInitInfoKey(getContext(), userId);
                    Utility.saveContentToCache(getContext(), groupId, key, resp);
                }
                break;
            }

            case 1063: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<Message> messages = new ArrayList<Message>();
                    flattenMessages(messages, resp.getMessages());
                    // The request data is the user id; a null uri lets saveMessages pick each
                    // group's table.
                    String userId = (String) request.getData();

                    MutableFlag flag;
                    try {
                        lock.lock();
                        flag = saveMessages(messages, userId, null, null, ClassTreeContract.MmUris.prUri, null,
                                null, true, true, true, true, null);
                    } finally {
                        lock.unlock();
                    }

                    if (flag.isEnabled()) {
                        response.setBusinessCode(1);
                    }
                }
                break;
            }

            case 4370: {
                MessageResp resp = (MessageResp) response.getData();
                MessageFields fields = (MessageFields) request.getData();
                if (fields == null) {
                    return;
                }
                if (resp != null && resp.getCode() == 1) {
                    List<Message> messages = resp.getMessages();
                    if (messages == null || messages.isEmpty()) {
                        return;
                    }
                    for (Message m : messages) {
                        // Each message carries a PraxisListResp as JSON in its extension type;
                        // messages without questions are skipped.
                        String json = m.getExtensionType();
                        if (!StringUtils.isEmpty(json)) {
                            PraxisListResp praxis = GsonUtil.getGson().fromJson(json, PraxisListResp.class);
                            if (praxis == null || praxis.getQuestions() == null
                                    || praxis.getQuestions().isEmpty()) {
                                continue;
                            }
                            List<Question> list = praxis.getQuestions();
                            String userId = fields.getKey();
                            String type = fields.getSubject();
                            String babyId = fields.getExtra();
                            savePraxisList(getContext(), list, userId, type, babyId);
                        }
                    }

                }
                break;
            }

            case 1034:
            case 1086:
            case 9736: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }

                ArrayList<Message> ml = new ArrayList<Message>();
                Message msg = resp.getMessageItem();
                List<Message> list = resp.getMessages();
                // The single message item is appended to the list, which is created when the
                // answer had none.
                if (msg != null) {
                    if (list == null || list.isEmpty()) {
                        list = new ArrayList<Message>();
                    }
                    list.add(msg);
                }

                flattenMessages(ml, list);
                MessageBundle info = (MessageBundle) request.getData();
                final String userId = info.getKey();

                MutableFlag flag;
                try {
                    lock.lock();
                    flag = saveMessages(ml, userId, null, null, ClassTreeContract.MmUris.prUri, null, null,
                            true, true, true, true, null);
                } finally {
                    lock.unlock();
                }

                if (!flag.isEnabled()) {
                    return;
                }
                // Notifies using the group alias of the request's message; notifyMessageChanged
                // falls back to the first saved message's alias when that is empty.
                notifyMessageChanged(info.getMessage().getGroupIdAlias(), ml);
                response.setBusinessCode(1);
                break;
            }

            case 1041: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                List<Message> list = resp.getMessages();
                if (list == null || list.isEmpty()) {
                    return;
                }
                Message msg = list.get(0);

                // The first message needs an id and a read count, or nothing is written.
                if (msg == null || msg.getId() == null || msg.getReadCount() == null) {
                    return;
                }

                AttachmentInfo info = (AttachmentInfo) request.getData();
                final String userId = info.getTitle();

                Uri u = info.getUri();
                final int count2 = info.getCount();

                if (u == null) {
                    u = buildMessageUri(userId);
                }

                Uri prUri = null;
                // Modes 1 and 4, or an empty group, update only the given uri. Otherwise the
                // group's message uri is updated too, when it differs.
                if (!(count2 == 1 || count2 == 4 || StringUtils.isEmpty(userId))) {
                    prUri = buildMessageUri(userId);
                    if (prUri.equals(u)) {
                        prUri = null;
                    }
                }

                final String mUserId = info.getFileName();
                final Integer messageId = msg.getReadCount();
                // A missing read flag falls back to Constants.ToggleFlag.ENABLED.
                final int readFlag = msg.getReaded() != null ? msg.getReaded().intValue()
                        : Constants.ToggleFlag.ENABLED;
                String mid = String.valueOf(msg.getId());
                // The single uri is notified only when the main update reports success.
                if (ContentQueries.ContentRecord.updateReadInfo(getContext(), u, String.valueOf(msg.getId()),
                        mUserId, messageId, readFlag)) {
                    notifyUriChanged(getContext(), buildSingleUri(userId, mid));
                }

                if (prUri != null) {
                    ContentQueries.ContentRecord.updateReadInfo(getContext(), prUri, String.valueOf(msg.getId()),
                            mUserId, messageId, readFlag);
                }
                break;
            }

            case 1037: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                // Uses the message item, or the first listed message when there is none; an id is
                // required.
                Message msg = resp.getMessageItem();
                if (msg == null) {
                    List<Message> list = resp.getMessages();
                    if (list != null && !list.isEmpty()) {
                        msg = list.get(0);
                    }
                }

                if (msg == null || msg.getId() == null) {
                    return;
                }

                AttachmentInfo info = (AttachmentInfo) request.getData();
                final String userId = info.getTitle();

                Uri u = info.getUri();
                final int count2 = info.getCount();

                if (u == null) {
                    u = buildMessageUri(userId);
                }

                Uri prUri = null;
                if (!(count2 == 1 || count2 == 4 || StringUtils.isEmpty(userId))) {
                    Uri groupUri = buildMessageUri(userId);
                    if (!groupUri.equals(u)) {
                        prUri = groupUri;
                    }
                }

                final String mUserId = info.getFileName();
                final Integer messageId = msg.getReadCount();
                int readFlag = Constants.ToggleFlag.ENABLED;
                if (msg.getReaded() != null) {
                    readFlag = msg.getReaded();
                }
                String mid = String.valueOf(msg.getId());
                if (ContentQueries.ContentRecord.updateReadInfo(getContext(), u, String.valueOf(msg.getId()),
                        mUserId, messageId, readFlag)) {
                    notifyUriChanged(getContext(), buildSingleUri(userId, mid));
                }

                if (prUri != null) {
                    ContentQueries.ContentRecord.updateReadInfo(getContext(), prUri, String.valueOf(msg.getId()),
                            mUserId, messageId, readFlag);
                }

                // Rows in the WmrmUris table for this message, group and user are deleted after
                // the read info is updated.
                getContext().getContentResolver().delete(ClassTreeContract.WmrmUris.contentUri,
                        "msgId=? AND gNo=? AND userId=?",
                        new String[]{mid, userId, mUserId});

                break;
            }

            case 1031: {
                MessageListData resp = (MessageListData) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Object[] params = (Object[]) request.getData();
                    String key = (String) params[0];
                    // The key and since time set by queryNotifyGroups2. The new timestamp is
                    // stored when this was a first load (since 0) or when items came back.
                    Long since = (Long) params[1];
                    List<MessageListData.MessageItem> items = resp.getMessages();
                    if (items != null && !items.isEmpty()) {
                        new UnreadCountManager(getContext()).saveQueriedNotifies(new ArrayList<MessageListData.MessageItem>(items), key, 0);
                    }
                    Long lastTime = resp.getTs();
                    if (lastTime != null && (since.longValue() == 0L
                            || items != null && !items.isEmpty())) {
                        UserPrefsCache.saveNotifyGroupsTs(getContext(), key, lastTime.longValue());
                    }
                }
                break;
            }

            case 1032: {
                MessageResp resp = (MessageResp) response.getData();
                Message msg = null;
                if (resp != null && resp.getCode() == 1) {
                    List<Message> list = resp.getMessages();
                    if (list != null && !list.isEmpty()) {
                        msg = list.get(0);
                    }
                }
                // Only a returned message with id and extension updates the row, and only when the
                // draft has a uri.
                if (msg != null && msg.getId() != null) {
                    String extension = msg.getExtension();
                    if (extension != null) {
                        MessageDraft info = (MessageDraft) request.getData();
                        Uri u = info.getUri();
                        ContentResolver resolver = getContext().getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put("ex", extension);
                        values.put("d'n", Boolean.valueOf(true));
                        if (u != null) {
                            resolver.update(u, values, "msgId=? AND userId=?",
                                    new String[]{String.valueOf(msg.getId()), info.getGroupId()});
                        }
                    }
                }
                break;
            }

            case 1028: {
                PraiseResp resp = (PraiseResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    PraiseRequest info = (PraiseRequest) request.getData();
                    String userId = info.getUserId();
                    // saved is true unless applyBatch throws inside saveMsgMembers.
                    boolean saved;
                    try {
                        lock.lock();
                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        List<PraiseInfo> praises = resp.getPraises();
                        if (praises != null && !praises.isEmpty()) {
                            PraiseInfo praise = praises.get(0);
                            if (praise != null) {
                                Integer praiseCount = praise.getPraiseCount();
                                if (praiseCount != null) {
                                    Uri u = info.getUri();
                                    Uri groupUri = buildMessageUri(info.getGroupId());
                                    // The praise count goes into batch operations that are handed
                                    // to saveMsgMembers together with the praise rows, all under one
                                    // lock. Rows are matched by message id and user id in the
                                    // explicit uri and, when it differs, in the group table.
                                    if (u != null || !groupUri.equals(u)) {
                                        ContentValues values = new ContentValues(1);
                                        values.put("lc", praiseCount);
                                        if (u != null) {
                                            ops.add(ContentProviderOperation.newUpdate(u)
                                                    .withValues(values)
                                                    .withSelection("msgId=? AND userId=?",
                                                            new String[]{info.getMsgId(), info.getUserId()})
                                                    .build());
                                        }
                                        if (!groupUri.equals(u)) {
                                            ops.add(ContentProviderOperation.newUpdate(groupUri)
                                                    .withValues(values)
                                                    .withSelection("msgId=? AND userId=?",
                                                            new String[]{info.getMsgId(), info.getUserId()})
                                                    .build());
                                        }
                                    }
                                }
                            }
                        }
                        // saveMsgMembers runs even when no praise came back; the ops list is then
                        // empty.
                        saved = saveMsgMembers(praises, null, ClassTreeContract.MmUris.prUri, ops, userId,
                                true, true, true);
                        ops.clear();
                    } finally {
                        lock.unlock();
                    }
                    if (saved) {
                        String groupId = info.getGroupId();
                        String msgId = info.getMsgId();
                        if (!StringUtils.isEmpty(groupId) && !StringUtils.isEmpty(msgId)) {
                            notifyUriChanged(getContext(), buildSingleUri(groupId, msgId));
                        }
                        response.setBusinessCode(1);
                    }
                }
                break;
            }

            case 1026:
            case 1027:
            // Publish and update answers. For 1027, the group's message table is also updated
            // unless the mode is 1 or 4 or the uri is the same.
            case 1036:
            case 1043:
            case 1057: {
                MessageResp resp = (MessageResp) response.getData();
                final MessageDraft info = (MessageDraft) request.getData();

                final String userId = info.getGroupId();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<Message> messages = new ArrayList<Message>();
                    flattenMessages(messages, resp.getMessages());
                    if (!messages.isEmpty()) {

                        Uri u = info.getUri();

                        Uri prUri = null;

                        if (requestId == 1027) {
                            int count2 = info.getCount();
                            String gnoAlias = info.getMessage().getGroupIdAlias();
                            if (!(count2 == 1 || count2 == 4 || StringUtils.isEmpty(gnoAlias))) {
                                prUri = buildMessageUri(gnoAlias);
                                if (prUri.equals(u)) {
                                    prUri = null;
                                }
                            }
                        }

                        MutableFlag flag;
                        try {
                            lock.lock();
                            // Maps to saveMessages with isDeleteExistMsg false, ignoreNull false,
                            // containsAttachment true, dn true and the group table as assemblyUri.
                            flag = saveMessages(messages, userId, u, null, ClassTreeContract.MmUris.prUri, null,
                                    null, false, false, true, true, prUri);
                        } finally {
                            lock.unlock();
                        }

                        if (flag.isEnabled()) {
                            if (info == null) {
                                return;
                            }
                            if (info.getMessage() != null
                                    && !StringUtils.isEmpty(info.getMessage().getGroupIdAlias())) {
                                notifyMessageChanged(info.getMessage().getGroupIdAlias(), messages);
                            }
                            response.setBusinessCode(1);

                            // For 1043 the draft's uri, or the group's message uri, is also
                            // notified so list screens reload.
                            if (requestId == 1043) {
                                Uri notifyUri = info.getUri();
                                if (notifyUri == null) {
                                    Message msg = info.getMessage();
                                    String gnoAlias = msg == null ? null : msg.getGroupIdAlias();

                                    if (!StringUtils.isEmpty(gnoAlias)) {
                                        notifyUri = buildMessageUri(gnoAlias);
                                    }
                                }

                                if (notifyUri != null) {
                                    notifyUriChanged(getContext(), notifyUri);
                                }
                            }
                        }
                    }
                }

                // For 1026 this runs whether or not the save above succeeded, for the refId of the
                // draft's message.
                if (requestId == 1026) {
                    FileLogger.warn("MessageManager", "updateLocalStatusToFailed " + info.getMessage().getRefId());
                    ContentQueries.ContentRecord.updateLocalStatusToFailed(getContext(),
                            buildMessageUri(info.getMessage().getGroupIdAlias()), info.getMessage().getRefId(),
                            userId);

                    // The first returned message is broadcast as JSON when the answer has
                    // messages.
                    if (resp != null && Utility.isNotEmpty(resp.getMessages())) {
                        MGReceiver.sendStringBroadcast("action_share_to_third_part",
                                resp.getMessages().get(0).toJsonString());
                    }
                }
                break;
            }

            case 1029:
            case 1033: {
                ReplyListResp resp = (ReplyListResp) response.getData();
                ReplyInfo info = (ReplyInfo) request.getData();
                final String userId = info.getComment();
                if (resp != null && resp.getCode() == 1) {
                    // 1029 saves with saveOnlyMedia true, so no "d'n" marker; 1033 saves with it
                    // false.
                    boolean reviewType = requestId == 1029;

                    List<Reply> replys = resp.getReplys();
                    boolean inserted = false;
                    if (replys != null && !replys.isEmpty()) {
                        try {
                            lock.lock();
                            inserted = saveReplies(getContext(), replys, userId, null, reviewType);

                            Message msg = resp.getMessage();
                            if (msg != null) {
                                String gnoAlias = msg.getGroupIdAlias();
                                String messageId = msg.getId() == null ? null : String.valueOf(msg.getId());
                                if (messageId != null) {
                                    Uri mmu = buildMessageUri(gnoAlias);
                                    if (replys != null && !replys.isEmpty()) {
                                        Reply r = replys.get(0);
                                        if (r != null) {
                                            String msgType = r.getType();
                                            // The first reply's type "1161" or "1163" moves the
                                            // review-count update to mcSUri.
                                            if ("1161".equals(msgType) || "1163".equals(msgType)) {
                                                mmu = ClassTreeContract.McUris.mcSUri;
                                            }
                                        }
                                    }
                                    String commentKey = userId;
                                    String commentIds = String.valueOf(msg.getId());
                                    // The review count is written only for a message with an id
                                    // and a review count. The single-message uri is notified only
                                    // when that update returns true.
                                    if (msg.getReviewCount() != null
                                            && ContentQueries.ContentRecord.updateReviewCount(getContext(), mmu, commentIds,
                                            commentKey, msg.getReviewCount().intValue())) {
                                        notifyUriChanged(getContext(), buildSingleUri(gnoAlias, messageId));
                                    }
                                }
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    // Observers of the parent message reload only when the replies were saved.
                    if (inserted) {
                        Long parentId = info.getReply().getParentId();
                        String groupId = info.getReply().getGroupId();
                        if (parentId != null && !StringUtils.isEmpty(groupId)) {
                            notifyUriChanged(getContext(), buildSingleUri(groupId, String.valueOf(parentId)));
                        }
                    }
                }

                // Runs for every 1029 answer, also a failed one, on the reply's refId in the reply
                // table.
                if (requestId == 1029) {
                    Reply reply = info.getReply();
                    Uri uriParam = getContactUri(reply.getGroupId());
                    ContentQueries.ReplyRecord.cancelPendingLs(getContext(), uriParam, reply.getRefId(), userId,
                            true);
                }
                break;
            }

            default:
                break;
        }
    }

    // Throws any throwable without the compiler asking for it to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // The values passed here are not kept.
    public class BaseQuery {
        /**
         * Both setters drop their argument.
         */
        public void setName(String name) {
        }

        public void setTitle(String title) {
        }
    }

    /**
     * Adds an Integer value to the BaseQuery setters, which keep nothing.
     */
    public class IntegerQuery extends BaseQuery {
        private Integer value;

        public IntegerQuery() {
            super();
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }
    }

    /**
     * Same fields as MessageBundle; ignoreString and ignoreInteger drop their arguments.
     */
    public static class MessageParams {
        private int count;
        private int count2;
        private String key;
        private Uri uri;
        private Uri referenceUri;
        private Message message;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount2() {
            return count2;
        }

        public void setCount2(int count2) {
            this.count2 = count2;
        }

        public Uri getUri() {
            return uri;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setReferenceUri(Uri referenceUri) {
            this.referenceUri = referenceUri;
        }

        public Uri getOtherUri() {
            return referenceUri;
        }

        public String getKey() {
            return key;
        }

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public void ignoreString(String key) {
        }

        public void ignoreInteger(Integer i) {
        }

    }

    /**
     * Holder of group id, count, uri and message, each with plain accessors.
     */
    public static class SimpleMessageParams {

        private String groupId;

        private int count;

        private Uri uri;

        private Message message;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Same fields as ReplyInfo under a different name.
     */
    public static class ReplyParams {

        private String comment;

        private Uri uri;

        private Reply reply;

        public Reply getReply() {
            return reply;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setReply(Reply reply) {
            this.reply = reply;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public Uri getUri() {
            return uri;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * Holder of group id, title, count and uri.
     */
    public class CountParams {

        private String groupId;

        private String title;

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

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        // The values passed here are not kept.
        public void setIds(String[] ids) {
        }

        public String getGroupId() {
            return groupId;
        }

        // The value passed here is not kept.
        public void setLabel(String label) {
        }

        public Uri getUri() {
            return uri;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Holder of group id, title and uri; enabled starts true and has a setter but no getter.
     */
    public class UriParams {

        private String groupId;

        private String title;

        private Uri uri;

        private boolean enabled = true;

        public String getTitle() {
            return title;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Uri getUri() {
            return uri;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }
    }

    /**
     * Holder of group id, key and code; enabled starts false and has no setter.
     */
    public class CodeParams {

        private String groupId;
        private String key;
        private Integer code;
        private boolean enabled;

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public boolean isEnabled() {
            return enabled;
        }

    }

    /**
     * Holder of title, subtitle, summary and uri.
     */
    public class TextUriParams {

        private String title;
        private String subtitle;
        private String summary;
        private Uri uri;

        public String getTitle() {
            return title;
        }

        // The value passed here is not kept.
        public void setCount(int count) {
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Uri getUri() {
            return uri;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getSummary() {
            return summary;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }

    /**
     * Same four text fields as MessageFields.
     */
    public class TextParams {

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
}
