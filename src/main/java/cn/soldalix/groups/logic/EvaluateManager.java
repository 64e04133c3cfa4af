/*
 * Sends points-and-prize requests through a shared engine and caches selected successful replies
 * locally. Each request method tags a Request with a numeric id, attaches an EvaluateParams
 * holding user, group, type and a cache flag, and enqueues a server call with both this manager
 * and the caller's listener. onResponse switches on that id, reads the EvaluateParams back, and
 * writes a reply whose code is 1 to a file named by buildFileName from the same parameters. Prize
 * exchange (id 4611) sets no params and has no case in onResponse, so its result is not cached
 * here.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.EvaluateServer;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.logic.transport.data.PrizeRecordRequest;
import cn.soldalix.groups.logic.transport.data.PrizeRecordResp;
import cn.soldalix.groups.logic.transport.data.PrizeResp;
import cn.soldalix.groups.logic.transport.data.UserPageQuery;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.Response.ResponseListener;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

/**
 * 积分奖品管理
 */
public class EvaluateManager extends BaseLogic implements Response.ResponseListener {

    /**
     * Proxy built once in the constructor by createServer; every request method builds its server
     * call from it.
     */
    public EvaluateServer evaluateServer;
    
    public EvaluateManager(Context context) {
        super(context);
        evaluateServer = createServer(EvaluateServer.class);
    }

    /**
     * 奖品兑换
     *
     * @param prizeId 奖品id
     * @param groupId 机构id
     * @param userId 用户id
     */
    public void requestPrizeExchange(long prizeId, String groupId,String userId, ResponseListener listener) {
      
        Request request = new Request();
        request.setRequestId(4611);
        PrizeRecordRequest recordRequest = new PrizeRecordRequest();
        // The exchange body nests one PrizeRecord inside a PrizeRecordRequest, filled with the
        // prize, group and user ids only.
        PrizeRecordRequest.PrizeRecord record = new PrizeRecordRequest.PrizeRecord();
        record.setPrizeId(prizeId);
        record.setGroupId(groupId);
        record.setUserId(userId);
        recordRequest.setRecord(record);
        engine.enqueue(evaluateServer.optimizeExchangePrize(recordRequest), getContext() ,request, this, listener);
    }

    /**
     * 积分奖品兑换记录列表
     *
     * @param userId 用户id
     * @param groupId 机构id
     * @param studentId 孩子id
     * @param page 分页参数
     * @param type 类型
     * @param enabled 是否本地缓冲
     */
    public void requestExchangeRecords(String userId, String groupId,String studentId, int page, String type, boolean enabled, ResponseListener listener) {
        Request request = new Request();
        // Id 4612 selects the PrizeRecordResp branch of onResponse.
        request.setRequestId(4612);
        EvaluateParams evaluateParams = new EvaluateParams();
        evaluateParams.setUserId(userId);
        evaluateParams.setGroupId(groupId);
        // The student id is kept as itemId, which becomes the "s_" segment of the cache name, so
        // records for different students under the same user, type and group go to separate files.
        evaluateParams.setItemId(studentId);
        evaluateParams.setEnabled(enabled);
        evaluateParams.setType(type);
        request.setData(evaluateParams);
        UserPageQuery pageQuery = new UserPageQuery();
        pageQuery.setGroupId(groupId);
        pageQuery.setUserId(studentId);
        pageQuery.setPage(page);
        // The page is not stored in EvaluateParams, so the cache file name does not change with
        // the page number.
        engine.enqueue(evaluateServer.getExchangeRecords(groupId, userId, page), getContext() ,request, this, listener);
    }

    /**
     * 兑换奖品列表
     *
     * @param userId 用户id
     * @param groupId 机构id
     * @param type 类型
     * @param enabled 是否本地缓冲
     * @param page 分页参数
     * @param defaultCount 每页大小
     */
    public void requestPrizeList(String userId, String groupId, String type, boolean enabled, int page, String defaultCount, ResponseListener listener) {
        Request request = new Request();
        // Id 4610 selects the PrizeResp branch of onResponse.
        request.setRequestId(4610);
        // No itemId is set here, unlike the exchange-record request, so the file name is built
        // from user, type and group alone.
        EvaluateParams evaluateParams = new EvaluateParams();
        evaluateParams.setUserId(userId);
        evaluateParams.setGroupId(groupId);
        evaluateParams.setType(type);
        evaluateParams.setEnabled(enabled);
        request.setData(evaluateParams);
        // defaultCount is the page size, passed as a string; like page it does not enter the cache
        // name.
        engine.enqueue(evaluateServer.getPrizeList(groupId, defaultCount, page), getContext() ,request, this, listener);
    }

    /**
     * 获得积分信息
     *
     * @param userId 用户id
     * @param groupId 机构id
     * @param type 类型
     * @param enabled 是否本地缓冲
     */
    public void requestEncourageSummary(String userId, String groupId, String type, boolean enabled, ResponseListener listener) {
        Request request = new Request();
        // Ids 4608 and 4613 share one branch in onResponse, so personal and group summaries are
        // both cached as EncourageSummary data.
        request.setRequestId(4608);
        EvaluateParams evaluateParams = new EvaluateParams();
        evaluateParams.setUserId(userId);
        evaluateParams.setGroupId(groupId);
        evaluateParams.setType(type);
        evaluateParams.setEnabled(enabled);
        request.setData(evaluateParams);
        // Only groupId reaches the server; userId, type and enabled are kept for naming and
        // deciding the cache.
        engine.enqueue(evaluateServer.getEncourageSummaryList(groupId), getContext() ,request, this, listener);
    }
    /**
     * 获取机构积分信息
     *
     * @param userId 用户id
     * @param groupId 机构id
     * @param type 类型
     * @param enabled 是否本地缓冲
     */
    public void requestGroupEncourageSummary(String userId, String groupId, String type, boolean enabled, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(4613);
        EvaluateParams evaluateParams = new EvaluateParams();
        evaluateParams.setUserId(userId);
        evaluateParams.setGroupId(groupId);
        evaluateParams.setType(type);
        evaluateParams.setEnabled(enabled);
        request.setData(evaluateParams);
        engine.enqueue(evaluateServer.getGroupEncourageSummaryList(groupId), getContext() ,request, this, listener);
    }

    // 请求成功且需要本地缓冲时，把返回数据写入缓存
    @Override
    public void onResponse(Response response) {
        // The id and EvaluateParams set by the request method decide the branch and the cache file
        // name.
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            case 4608:
            case 4613:{
                // The cast relies on each of 4608, 4610, 4612 and 4613 attaching an EvaluateParams
                // as request data.
                EvaluateParams evaluateParams = (EvaluateParams) request.getData();
                boolean enabled = evaluateParams.isEnabled();
                // A request made with enabled false ends the handler here without touching the
                // cache.
                if (!enabled)
                    return;

                EncourageSummary data = (EncourageSummary) response.getData();
                // Only a non-null reply whose code equals 1 is written; a missing body or any
                // other code is skipped.
                if (data == null || data.getCode() != 1) {
                    return;
                }
                String type = evaluateParams.getType();
                String groupId = evaluateParams.getGroupId();
                String userId = evaluateParams.getUserId();
                // Null is passed for itemId because summaries are not kept per student.
                String fileName = buildFileName(userId, type, groupId, null);
                // The user id is passed to saveContentToCache as well as being part of the file
                // name.
                Utility.saveContentToCache(getContext(), userId, fileName, data);
            }
                break;
            case 4610: {
                EvaluateParams evaluateParams = (EvaluateParams) request.getData();
                boolean enabled = evaluateParams.isEnabled();
                if (!enabled)
                    return;

                PrizeResp data = (PrizeResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                String userId = evaluateParams.getUserId();
                String type = evaluateParams.getType();
                String groupId = evaluateParams.getGroupId();
                String itemId = evaluateParams.getItemId();
                String fileName = buildFileName(userId, type, groupId, itemId);
                Utility.saveContentToCache(getContext(), userId, fileName, data);
            }
                break;
            case 4612:{
                EvaluateParams evaluateParams = (EvaluateParams) request.getData();
                boolean enabled = evaluateParams.isEnabled();
                if (!enabled)
                    return;

                // The PrizeRecordResp cast matches the getExchangeRecords call made for id 4612.
                PrizeRecordResp data = (PrizeRecordResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                String userId = evaluateParams.getUserId();
                String type = evaluateParams.getType();
                String groupId = evaluateParams.getGroupId();
                String itemId = evaluateParams.getItemId();
                // The itemId here is the student id from requestExchangeRecords.
                String fileName = buildFileName(userId, type, groupId, itemId);
                Utility.saveContentToCache(getContext(), userId, fileName, data);
            }
            break;
        }
    }
    
    /**
     * Builds the name from "evaluate_file_" plus one prefixed segment per non-empty argument, in
     * the fixed order u_, t_, g_, s_, with no separator between segments. For example userId "7",
     * type "score", groupId "3", itemId "12" gives "evaluate_file_u_7t_scoreg_3s_12"; leaving out
     * the group gives "evaluate_file_u_7t_scores_12". Being public and static, it can be called
     * without a manager instance.
     */
    public static String buildFileName(String userId, String type, String groupId, String itemId) {
        StringBuilder fileName = new StringBuilder();
        fileName.append("evaluate_file_");
        if (!StringUtils.isEmpty(userId)) {
            fileName.append("u_");
            fileName.append(userId);
        }
        if (!StringUtils.isEmpty(type)) {
            fileName.append("t_");
            fileName.append(type);
        }
        if (!StringUtils.isEmpty(groupId)) {
            fileName.append("g_");
            fileName.append(groupId);
        }
        if (!StringUtils.isEmpty(itemId)) {
            fileName.append("s_");
            fileName.append(itemId);
        }

        return fileName.toString();
    }

    
    /**
     * Per-request context stored as Request data: the ids and type that name the cache file, plus
     * the enabled flag that onResponse checks before caching anything.
     */
    public static class EvaluateParams {
        private String groupId;
        private String itemId;
        private String type;
        private String userId;
        private boolean enabled;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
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
}
