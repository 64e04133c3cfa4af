package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.PraiseResp;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 消息接口管理类.
 */
public class MessageManager extends BaseLogic implements Response.ResponseListener {

    // 串行化响应数据的本地存储
    private static final ReentrantLock lock = new ReentrantLock();


    private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    private static MessageManager instance;
    private static IRetrofitEngineProxy engineProxy;

    /**
     * Request data for 1066. key is the user id behind the cache key, and groupId names the cache
     * entry. Storage runs only when isEnabled returns true.
     */
    public class FileRequest {
        private String key;
        private String groupId;
        private Integer count;
        private boolean enabled;

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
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
     * Request data for 1041 and 1037. title is the group number and fileName the user id. count
     * decides the second table write, and uri is the primary table.
     */
    public class AttachmentInfo {
        private String title;
        private String fileName;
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
            this.title = title;
        }

        public void setExtras(String[] values) {
        }

        public String getTitle() {
            return title;
        }

        public void setExtra(String value) {
        }

        public Uri getUri() {
            return uri;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Request data for 1035, 1049, 1061 and 1075. category carries the user id and content the
     * group id.
     */
    public class GradeRequest {
        private String category;
        private String content;
        private Uri uri;
        private boolean enabled = true;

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
     * Request data for 1051, 1065, 2845, 7426 and 4370. key is the user id and label the group;
     * subject and extra are read only by 4370.
     */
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
     * Result of a save. Callers set business code 1 only when it is enabled.
     */
    public class MutableFlag {
        private boolean enabled;

        public MutableFlag() {
        }

        public MutableFlag(boolean enabled) {
            this.enabled = enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Request data for 1028. msgId and userId select the rows whose praise count is updated, and
     * groupId picks the group table and the notification uri.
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

    /**
     * 消息列表数据请求信息
     */
    public static class MessageBundle {

        /**
         * Holds the user id, used as the cache owner and the save key.
         */
        private String keyword;

        /**
         * Selects how onResponse stores a message response. 8 stores nothing, 6 caches and saves,
         * and 7 caches "down" responses only. 1 and 12 may replace stored messages first, 2, 3 and
         * 5 pick the target table, and any other value saves unforced.
         */
        private int count2;

        public int getCount2() {
            return count2;
        }

        public void setCount2(int count2) {
            this.count2 = count2;
        }

        public void ignoreInteger(Integer data) {
        }

        public void ignoreString(String data) {
        }

        /**
         * 对应请求的Message引用
         */
        private Message message;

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

    /**
     * Request data for 1029 and 1033. comment holds the user id, and reply is the reply that was
     * sent.
     */
    public static class ReplyInfo {
        private Reply reply;
        private String comment;
        private Uri uri;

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
     * Request data for 1026, 1027, 1036, 1043, 1057 and 1032. groupId holds the user id, and count
     * decides whether 1027 writes the group table.
     */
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
     * This dispatches on the request id. Where a branch sets business code 1, it does so only
     * after its local write. The method is synchronized per instance, while the static lock
     * serializes storage writes across instances.
     */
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
            case 1101: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    MessageBundle info = (MessageBundle) request.getData();
                    Message msg = info.getMessage();
                    int count2 = info.getCount2();
                    // Mode 8 stores nothing and leaves the business code unset.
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
                                info.getKey(), buildChildMessageTag(getContext(), categoryId), resp);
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
                    // Mode 3 has no default table, so without a uri the response is dropped.
                    if (count2 == 3) {
                        if (uri == null) {
                            return;
                        }
                        force = false;
                    } else {
                        // Mode 2 forces the save only when the requesting key equals the message's
                        // user id. For anyone else the save is unforced and falls back to the
                        // mPsUri table.
                        if (count2 == 2) {
                            Long fUserId = info.getMessage().getUserId();
                            if (StringUtils.isEqual(info.getKey(), String.valueOf(fUserId))) {
                                force = true;
                            } else {
                                force = false;
                                if (uri == null) {
                                    uri = ClassTreeContract.MUris.mPsUri;
                                }
                            }
                        } else if (count2 == 5) {
                            // Mode 5 falls back to the mSubUri table.
                            force = false;
                            if (uri == null) {
                                uri = ClassTreeContract.MUris.mSubUri;
                            }
                        } else if (count2 == 1) {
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
                            if ("down".equals(msg.getExtensionType())
                                    && otherTableUri != null) {
                                // 检查是否需要删除全部消息
                                if (resp.getMessageItem() != null
                                        || (resp.getMessages() != null
                                        && !resp.getMessages().isEmpty())) {
                                    deleteAllMessagesInTable(getContext(),
                                            otherTableUri.getLastPathSegment(), userId);
                                }
                            }

                            force = true;
                        } else {
                            // Any other mode, including mode 6 with request 1076, saves unforced
                            // into the given uri, which may be null.
                            force = false;
                        }
                    }

                    ArrayList<Message> messages = new ArrayList<Message>();
                    collectMessages(messages, resp.getMessages());

                    MutableFlag flag;
                    try {
                        lock.lock();
                        flag = saveMessagesWithReference(messages, userId, uri, null,
                                ClassTreeContract.MmUris.prUri, null, null, true, true, force, false, null,
                                otherTableUri);
                    } finally {
                        lock.unlock();
                    }

                    // A disabled result from the save returns without setting the business code.
                    if (!flag.isEnabled()) {
                        return;
                    }

                    response.setBusinessCode(1);
                }
                break;
            }

            // Request 1075 only updates rows that already exist, matched by message id and by the
            // category, which holds the user id; it never inserts. The lock is held across every
            // update and the notification.
            case 1075: {
                GradeRequest r = (GradeRequest) request.getData();
                // enabled defaults to true, so only an explicit false skips storage.
                if (!r.enabled) {
                    return;
                }
                final String userId = r.getCategory();
                final String groupId = r.getContent();
                Uri u = r.getUri();

                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<Message> ml = new ArrayList<>();
                    collectMessages(ml, resp.getMessages());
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
                if (!r.enabled) {
                    return;
                }
                final String userId = r.getCategory();
                final String groupId = r.getContent();
                Uri u = r.getUri();
                // Without a uri, the rows go to the group table built from the content field.
                if (u == null) {
                    u = buildMessageUri(groupId);
                }

                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                ArrayList<Message> ml = new ArrayList<Message>();
                collectMessages(ml, resp.getMessages());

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
                MessageFields fields = (MessageFields) request.getData();
                if (fields == null) {
                    return;
                }
                final String key = fields.getKey();
                final String label = fields.getLabel();
                // The label names the group. It builds the target uri and is used for
                // notifications, so an empty label stores nothing.
                if (StringUtils.isEmpty(label)) {
                    return;
                }

                Uri u = buildMessageUri(label);
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }

                ArrayList<Message> messages = new ArrayList<Message>();
                collectMessages(messages, resp.getMessages());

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
                // Besides the per-message notification, the whole group uri is notified.
                notifyUriChanged(getContext(), u);
                response.setBusinessCode(1);
                break;
            }

            // Request 1066 only caches the response, keyed by group id and a per-user key, and
            // only when it carries a single item. The tables and the business code are left
            // untouched.
            case 1066: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                if (resp.getMessageItem() == null) {
                    return;
                }
                FileRequest r = (FileRequest) request.getData();
                if (!r.isEnabled()) {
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
                    collectMessages(messages, resp.getMessages());
                    // The request data here is the user id string itself, and the save is given no
                    // target uri.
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
                    // Each message carries a PraxisListResp as JSON in its extension type.
                    // Messages whose payload is empty or has no questions are skipped, and this
                    // branch never sets the business code.
                    for (Message m : messages) {
                        String json = m.getExtensionType();
                        if (!StringUtils.isEmpty(json)) {
                            PraxisListResp praxis = GsonUtil.getGson().fromJson(json, PraxisListResp.class);
                            if (praxis == null || praxis.getQuestions() == null
                                    || praxis.getQuestions().isEmpty()) {
                                continue;
                            }
                            List<Question> list = praxis.getQuestions();
                            // key is the user id, subject the type, and extra the babyId passed to
                            // savePraxisList.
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

                // The single item is appended to the response's own list when that list has
                // entries. For messages [a, b] and item c, the saved batch is [a, b, c]; with no
                // list, the batch is just [c].
                ArrayList<Message> ml = new ArrayList<Message>();
                Message msg = resp.getMessageItem();
                List<Message> list = resp.getMessages();
                if (msg != null) {
                    if (list == null || list.isEmpty()) {
                        list = new ArrayList<Message>();
                    }
                    list.add(msg);
                }

                collectMessages(ml, list);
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
                // Only the first message is used. It must carry an id and a read count, and the
                // read count is passed on as messageId.
                Message msg = list.get(0);

                if (msg == null || msg.getId() == null || msg.getReadCount() == null) {
                    return;
                }

                // The title holds the group number used for the uris, and the file name holds the
                // user id.
                AttachmentInfo info = (AttachmentInfo) request.getData();
                final String userId = info.getTitle();

                Uri u = info.getUri();
                final int count2 = info.getCount();

                if (u == null) {
                    u = buildMessageUri(userId);
                }

                // The group table gets a second copy of the update unless count is 1 or 4, the
                // title is empty, or the group uri equals the primary uri. That way one row is
                // never updated twice.
                Uri prUri = null;
                if (!(count2 == 1 || count2 == 4 || StringUtils.isEmpty(userId))) {
                    prUri = buildMessageUri(userId);
                    if (prUri.equals(u)) {
                        prUri = null;
                    }
                }

                final String mUserId = info.getFileName();
                final Integer messageId = msg.getReadCount();
                // A missing read flag counts as ENABLED.
                final int readFlag = msg.getReaded() != null ? msg.getReaded().intValue()
                        : Constants.ToggleFlag.ENABLED;
                String mid = String.valueOf(msg.getId());
                // Only a change in the primary table triggers the single-message notification; the
                // result of the second update is not used.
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
                // The single item wins; otherwise the first listed message is used.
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
                // This uses the same second-table rule as request 1041.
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

                // The Wmrm row is removed by message id, group (title) and user (file name),
                // whether or not the read info update changed anything.
                getContext().getContentResolver().delete(ClassTreeContract.WmrmUris.contentUri,
                        "msgId=? AND gNo=? AND userId=?",
                        new String[]{mid, userId, mUserId});

                break;
            }

            case 1031: {
                MessageListData resp = (MessageListData) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // The request data is an array holding the key string and then the since time
                    // as a Long, in that order.
                    Object[] params = (Object[]) request.getData();
                    String key = (String) params[0];
                    Long since = (Long) params[1];
                    List<MessageListData.Item> items = resp.getItems();
                    if (items != null && !items.isEmpty()) {
                        new MessageListManager(getContext()).saveItems(items, key, 0);
                    }
                    Long lastTime = resp.getLastTime();
                    // The list time advances on the first full fetch (since 0) even when no items
                    // came back. On later fetches it advances only if items arrived, so since 1500
                    // with no items keeps the old time. since is unboxed whenever lastTime is
                    // present, so it must be non-null then.
                    if (lastTime != null && (since.longValue() == 0L
                            || items != null && !items.isEmpty())) {
                        UserPrefsCache.saveMessageListTime(getContext(), key, lastTime.longValue());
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
                if (msg != null && msg.getId() != null) {
                    String extension = msg.getExtension();
                    if (extension != null) {
                        // Request 1032 writes only the extension and the "d'n" flag into an
                        // existing row, and without a uri nothing is stored. The draft's group id
                        // field is matched against the userId column.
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
                                    // to savePraises together with the praise rows, all under one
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
                        // savePraises runs even when no praise came back; the ops list is then
                        // empty.
                        saved = savePraises(praises, null, ClassTreeContract.MmUris.prUri, ops, userId,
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
            case 1036:
            case 1043:
            case 1057: {
                MessageResp resp = (MessageResp) response.getData();
                final MessageDraft info = (MessageDraft) request.getData();

                // In drafts, the group id field holds the user id used for saving and for the
                // failed-status update.
                final String userId = info.getGroupId();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<Message> messages = new ArrayList<Message>();
                    collectMessages(messages, resp.getMessages());
                    if (!messages.isEmpty()) {

                        Uri u = info.getUri();

                        Uri prUri = null;

                        // Only request 1027 also writes a copy into the group table, under the
                        // same count and alias rules as request 1041.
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
                            // Unlike the other saves, the first two flags are false here and the
                            // second uri is passed.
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

                            // Request 1043 also notifies the target table, falling back to the
                            // group table built from the alias when the draft has no uri.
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

                // Request 1026 marks the draft's local status as failed by ref id whether or not
                // the response succeeded. Afterwards it broadcasts the first returned message as
                // JSON when there is one.
                if (requestId == 1026) {
                    FileLogger.warn("MessageManager", "updateLocalStatusToFailed " + info.getMessage().getRefId());
                    ContentQueries.ContentRecord.updateLocalStatusToFailed(getContext(),
                            buildMessageUri(info.getMessage().getGroupIdAlias()), info.getMessage().getRefId(),
                            userId);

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
                    // Request 1029 saves the replies as review type; 1033 saves them as the other
                    // type.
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
                                            // For replies of type "1161" or "1163", the message's
                                            // review count is updated in the mcSUri table instead
                                            // of the group table.
                                            if ("1161".equals(msgType) || "1163".equals(msgType)) {
                                                mmu = ClassTreeContract.McUris.mcSUri;
                                            }
                                        }
                                    }
                                    String commentKey = userId;
                                    String commentIds = String.valueOf(msg.getId());
                                    // The review count is written only for a message with an id.
                                    // The single-message uri is notified only when that update
                                    // returns true.
                                    int commentCount = msg.getReviewCount().intValue();
                                    if (ContentQueries.ContentRecord.updateReviewCount(getContext(), mmu, commentIds,
                                            commentKey, commentCount)) {
                                        notifyUriChanged(getContext(), buildSingleUri(gnoAlias, messageId));
                                    }
                                }
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    // The parent of the request's reply is notified only when saveReplies reported
                    // an insert and both parent id and group are present.
                    if (inserted) {
                        Long parentId = info.getReply().getParentId();
                        String groupId = info.getReply().getGroupId();
                        if (parentId != null && !StringUtils.isEmpty(groupId)) {
                            notifyUriChanged(getContext(), buildSingleUri(groupId, String.valueOf(parentId)));
                        }
                    }
                }

                // Request 1029 always clears the pending state of the sent reply, by ref id, in
                // the group's contact uri, including after a failed response.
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

}
