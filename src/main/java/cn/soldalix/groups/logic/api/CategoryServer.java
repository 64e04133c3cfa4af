/*
 * Declares the Retrofit endpoints for category-style lookups and settings: category lists and
 * trees, course outlines and chapters, positions, exam arrangements, approval forms, classroom
 * places, institution projects, asset borrowing and weekly ratings. Retrofit builds the
 * implementation at runtime, and each method only describes one HTTP request, returning a Call
 * that does nothing until execute or enqueue is invoked. The interface holds no state, so calls
 * can be made in any order. Several methods share a URL but differ in parameters or response type,
 * so picking a method picks both the request shape and how the reply body is parsed.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryDetailResp;
import cn.soldalix.groups.logic.transport.data.CategoryHolder;
import cn.soldalix.groups.logic.transport.data.CategoryListResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategoryTreeResp;
import cn.soldalix.groups.logic.transport.data.OblaNoData;
import cn.soldalix.groups.logic.transport.data.CountListResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.CrmCategoryResp;
import cn.soldalix.groups.logic.transport.data.GradeSettingsResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupUsersResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.MetaDataHolder;
import cn.soldalix.groups.logic.transport.data.AssetBorrowInfo;
import cn.soldalix.groups.logic.transport.data.ModelListResp;
import cn.soldalix.groups.logic.transport.data.PagedItemResp;
import cn.soldalix.groups.logic.transport.data.PositionListResp;
import cn.soldalix.groups.logic.transport.data.ProjectDetailResp;
import cn.soldalix.groups.logic.transport.data.ReexamData;
import cn.soldalix.groups.logic.transport.data.RepairTypeResp;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.EvaluateQuestions;
import cn.soldalix.groups.logic.transport.data.TimeData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 类目相关的接口
 */
public interface CategoryServer {
    @GET("/base/category/queryByType.json")
    Call<CategoryResp> getCategroyByType(@Query("type") String type);

    /**
     * First of several overloads on query.json: Java picks this one when the second argument is a
     * long, sending it as ts, while the String overload below sends groupId instead. A different
     * ts gives a distinct URL, e.g. type=1&ts=5 and type=1&ts=6, so a cached reply for one is not
     * reused for the other.
     */
    @GET("/base/category/query.json")
    Call<CategoryResp> getCategoryList(@Query("type") String type, @Query("ts") long timeStamp);

    /**
     * Both overloads take String first, so only the static type of the second argument decides
     * whether ts or groupId is sent; a null groupId is dropped from the query.
     */
    @GET("/base/category/query.json")
    Call<CategoryResp> getCategoryList(@Query("type") String type, @Query("groupId") String groupId);

    @GET("/base/category/query.json")
    Call<CategoryResp> getCategoryNewList(@QueryMap Map<String, String> options);

    /**
     * Same path and the same (String, long) parameters as the getCategoryList overload above, so
     * the two build identical requests.
     */
    @GET("/base/category/query.json")
    Call<CategoryResp> getCategoryNewList(@Query("type") String type, @Query("ts") long timeStamp);

    @GET("/business/portal/category/second/all/{group_number}.json")
    Call<CategoryResp> getSchoolColumnCategory(@Path("group_number") String groupNumber, @Query("ts") long timeStamp);

    /**
     * Unlike the all/ variant above, this route sends no ts parameter.
     */
    @GET("/business/portal/category/second/me/{group_number}.json")
    Call<CategoryResp> getSchoolMyColumnCategory(@Path("group_number") String groupNumber);

    /**
     * Two path segments plus a type query; the next method builds the same shape against the
     * knowledge route instead of unit.
     */
    @GET("/rest/category/query/unit/{group_number}/{subjectId}.json")
    Call<CategoryResp> getCategoryQueryUnit(@Path("group_number") String groupNumber, @Path("subjectId") String subjectId, @Query("type") String type);

    @GET("/rest/category/query/knowledge/{group_number}/{subjectId}.json")
    Call<CategoryResp> getCategoryQueryKnowledge(@Path("group_number") String groupNumber, @Path("subjectId") String subjectId, @Query("type") String type);

    /**
     * Shares its path and (String, Map) signature with getCategoryByMessageType and
     * getHomeWorkSoreInfos, so all three build identical requests; here type fills a path segment
     * rather than a query key as in the query.json overloads.
     */
    @GET("/rest/category/query/{type}.json")
    Call<CategoryResp> getCategoryList(@Path("type") String type, @QueryMap Map<String, String> options);

    @GET("/business/evaluation/list/category/user/{groupId}.json")
    Call<CategoryResp> getEvaluationCategroy(@Path("groupId") String groupId);

    @GET("/rest/category/query/{type}.json")
    Call<CategoryResp> getCategoryByMessageType(@Path("type") String type, @QueryMap Map<String, String> options);

    @GET("/rest/category/query/outline/{group_number}.json")
    Call<CategoryResp> getCategoryQueryOutline(@Path("group_number") String group_number, @QueryMap Map<String, String> options);

    @GET("/business/course/query/version/{versionId}.json")
    Call<CategoryResp> getVersionCategoryList(@Path("versionId") String versionId, @QueryMap Map<String, String> options);

    /**
     * Despite the category name, this reads the subject unit route with versionId as the path
     * segment.
     */
    @GET("/rest/subject/query/unit/{versionId}.json")
    Call<CategoryResp> getCategoryListByVersionId(@Path("versionId") String versionId, @Query("ts") long timeStamp);

    /**
     * The body is written by the converter registered on the Retrofit instance, and the reply is
     * parsed into the same CategoryResp type that was sent.
     */
    @POST("/base/category/add.json")
    Call<CategoryResp> editCategory(@Body CategoryResp info);

    @GET("/rest/subjectmerge/query/version/{group_number}/{versionId}.json")
    Call<CategoryResp> getCategorySummary(@Path("group_number") String groupNumber, @Path("versionId") String versionId);

    @GET("/rest/subjectmerge/query/outline/{group_number}.json")
    Call<CategoryResp> getVersionSummary(@Path("group_number") String groupNumber);

    @GET("/business/course/query/chapter/{versionId}.json")
    Call<CategoryResp> getChapterList(@Path("versionId") String versionId, @QueryMap Map<String, String> options);

    /**
     * Sends extra query options; getHomeWorkSoreDetialInfos further down hits the same child route
     * without any.
     */
    @GET("/rest/category/query/child/{parentId}.json")
    Call<CategoryResp> getCategoryListByParentId(@Path("parentId") String parentId, @QueryMap Map<String, String> options);

    /**
     * Has no .json suffix; both values go as query parameters, and a null one is omitted.
     */
    @GET("/base/group/user/position")
    Call<CategoryResp> getPositionCategory(@Query("groupId") String groupId,@Query("categoryType") String categoryType);

    /**
     * Posts the same body type as editCategory, but to the positions sort route.
     */
    @POST("/base/school/positions/sort")
    Call<CategoryResp> sortPosition(@Body CategoryResp info);

    /**
     * The Java parameter id is sent as the categoryId path segment, and the reply is parsed as
     * ReportResp rather than CategoryResp.
     */
    @GET("/rest/reexam/list/{categoryId}.json")
    Call<ReportResp> getExamRoomDetail(@Path("categoryId") String id, @Query("ts") long ts);

    /**
     * The detail route returns CategoryResp, while the query/detail route in the next method
     * returns ReexamData for the same msgId and ts inputs.
     */
    @GET("/business/reexam/detail/{msgId}.json")
    Call<CategoryResp> getTestingArrageDetail(@Path("msgId") String msgId, @Query("ts") long ts);

    @GET("/business/reexam/query/detail/{msgId}.json")
    Call<ReexamData> getTestingArrageTypeTwo(@Path("msgId") String msgId, @Query("ts") long ts);

    @GET("/business/worksheet/setting/appcategory/list")
    Call<CategoryResp> getAppcategoryList(@QueryMap Map<String, String> options);

    @GET("/business/recite/query/audio/list.json")
    Call<SearchResultResp> queryAccompanimentMusic(@QueryMap Map<String, String> options);

    /**
     * Posts a GroupResp body but parses the reply as MetaData; getContactInfo below reads it back
     * with the group passed as the groupId query.
     */
    @POST("/thirdparty/baiYingController/addContactInfo")
    Call<MetaData> addContactInfo(@Body GroupResp info);

    @GET("/thirdparty/baiYingController/getContactInfo")
    Call<MetaData> getContactInfo(@Query("groupId") String group);

    @GET("/thirdparty/baiYingController/getRepairType")
    Call<RepairTypeResp> getRepairType(@Query("type") String type);

    @GET("/business/evaluation/ratingMedal/sendList/{groupId}.json")
    Call<CategoryTreeResp> getNewClassEvaluateMedal(@Path("groupId") String groupId);

    /**
     * All three identifiers are query parameters, and any null one is left out of the URL.
     */
    @GET("/rest/handover/listCampusPosts.json")
    Call<CategoryResp> getHandOverPostType(@Query("schoolId") String schoolId, @Query("userId")String userId, @Query("groupId") String groupId);

    @GET("/rest/category/query/{type}.json")
    Call<CategoryResp> getHomeWorkSoreInfos(@Path("type") String type, @QueryMap Map<String, String> options);
    @GET("/rest/category/query/child/{parentId}.json")
    Call<CategoryResp> getHomeWorkSoreDetialInfos(@Path("parentId") String parentId);

    /**
     * No .json suffix; both identifiers are path segments.
     */
    @GET("/base/category/query/{group_number}/{categoryType}")
    Call<CategoryResp> getJobList(@Path("group_number") String group_number, @Path("categoryType") String categoryType);

    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL including any
     * path that base URL carries, whereas every other route in this interface starts with / and
     * replaces that path.
     */
    @GET("business/timetable/time/schedule/{groupId}.json")
    Call<TimeData> getScheduleInfos(@Path("groupId") String groupId);

    @GET("/business/rating/list/method/{groupId}")
    Call<CategoryResp> getRattingMetaData(@Path("groupId") String groupId);

    @GET("/business/commend/list/category/{groupId}.json")
    Call<CategoryResp> getCommendTemplate(@Path("groupId") String groupId);

    /**
     * 设置场地
     *
     * @param info 场地信息
     * @return 请求
     */
    @POST("/business/classroom/place/set")
    Call<CategoryResp> setClassroomPlace(@Body CategoryDetailResp info);

    /**
     * 获取场地列表
     *
     * @param options 参数
     * @return 场地列表
     */
    @GET("/business/classroom/place/list")
    Call<CategoryResp> getClassroomPlaceList(@QueryMap Map<String, String> options);

    @GET("/business/colorrating/user/medals/{schoolId}")
    Call<CategoryResp> getClassMedals(@Path("schoolId") String schoolId);

    /**
     * 获取工作类型列表
     *
     * @param options 参数
     * @return 工作类型列表
     */
    @GET("/base/category/queryLevel")
    Call<CategoryListResp> getWorkType(@QueryMap Map<String, String> options);

    /**
     *
     * @param options 参数
     * @return 得到默认的审阅对象信息
     */
    @GET("/business/worksheet/query/responsible")
    Call<GroupUsersResp> getDefaultExecuters(@QueryMap Map<String, String> options);

    /**
     *
     * @param info 默认审阅设置信息
     * @return 设置默认的审阅对象信息
     */
    @POST("/business/worksheet/setting/responsible")
    Call<GroupUsersResp> setDefaultExecuter(@Body CategoryHolder info);

    /**
     * 查询项目基础信息
     *
     * @param options 配置参数
     * @return 项目基础信息
     */
    @GET("/base/institution/project/list")
    Call<ProjectDetailResp> getSchoolColumnList(@QueryMap Map<String, String> options);

    /**
     * 查询项目的列表信息
     *
     * @param options 配置参数
     * @return 项目的列表信息
     */
    @GET("/base/institution/project/items")
    Call<ProjectDetailResp> getSchoolColumnItemsList(@QueryMap Map<String, String> options);


    /**
     * Parses a typed PositionListResp, unlike getPositionCategory, which reads group positions
     * into CategoryResp.
     */
    @GET("/base/school/positions")
    Call<PositionListResp> getSchoolPostions(@Query("schoolId") String schoolId);

    /**
     * The parameter named schoolId is sent under the msgId query key, so the value passed is what
     * the server reads as msgId.
     */
    @GET("/business/subjectevaluation/detail.json")
    Call<EvaluateQuestions> getSubjectEvaluationDetail(@Query("msgId") String schoolId);

    @GET("/business/subjectevaluation/list/student/{group_number}")
    Call<EvaluateQuestions> getSubjectEvaluationStudentList(@Path("group_number") String group_number);

    /**
     * remark is an extra query; a null remark drops it from the URL.
     */
    @GET("/business/subjectevaluation/list/item/{groupId}")
    Call<CategoryResp> getSubjectevaluationList(@Path("groupId") String groupId, @Query("remark") String remark);

    /**
     * 提交项目基础信息
     *
     * @param info 项目基础信息
     * @return 提交结果
     */
    @POST("/base/institution/commit")
    Call<BaseResp> submitSchoolInsitutionInfo(@Body ProjectDetailResp info);

    /**
     * 修改项目基础信息
     *
     * @param info 项目基础信息
     * @return 提交结果
     */
    @POST("/base/institution/project/modify")
    Call<BaseResp> editInsitu(@Body ProjectDetailResp info);

    /**
     * 修改项目的列表信息
     *
     * @param info 项目信息
     * @return 提交结果
     */
    @POST("/base/institution/project/item/modify")
    Call<BaseResp> modifyProjectItems(@Body ProjectDetailResp info);

    /**
     * Pairs with setBaseInfo on the same baseInfo route; the setter posts a MetaDataHolder but
     * parses its reply as CategoryResp.
     */
    @GET("/business/activity/setting/baseInfo/list")
    Call<CategoryResp> getBaseInfo(@Query("schoolId") String schoolId);

    @POST("/business/activity/setting/baseInfo")
    Call<CategoryResp> setBaseInfo(@Body MetaDataHolder info);

    @GET("/business/workAttendance/list/disease/settings/{schoolId}")
    Call<CategoryResp> getSymptomTemp(@Path("schoolId") String schoolId);

    /**
     * Query, add and detail for grade settings all use GradeSettingsResp, so the add call posts
     * the same type it receives back.
     */
    @GET("/business/entranceexam/setting/query/grades.json")
    Call<GradeSettingsResp> queryExamGradeSetting(@QueryMap Map<String, String> options);

    @POST("/business/entranceexam/setting/add.json")
    Call<GradeSettingsResp> addExamGradeSetting(@Body GradeSettingsResp info);

    @GET("/business/entranceexam/setting/query/detail.json")
    Call<GradeSettingsResp> queryExamGradeSettingDetial(@QueryMap Map<String, String> options);

    /**
     * Posts a CourseSubscribeResp and parses the reply as GroupResp.
     */
    @POST("/business/course/delete/outline.json")
    Call<GroupResp> deleteCourseCatagpry(@Body CourseSubscribeResp info);

    /**
     * currentPage is a primitive int, so it is always sent, e.g. currentPage=0 when the caller
     * passes 0, while a null type or name is omitted.
     */
    @GET("/business/activity/participant/list")
    Call<PagedItemResp> getParticipantList(@Query("msgId") String msgId, @Query("type") String type,
                                           @Query("currentPage") int currentPage, @Query("name") String name);

    /**
     * summary and the summaryV2 route in the next method take the same msgId but parse into
     * different types.
     */
    @GET("/business/activity/participant/summary")
    Call<CountListResp> getParticipantSummary(@Query("msgId") String msgId);

    @GET("/business/activity/participant/summaryV2")
    Call<CategoryResp> getActiivtyResultList(@Query("msgId") String msgId);

    /**
     * Combines a groupId query with a body on one POST; addApprovalPerson differs only by the
     * /person suffix.
     */
    @POST("/business/approve/add/from")
    Call<CategoryResp> addApprovalForm(@Query("groupId") String groupId, @Body CategoryResp body);

    @POST("/business/approve/add/from/person")
    Call<CategoryResp> addApprovalPerson(@Query("groupId") String groupId, @Body CategoryResp body);

    @GET("/business/approve/list/from.json")
    Call<CategoryResp> getApprovalForm(@Query("groupId") String groupId);

    /**
     * isSend is a query parameter alongside the group path segment; null drops it.
     */
    @GET("/business/teacherevaluation/list/category/{group_number}")
    Call<CategoryResp> getTeacherReviewList(@Path("group_number") String group_number,@Query("isSend")String isSend);

    /**
     * 租借管理 查询资产录入列表
     */
    @GET("/business/assemanage/assemanageType/list")
    Call<CategoryResp> queryAssemanageTypeList(@Query("groupId") String groupId);


    /**
     * 租借管理 申请借物
     */
    @GET("/business/assemanage/borrowApply/list")
    Call<AssetBorrowInfo> queryBorrowApplyList(@Query("groupId") String groupId, @Query("userId") String borrowerUserId);

    /**
     * 租借管理 固定资产盘点
     */
    @GET("/business/assemanage/fixedAsseInventory/list")
    Call<ModelListResp> fixedAsseInventory(@Query("groupId") String groupId, @Query("msgId") String msgId);
    /**
     * 租借管理 允许报废固定资产查询列表
     */
    @GET("/business/assemanage/allowScrapAsse/list")
    Call<ModelListResp> queryAllowScrapAsseList(@QueryMap Map<String, String> options);

    /**
     * 租借管理 允许添加的资产录入列表
     */
    @GET("/business/assemanage/allowAssemanageType/list")
    Call<CategoryResp> queryAllowAssemanageTypeList(@QueryMap Map<String, String> options);

    @GET("/business/praxis/query/apptype/category/question")
    Call<CategoryResp> getPraxisCategoryLists(@QueryMap Map<String, String> options);

    @GET("/business/crm/list/product/manage/{groupId}.json")
    Call<CrmCategoryResp> getCRMCategoryList(@Path("groupId") String groupId);

    @GET("/business/weeklyrating/profiles")
    Call<OblaNoData> queryProfiles(@QueryMap Map<String, String> options);

    /**
     * userId is a boxed Long, so a null value makes Retrofit throw instead of building the path; a
     * non-null one is written as its decimal string.
     */
    @GET("/business/weeklyrating/detail/{userId}")
    Call<OblaNoData> queryWeeklyRattingItems(@Path("userId") Long userId, @QueryMap Map<String, String> options);

    /**
     * Takes no parameters and parses the body directly as the nested CategoryResp.Category type
     * rather than a wrapper response.
     */
    @GET("/business/weeklyrating/times")
    Call<CategoryResp.Category> queryWeeklyRattingTimes();

}
