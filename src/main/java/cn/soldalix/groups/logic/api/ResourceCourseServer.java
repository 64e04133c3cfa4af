package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CourseResp2;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 *
 * 资源课程 接口
 *
 */
public interface ResourceCourseServer {

    /**
     * 获取资源课程列表
     *  @param schoolId
     *  @param type
     *  @param userId
     */
    @GET("/rest/course/query/school/{personId}.json")
    Call<CourseResp2> getResourceCourseList(@Path("personId")String schoolId, @Query("userType")String type, @Query("range")String userId);

    /**
     * 添加资源课程
     *
     *  @param addCourseResp
     */
    @POST("/rest/course/add/myself.json")
    Call<CourseResp2> addResourceCourse(@Body CourseResp2 addCourseResp);
}
