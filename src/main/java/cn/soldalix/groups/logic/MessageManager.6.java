package cn.soldalix.groups.logic;

import android.net.Uri;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.content.MessageContract;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ComplaintRequest;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * Builds and enqueues the message list, tag and report requests. This class is passed as the
 * internal response listener on every enqueue, next to the caller's listener.
 */
public class MessageManager extends BaseLogic implements Response.ResponseListener {

    /**
     * Context for one request, attached to the Request through setData so the response side can
     * read it back. The key, counts, Uri and message are whatever each query method sets; the
     * fields have no fixed meaning of their own.
     */
    public static class MessageBundle {
        private Message mMessage;
        private String mKey;
        private Uri mUri;
        private Uri mOtherUri;
        private int mCount;
        private int mCount2;

        public int getCount() {
            return mCount;
        }

        public void setCount(int count) {
            this.mCount = count;
        }

        public void setUri(Uri uri) {
            mUri = uri;
        }

        public void setMessage(Message message) {
            this.mMessage = message;
        }

        public void setKey(String key) {
            this.mKey = key;
        }

        public Message getMessage() {
            return mMessage;
        }

        public Uri getUri() {
            return mUri;
        }

        public void setReferenceUri(Uri uri) {
            this.mOtherUri = uri;
        }

        public Uri getOtherUri() {
            return mOtherUri;
        }

        public String getKey() {
            return mKey;
        }

        public int getCount2() {
            return mCount2;
        }

        public void setCount2(int count2) {
            this.mCount2 = count2;
        }

        /**
         * Has an empty body, so calling it leaves the bundle unchanged.
         */
        public void ignoreInteger(Integer i) {

        }

        /**
         * Has an empty body, so calling it leaves the bundle unchanged.
         */
        public void ignoreString(String s) {

        }
    }

    /**
     * Holder for a draft message together with its group id, Uri and count.
     */
    public static class MessageDraft {
        private Message mMessage;
        private int mCount;
        private String mGroupId;
        private Uri mUri;

        public int getCount() {
            return mCount;
        }

        public void setCount(int count) {
            this.mCount = count;
        }

        public void setUri(Uri uri) {
            mUri = uri;
        }

        public void setMessage(Message message) {
            this.mMessage = message;
        }

        public void setGroupId(String groupId) {
            this.mGroupId = groupId;
        }

        public Message getMessage() {
            return mMessage;
        }

        public Uri getUri() {
            return mUri;
        }

        public String getGroupId() {
            return mGroupId;
        }
    }

    /**
     * Inner (non-static) class, so instances can only be created from a MessageManager instance,
     * as queryCategoryMessages does. The extra accessors read and write the content field.
     */
    public class MessageFields {
        private String content;
        private String key;
        private String subject;
        private String label;

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getExtra() {
            return content;
        }

        public void setExtra(String extra) {
            this.content = extra;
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
     * Static and shared by all instances. Every query method dereferences it without a null check,
     * so it must be assigned before any of them runs.
     */
    private static IRetrofitEngineProxy engineProxy;


    /**
     * Request id 4370 attaches a MessageFields to the request: key is the server url, subject is
     * the category id as text, extra is the category name. Any other id attaches a MessageBundle.
     * A call is only created when the extension is "category". For any other extension nothing is
     * enqueued and null is returned, so callers must handle a null Call.
     */
    public Call<MessageResp> queryCategoryMessages(int oldMessageRequestId,
                                                   Message message,
                                                   String serverUrl,
                                                   int count,
                                                   Integer page,
                                                   Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(oldMessageRequestId);
        Object requestObj;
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

        // Runs after the bundle is attached. The bundle holds the same message object, so the
        // sender info filled here is visible to the response side.
        Utility.fillSenderInfo(message);
        String groupId = message.getGroupIdAlias();
        // 查询群消息
        Map<String, String> map = new HashMap<String, String>();
        // A null page leaves currentPage out of the query entirely.
        if (page != null) {
            map.put("currentPage", String.valueOf(page));
        }

        Call<MessageResp> customerLibrary = null;
        String category = message.getExtension();
        if ("category".equals(category)) {
            map.put("queryType", "category");
            String content = message.getContent();
            if (!StringUtils.isEmpty(content)) {
                map.put("keyword", content);
            }
            if (!StringUtils.isEmpty(message.getType())) {
                map.put("type", message.getType());
            }
            // A null category id becomes "" so the isEmpty check below drops the parameter.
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
        // Always enqueues a request with id 1090. Count carries the talk message position and
        // count2 is fixed at 3, for the response side to read.
        Request request = new Request();
        MessageBundle messageBundle = new MessageBundle();
        messageBundle.setMessage(searchMessage);
        messageBundle.setKey(groupId);
        messageBundle.setCount(talkMessagePosition);
        messageBundle.setUri(MessageContract.McUris.mcSUri);
        messageBundle.setCount2(3);
        messageBundle.ignoreInteger(page);
        request.setData(messageBundle);
        Utility.fillSenderInfo(searchMessage);
        request.setData(messageBundle);
        request.setRequestId(1090);
        HashMap<String,String> map = new HashMap<>();
        map.put("keyword",keyword);
        map.put("currentPage",String.valueOf(page));
        // This endpoint takes only the keyword and page parameters. Group id and search options
        // travel in the bundle and are not sent.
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
        // The groupId parameter is sent as the userId query value. The request path uses the
        // message's group id alias instead.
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

        String clientId = message.getGroupIdAlias();
        // 查询群消息
        Map<String, String> map = new HashMap<String, String>();
        map.put("currentPage", String.valueOf(page));
        map.put("queryType", "type");
        map.put("type", message.getType());
        map.put("userId", groupId);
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
     * Shortcut that calls queryMessages with a null Uri.
     */
    public Call<MessageResp> queryMessagesByDefault(Message message, String groupId, int page, int count,
                                                    Uri uri, Response.ResponseListener listener) {
        return queryMessages(message, groupId, page, count, uri, null, listener);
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
        // Request id 1024 is shared with queryTypeMessages. The operation code is stored as count2
        // for the response side.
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
        // Read before any branch. Whether it is null chooses between the JSON-object paths and the
        // category-driven query-map paths below.
        JsonObject jsonObject = message.getJsonObject();

        Map<String, String> map = new HashMap<String, String>();
        if (page != null) {
            map.put("currentPage", String.valueOf(page));
        }

        // In default-flag mode the whole message is posted as JSON. fromUserId is taken out only
        // for serialization and put back afterwards, so the caller's message comes back unchanged.
        // The restore must stay after the toJson call.
        if (UserInfo.isDefaultFlag()) {
            Long userId = message.getFromUserId();
            message.setFromUserId(null);
            // Sends this device's client id when the message has none. Unlike fromUserId, this
            // value stays on the message after the call.
            if (StringUtils.isEmpty(message.getFromClientId())) {
                message.setFromClientId(MGApp.getClientId(getContext()));
            }
            String messageJson;
            if (jsonObject != null) {
                jsonObject = toJsonWithExtras(message, jsonObject);
                messageJson = GsonUtil.getGson().toJson(jsonObject);
            } else {
                messageJson = message.toJson();
            }
            RequestBody body = Utility.createJsonRequestBody(messageJson);
            call = createMessageServer().getExlusiveMessage(body);
            message.setFromUserId(userId);
        } else if (jsonObject != null) {
            // On this branch fromUserId is cleared and stays null after the call. The read and
            // restore around toJsonWithExtras therefore keep it null.
            message.setFromUserId(null);
            if (operation == 3 || operation == 6 || operation == 7) {
                // The JSON object's fields become query parameters, with queryType defaulting to
                // "creator". putAll runs after the default, so currentPage from the page argument
                // overrides any currentPage in the JSON.
                Map<String, String> stringMap = JsonUtil.toStringMap(jsonObject);
                if (!stringMap.containsKey("queryType")) {
                    stringMap.put("queryType", "creator");
                }
                stringMap.putAll(map);
                call = createMessageServer().getGroupMessages(clientId, stringMap);
            } else if (operation == 9) {
                call = queryGroupMessages(message, page);
            } else {
                Long userId = message.getFromUserId();
                jsonObject = toJsonWithExtras(message, jsonObject);
                message.setFromUserId(userId);
                String messageJson = GsonUtil.getGson().toJson(jsonObject);
                RequestBody body = Utility.createJsonRequestBody(messageJson);
                call = createMessageServer().getOptimizeMessage(body);
            }
        } else {
            // Serialized before the category checks so the fallback calls below can post the full
            // message. Used when the extension is unrecognized or null, or when a keyword search
            // has no keyword.
            String messageJson = message.toJson();
            RequestBody body = Utility.createJsonRequestBody(messageJson);
            // Operations 3, 6, 7 and 8 pick the query from the message extension. Any other
            // operation only queries when the group id alias is non-empty, and otherwise enqueues
            // nothing.
            if (operation == 3 || operation == 6 || operation == 7
                    || operation == 8) {
                // Every comparison is written as a literal on the left, so a null extension is
                // allowed and reaches the final else.
                String category = message.getExtension();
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
                    String startTime = message.getStartTime();
                    if (!StringUtils.isEmpty(startTime)) {
                        map.put("startTime", startTime);
                    }
                    // Only the praise variant adds a sort order. Its value is the category name
                    // itself.
                    if ("praise".equals(category)) {
                        map.put("sortType", category);
                    }
                    String type1 = message.getStatus();
                    if (StringUtils.isNotEmpty(type1)) {
                        putMessageStatus(message, map, type1);
                    }
                    call = createMessageServer().getGroupMessages(clientId, map);
                } else if ("keyword".equals(category)) {
                    // 关键字
                    String content = message.getContent();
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
                    // An empty keyword leaves call null, so nothing is sent and null is returned.
                    // keyTag below behaves the same way.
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
                    String type1 = message.getType();
                    map.put("queryType", category);
                    if (StringUtils.isEmpty(type1)) {
                        // A missing type falls back to "1135".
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
                        // The start date is sent under the startTime key on this branch. Other
                        // branches send it as startDate.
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
                    if (!StringUtils.isEmpty(message.getExtensionInfo())) {
                        map.put("extension", message.getExtensionInfo());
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
                    // Which extra filter is added depends on the type. 1090, 125501 and 129001 add
                    // the user id alias, 1244 adds the category id, and 1002 adds the keyword.
                    // Other types add none of these.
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
                    String groupIds = message.getGroupIds();
                    if (!StringUtils.isEmpty(groupIds)) {
                        map.put("groupIds", groupIds);
                        // A non-empty groupIds switches queryType from "parentId" to "filter".
                        // This overwrites the value set just above.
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
                    // type and userId are always put, even when the message has no value for them.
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
                    // The path uses the group id alias directly. This is the same value as
                    // clientId.
                    call = createMessageServer().getGroupMessages(message.getGroupIdAlias(), map);
                } else if ("teacherId".equals(category) || "chapter".equals(category)) {
                    // Both categories share one parameter set. Only the queryType value differs.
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
                    // userId and type are always put, whether or not the message has them.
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
                    // The groupId argument is sent as userId here and in the executor branch.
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
                    // Uses queryType "clientId" like the branch above, but sends no userId.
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
                    String extension = message.getExtensionData();
                    // extension is put even when getExtensionData returns null.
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
                    // The fallback posts the serialized message instead of a query map.
                    call = createMessageServer().getGroupMessages(body);
                }
            } else if (!StringUtils.isEmpty(clientId)) {
                Long userId = message.getUserId();
                if (userId != null) {
                    // queryType "creator" is only set when a user id is present. Without one the
                    // server receives no queryType.
                    map.put("userId", String.valueOf(userId));
                    map.put("queryType", "creator");
                }
                String type1 = message.getType();
                if (!StringUtils.isEmpty(type1)) {
                    map.put("type", type1);
                }
                // 下拉刷新时带上已保存的时间戳
                if ("down".equals(message.getDirection())) {
                    long ts = MessageTimestamps.getLastTimestamp(getContext(), groupId, clientId);
                    if (ts != 0L) {
                        map.put("ts", String.valueOf(ts));
                    }
                }
                call = createMessageServer().getGroupMessages(clientId, map);
            }
        }

        // A null call means no branch built a request. Nothing is enqueued, and the caller gets
        // null.
        if (call != null) {
            engineProxy.enqueue(call, getContext(), request, this, listener);
        }
        return call;
    }

    /**
     * 举报信息
     */
    public Call<BaseResp> reportMessage(ComplaintRequest req, String data, Response.ResponseListener listener) {
        // The data string rides on the request with id 1030 for the response side. The complaint
        // itself is the call body.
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
        // No page means the first load, which uses direction "down". Any page number uses "up".
        Message message = new GetMessageListOptions();
        message.setDirection(page == null ? "down" : "up");

        Request request = new Request();
        MessageBundle messageBundle = new MessageBundle();
        messageBundle.ignoreString(tag);
        messageBundle.setMessage(message);
        // The bundle key is the current user's id, not a group id. count is fixed at 0 and count2
        // at 12.
        messageBundle.setKey(UserInfo.getInstance().getUserId());
        messageBundle.setCount(0);
        messageBundle.setCount2(12);
        messageBundle.ignoreInteger(page);
        // The message Uri built from messageId is stored as the reference Uri, not the main Uri.
        messageBundle.setReferenceUri(buildMessageUri(messageId));
        request.setData(messageBundle);

        Utility.fillSenderInfo(message);

        request.setRequestId(1101);

        HashMap<String,String> map = new HashMap<>();
        // The tag is sent as the category parameter. ignoreString above does not store it in the
        // bundle.
        map.put("category",tag);
        if (page != null) {
            map.put("currentPage",String.valueOf(page));
        }
        Call<MessageResp> listCall = createMessageServer().getTagMessageList(map);
        engineProxy.enqueue(listCall,getContext(),request,this,listener);

        return listCall;
    }
}
