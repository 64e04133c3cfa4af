/*
 * Declares the Retrofit calls for exercises (praxis), questionnaires and home-visit questions.
 * They cover exercise lists and details, answer and correction submits, answer statistics and
 * rankings, per-student and per-unit reports, the mistake book with its quizzes, questionnaire and
 * map details, and home-visit question lists. Some endpoints share one path template and differ
 * only in return type or query. getPraxisInfo and getPraxisDetailList both target
 * /business/praxis/query/{msgId}.json. getPraxisAnswerDetail and getFillPraxisAnswerDetail share
 * the answer detail path, and the latter adds a questionType query and parses into GroupMemberData
 * instead of UserListResp.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.UserListResp;
import cn.soldalix.groups.logic.transport.data.PraxisData;
import cn.soldalix.groups.logic.transport.data.GroupMemberData;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.PraxisResp2;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.PraxisSubmitBody;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface PraxisServer {

    /**
     * 获取习题列表
     *
     * @param queryOptions
     * @return
     */
    @GET("/business/praxis/query.json")
    Call<PraxisListResp> getPraxisList(@QueryMap Map<String, String> queryOptions);

    /**
     * 习题详情
     * @param mPraxisId   消息id
     * @return
     */
    @GET("/business/praxis/query/{msgId}.json")
    Call<PraxisResp> getPraxisInfo(@Path("msgId") String mPraxisId, @QueryMap Map<String,String> extraOption);

    /**
     * 提交习题
     *
     * @return
     */
    @POST("/business/message/update")
    Call<MessageResp> submitPraxis(@Body MessageWrapper messageWrapper);

    /**
     * 提交家庭作业习题
     *
     * @param messageWrapper
     * @return
     */
    @POST("/business/message/add")
    Call<MessageResp> submitHomeWorkPraxis(@Body MessageWrapper messageWrapper);

    /**
     * 获取习题作答信息
     *
     * @param msgId
     * @return
     */
    @GET("/business/praxis/query/answer/situation/{msgId}.json")
    Call<PraxisData> getPraxisAnswerInfo(@Path("msgId") String msgId);

    /**
     * 获取单个习题人数回答详情
     *
     * @param questionId
     * @param state
     * @return
     */
    @GET("/rest/praxis/query/question/detail/{questionId}/{type}.json")
    Call<PraxisResp2> getPraxisAnswerMembers(@Path("questionId") String questionId,
                                             @Path("type") String state);

    /**
     * 获取单个习题的详情
     *
     * @param questionId
     * @return
     */
    @GET("/business/praxis/query/question/detail/{questionId}.json")
    Call<PraxisResp> getSinglePraxisInfo(@Path("questionId") String questionId);

    /**
     * 获取习题排行
     *
     * @param msgId
     * @return
     */
    @GET("/business/praxis/query/ranking/{msgId}.json")
    Call<PraxisResp2> getPraxisRank(@Path("msgId") String msgId);

    /**
     * 修改习题作答信息
     *
     * @param praxisSubmitBody
     * @return
     */
    @POST("/business/praxis/teacher/correnting")
    Call<BaseResp> submitCorrect(@Body PraxisSubmitBody praxisSubmitBody);

    /**
     * 批改情况
     *
     * @param msgId
     * @return
     */
    @GET("/business/praxis/query/{msgId}.json")
    Call<PraxisResp> getPraxisDetailList(@Path("msgId") String msgId);

    /**
     * 单个错题列表
     * @param mPraxisId 消息id，
     * @param userId
     * @return
     */
    @GET("/business/praxis/query/student/{msgId}/{personId}.json")
    Call<PraxisResp> getPraxisInfoByStudent(@Path("msgId") String mPraxisId, @Path("personId") String userId);


    /**
     * 获取问答题作答详情
     * @param praxisId
     * @param optionId 题目id
     * @return
     */
    @GET("/business/praxis/query/answer/detail/{praxisId}/{optionId}.json")
    Call<UserListResp> getPraxisAnswerDetail(@Path("praxisId") String praxisId, @Path("optionId")String optionId);

    /**
     * 填空题作答详情
     *
     * @param praxisId
     * @param optionId
     * @param questionType
     * @return
     */
    @GET("/business/praxis/query/answer/detail/{praxisId}/{optionId}.json")
    Call<GroupMemberData> getFillPraxisAnswerDetail(@Path("praxisId") String praxisId, @Path("optionId")String optionId, @Query("questionType") String questionType);


    /**
     * 单个正确答案列表
     * @param mPraxisId 习题Id
     * @param mQuestionId  题目Id
     * @return
     */
    @GET("/business/praxis/query/{praxisId}/{questionId}.json")
    Call<PraxisResp> getPraxisCorrectList(@Path("praxisId") String mPraxisId, @Path("questionId") String mQuestionId, @Query("type") String params);

    /**
     * 获取作者册练习习题列表
     *
     * @param userId
     * @param chapterId
     * @param ops
     * @return
     */
    @GET("/rest/praxis/query/student/answer/{personId}/{chapterId}.json")
    Call<PraxisListResp> getStudentAnswerPraxisList(@Path("personId") String userId, @Path("chapterId") String chapterId,
                                                    @QueryMap Map<String,String> ops);

    /**
     * 获取学生单元汇总报告
     *
     * @param userId
     * @param version
     * @return
     */
    @GET("/rest/category/query/student/unit/{personId}/{versionId}.json")
    Call<CategoryResp> getStudentUnitSummary(@Path("personId") String userId, @Path("versionId") String version);

    /**
     * 获取错题本分类列表
     *
     * @return
     */
    @GET("/business/praxis/mistakeAnswer/category")
    Call<CategoryResp> getMistakeAnswerCategory();


    /**
     * 根据章节id获取本章错题报告列表
     *
     * @param queryOptions
     * @return
     */
    @GET("/business/praxis/mistakeAnswer/list.json")
    Call<PraxisListResp> getMistakeAnswerList(@QueryMap Map<String, String> queryOptions);

    /**
     * 根据错题ID组成错题试卷
     *
     * @param size
     * @return
     */
    @GET("/business/praxis/mistakeAnswer/quiz")
    Call<PraxisResp> getMistakeAnswerQuiz(@Query("size")  String size);

    /**
     * 提交错题答案
     *
     * @param praxisSubmitBody
     * @return
     */
    @POST("/business/praxis/mistakeAnswer/submit")
    Call<PraxisResp> submitMistakeAnswer(@Body PraxisSubmitBody praxisSubmitBody);

    /**
     * 获取单条信息的答题情况（新接口）
     *
     * @param msgId
     * @return
     */
    @GET("/business/praxis/query/user/answer/situation/{msgId}.json")
    Call<AnswerStatsResp> getPraxisSituation(@Path(value = "msgId") String msgId);

    /**
     * 获取问卷详情
     *
     *
     * @return
     */
    @GET("/business/questionnaire/query/detail/{msgId}.json")
    Call<QuestionnaireResp> getQuestionnaireDetail(@Path("msgId") String msgId,@Query("userId") String userId);

    /**
     * 获取问卷作答详情
     *
     * @param msgId
     * @return
     */
    @GET("/business/questionnaire/query/essay/{msgId}/{questionId}")
    Call<QuestionnaireResp> getQuestionnaireAnswerDetail(@Path("msgId") String msgId, @Path("questionId") String questionId);



    /**
     * 获取图片
     *
     * @return
     */
    @POST("/business/praxis/merge/image.json")
    Call<MessageResp> getSumbitImage(@Body PraxisSubmitBody body);

    /**
     * 获取错题列表V2
     *
     * @param currentPage
     * @param groupId
     * @return
     */
    @GET("/business/praxis/mistakeAnswer/list/V2")
    Call<PraxisListResp> getMistakeAnswerByGroup(@Query("currentPage") int currentPage, @Query("groupId") String groupId);

    /**
     * 获取用户名下的错题列表
     *
     * @param currentPage
     * @param userId
     * @return
     */
    @GET("/business/praxis/mistakeAnswer/list")
    Call<PraxisListResp> getUserMistakeAnswer(@Query("currentPage") int currentPage, @Query("userId") String userId);
    /**
     * 获取地图详情
     *
     * @param msgId
     * @param questionId
     * @return
     */
    @GET("/business/questionnaire/queryMap/detail/{msgId}/{questionId}")
    Call<QuestionnaireResp> getMapInfo(@Path("msgId") String msgId, @Path("questionId") String questionId, @QueryMap Map<String,String> options);

    /**
     * 获取有错题的群组列表
     *
     * @return
     */
    @GET("/business/praxis/mistakeAnswer/groups")
    Call<PraxisListResp> getMistakeAnswerGroups();

    /**
     * 课后测评（问卷）批阅完成
     *  @param answerBundle
     * @return
     */
    @POST("/business/classroom/checkquestions/submit")
    Call<BaseResp> sumitCheckQuestions(@Body Question.AnswerBundle answerBundle);

    /**
     * 回访查询列表
     *
     * @param schoolId
     * @return
     */
    @GET("/business/homevisit/list/question/{schoolId}")
    Call<QuestionnaireResp> getHomeVisitsQuestion(@Path("schoolId")String schoolId);

    /**
     * 回访查询消息的回答详情
     *
     * @param msgId
     * @return
     */
    @GET("/business/homevisit/query/detail/{msgId}")
    Call<QuestionnaireResp> getHomeVisitAnswerInfo(@Path("msgId") String msgId);

    /**
     * 修改回访问卷调查内容或修改回访内容
     *
     * @param data
     * @return
     */
    @POST("/business/homevisit/modify/questionList")
    Call<BaseResp> modifyHomeVisitQuestionList(@Body QuestionnaireResp data);

}
