package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AppraisalSummary;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp;
import cn.soldalix.groups.logic.transport.data.LeaveApproverResp;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.data.TeacherLeaveData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 教师信息、职责、履历、请假审批人请求
 */
public interface TeacherServer {

    @GET("/rest/teacher/evaluation/items")
    Call<StaffProfileResp> getEvaluactionItems(@Query("key") String key);

    @POST("/rest/teacher/modify")
    Call<StaffProfileResp> modify(@Body StaffProfileResp info);

    @POST("/rest/teacher/leave/approver/add")
    Call<GroupRelationResp> addApprovePerson(@Body GroupRelationResp resp);

    @POST("/rest/teacher/leave/approver/list/add")
    Call<TeacherLeaveData> addTeacherLeaveApprovePersonList(@Body TeacherLeaveData data);

    @GET("/rest/teacher/teaching/process/{groupNumber}")
    Call<TableResp> getTeachingProcessHistory(@Path("groupNumber") String gNo);

    @GET("/rest/teacher/teaching/grade/{groupNumber}")
    Call<TableResp> getTeachingGradeHistory(@Path("groupNumber") String gNo);

    @GET("/rest/teacher/duty/{groupNumber}")
    Call<CategoryResp> getTeacherDuty(@Path("groupNumber") String gNo, @Query("refId") Long refId);

    @GET("/rest/teacher/appraisal/{groupNumber}")
    Call<AppraisalSummary> getAppraisalTeacher(@Path("groupNumber") String gNo, @Query("userId") String userId);

    @GET("/rest/teacher/leave/approver/query")
    Call<GroupRelationResp> queryTeacherLeaveApprovePersons(@QueryMap Map<String, String> parameters);

    @GET("/rest/teacher/teaching/process/detail")
    Call<ReportResp> getTeachingProcessTableDetail(@QueryMap Map<String, String> parameters);

    @GET("/rest/teacher/teaching/grade/detail")
    Call<ReportResp> getTeachingGradeTableDetail(@QueryMap Map<String, String> parameters);

    @POST("/rest/teacher/resume/update")
    Call<StaffProfileResp> updateResume(@Body StaffProfileResp body);

    @POST("/rest/teacher/leave/approver/rule/delete")
    Call<BaseResp> delTeacherLeaveApproveRule(@Body GroupRelationResp persons);

    @GET("/rest/teacher/research/count/{groupNumber}")
    Call<CategoryResp> getReserchCount(@Path("groupNumber") String gNo);

    /**
     * The reply is read as a LeaveApproverResp by some screens and as a GroupRelationResp by
     * others; LeaveApproverResp extends GroupRelationResp, so both casts hold.
     */
    @GET("/rest/teacher/leave/approver/rules/{groupId}")
    Call<LeaveApproverResp> getTeacherLeaveApproveRules(@Path("groupId") String groupId);

    @GET("/rest/teacher/history/detail/{groupId}")
    Call<AppraisalSummary> getHistoryDetail(@Path("groupId") String groupId, @Query("userId") String userId);

    @GET("/rest/teacher/resume/{userId}")
    Call<StaffProfileResp> getResumefDetail(@Path("userId") String userId);

    @GET("/rest/teacher/target")
    Call<QuestionnaireResp> getTargeByUserId(@Query("userId") String userId, @Query("groupNumber") String gNo);

    @GET("/rest/teacher/base/{userId}")
    Call<StaffProfileResp> getTeacherBaseInfo(@Path("userId") String userId);

    @GET("/rest/teacher/leave/approver/list/{userId}")
    Call<TeacherLeaveData> getTeacherLeaveApproveList(@Path("userId") String userId);
}
