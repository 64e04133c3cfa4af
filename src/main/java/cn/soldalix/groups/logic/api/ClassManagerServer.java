/*
 * Declares the Retrofit endpoints for class and group management: member edits, joining and
 * creating classes, class and campus lookups, graduated class lists and medal summaries. Each
 * method describes one HTTP request and returns an unstarted Call; the interface holds no state,
 * so calls may run in any order.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.region.model.AddPersonsRequest;
import cn.soldalix.groups.region.model.ClassInfoReq;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.EvaluationSummaryResp;
import cn.soldalix.groups.logic.transport.data.ItemStatisticsResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 *  班级管理相关接口
 */
public interface ClassManagerServer {
    /**
     * Posts the same ClassInfoReq type as joinClass and modifyClass; only the route decides
     * whether user info, a join request or a class is written.
     */
    @POST("/base/group/user.json")
    Call<GroupResp> modifyUserInfos(@Body ClassInfoReq info);

    /**
     * Two path segments pick the group and person; extra filters come through the map, where a
     * null key or value makes Retrofit throw.
     */
    @GET("/business/evaluation/summary/category/{group_number}/{personId}.json")
    Call<EvaluationSummaryResp> getMedalCollege(@Path("group_number") String groupNumber, @Path("personId") String personId, @QueryMap Map<String, String> options);

    @GET("/business/evaluation/medal/wall/{groupId}.json")
    Call<ItemStatisticsResp> getNewMedalCollege(@Path("groupId") String groupId, @QueryMap Map<String, String> options);

    @GET("/base/group/query/{schoolId}/{type}.json")
    Call<GroupResp> getSchoolClassList(@Path("schoolId") String schoolId, @Path("type") String type);

    /**
     * Same graduated route as the next method; this one sends only ts, while the next adds year,
     * which is dropped from the URL when null.
     */
    @GET("/base/group/graduated/{schoolId}.json")
    Call<GroupResp> getGraduateClassList(@Path("schoolId") String schoolId, @Query("ts") long timestamp);

    @GET("/base/group/graduated/{schoolId}.json")
    Call<GroupResp> getGraduateClassByYearList(@Path("schoolId") String schoolId, @Query("year") String year, @Query("ts") long timestamp);

    @GET("/base/group/query/user/{group_number}/{personId}.json")
    Call<GroupResp> queryUserInfo(@Path("group_number") String groupNumber, @Path("personId") String personId);

    @GET("/rest/evaluation/query/teacher/classgroup/{group_number}/{personId}.json")
    Call<EncourageSummary> getTeacherClassGroup(@Path("group_number") String groupNumber, @Path("personId") String personId);

    @GET("/rest/evaluation/query/teacher/classgroup/{group_number}.json")
    Call<GroupResp> getUserTeacherClassGroup(@Path("group_number") String groupNumber);

    /**
     * 申请入班
     *
     * @param info 申请信息
     */
    @POST("/base/group/apply/join.json")
    Call<GroupResp> joinClass(@Body ClassInfoReq info);

    @POST("/base/group/add.json")
    Call<GroupResp> modifyClass(@Body ClassInfoReq info);

    @GET("/base/group/query/team/{group_number}.json")
    Call<GroupResp> getClassGroupList(@Path("group_number") String groupNumber);

    @GET("/base/group/query/student/{classId}.json")
    Call<GroupResp> queryClassMembersByType(@Path("classId") String classId, @QueryMap Map<String, String> options);

    /**
     * 新增班级成员
     */
    @POST("/base/group/relation.json")
    Call<GroupResp> addPersons(@Body AddPersonsRequest info);

    /**
     * 作业数据统计-班级
     */
    @GET("/business/homework/student/list/{msgId}.json")
    Call<GroupResp> getHomeWorkStudentList(@Path("msgId") String msgId);

    @GET("/base/school/campus/{schoolId}.json")
    Call<GroupResp> queryCampusBySchoolId(@Path("schoolId") String schoolId);

    @GET("/base/school/group/{groupId}.json")
    Call<GroupResp> queryGroupBySchoolGroupId(@Path("groupId") String groupId);

    /**
     * Posts to the same relation route as addPersons but with a GroupResp body, so the server
     * receives whatever shape that type serializes to.
     */
    @POST("/base/group/relation.json")
    Call<GroupResp> addGroupLeader(@Body GroupResp build);
}
