/*
 * Sends homework-box requests through HomeWorkServer and caches some of the results per user.
 * Methods build a Request with an id and, for cacheable loads, a HomeWorkParams payload. They
 * enqueue it with this service, itself a Response.ResponseListener, next to the caller's listener.
 * When a reply with id 6656 or 6657 arrives, onResponse reads the payload back. If the enabled
 * flag is set and the reply code is 1, it saves the reply under the key from buildFileKey. A
 * screen that reads that cache must build the key from the same userId, type and msgId.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.HomeWorkServer;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MessageStatResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 作业箱相关接口
 */

public class HomeWorkService extends BaseLogic implements Response.ResponseListener {

    /**
     * Request context that onResponse reads back. msgId, userId and type rebuild the cache key,
     * and enabled decides whether this one reply is cached at all.
     */
    public class HomeWorkParams {
        private String msgId;
        private boolean enabled;
        private String type;
        private String userId;

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Proxy created once by createServer and used by every request method.
     */
    private HomeWorkServer homeWorkServer;

    /**
     * 生成一个作业箱界面缓存的文件key.
     *
     * @param userId 用户Id
     * @return 生成的key
     */
    public static String buildFileKey(String userId, String type, String msgId) {
        // The key is the prefix followed by each non-empty part in the fixed order u, t, m, with
        // no separator between parts. For example, userId 42, type null and msgId 7 give
        // home_work_file_u_42m_7.
        StringBuilder sb = new StringBuilder();
        sb.append("home_work_file_");
        if (!StringUtils.isEmpty(userId)) {
            sb.append("u_").append(userId);
        }
        if (!StringUtils.isEmpty(type)) {
            sb.append("t_").append(type);
        }
        if (!StringUtils.isEmpty(msgId)) {
            sb.append("m_").append(msgId);
        }
        return sb.toString();
    }

    public HomeWorkService(Context context) {
        super(context);
        homeWorkServer = createServer(HomeWorkServer.class);
    }

    /**
     * 作业汇总设置
     *
     * @param map      map
     * @param response 回调
     */
    public void editHomeWorkSettings(CategoryResp map, Response.ResponseListener response) {
        final Request<CategoryResp> r = new Request<CategoryResp>();
        r.setRequestId(6660);
        // The CategoryResp is stored on the Request and also sent as the body. onResponse has no
        // case for id 6660, so the stored object is not read by this class.
        r.setData(map);
        engine.enqueue(homeWorkServer.editHomeWorkSettings(map), getContext(), r, this, response);
    }

    /**
     * 提醒所有的未读人
     * @param body      body
     * @param response  回调
     */
    public void remindAllUnreadPerson(MessageStatResp body, Response.ResponseListener response) {
        // enqueue2 gets id 6662 and null as its third argument. loadAllUnreadList fills that slot
        // with a cache key instead.
        enqueue2(homeWorkServer.remindAllUnreadPerson(body), 6662, null, response);
    }

    /**
     * 阅读成员
     * @param msgId msgId
     * @param userId userId
     * @param scrollId       scrollId
     * @param size           size
     * @param type           type
     * @param enabled        enabled
     * @param response       回调
     */
    public void loadReadMembersByMsgId(String msgId, String userId, long scrollId,
                                       int size, String type, boolean enabled,
                                       Response.ResponseListener response) {
        final Request<HomeWorkParams> r = new Request<HomeWorkParams>();
        r.setRequestId(6656);
        HomeWorkParams params = new HomeWorkParams();
        params.setUserId(userId);
        params.setMsgId(msgId);
        params.setType(type);
        params.setEnabled(enabled);
        r.setData(params);
        // Paging travels as query values: ts carries scrollId and readed carries size, both as
        // decimal strings. For example, scrollId 0 and size 20 give ts=0 and readed=20.
        Map<String, String> p = new HashMap<String, String>();
        p.put("ts", String.valueOf(scrollId));
        p.put("readed", String.valueOf(size));
        engine.enqueue(homeWorkServer.getReadMembersByMsgIdReadType(msgId, p), getContext(), r, this, response);
    }

    /**
     * 加载所有未读列表
     *
     * @param userId   userId
     * @param response 回调接口
     */
    public void loadAllUnreadList(String userId, String type, Response.ResponseListener response) {
        // Passes a key built by BaseLogic.buildCacheKey from type and userId, where
        // remindAllUnreadPerson passes null.
        enqueue2(homeWorkServer.getAllUnreadList(userId), 6661, BaseLogic.buildCacheKey(type, userId), response);
    }

    /**
     * 查看作业设置
     * @param groupId groupId
     * @param userId userId
     * @param range range
     */
    public void loadHomeWorkSetting(String groupId, String userId, String range, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(6659);
        // Argument order differs: this method receives groupId, userId, range, but the server call
        // takes groupId, range, userId.
        engine.enqueue(homeWorkServer.getHomeWorkSetting(groupId, range, userId), getContext(), r, this, response);
    }

    /**
     * 作业成绩统计
     *
     * @param userId         userId
     * @param groupId        groupId
     * @param msgId          msgId
     * @param range          range
     * @param enabled        enabled
     * @param response       回调
     *
     */
    public void loadHomeWorkScores(String userId, String groupId, String msgId, String range, boolean enabled,
                                   Response.ResponseListener response) {
        final Request<HomeWorkParams> r = new Request<HomeWorkParams>();
        r.setRequestId(6657);
        HomeWorkParams params = new HomeWorkParams();
        params.setUserId(userId);
        params.setMsgId(msgId);
        // type is never set here, so the cache key that onResponse builds for this reply has no t_
        // part.
        params.setEnabled(enabled);
        r.setData(params);
        // Only non-empty values become query parameters, so a null or empty groupId, msgId or
        // range is left out rather than sent blank.
        Map<String, String> parmas = new HashMap<String, String>();
        if (!StringUtils.isEmpty(groupId)) {
            parmas.put("groupId", groupId);
        }
        if (!StringUtils.isEmpty(msgId)) {
            parmas.put("msgId", msgId);
        }
        if (!StringUtils.isEmpty(range)) {
            parmas.put("range", range);
        }
        engine.enqueue(homeWorkServer.getHomeWorkScores(parmas), getContext(), r, this, response);
    }

    /**
     * 查询未提交作业的学生信息
     * @param userId userId
     * @param msgId msgId
     * @param sortby sortby
     * @param enabled enabled
     * @param response 回调
     */
    public void loadUnCommitStudents(String userId, String msgId, String sortby, boolean enabled,
                                     Response.ResponseListener response) {
        final Request<HomeWorkParams> r = new Request<HomeWorkParams>();
        // Reuses id 6656, so onResponse handles this reply like loadReadMembersByMsgId. When
        // enabled, it is cached under a key whose t_ part is the sortby value.
        r.setRequestId(6656);
        HomeWorkParams params = new HomeWorkParams();
        params.setUserId(userId);
        params.setMsgId(msgId);
        params.setType(sortby);
        params.setEnabled(enabled);
        r.setData(params);
        engine.enqueue(homeWorkServer.getUnCommitStudents(msgId), getContext(), r, this, response);
    }

    /**
     * 通知未提交作业的学生
     * @param scrollId scrollId
     * @param users users
     * @param response response
     */
    public void notifyUnCommitStudentsByIm(String scrollId, ArrayList<Long> users,
                                           Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(6658);
        JsonObject message = new JsonObject();
        // scrollId must be a decimal long string. Long.parseLong throws NumberFormatException on
        // null or non-numeric input, and it does so before anything is enqueued.
        message.add("id", new JsonPrimitive(Long.valueOf(Long.parseLong(scrollId))));
        JsonArray toUserList = new JsonArray();
        // Each user id becomes one {userId} object. An empty list sends toUsers as an empty array.
        for (Long user : users) {
            JsonObject imUser = new JsonObject();
            imUser.add("userId", new JsonPrimitive(user));
            toUserList.add(imUser);
        }
        message.add("toUsers", toUserList);
        JsonArray list = new JsonArray();
        list.add(message);
        // The resulting body is {"messages":[{"id":<scrollId>,"toUsers":[{"userId":<id>},...]}]},
        // one message wrapped in an array.
        JsonObject body = new JsonObject();
        body.add("messages", list);
        engine.enqueue(homeWorkServer.notifyUnCommitStudentsByIm(body), getContext(), r, this, response);
    }

    /**
     * 获取默认的设置
     *
     * @param type     type
     * @param userId   userId
     * @param response 回调
     */
    public void loadDefaultHomeWorkSetting(String type, String userId, Response.ResponseListener response) {
        // The type value is passed in loadHomeWorkSetting's groupId position, and range is null.
        loadHomeWorkSetting(type, userId, null, response);
    }

    @Override
    public void onResponse(Response response) {
        Request r = response.getRequestInfo();
        final int rId = r.getRequestId();
        switch (rId) {
            case 6657:
            case 6656: {
                // This cast relies on every request with id 6656 or 6657 carrying a
                // HomeWorkParams, which each method using those ids sets.
                HomeWorkParams params = (HomeWorkParams) r.getData();
                // A request made with enabled false is not cached.
                if (!params.isEnabled()) {
                    return;
                }
                MessageStatResp resp = (MessageStatResp) response.getData();
                // Only replies with code 1 are written. A null reply or any other code causes no
                // write from here.
                if ((resp != null) && (resp.getCode() == 1)) {
                    String msgId = params.getMsgId();
                    String userId = params.getUserId();
                    String type = params.getType();
                    String key = buildFileKey(userId, type, msgId);
                    // The reply is stored per user, under the key buildFileKey gives for the
                    // userId, type and msgId the request was made with.
                    Utility.saveContentToCache(getContext(), userId, key, resp);
                }
                break;
            }
            default:
                break;
        }
    }
}
