/*
 * Sends reading-booth requests for class and grade course lists, course details and week settings
 * through ReadCourseServer. It caches successful loads and announces a successful week setting
 * with a local broadcast. Load methods attach a ReadCourseParams payload and a request id. This
 * service, itself a Response.ResponseListener, goes to the engine next to the caller's listener.
 * In onResponse, ids 7680, 7681, 7684, 7685 and 7686 are cached under buildFileKey when enabled is
 * true and the code is 1. Id 7683 with code 1 sends readSettingSuccessAction.
 */
package cn.soldalix.groups.logic;

import cn.soldalix.groups.logic.endpoint.ApiUrls;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.ReadCourseServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ReadCourseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * 班级朗读亭
 */
public class ReadCourseService extends BaseLogic implements Response.ResponseListener {

    /**
     * Request context read back in onResponse. The five string fields feed buildFileKey, and
     * enabled decides whether the reply is cached. A field a method does not set stays null and is
     * dropped from the key.
     */
    public static class ReadCourseParams {
        private String groupId;
        private String type;
        private String userId;
        private boolean enabled;
        private String roleId;
        private String courseId;

        public String getCourseId() {
            return courseId;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getRoleId() {
            return roleId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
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
     * 导读周设置成功的广播
     */
    public static String readSettingSuccessAction = "cn.soldalix.classtree.action.READ_SETTING_SUCCESS";

    /**
     * Proxy created once by createServer and used by every request method.
     */
    private ReadCourseServer readCourseServer;

    /**
     * 生成一个界面缓存的文件key.
     *
     * @param userId 用户Id
     * @return 生成的key
     */
    public static String buildFileKey(String userId, String roleId, String type, String groupId, String courseId) {
        // Parts are appended in the fixed order u, r, t, g, c, each only when non-empty and with
        // no separator. For example, userId 5, roleId 2 and groupId 9 give
        // read_course_file_u_5r_2g_9.
        StringBuilder sb = new StringBuilder();
        sb.append("read_course_file_");
        if (!StringUtils.isEmpty(userId)) {
            sb.append("u_").append(userId);
        }
        if (!StringUtils.isEmpty(roleId)) {
            sb.append("r_").append(roleId);
        }
        if (!StringUtils.isEmpty(type)) {
            sb.append("t_").append(type);
        }
        if (!StringUtils.isEmpty(groupId)) {
            sb.append("g_").append(groupId);
        }
        if (!StringUtils.isEmpty(courseId)) {
            sb.append("c_").append(courseId);
        }
        return sb.toString();
    }

    public ReadCourseService(Context context) {
        super(context);
        readCourseServer = createServer(ReadCourseServer.class);
    }

    /**
     * 添加学生导读
     *
     * @param userId   userId
     * @param response 回调接口
     */
    public void addReadCourseRelation(String userId, ReadCourseResp body, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setRequestId(7682);
        // The request data is the plain userId string, not a ReadCourseParams. Id 7682 matches no
        // case in onResponse, so nothing is cached for it.
        r.setData(userId);
        engine.enqueue(readCourseServer.addReadCourseRelation(body), getContext(), r, this, response);
    }

    /**
     * 班级朗读亭课程
     *
     * @param groupId       groupId
     * @param userId        userId
     * @param type          type
     * @param roleId        roleId
     * @param isFromNetwork 是否缓存返回结果
     * @param response      回调接口
     */
    public void loadClassReadCourseList(String groupId, String userId, String type, String roleId, boolean isFromNetwork, Response.ResponseListener response) {
        final Request<ReadCourseParams> r = new Request<ReadCourseParams>();
        ReadCourseParams data = new ReadCourseParams();
        data.setGroupId(groupId);
        data.setUserId(userId);
        data.setType(type);
        data.setRoleId(roleId);
        // isFromNetwork becomes the enabled flag, and true makes onResponse cache the reply.
        data.setEnabled(isFromNetwork);
        r.setData(data);
        r.setRequestId(7680);
        Map<String, String> params = new HashMap<String, String>();
        // type is sent as a query parameter only when non-empty. It is also kept in the params, so
        // it becomes the t_ part of the cache key.
        if (!StringUtils.isEmpty(type)) {
            params.put("type", type);
        }
        engine.enqueue(readCourseServer.getClassReadCourseList(groupId, params), getContext(), r, this, response);
    }

    /**
     * 导读详情
     *
     * @param userId    userId
     * @param readId    课程Id
     * @param roleId    roleId
     * @param enabled   true表示缓存返回结果
     * @param response  回调接口
     */
    public void loadReadCourseDetail(String userId, String readId, String roleId, boolean enabled, Response.ResponseListener response) {
        final Request<ReadCourseParams> r = new Request<ReadCourseParams>();
        r.setRequestId(7686);
        ReadCourseParams data = new ReadCourseParams();
        data.setCourseId(readId);
        data.setUserId(userId);
        data.setRoleId(roleId);
        // Only courseId, userId and roleId are set, so the detail key has u, r and c parts and no
        // group part.
        data.setEnabled(enabled);
        r.setData(data);
        engine.enqueue(readCourseServer.getReadCourseDetail(readId), getContext(), r, this, response);
    }

    /**
     * 设置导读信息
     *
     * @param userId        userId
     * @param readResp      实体信息
     * @param response      回调接口
     */
    public void setReadCourseWeek(String userId, ReadCourseResp readResp, Response.ResponseListener response) {
        final Request<String> r = new Request<String>();
        r.setData(userId);
        // Id 7683 is the one onResponse answers with the readSettingSuccessAction broadcast once
        // the reply code is 1. The userId stored as data is not read there.
        r.setRequestId(7683);
        engine.enqueue(readCourseServer.setReadCourseWeek(readResp), getContext(), r, this, response);
    }

    /**
     * 年级朗读亭课程
     *
     * @param groupId       groupId
     * @param userId        userId
     * @param type          type
     * @param roleId        roleId
     * @param isFromNetwork 是否缓存返回结果
     * @param response      回调接口
     */
    public void loadGradeReadCourseList(String groupId, String userId, String type, String roleId, boolean isFromNetwork, Response.ResponseListener response) {
        final Request<ReadCourseParams> r = new Request<ReadCourseParams>();
        ReadCourseParams data = new ReadCourseParams();
        data.setGroupId(groupId);
        data.setUserId(userId);
        data.setType(type);
        data.setRoleId(roleId);
        data.setEnabled(isFromNetwork);
        r.setData(data);
        r.setRequestId(7681);
        ApiUrls.formatUrl("/rest/reading/query/grade/%1$s.json", new Object[]{groupId});
        // Builds the same parameters as the class list, but id 7681 and getGradeReadCourseList
        // send it to the grade endpoint.
        Map<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(type)) {
            params.put("type", type);
        }
        engine.enqueue(readCourseServer.getGradeReadCourseList(groupId, params), getContext(), r, this, response);
    }

    /**
     * 导读列表(年级/班级)
     *
     * @param userId    userId
     * @param groupId   groupId
     * @param roleId    roleId
     * @param enabled   true表示缓存返回结果
     * @param response  回调接口
     */
    public void loadReadCourseGradeList(String userId, String groupId, String roleId, boolean enabled, Response.ResponseListener response) {
        final Request<ReadCourseParams> r = new Request<ReadCourseParams>();
        // No type or courseId is set, so this list is cached under a key with only u, r and g
        // parts.
        r.setRequestId(7684);
        ReadCourseParams data = new ReadCourseParams();
        data.setUserId(userId);
        data.setGroupId(groupId);
        data.setEnabled(enabled);
        data.setRoleId(roleId);
        r.setData(data);
        engine.enqueue(readCourseServer.getReadCourseGradeList(groupId), getContext(), r, this, response);
    }

    /**
     * 导读列表(年级/班级)
     *
     * @param userId    userId
     * @param groupId   groupId
     * @param roleId    roleId
     * @param enabled   true表示缓存返回结果
     * @param response  回调接口
     */
    public void loadReadCourseList(String userId, String groupId, String courseId, String roleId, boolean enabled, Response.ResponseListener response) {
        final Request<ReadCourseParams> r = new Request<ReadCourseParams>();
        r.setRequestId(7685);
        ReadCourseParams data = new ReadCourseParams();
        data.setUserId(userId);
        data.setGroupId(groupId);
        data.setCourseId(courseId);
        data.setEnabled(enabled);
        data.setRoleId(roleId);
        r.setData(data);
        // courseId goes both to the server call and into the key, so each course's list is cached
        // under its own c_ part.
        engine.enqueue(readCourseServer.getReadCourseList(groupId, courseId), getContext(), r, this, response);
    }

    /**
     * 导读设置周
     *
     * @param userId    userId
     * @param groupId   groupId
     * @param roleId    roleId
     * @param enabled   true表示缓存返回结果
     * @param response  回调接口
     */
    public void loadReadCourseWeekList(String userId, String groupId, String courseId, String roleId, boolean enabled, Response.ResponseListener response) {
        final Request<ReadCourseParams> r = new Request<ReadCourseParams>();
        // Shares id 7684 with loadReadCourseGradeList, so onResponse caches it the same way. The
        // c_ part from a non-empty courseId keeps its key apart from the grade list key.
        r.setRequestId(7684);
        ReadCourseParams data = new ReadCourseParams();
        data.setUserId(userId);
        data.setGroupId(groupId);
        data.setCourseId(courseId);
        data.setEnabled(enabled);
        data.setRoleId(roleId);
        r.setData(data);
        engine.enqueue(readCourseServer.getReadCourseWeekList(groupId, courseId), getContext(), r, this, response);
    }

    @Override
    public void onResponse(Response response) {
        Request r = response.getRequestInfo();
        final int rId = r.getRequestId();
        switch (rId) {
            case 7680:
            case 7681:
            case 7684:
            case 7685:
            case 7686: {
                // This cast relies on every request with these ids carrying ReadCourseParams,
                // which each matching load method sets.
                ReadCourseParams params = (ReadCourseParams) r.getData();
                // A request made with enabled false is not cached.
                if (!params.isEnabled()) {
                    return;
                }
                ReadCourseResp resp = (ReadCourseResp) response.getData();
                if ((resp != null) && (resp.getCode() == 1)) {
                    String userId = params.getUserId();
                    String groupId = params.getGroupId();
                    String type = params.getType();
                    String courseId = params.getCourseId();
                    // roleId is read from params and passed second, matching the u, r, t, g, c
                    // order of buildFileKey.
                    String key = buildFileKey(userId, params.getRoleId(), type, groupId, courseId);
                    Utility.saveContentToCache(getContext(), userId, key, resp);
                }
                break;
            }
            case 7683: {
                // The reply is cast to ReadCourseResp, and only its BaseResp code is checked; code
                // 1 triggers the broadcast.
                BaseResp resp = (ReadCourseResp) response.getData();
                if ((resp != null) && (resp.getCode() == 1)) {
                    Intent intent = new Intent(readSettingSuccessAction);
                    // Sent through LocalBroadcastManager, so only receivers registered with the
                    // app's local manager for readSettingSuccessAction get it.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
            default:
                break;
        }
    }
}
