/*
 * Declares the Retrofit endpoints for attendance. These cover class and dormitory sign-in lists,
 * staff clock-ins and attendance types, appeals that send changes through approval, Wi-Fi
 * attendance settings, and remarks on abnormal clock-ins. checkEditPermissions and
 * queryAttendanceList take the same groupId and sync date, both sent as sdate. Responses share a
 * few wrapper types: AttendanceRollResponse and AttendanceInnerEntinty each serve several
 * endpoints. AppealRequest and WorkAttendanceReq each act as both a request body and a response.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AppealRequest;
import cn.soldalix.groups.logic.transport.data.AttendanceInnerEntinty;
import cn.soldalix.groups.logic.transport.data.AttendancePeriodResp;
import cn.soldalix.groups.logic.transport.data.AttendanceResp;
import cn.soldalix.groups.logic.transport.data.AttendanceRollResponse;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.RecordResp;
import cn.soldalix.groups.logic.transport.data.TeacherWorkAttendanceReq;
import cn.soldalix.groups.logic.transport.data.WorkAttendanceReq;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * A path that starts with a slash replaces the whole path of the Retrofit base URL.
 * getAttendanceDormitoryStudentList and getAttendanceType have no leading slash, so they resolve
 * relative to the base URL's path. The two forms only match when that path is the root.
 * queryClassMembersByType (GET) and submitDormitoryData (POST) share one path and differ only by
 * HTTP method. getWorkAttendanceNotifyExt keeps a fixed attendanceType=5 in its URL, and Retrofit
 * appends schoolId after it, giving ...?attendanceType=5&schoolId=12. Some Java names differ from
 * the names sent: syncDate is sent as sdate, and workAttendanceRecordId fills {id}.
 */
public interface AttendanceServer {

    /**
     * 查询公共班组的信息列表
     */
    @GET("/thirdparty/leYaAttendance/group/queryUserGroups")
    Call<GroupResp> queryPublicGroup();


    //根据不同的状态，获取签到列表
    @GET("/business/workAttendance/student/list.json")
    Call<GroupResp> queryClassMembersByType(@QueryMap Map<String, String> paramsMap);

    //根据不同的状态，提交宿舍签到/签退
    @POST("/business/workAttendance/student/list.json")
    Call<GroupResp> submitDormitoryData(@Body Message msg, @Query("groupId") String groupId, @Query("periodType") String periodType);

    //获取宿舍人员当前考勤状态
    @GET("business/workAttendance/student/list/listAttendanceDormitoryStudents")
    Call<GroupResp> getAttendanceDormitoryStudentList(@Query("placeId") String placeId, @Query("periodType") String periodType);

    /**
     * 监测对接的考勤数据是否是最新的
     *
     * @param groupId  查询列表所在的公共班组Id
     * @param syncDate 用户本地存取的数据
     */
    @GET("/thirdparty/leYaAttendance/checkEditPermissions/{groupId}")
    Call<CheckEditPermissionsEntity> checkEditPermissions(@Path("groupId") String groupId, @Query("sdate") String syncDate);

    //获取考勤时间信息：
    @GET("/business/workAttendance/query/attendancePeriods/{groupId}")
    Call<AttendancePeriodResp> getPeriodInfos(@Path("groupId") String groupId);

    /**
     * 查询考勤情况(异步)
     */
    @GET("/thirdparty/leYaAttendance/student/list/{groupId}")
    Call<AttendanceResp> queryAttendanceList(@Path("groupId") String groupId, @Query("sdate") String syncDate);


    //获取考勤类别
    @GET("business/attendance/employee/type/list.json")
    Call<CategoryResp> getAttendanceType(@Query("groupId") String groupId);


    //获取数据线打卡的结果
    @GET("/business/attendance/employee/records.json")
    Call<RecordResp> getCommuterRecord(@Query("groupId") String groupId);


    //修改数据线打卡的结果走考勤审批流程
    @POST("/business/workAttendance/add/addWorkAttendanceAppeal")
    Call<BaseResp> adjustAttendanceRecords(@Body AppealRequest request);


    //获取员工考勤列表信息
    @GET("/business/workAttendance/teacher/list/listTeacherWorkAttendance")
    Call<AttendanceRollResponse> listTeacherWorkAttendance(@Query("groupId") String groupId, @Query("userId") String userId);


    //获取员工考勤类型信息
    @GET("/business/workAttendanceRoll/rollType/listRollTypeSettingByUserId/{userId}")
    Call<AttendanceRollResponse> listRollTypeSettingByUserId(@Path("userId") String userId);


    //获取员工考勤列表信息
    @GET("/business/workAttendance/teacher/list/listTeacherWorkAttendance/{userId}")
    Call<AttendanceRollResponse> listTeacherWorkAttendanceByUserId(@Path("userId") String userId);


    //员工签到签退
    @POST("/business/workAttendance/add/addTeacherWorkAttendance")
    Call<BaseResp> addSingleWorkAttendance(@Body TeacherWorkAttendanceReq request);


    //获取人事考勤建群应用下的考勤类型
    @GET("/business/workAttendanceRoll/rollType/listRollTypeSetting/{groupId}")
    Call<AttendanceRollResponse> listRollTypeSetting(@Path("groupId") String groupId);


    //获取考勤中心的调休审批消息通知内容
    @GET("/business/workAttendance/notify/getWorkAttendanceNotifyExt?attendanceType=5")
    Call<AppealRequest> getWorkAttendanceNotifyExt(@Query("schoolId") String schoolId);

    //员工考勤打卡(单次)
    @POST("/business/workAttendance/add/addWorkAttendance")
    Call<WorkAttendanceReq> addWorkAttendance(@Body WorkAttendanceReq request);


    //修改考勤打卡走考勤审批流程
    @POST("/business/workAttendance/update/auditWorkAttendanceAppeal")
    Call<BaseResp> auditWorkAttendanceAppeal(@Body AppealRequest req);


    //获取当前公共班组考勤wifi数据接口
    @GET("/business/workAttendance/wifi/list/{groupId}")
    Call<AttendanceInnerEntinty> getWifiList(@Path("groupId") String groupId);

    //修改/删除考勤WIF数据接口
    @POST("/business/workAttendance/wifi/managerBatch/{groupId}")
    Call<AttendanceInnerEntinty> editWifiList(@Path("groupId") String groupId, @Body AttendanceInnerEntinty entinty);


    /*获取选中学生或者家长打卡是否异常备注*/
    @GET("/business/attendance/student/detail/workAttendanceRemark/get/{id}")
    Call<AttendanceInnerEntinty> getAttendanceRemark(@Path("id") String workAttendanceRecordId);


   /*校考勤,老师修改学生和家长打卡异常备注*/
    @POST("/business/attendance/student/detail/workAttendanceRemark/save")
    Call<AttendanceInnerEntinty> sumitAttendanceRemark(@Body AttendanceInnerEntinty entinty);


    /*获取考勤时间信息(宿舍考勤功能)*/
    @GET("/business/workAttendance/query/attendanceDormitoryPeriods/{groupId}")
    Call<AttendancePeriodResp> getAttendanceDormitoryPeriods(@Path("groupId") String groupId);

}
