package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.ReadCourseResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 *
 * 绽放微课 接口
 *
 */
public interface ReadCourseServer {

    /**
     * 获取绽放微课班级列表
     *  @param schoolId
     *  @param queryParams
     */
    @GET("/rest/reading/query/class/{group_number}.json")
    Call<ReadCourseResp> getClassReadCourseList(@Path("group_number") String schoolId
            ,@QueryMap Map<String, String> queryParams);

    /**
     * 获取绽放微课年段列表
     *  @param schoolId
     *  @param queryParams
     */
    @GET("/rest/reading/query/grade/{group_number}.json")
    Call<ReadCourseResp> getGradeReadCourseList(@Path("group_number") String schoolId
            ,@QueryMap Map<String, String> queryParams);


    /**
     * 绑定班级
     *  @param addCourseRelationResp
     */
    @POST("/rest/reading/add/relation.json")
    Call<ReadCourseResp> addReadCourseRelation(@Body ReadCourseResp addCourseRelationResp);

    /**
     * 获取分级阅读课程
     */
    @GET("/business/reading/query/detail/{courseId}.json")
    Call<ReadCourseResp> getReadCourseDetail(@Path("courseId") String courseId);

    /**
     * 获取分级阅读文章列表
     *  @param schoolId
     *  @param queryParams
     */
    @GET("/rest/reading/query/article/{groupId}/{courseId}.json")
    Call<ReadCourseResp> getReadCourseList(@Path("groupId") String schoolId,
                                           @Path("courseId") String queryParams);


    /**
     * 设置文章显示周次
     *  @param setReadCourseWeekResp
     */
    @POST("/rest/reading/setting/week.json")
    Call<ReadCourseResp> setReadCourseWeek(@Body ReadCourseResp setReadCourseWeekResp);

    /**
     * 获取可自定义设置的年级列表
     *
     */
    @GET("/base/school/grade/{groupId}.json")
    Call<ReadCourseResp> getReadCourseGradeList(@Path("groupId") String groupId);

    /**
     *获取分级阅读文章周次列表
     * @param schoolId
     * @param courseId
     * @return
     */
    @GET("/rest/reading/query/week/{groupId}/{courseId}.json")
    Call<ReadCourseResp> getReadCourseWeekList(@Path("groupId") String schoolId,
                                               @Path("courseId") String courseId);

}
