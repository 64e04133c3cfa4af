/*
 * Fetches V-show data through VShowServer (subscriptions, subscription tips, V pools, rankings,
 * praise lists and medal lists) and updates subscriptions. Each fetch stores its arguments in a
 * VShowRequestData on the Request, often under fields whose names differ from the arguments.
 * onResponse reads those fields back in its own order and builds a cache key with
 * buildVShowFileKey, but only when refresh was set and the LeaderboardResp code is 1. A successful
 * subscription update (id 9219) instead sends a local V_SHOW_SUBSCRIBER broadcast. Changing which
 * setter a method calls, or the argument order in onResponse, changes where its replies are
 * cached.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.VShowServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.LeaderboardResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class VShowLogic extends BaseLogic implements Response.ResponseListener {

    /**
     * Service proxy created in the constructor; every request method below takes its call from it.
     */
    private VShowServer vShowServer;

    public VShowLogic(Context content) {
        super(content);
        vShowServer = createServer(VShowServer.class);
    }

    /**
     * Non-static inner class, so instances exist only through a VShowLogic, and the methods below
     * create them inside instance methods. A field's name marks its slot in the cache key, not the
     * argument that callers put there.
     */
    public class VShowRequestData {

        private String groupId;
        private String categoryId;
        private String tag;
        private String userId;
        private Integer praiseType;
        private String appType;
        private String model;
        private String categoryCode;
        private boolean refresh;

        public String getUserId() {
            return userId;
        }

        public void setPraiseType(Integer praiseType) {
            this.praiseType = praiseType;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setRefresh(boolean refresh) {
            this.refresh = refresh;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public Integer getPraiseType() {
            return praiseType;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setAppType(String appType) {
            this.appType = appType;
        }

        public String getAppType() {
            return appType;
        }

        public void setCategoryCode(String categoryCode) {
            this.categoryCode = categoryCode;
        }

        public String getCategoryCode() {
            return categoryCode;
        }


        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        public boolean isRefresh() {
            return refresh;
        }

    }


    /**
     * 获取订阅列表
     *
     * @param refresh        是否进入一次跟新缓存
     * @param responseListener 回调
     */

    public void getSubscriberList(String tag, String categoryCode, boolean refresh, Response.ResponseListener responseListener) {

        // Only tag and categoryCode are set. onResponse caches the reply with tag after u_ and
        // categoryCode after t, scoped by tag. getSubscriberTip fills the same fields, so both
        // replies map to one key for the same arguments.
        Request request = new Request();
        request.setRequestId(9217);
        VShowRequestData data = new VShowRequestData();
        data.setTag(tag);
        data.setCategoryCode(categoryCode);
        data.setRefresh(refresh);
        request.setData(data);
        engine.enqueue(vShowServer.getSubscriberList(), getContext(), request, this, responseListener);

    }

    /**
     * 获取V池列表
     *
     * @param responseListener 回调
     */
    public void getVPoolsList(String tag, String categoryCode, String categoryId, String groupId, boolean refresh, Response.ResponseListener responseListener) {
        // tag is stored as groupId, categoryCode as tag and groupId as categoryCode. The key
        // therefore reads g_ tag, c_ categoryId, u_ categoryCode, t groupId, scoped by
        // categoryCode. Only categoryId reaches the server.
        Request request = new Request();
        request.setRequestId(9218);
        VShowRequestData data = new VShowRequestData();

        // Empty tag, categoryId or categoryCode leave their fields unset, whereas groupId is
        // stored regardless.
        if (!StringUtils.isEmpty(tag)) {
            data.setGroupId(tag);
        }

        if (!StringUtils.isEmpty(categoryId)) {
            data.setCategoryId(categoryId);
        }

        if (!StringUtils.isEmpty(categoryCode)) {
            data.setTag(categoryCode);
        }

        data.setCategoryCode(groupId);
        data.setRefresh(refresh);
        request.setData(data);
        engine.enqueue(vShowServer.getVPoolsList(categoryId), getContext(), request, this, responseListener);

    }

    /**
     * 获取订阅提示
     *
     * @param responseListener 回调
     */
    public void getSubscriberTip(String tag, String categoryCode, boolean refresh, Response.ResponseListener responseListener) {
        // Same data layout as getSubscriberList, so it shares that method's cache key and scope.
        Request request = new Request();
        request.setRequestId(9223);
        VShowRequestData data = new VShowRequestData();
        data.setTag(tag);
        data.setCategoryCode(categoryCode);
        data.setRefresh(refresh);
        request.setData(data);
        engine.enqueue(vShowServer.getSubscriberTip(), getContext(), request, this, responseListener);

    }

    /**
     * 获取V排行榜
     *
     * @param model  作为 appType 参数提交
     * @param tag   作为 categoryId 参数提交
     */
    public void getVRankList(String model, String appType, String tag, String categoryCode, boolean refresh, Response.ResponseListener requestListener) {

        // model goes to userId, appType to tag and tag to model. In the key, appType fills the u_
        // part and the scope, model the a_ part, tag the ca_ part and categoryCode the t part. The
        // server receives model as appType and, when non-empty, tag as categoryId; the appType
        // argument reaches only the cache.
        Request request = new Request();
        request.setRequestId(9221);
        VShowRequestData data = new VShowRequestData();
        data.setUserId(model);
        data.setTag(appType);
        data.setModel(tag);
        data.setCategoryCode(categoryCode);
        data.setRefresh(refresh);
        request.setData(data);
        Map<String, String> params = new HashMap<String, String>();
        params.put("appType", model);

        if (!StringUtils.isEmpty(tag)) {
            params.put("categoryId", tag);
        }
        engine.enqueue(vShowServer.getVRankList(params), getContext(), request, this, requestListener);

    }

    /**
     * 获取点赞列表
     *
     * @param praiseType 排行类型
     * @param refresh 是否进入一次跟新缓存
     */
    public void getPraiseList(String appType, String categoryCode, Integer praiseType, String useId, boolean refresh, Response.ResponseListener requestListener) {

        // categoryCode fills the u_ part and the cache scope, appType the m_ part and useId the t
        // part. praiseType goes to the server but has no part in the key, so replies for different
        // praise types with otherwise equal arguments share one key.
        Request request = new Request();
        request.setRequestId(9222);
        VShowRequestData data = new VShowRequestData();
        data.setTag(categoryCode);
        data.setAppType(appType);
        data.setPraiseType(praiseType);
        data.setCategoryCode(useId);
        data.setRefresh(refresh);
        request.setData(data);
        engine.enqueue(vShowServer.getPraiseList(appType, praiseType), getContext(), request, this, requestListener);

    }

    /**
     * 获取勋章列表
     *
     * @param refresh  是否进入一次跟新缓存
     */
    public void getMedalList(String tag, String categoryCode, String categoryId,String groupId, boolean refresh, Response.ResponseListener requestListener) {

        // Same field layout as getVPoolsList (tag as groupId, categoryCode as tag, groupId as
        // categoryCode), so both map to the same key and scope for the same arguments. The body is
        // an AppGroupRef carrying categoryId as its user id and tag as its group id.
        Request request = new Request();
        request.setRequestId(9220);
        VShowRequestData data = new VShowRequestData();
        data.setGroupId(tag);
        data.setTag(categoryCode);
        data.setCategoryId(categoryId);
        data.setCategoryCode(groupId);
        data.setRefresh(refresh);
        request.setData(data);
        LeaderboardResp.AppGroupRef ref = new LeaderboardResp.AppGroupRef();
        ref.setUserId(categoryId);
        ref.setGroupId(tag);
        engine.enqueue(vShowServer.getMedalList(ref), getContext(), request, this, requestListener);

    }

    /**
     * 更新订阅
     *
     * @param requestListener        响应监听器
     */
    public void updateSubscriber(String categoryId, String categoryCode, Response.ResponseListener requestListener) {
        // The data is just the categoryCode string. The 9219 branch in onResponse never casts it
        // and reads only the reply body.
        Request request = new Request();
        request.setRequestId(9219);
        request.setData(categoryCode);
        engine.enqueue(vShowServer.updateSubscriber(categoryId), getContext(), request, this, requestListener);
    }

    /**
     * 创建缓存文件名称
     *
     * @return 文件名称
     */
    public static final String buildVShowFileKey(String ownerId, String categoryId, String userId, String groupId, String tag, String categoryCode,String isSubscriber) {

        // Appends each non-empty part behind its own marker in a fixed order: g_, c_, u_, a_, m_,
        // ca_, then a bare t for isSubscriber, with no separators. Example: ownerId "1", userId
        // "a", isSubscriber "9" and the rest empty gives "v_show_file_g_1u_at9".
        StringBuilder sb = new StringBuilder();

        sb.append("v_show_file_");
        if (!StringUtils.isEmpty(ownerId)) {
            sb.append("g_");
            sb.append(ownerId);
        }
        if (!StringUtils.isEmpty(categoryId)) {
            sb.append("c_");
            sb.append(categoryId);
        }
        if (!StringUtils.isEmpty(userId)) {
            sb.append("u_");
            sb.append(userId);
        }

        if (!StringUtils.isEmpty(groupId)) {
            sb.append("a_");
            sb.append(groupId);
        }

        if (!StringUtils.isEmpty(tag)) {
            sb.append("m_");
            sb.append(tag);
        }

        if (!StringUtils.isEmpty(categoryCode)) {
            sb.append("ca_");
            sb.append(categoryCode);
        }
        if (!StringUtils.isEmpty(isSubscriber)) {
            sb.append("t");
            sb.append(isSubscriber);
        }


        return sb.toString();
    }




    @Override
    public void onResponse(Response response) {
        // The seven listed ids are handled; any other id ends the switch with no action.
        Request requestInfo = response
                .getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            case 9217:
            case 9218:
            case 9223:
            case 9221:
            case 9222:
            case 9220: {
                // The cast relies on every fetch above attaching VShowRequestData. Replies to
                // unrefreshed requests are dropped before the body is read.
                VShowRequestData data = (VShowRequestData) requestInfo.getData();
                if (!data.isRefresh()) {
                    return;
                }

                // All six fetch replies are read as LeaderboardResp, and only a non-null body with
                // code 1 is cached.
                LeaderboardResp resp = (LeaderboardResp) response.getData();
                if (resp != null&&resp.getCode()==1) {
                    // The local names and the call order cross over, so the effective key order is
                    // by data field. The order is groupId (g_), categoryId (c_), tag (u_), userId
                    // (a_), appType (m_), model (ca_) and categoryCode (t).
                    String ownerId = data.getGroupId();
                    String categoryId = data.getCategoryId();
                    String userId = data.getUserId();
                    String groupId = data.getAppType();
                    String tag = data.getModel();
                    String categoryCode = data.getCategoryCode();
                    String isSubscriber = data.getTag();
                    String fileKey = buildVShowFileKey(ownerId, categoryId, isSubscriber, userId, groupId, tag, categoryCode);

                    // The tag field is the cache scope, the same value that forms the u_ part of
                    // the key.
                    Utility.saveContentToCache(getContext(), isSubscriber, fileKey, resp);
                }
            }
            break;

            case 9219: {

                // The reply is read as BaseResp. A successful subscription update is announced
                // within this process through LocalBroadcastManager, and a failed or null reply
                // sends nothing.
                BaseResp resp = (BaseResp) response.getData();
                if (resp != null&&resp.getCode()==1) {
                    Intent intent = new Intent();
                    intent.setAction("cn.soldalix.classtree.action.V_SHOW_SUBSCRIBER");
                    LocalBroadcastManager.getInstance(
                            getContext()).
                            sendBroadcast(intent);
                }
            }
            break;


        }
    }
}
