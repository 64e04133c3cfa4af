/*
 * Issues summary, report, history, tab, detail-table and approval requests through SummaryServer,
 * tagging each Request with a numeric id and sometimes attaching a SummaryParams or a cache key.
 * It also listens to its own requests: onResponse looks for id 10496 and stores a successful
 * report in the per-group cache. It does this only when the request carried a SummaryParams with
 * enabled set. buildSummaryFileName names that cache file, so callers reading the cache must pass
 * the same groupId, type and category that were set on the params. Several methods pick between a
 * new and an old server call through isNewVersion.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.SummaryServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.PraiseReportResp;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class SummaryLogic extends BaseLogic implements Response.ResponseListener {

    private SummaryServer summaryServer;
    /**
     * Ignores type and returns true, so every caller of this takes its first branch.
     */
    private final boolean isNewVersion(String type) {
        // 始终使用新版接口
        return true;
    }
    public SummaryLogic(Context context) {
        super(context);
        summaryServer = createServer(SummaryServer.class);
    }
    @Override
    public void onResponse(final Response response) {
        super.onResponse(response);

        Request requestInfo = response.getRequestInfo();
        if (requestInfo.getRequestId() == 10496) {
            // The data of any 10496 response is cast to ReportResp, so every call sharing this id
            // must return that type. Code 1 is the only value taken as success.
            BaseResp data = (ReportResp) response.getData();
            // 只缓存成功的响应
            if (data == null || data.getCode() != 1) {
                return;
            }
            SummaryParams params = (SummaryParams) requestInfo.getData();
            // loadUsageSummaryReportByDate, loadSummaryReportFromJson and
            // loadUsageSummaryReportByJson attach no data, so their responses stop here.
            if (params == null) {
                return;
            }
            // enabled defaults to false, so loadNewSummaryReport and loadNewSummaryReportByGroup
            // never cache. submitQuestionReport sets false explicitly, so it never caches either.
            if (!params.enabled) {
                return;
            }
            BaseResp resp = (ReportResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                return;
            }
            String gId = params.groupId;
            // The group id picks the cache folder and also starts the file name. For example,
            // groupId "42", type "7" and category "3" are saved in "42" as
            // "summary_file_u_42t_7gN_3".
            String fName = buildSummaryFileName(gId, params.type, params.category);
            Utility.saveContentToCache(getContext(), gId, fName, resp);
        }
    }

    /**
     * Builds the cache file name of a summary report.
     *
     * @return cache file name of the summary report
     */
    public static final String buildSummaryFileName(String userId, String type, String category) {
        // Each part is added only when StringUtils.isEmpty rejects it, and there is no separator
        // between parts. userId "42", no type and category "3" give "summary_file_u_42gN_3"; with
        // all three empty the name is just "summary_file_".
        StringBuilder builder = new StringBuilder();
        builder.append("summary_file_");
        if (!StringUtils.isEmpty(userId)) {
            builder.append("u_");
            builder.append(userId);
        }
        if (!StringUtils.isEmpty(type)) {
            builder.append("t_");
            builder.append(type);
        }

        if (!StringUtils.isEmpty(category)) {
            builder.append("gN_");
            builder.append(category);
        }
        return builder.toString();
    }

    private String getJsonString(JsonObject jsonObject, String param) {
        // The property must exist. JsonObject.get returns null for a missing key, and getAsString
        // would then throw, which is why the one caller checks has first.
        String result = "";
        result = jsonObject.get(param).getAsString();
        return result;
    }

    /**
     * Request data read back by onResponse for the cache decision. Its fields are filled
     * differently by different callers: loadAllTabs and loadNewSummaryReportByGroup put a userId
     * in groupId, and loadTabInfo puts type in groupId and tabId in category.
     */
    public class SummaryParams {
        private String category;

        private String groupId;
        private String type;
        private boolean enabled;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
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

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The groupId argument is kept only in the params, where it feeds the cache folder and file
     * name. The server receives type and category, with category also under the "groupId" JSON key
     * on the older call. The new call gets an empty extra map.
     */
    public void loadSummaryReport(String groupId, String type, String category, boolean enabled, Response.ResponseListener listener) {
        Request request = new Request();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", type);
        jsonObject.addProperty("groupId", category);

        SummaryParams params = new SummaryParams();
        params.setGroupId(groupId);
        params.setType(type);
        params.setCategory(category);
        params.setEnabled(enabled);
        request.setData(params);
        request.setRequestId(10496);
        if (isNewVersion(type)) {
            HashMap<String, String> hashMap = new HashMap<>();
            engine.enqueue(summaryServer.getNewSummaryReport(type,category,hashMap), getContext(), request, this, listener);

        } else {
            engine.enqueue(summaryServer.getSummaryReport(jsonObject), getContext(), request, this, listener);
        }
    }

    /**
     * Sent as 10502 with no data, so the response is never cached.
     */
    public void loadEvaluationChartUrl(String type,String querySubtype, HashMap<String, String> hashMap, Response.ResponseListener listener){
        Request request = new Request();
        request.setRequestId(10502);
        engine.enqueue(summaryServer.getEvaluationChartURL(type,querySubtype,hashMap), getContext(), request, this, listener);
    }

    /**
     * type is never set here, so a cached file name has no "t_" part. For example, groupId "42"
     * and category "3" give "summary_file_u_42gN_3". The JSON body carries category under
     * "groupId".
     */
    public void loadUsageSummaryReport(String groupId, String category, boolean enabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10496);
        SummaryParams params = new SummaryParams();
        params.setGroupId(groupId);
        params.setCategory(category);
        params.setEnabled(enabled);
        request.setData(params);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("groupId", category);

        engine.enqueue(summaryServer.getUsageSummaryReport(jsonObject), getContext(), request, this, listener);
    }

    public void loadUsageSummaryReportByDate(String groupId, String startDate, String endDate, Response.ResponseListener listener) {
        // Shares id 10496, but without SummaryParams the response is never cached. Here the real
        // groupId, not a category, goes under "groupId".
        Request request = new Request();
        request.setRequestId(10496);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("groupId", groupId);
        jsonObject.addProperty("startDate", startDate);
        jsonObject.addProperty("endDate", endDate);

        engine.enqueue(summaryServer.getUsageSummaryReport(jsonObject), getContext(), request, this, listener);
    }

    public void loadUsageSummaryHistory(String groupId, Response.ResponseListener listener) {
        // Id 10497 is not handled by onResponse, so history is never cached.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("groupId", groupId);
        Request request = new Request();
        request.setRequestId(10497);

        engine.enqueue(summaryServer.getUsageSummaryHistory(jsonObject), getContext(), request, this, listener);
    }

    /**
     * Optional arguments are sent only when non-empty, and onlyToMe travels as "queryType".
     * enabled stays false, so although the id is 10496 the report is never cached.
     */
    public void loadNewSummaryReport(String groupId, String type, String category, String startDate, String endDate, String onlyToMe, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10496);
        SummaryParams params = new SummaryParams();
        params.setGroupId(groupId);
        params.setCategory(category);
        request.setData(params);
        if (isNewVersion(type)) {
            HashMap<String, String> hashMap = new HashMap<>();
            if (!StringUtils.isEmpty(startDate)) {
                hashMap.put("startDate", startDate);
            }
            if (!StringUtils.isEmpty(endDate)) {
                hashMap.put("endDate", endDate);
            }
            if (!StringUtils.isEmpty(onlyToMe)) {
                hashMap.put("queryType", onlyToMe);
            }
            engine.enqueue(summaryServer.getNewSummaryReport(type, category, hashMap), getContext(), request, this, listener);

        } else {
            JsonObject jsonObject = new JsonObject();
            if (!StringUtils.isEmpty(type)) {
                jsonObject.addProperty("type", type);
            }
            if (!StringUtils.isEmpty(category)) {
                jsonObject.addProperty("groupId", category);
            }
            if (!StringUtils.isEmpty(startDate)) {
                jsonObject.addProperty("startDate", startDate);
            }
            if (!StringUtils.isEmpty(endDate)) {
                jsonObject.addProperty("endDate", endDate);
            }
            if (!StringUtils.isEmpty(onlyToMe)) {
                jsonObject.addProperty("queryType", onlyToMe);
            }
            engine.enqueue(summaryServer.getSummaryReport(jsonObject), getContext(), request, this, listener);
        }
    }
    /**
     * The caller's map goes to getNewSummaryReport unchanged. This is the only map-based report
     * call whose result can be cached, when enabled is true.
     */
    public void loadNewSummaryReportWithMap(String groupId, String type, String category, boolean enabled,
                                             Map<String,String> startDate, Response.ResponseListener listener){
        Request request = new Request();

        SummaryParams params = new SummaryParams();
        params.setGroupId(groupId);
        params.setType(type);
        params.setCategory(category);
        params.setEnabled(enabled);
        request.setData(params);
        request.setRequestId(10496);

        engine.enqueue(summaryServer.getNewSummaryReport(type,category,startDate),getContext(),request,this,listener);
    }

    /**
     * Only non-empty startDate and endDate are put in the map passed beside type and category. The
     * 10497 id means nothing is cached.
     */
    public void loadNewSummaryHistory(String groupId, String type, String category, String startDate, String endDate, Response.ResponseListener listener){

        Request request = new Request();

        request.setRequestId(10497);

        SummaryParams params = new SummaryParams();
        params.setGroupId(groupId);
        params.setCategory(category);
        request.setData(params);

        HashMap<String, String> hashMap = new HashMap<>();
        if (!StringUtils.isEmpty(startDate)) {
            hashMap.put("startDate", startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            hashMap.put("endDate", endDate);
        }

        engine.enqueue(summaryServer.getNewSummaryHistory(type, category, hashMap), getContext(), request, this, listener);

    }



    public void loadSummaryHistory(String type, String groupId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10497);

        JsonObject jsonObject = new JsonObject();
        if (!StringUtils.isEmpty(type)) {
            jsonObject.addProperty("type", type);
        }
        if (!StringUtils.isEmpty(groupId)) {
            jsonObject.addProperty("groupId", groupId);
        }
        // The new call passes groupId as the second argument with an empty map; the older call
        // sends the JSON body built just above.
        if (isNewVersion(type)) {
            HashMap<String, String> hashMap = new HashMap<>();
            engine.enqueue(summaryServer.getNewSummaryHistory(type,groupId,hashMap), getContext(), request, this, listener);
        } else {
            engine.enqueue(summaryServer.getSummaryHistory(jsonObject), getContext(), request, this, listener);
        }
    }

    /**
     * 外部不需要关心公共接口是否是新的公共接口，在这里做处理
     */
    public void loadSummaryReportFromJson(String type, String json, Response.ResponseListener listener) {
        // If json is empty or Utility.jsonToMap gives null, the method returns without enqueuing,
        // so the listener is never called. Otherwise the map's "groupId" entry becomes the second
        // argument, and the whole map is sent alongside it.
        Request request = new Request();
        request.setRequestId(10496);
        JsonObject jsonObject = GsonUtil.getGson().fromJson(json, JsonObject.class);
        if (isNewVersion(type)) {
            Map<String, String> map = null;
            if (!StringUtils.isEmpty(json)) {
                map = Utility.jsonToMap(json);
            }
            if (map == null) {
                return;
            }
            String groupId1 = map.get("groupId");

            // Only for type "1005", the parsed timeType overwrites the map entry when present, and
            // reportType is forced to "2". For example, {"groupId":"9","timeType":"1"} sends
            // groupId "9" with the map {groupId=9, timeType=1, reportType=2}.
            if ("1005".equals(type)) {
                if (jsonObject.has("timeType")) {
                    map.put("timeType", getJsonString(jsonObject, "timeType"));
                }
                map.put("reportType", "2");
            }
            engine.enqueue(summaryServer.getNewSummaryReport(type, groupId1, map), getContext(), request, this, listener);
        } else {
            engine.enqueue(summaryServer.getSummaryReport(jsonObject), getContext(), request, this, listener);
        }
    }
    public void loadAllTabs(String userId, String type, String category, Map<String, String> map, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10511);
        SummaryParams params = new SummaryParams();
        params.setGroupId(userId);
        params.setCategory(category);
        // The request data is a cache key, not a SummaryParams. Note that getAllTabs takes
        // category before type, while getSelectTimes below takes type first.
        request.setData(buildCacheKey(userId, type, category, String.valueOf(10511)));
        engine.enqueue(summaryServer.getAllTabs(category,type,map), getContext(), request, this, listener);
    }

    public void loadSelectTimes(String userId, String type, String category, Map<String, String> map, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10512);
        // Same shape as loadAllTabs, with id 10512 both as the request id and inside the key.
        request.setData(buildCacheKey(userId, type, category, String.valueOf(10512)));
        engine.enqueue(summaryServer.getSelectTimes(type,category,map), getContext(), request, this, listener);
    }
    /**
     * Sent as 10507 with no data attached.
     */
    public void loadNewSummaryReportByType(String category, String type,Map<String, String> map, Response.ResponseListener listener){
        Request request = new Request();
        request.setRequestId(10507);
        SummaryParams params = new SummaryParams();
        params.setCategory(category);
        params.setType(type);
        engine.enqueue(summaryServer.getNewSummaryReport(type, category, map), getContext(), request, this, listener);
    }

    public void loadRankTab(String userId, String type, Map<String, String> map, Response.ResponseListener listener) {
        // loadBooksTab below reuses id 10514 and the same key form built from userId alone, so
        // both share one key per user.
        enqueue2(summaryServer.getRankTab(type,map),10514,buildCacheKey(userId, String.valueOf(10514)), listener);
    }
    public void loadBooksTab(String userId, String type, Response.ResponseListener listener){
        enqueue2(summaryServer.getBooksTab(type),10514,buildCacheKey(userId, String.valueOf(10514)), listener);
    }
    public void loadBookTableDetails(String userId, String url, Map<String, String> map, Response.ResponseListener listener) {
        // The url argument is forwarded to getBookTableDetails together with the caller's map.
        enqueue2(summaryServer.getBookTableDetails(url,map),10515,buildCacheKey(userId, String.valueOf(10515)), listener);
    }

    public void loadNewSummaryReportByMap(Map<String, String> map, String type, String category,
                                          Response.ResponseListener listener){
        Request request = new Request();
        // Sent as 10499 with no data; the map, type and category go through unchanged.
        request.setRequestId(10499);
        engine.enqueue(summaryServer.getNewSummaryReport(type,category,map), getContext(), request, this, listener);
    }

    public void loadNewSummaryReportByMapExt(Map<String, String> map, String category, String groupId, String type,
                                             Response.ResponseListener listener){
        // Builds the same request as loadNewSummaryReportByMap, even though it also takes a
        // groupId.
        Request request = new Request();
        request.setRequestId(10499);
        SummaryParams params = new SummaryParams();
        params.setGroupId(groupId);
        params.setType(type);
        params.setCategory(category);
        engine.enqueue(summaryServer.getNewSummaryReport(type,category,map), getContext(), request, this, listener);
    }

    /**
     * Sent as 10509; groupId fills the second path argument.
     */
    public void loadNewSummaryReportByTypeMap(String groupId, String type, Map<String, String> map, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10509);
        engine.enqueue(summaryServer.getNewSummaryReport(type, groupId, map), getContext(), request, this, listener);
    }

    public void loadNewSummaryReportByGroup(String userId, String groupId, String type, Map<String, String> map, Response.ResponseListener listener){
        Request request = new Request();
        // The caller's groupId becomes the second argument of getNewSummaryReport, while the
        // params keep userId as groupId. Since enabled is left false, nothing is cached.
        request.setRequestId(10496);
        SummaryParams params = new SummaryParams();
        params.setGroupId(userId);
        params.setCategory(groupId);
        request.setData(params);
        engine.enqueue(summaryServer.getNewSummaryReport(type, groupId, map), getContext(), request, this, listener);

    }

    public void loadNewSummaryHistoryByType(String type, String groupId, Response.ResponseListener listener){
        // Sends the same call as the new branch of loadSummaryHistory: groupId as the second
        // argument and an empty map.
        Request request = new Request();
        request.setRequestId(10497);
        JsonObject jsonObject = new JsonObject();
        if (!StringUtils.isEmpty(type)) {
            jsonObject.addProperty("type", type);
        }
        if (!StringUtils.isEmpty(groupId)) {
            jsonObject.addProperty("groupId", groupId);
        }
        HashMap<String, String> hashMap = new HashMap<>();
        engine.enqueue(summaryServer.getNewSummaryHistory(type,groupId,hashMap), getContext(), request, this, listener);

    }


    public void loadTabInfo(String type, String category, String tabId, Map<String, String> map, Response.ResponseListener listener) {
        // Sent as 10508, with category and tabId passed to getTabInfo along with the caller's map.
        Request request = new Request();
        request.setRequestId(10508);
        SummaryParams params = new SummaryParams();
        params.setGroupId(type);
        params.setCategory(tabId);
        request.setData(params);
        engine.enqueue(summaryServer.getTabInfo(category,tabId,map), getContext(), request, this, listener);
    }

    public void loadUsageSummaryReportByJson(String json, Response.ResponseListener listener) {
        // The whole JSON string is parsed and sent as the body. No SummaryParams is attached, so
        // onResponse does not cache the 10496 result.
        Request request = new Request();
        request.setRequestId(10496);
        JsonObject jsonObject = GsonUtil.getGson().fromJson(json, JsonObject.class);
        engine.enqueue(summaryServer.getUsageSummaryReport(jsonObject), getContext(), request, this, listener);
    }

    public void loadChidList(String type, String tabId, Response.ResponseListener listener) {
        // Only type reaches getChidList.
        Request request = new Request();
        request.setRequestId(10506);
        engine.enqueue(summaryServer.getChidList(type), getContext(), request, this, listener);
    }

    public void loadDetailTable(String category, String type, String id, String userId, String tabId, Response.ResponseListener listener) {
        // The detail call takes its arguments in the order type, category, id, tabId; userId is
        // not part of the request.
        Request request = new Request();
        request.setRequestId(10501);
        SummaryParams params = new SummaryParams();
        params.setCategory(category);
        params.setType(type);
        params.setGroupId(userId);
        engine.enqueue(summaryServer.getDetailTable(type,category,id,tabId), getContext(), request, this, listener);
    }

    public void loadDetailTableWithMsg(String category, String type, String msgID, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10501);
        SummaryParams params = new SummaryParams();
        params.setCategory(category);
        params.setType(type);
        // Uses the map form of getDetailTable. msgId comes from the caller, and noTempletReport is
        // fixed at "1".
        Map<String, String> msgMap= new HashMap<>();
        msgMap.put("msgId", msgID);
        msgMap.put("noTempletReport","1");
        engine.enqueue(summaryServer.getDetailTable(type,category,msgMap), getContext(), request, this, listener);
    }

    public void loadApproveList(String userId, String id, Response.ResponseListener listener){
        // Sent as 10510, with userId as the only argument to getApproveList.
        Request request = new Request();
        request.setRequestId(10510);
        engine.enqueue(summaryServer.getApproveList(userId), getContext(), request, this, listener);
    }
    public void submitApproval(String id, ReportResp.ApproveRecord record,
                               Response.ResponseListener listener){
        // The record goes to approveTable together with the id.
        Request request = new Request();
        request.setRequestId(10504);
        engine.enqueue(summaryServer.approveTable(id, record), getContext(), request, this, listener);
    }

    public void loadRankPraise(PraiseReportResp newSummaryReport, Response.ResponseListener listener) {
        // Passes null as the cache key, unlike the other enqueue2 calls.
        enqueue2(summaryServer.rankPraise(newSummaryReport),10513,null, listener);
   }

    public void submitQuestionReport(String userId, String groupId,
                                     String oldUserId, String categoryId,
                                     String tabId, Response.ResponseListener listener) {
        Request request = new Request();
        // enabled is set to false explicitly, so this 10496 response is never cached. The type is
        // fixed at "1178" with userId as the second argument, and the map renames the other
        // inputs: oldUserId becomes "userId", tabId becomes "questionId" and groupId becomes
        // "fromUserId".
        SummaryParams params = new SummaryParams();
        params.setEnabled(false);
        request.setData(params);
        request.setRequestId(10496);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("userId", oldUserId);
        hashMap.put("noTempletReport", "1");
        hashMap.put("questionId", tabId);
        hashMap.put("categoryId", categoryId);
        hashMap.put("fromUserId", groupId);
        engine.enqueue(summaryServer.getNewSummaryReport("1178", userId, hashMap),
                getContext(), request, this, listener);
    }

}
