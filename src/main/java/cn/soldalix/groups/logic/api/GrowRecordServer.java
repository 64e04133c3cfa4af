/*
 * Declares Retrofit endpoints for growth-record features: yearbook options and history, appraisal
 * configuration and results, and per-student evaluation content. Each method only builds a Call,
 * and the request goes out when that Call is executed or enqueued. The interface holds no state
 * between calls.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.EvaluateStudentResp;
import cn.soldalix.groups.logic.transport.data.EvaluateQuestions;
import cn.soldalix.groups.logic.transport.data.EvaluationResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SchoolConfigResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * addEvaluateQuestions uses all three argument kinds at once. addEvaluateQuestions("m1", "u2",
 * "a3", body) posts the converted body to
 * /business/studentappraisal/add/m1/u2.json?appraisalUserId=a3, and a null appraisalUserId simply
 * drops that parameter. getSubject requests the same /rest/metadata/query.json as
 * GroupServer.getForbidImData, so what comes back depends only on the query map the caller
 * supplies.
 */
public interface GrowRecordServer
{
    /**
     * 查询学校备选
     */
    @GET("/business/yearbook/list/option/{schoolId}")
	Call<SchoolConfigResp> queryYearBookOptions(@Path("schoolId") String schoolId);

    /**
     * 新增学校备选
     */
    @POST("/business/yearbook/add/option")
	Call<SchoolConfigResp> addOption(@Body SchoolConfigResp userBaseInfoResp);

    /**
     * 获取评价配置信息
     */
    @GET("/business/appraisal/list/item/{groupId}/{subjectId}")
	Call<EvaluationResp> getEvaluateStageInfoList(@Path("groupId") String groupId,@Path("subjectId") String subjectId);

    /**
     * 获取评价详情信息
     */
    @GET("/business/appraisal/list/result/{msgId}")
	Call<EvaluationResp> getEvaluateDetail(@Path("msgId") String msgId);

    /**
     * 获取评价的孩子列表
     */
    @GET("/business/studentappraisal/list/childrens/{msgId}.json")
	Call<GroupResp> getAppraisalChilds(@Path("msgId") String appraisalId);


    /**
     * 学生评价内容查看
     */
    @GET("/business/studentappraisal/list/content/{msgId}/{userId}.json")
	Call<EvaluateQuestions> getEvaluateQuestions(@Path("msgId") String msgId,@Path("userId") String userId,@Query("appraisalUserId") String appraisalUserId);

    /**
     * 提交学生评价内容
     */
    @POST("/business/studentappraisal/add/{msgId}/{userId}.json")
	Call<EvaluateQuestions> addEvaluateQuestions(@Path("msgId") String msgId,@Path("userId") String userId,@Query("appraisalUserId") String appraisalUserId,@Body EvaluateQuestions userBaseInfoResp);

    /**
     * 查询班级评价学生列表
     */
    @GET("/business/appraisal/list/appraisal/student/{groupId}")
	Call<EvaluateStudentResp> getGrowEvaluateStudentList(@Path("groupId") String groupId);


    /**
     * 获取历史年鉴
     */
    @GET("/business/yearbook/query/history.json")
    Call<SchoolConfigResp> getYearBookList(@QueryMap Map<String, String> params);

    /**
     * 获取科目
     */
    @GET("/rest/metadata/query.json")
    Call<GroupResp> getSubject(@QueryMap Map<String, String> params);

    /**
     * Students to assess for a message; the path is not given by the tree.
     */
    @GET("/business/appraisal/list/assess/student/{msgId}")
    Call<EvaluateStudentResp> getAssessStudentList(@Path("msgId") String msgId, @Query("periodType") String periodType);
}
