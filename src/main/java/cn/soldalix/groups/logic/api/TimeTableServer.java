package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.logic.transport.data.CourseTableResp;
import cn.soldalix.groups.logic.transport.data.TableResp3;
import cn.soldalix.groups.logic.transport.data.GroupApplyRequest;
import cn.soldalix.groups.logic.transport.data.SubstitutionCourseUserResp;
import cn.soldalix.groups.logic.transport.data.TableResp2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 课表请求
 */
public interface TimeTableServer {

    @GET("/rest/timetable/class")
    Call<CourseTableResp> getClassCourseTable(@Query("groupId") String groupId, @Query("classId") String classId,
                                              @Query("weekNo") String weekNo, @Query("type") String type);

    @GET("/rest/timetable/person")
    Call<CourseTableResp> getPersonCourseTable(@QueryMap Map<String, String> params);

    @GET("/rest/timetable/school/courses")
    Call<TableResp3> getSchoolCourses(@QueryMap Map<String, String> params);

    @GET("/rest/timetable/teacher/exchange")
    Call<TableResp2> getTeacherExchangeCourseTable(@Query("userId") String userId, @Query("groupId") String groupId,
                                                   @Query("weekNum") String weekNum);

    @GET("/rest/timetable/teacher/mediation")
    Call<TableResp2> getTeacherMediationCourseTable(@Query("userId") String userId, @Query("groupId") String groupId,
                                                    @Query("weekNum") String weekNum, @Query("day") String day);

    @GET("/rest/timetable/teacher/mediation/periods")
    Call<CourseTablePeriodResp> getTeacherMediationCoursePeriods(@QueryMap Map<String, String> params);

    @GET("/rest/timetable/substitution/teachers")
    Call<SubstitutionCourseUserResp> getSubstitutionTeachers(@QueryMap Map<String, String> params);

    @POST("/rest/timetable/teacher/mediation/cancel")
    Call<BaseResp> cancelMediationCourse(@Query("userId") String userId, @Query("classId") String classId,
                                         @Query("groupId") String groupId);

    @POST("/rest/timetable/teacher/mediation/commit")
    Call<BaseResp> commitTeacherMediationCourse(@Body GroupApplyRequest data);
}
