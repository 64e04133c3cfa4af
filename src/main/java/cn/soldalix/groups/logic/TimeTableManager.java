/*
 * Wraps the TimeTableServer endpoints for class, teacher and school course tables and for teacher
 * mediation and substitution courses. Most methods build a Request with a fixed id, enqueue the
 * Call through the engine with this manager as the handler, and return the Call. The teacher and
 * school table queries use enqueue2 with a null cache key. onResponse writes a successful
 * CourseTableResp2 to the per-user cache. Its key is built by joinWithDash from the UserGroupKey
 * the request carried.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.TimeTableServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.logic.transport.data.CourseTableResp;
import cn.soldalix.groups.logic.transport.data.CourseTableResp2;
import cn.soldalix.groups.logic.transport.data.TableResp3;
import cn.soldalix.groups.logic.transport.data.GroupApplyRequest;
import cn.soldalix.groups.logic.transport.data.SubstitutionCourseUserResp;
import cn.soldalix.groups.logic.transport.data.TableResp2;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * 课程表逻辑类
 */
@SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
public class TimeTableManager extends BaseLogic implements Response.ResponseListener {

    private TimeTableServer timeTableServer;

    /**
     * 构造方法
     *
     * @param context
     */
    public TimeTableManager(Context context) {
        super(context);
        this.timeTableServer = createServer(TimeTableServer.class);
    }

    /**
     * 获取课程表-班级和学生通用
     */
    public Call<CourseTableResp> getClassCourseTable(String userId, String groupId, String classId, String weekNo, Response.ResponseListener listener) {
        // The key object records user, group and the fixed type "timeTable", and rides on the
        // Request. For user "u1" and group "g2", joinWithDash would turn it into
        // "u1-g2-timeTable".
        CourseTableResp2.UserGroupKey data = new CourseTableResp2.UserGroupKey();
        data.setUserId(userId);
        data.setGroupNumber(groupId);
        data.setType("timeTable");
        Request requestInfo = new Request();
        requestInfo.setData(data);
        requestInfo.setRequestId(2562);

        // The fourth argument is always the constant "2". classId and weekNo pass through
        // unchanged.
        Call<CourseTableResp> call  = timeTableServer.getClassCourseTable(groupId, classId, weekNo, "2");
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        return call;
    }

    /**
     * 获取课程表-老师
     */
    public void getPersonCourseTable(String groupId, Map<String, String> params, Response.ResponseListener listener) {
        // The params map goes to the server as is. The call is sent as id 2564 with a null cache
        // key.
        Call<CourseTableResp> call  = timeTableServer.getPersonCourseTable(params);
        enqueue2(call, 2564, null, listener);

    }

    public void getSchoolCourses(String groupId, Map<String, String> params, Response.ResponseListener listener) {
        Call<TableResp3> call  = timeTableServer.getSchoolCourses(params);
        enqueue2(call, 2563, null, listener);
    }

    // The three strings go straight to the teacher exchange endpoint under id 15874. No data is
    // attached to the Request.
    public Call<TableResp2> getExchangeCourseTable(String userId, String groupId, String weekNum, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(15874);
        Call<TableResp2> call  = timeTableServer.getTeacherExchangeCourseTable(userId, groupId, weekNum);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        return call;
    }

    public Call<TableResp2> getMediationCourseTable(String userId, String groupId, String weekNum, String day, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(15873);

        Call<TableResp2> call  = timeTableServer.getTeacherMediationCourseTable(userId, groupId, weekNum, day);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        return call;
    }

    /**
     * 获取老师调停课时间 参数
     * @param listener
     * @return
     */
    public Call<CourseTablePeriodResp> getMediationCoursePeriods(Response.ResponseListener listener) {
        // Delegates with null params. The overload below replaces null with an empty map.
        return getMediationCoursePeriods(null, listener);
    }

    public Call<CourseTablePeriodResp> getMediationCoursePeriods(Map<String, String> params, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        // Substituting an empty HashMap means the server method never receives null. The
        // no-argument overload therefore sends no query values.
        if (params == null) {
            params = new HashMap<>();
        }
        requestInfo.setRequestId(15875);
        Call<CourseTablePeriodResp> call  = timeTableServer.getTeacherMediationCoursePeriods(params);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        return call;
    }

    public Call<SubstitutionCourseUserResp> getSubstitutionTeachers(String userId, String groupId, String startTime, String endTime, String subjectId, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(15877);
        // The capacity of 5 matches the most entries put here. groupId is sent under the name
        // cellId.
        Map<String, String> params = new HashMap<>(5);
        params.put("userId", userId);
        params.put("cellId", groupId);
        params.put("startDate", startTime);
        params.put("endDate", endTime);
        // subjectId is optional. If it is null or empty, only userId, cellId, startDate and
        // endDate are sent.
        if (StringUtil.isNotEmpty(subjectId)) {
            params.put("subjectId", subjectId);
        }

        Call<SubstitutionCourseUserResp> call  = timeTableServer.getSubstitutionTeachers(params);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        return call;
    }

    /**
     * 取消调停课
     * @param userId
     * @param classId
     * @param groupId
     * @param listener
     * @return
     */
    public Call<BaseResp> cancelMediationCourse(String userId, String classId, String groupId, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(15876);

        Call<BaseResp> call  = timeTableServer.cancelMediationCourse(userId, classId, groupId);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        return call;
    }

    /**
     * 提交调停课
     * @param data
     * @param listener
     * @return
     */
    public Call<BaseResp> commitMediationCourse(GroupApplyRequest data, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(15878);

        Call<BaseResp> call  = timeTableServer.commitTeacherMediationCourse(data);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        return call;
    }

    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int id = requestInfo.getRequestId();
        // Only ids 2560 and 2561 lead to a cache write. Every other id falls through with no
        // effect.
        switch (id) {
            case 2560:
            case 2561: {
                CourseTableResp2 resp = (CourseTableResp2) response.getData();
                // A null body or any code other than 1 returns before caching, so an existing
                // cache entry stays intact.
                if ((resp == null) || (resp.getCode() != 1)) {
                    return;
                }
                CourseTableResp2.UserGroupKey key = (CourseTableResp2.UserGroupKey) requestInfo.getData();
                // Without the UserGroupKey there is no user or cache key, so nothing is saved.
                if (key == null) {
                    return;
                }
                String userId = key.getUserId();
                String cacheKey = joinWithDash(userId, key.getGroupNumber(), key.getType());
                Utility.saveContentToCache(getContext(), userId, cacheKey, resp);
            } break;
        }
    }

    // Joins the non-empty parts with "-" in user, group, type order. Each kept part is appended
    // with a trailing dash, and the last dash is then removed. So ("u1", null, "timeTable") gives
    // "u1-timeTable", and three empty parts give "".
    public static String joinWithDash(String userId, String groupId, String type) {
        StringBuilder builder = new StringBuilder();
        if (!StringUtil.isEmpty(userId)) {
            builder.append(userId).append("-");
        }
        if (!StringUtil.isEmpty(groupId)) {
            builder.append(groupId).append("-");
        }
        if (!StringUtil.isEmpty(type)) {
            builder.append(type).append("-");
        }
        // This check prevents deleteCharAt on an empty builder. Any kept part makes the length at
        // least 2.
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
}
