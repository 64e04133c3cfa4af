/*
 * Declares the Retrofit calls for summaries, reports and evaluations: group and usage reports with
 * their history, evaluation charts and approvals, report templates and detail tables, book and
 * rank tabs, exam subjects and praise. The first four calls post a raw Gson JsonObject, so callers
 * assemble the request fields themselves. getEvaluationChartURL and getDetailTable are overloaded,
 * and Java picks an overload by argument types, so a different argument mix changes the path or
 * query sent. Each Call is sent only when executed or enqueued.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.data.PraiseReportResp;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 汇总，汇报， 测评相关
 *
 */
public interface SummaryServer {
    /**
     * 获取删除信息的内容格式
     *
     * @param userId
     * @return
     */
    @POST("/rest/message/group/report.json")
    Call<ReportResp> getSummaryReport(@Body JsonObject userId);

    /**
     * 获取删除信息的内容详情
     *
     * @param userId
     * @return
     */
    @POST("/rest/message/group/report/history.json")
    Call<TableResp> getSummaryHistory(@Body JsonObject userId);

    /**
     * 获取使用情况
     *
     * @param userId
     * @return
     */

    @POST("/rest/statistics/usedreport.json")
    Call<ReportResp> getUsageSummaryReport(@Body JsonObject userId);

    /**
     * 获取使用情况
     *
     * @param userId
     * @return
     */
    @POST("/rest/statistics/usedreport/history.json")
    Call<TableResp> getUsageSummaryHistory(@Body JsonObject userId);

    /**
     * 查看表现评价历史记录
     * @param groupId
     * @return
     */
    @GET("/business/evaluation/list/history/report/{groupId}")
    Call<TableResp> getEvalutionHistoryTable(@Path("groupId") String groupId);

    /**
     * 获取评价汇总接口
     * @param groupId
     * @param userId
     * @return
     */
    @GET("/business/evaluation/summary/{groupId}/{userId}.json")
    Call<ReportResp.UserNode> getEvaluationChartURL(@Path("groupId") String groupId, @Path("userId") String userId, @QueryMap Map<String, String> params);

    /**
     * 获取评价汇总接口
     *
     * @param groupId
     * @return
     */
    @GET("/business/evaluation/summary/{groupId}.json")
    Call<ReportResp.UserNode> getEvaluationChartURL(@Path("groupId") String groupId, @QueryMap Map<String, String> params);

    /**
     * Sits under /business/evaluation like the approval calls, but parses into SubscriberResp and
     * sends no query options.
     */
    @GET("/business/evaluation/list/child/{groupId}")
    Call<SubscriberResp>getChidList(@Path("groupId") String groupId);


    /**
     * 新的汇总页面接口
     *
     * @param type
     * @param groupId
     * @param queryOptions
     * @return
     */
    @GET("/report/business/templet/{groupId}/{type}.json")
    Call<TabListData>getAllTabs(@Path("groupId") String groupId, @Path("type") String type, @QueryMap Map<String, String> queryOptions );
    /**
     * 获取年度成绩详情 或 个人荣誉 或 人事信息
     *
     * @param type
     * @param groupId
     * @param queryOptions
     * @return
     */
    @GET("/report/business/{type}/{groupId}.json")
    Call<ReportResp> getDetailTable(@Path("type") String type, @Path("groupId") String groupId, @QueryMap Map<String, String> queryOptions );
    /**
     * 获取年度成绩详情 或 个人荣誉 或 人事信息
     *
     * @param type
     * @param groupId
     * @param pageSize
     * @param creationTime
     * @return
     */
    @GET("/report/business/{type}/{groupId}.json")
    Call<ReportResp> getDetailTable(@Path("type") String type, @Path("groupId") String groupId, @Query("extension") String pageSize, @Query("msgId") String creationTime);

    /**
     * 获取tab标签
     *
     * @param type
     * @param groupId
     * @param queryOptions
     * @return
     */
    @GET("/report/business/tab/{type}/{groupId}.json")
    Call<ReportResp> getTabInfo(@Path("type") String type, @Path("groupId") String groupId, @QueryMap Map<String, String> queryOptions);

    /**
     * 书本记录表
     */
    @GET("/report/business/userReport/tab/{type}")
    Call<ReportResp> getBooksTab(@Path("type") String type);

    /**
     * 书本记录表详情
     */
    @GET("/report/business/userReport/{type}")
    Call<ReportResp> getBookTableDetails(@Path("type") String type, @QueryMap Map<String, String> queryOptions);

    /**
     * 获取群组及周期表
     */
    @POST("/business/evaluation/add/approve/{groupId}")
    Call<ReportResp.ApproveRecord> approveTable(@Path("groupId") String groupId, @Body ReportResp.ApproveRecord record);

    /**
     * Uses the same reportId segment and the same ReportResp.ApproveRecord type that approveTable
     * posts and returns.
     */
    @GET("/business/evaluation/query/user/approve/{reportId}")
    Call<ReportResp.ApproveRecord> getApprovePermission(@Path("reportId")String reportId);

    /**
     * Differs from getApprovePermission only in the list segment of the path.
     */
    @GET("/business/evaluation/list/approve/{reportId}")
    Call<ReportResp.ApproveRecord> getApproveList(@Path("reportId")String reportId);

    /**
     * Returns TableResp like getSummaryHistory. Each queryOptions entry becomes a query parameter,
     * and a null key or value fails request building.
     */
    @GET("/report/business/history/periods/{type}/{groupId}")
    Call<TableResp> getSelectTimes(@Path("type") String type,@Path("groupId") String groupId, @QueryMap Map<String, String> queryOptions);

    /**
     * Takes the same arguments as getSelectTimes, with history instead of history/periods in the
     * path.
     */
    @GET("/report/business/history/{type}/{groupId}")
    Call<TableResp> getNewSummaryHistory(@Path("type") String type,@Path("groupId") String groupId, @QueryMap Map<String, String> queryOptions);

    /**
     * Has the same path as getDetailTable minus the .json suffix, so the server gets a different
     * URL even for identical type and groupId.
     */
    @GET("/report/business/{type}/{groupId}")
    Call<ReportResp> getNewSummaryReport(@Path("type") String type,@Path("groupId") String groupId, @QueryMap Map<String, String> queryOptions);

    /**
     * Has the same path as getBooksTab, and also appends the options map as query parameters.
     */
    @GET("/report/business/userReport/tab/{type}")
    Call<ReportResp> getRankTab(@Path("type") String type, @QueryMap Map<String, String> options);

    /**
     * Is the only call here under /business/entranceexam, and every params entry becomes a query
     * parameter.
     */
    @GET("/business/entranceexam/query/subjects.json")
    Call<TableResp> getExamSubjects(@QueryMap Map<String, String> params);

    /**
     * Posts a PraiseReportResp body and parses the reply only as the base response.
     */
    @POST("/report/business/praise")
    Call<BaseResp> rankPraise(@Body PraiseReportResp record);
}
