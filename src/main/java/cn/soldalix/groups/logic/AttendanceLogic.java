/*
 * Sends attendance requests to AttendanceServer and caches three kinds of successful replies. Each
 * method tags a Request with a numeric id and then either calls engine.enqueue with this object
 * and the caller's listener, one of them wrapped in WeakRefResponseListener, or hands the call to
 * enqueue2. Period, type and class-member queries also attach an AttendanceParams to the request.
 * onResponse reads it back to build the cache key for replies whose code is 1, and other ids fall
 * through its switch with no effect.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.AttendanceServer;
import cn.soldalix.groups.logic.transport.data.AppealRequest;
import cn.soldalix.groups.logic.transport.data.AttendanceInnerEntinty;
import cn.soldalix.groups.logic.transport.data.AttendancePeriodResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.WorkAttendanceReq;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;

public class AttendanceLogic extends BaseLogic implements Response.ResponseListener {

    private AttendanceServer attendanceServer;

    public AttendanceLogic(Context context) {
        super(context);
        attendanceServer = createServer(AttendanceServer.class);
    }

    /**
     * 提交考勤备注
     * @param entinty 说明实体
     * @param l 网络回调
     */
    public void submitAttendanceRemark(AttendanceInnerEntinty entinty, Response.ResponseListener l) {
        AttendanceParams boxParams = new AttendanceParams();
        Request request = new Request();

        // onResponse has no case for 8452, so nothing from this submit is cached here.
        request.setRequestId(8452);

        engine.enqueue(attendanceServer.sumitAttendanceRemark(entinty), getContext(), request, new WeakRefResponseListener(this), l);
    }

    public void adjustAttendanceRecords(AppealRequest entity, Response.ResponseListener l) {
        enqueue2(attendanceServer.adjustAttendanceRecords(entity), 8456, null, l);
    }

    public void addWorkAttendance(WorkAttendanceReq entity, Response.ResponseListener l) {
        enqueue2(attendanceServer.addWorkAttendance(entity), 8459, null, l);
    }

    public void queryPublicGroup(Response.ResponseListener l) {
        enqueue2(attendanceServer.queryPublicGroup(), 8465,null, l);
    }

    public void editWifiList(String groupId, AttendanceInnerEntinty entinty, Response.ResponseListener l) {
        // Id 8454 is also used by getAttendanceDormitoryStudentList, and neither has a case in
        // onResponse.
        Request request = new Request(8454);
        engine.enqueue(attendanceServer.editWifiList(groupId, entinty), getContext(), request, new WeakRefResponseListener(this), l);
    }

    public void getAttendanceRemark(String groupId, Response.ResponseListener l) {

        // The key pairs the current UserInfo user name with groupId and travels as the request's
        // data. onResponse here has no case for 8451, so this class never reads it back.
        BaseLogic.CacheKey cacheKey = BaseLogic.buildCacheKey(UserInfo.getInstance().getUserName(), groupId);

        AttendanceParams boxParams = new AttendanceParams();
        Request request = new Request();
        request.setRequestId(8451);
        request.setData(cacheKey);

        engine.enqueue(attendanceServer.getAttendanceRemark(groupId), getContext(), request, new WeakRefResponseListener(this), l);
    }



    public void checkEditPermissions(String groupId, String userId, Response.ResponseListener l) {
        enqueue2(attendanceServer.checkEditPermissions(groupId, userId), 8464, null, l);
    }

    /**
     * 按类型查询班级成员
     * @param classId
     * @param groupId
     * @param metaType
     * @param l 网络回调
     */
    public void queryClassMembersByType(String classId, String groupId, String metaType, Response.ResponseListener l) {
        AttendanceParams boxParams = new AttendanceParams();
        // The fields are shifted: classId goes in groupId, groupId goes in typeId, and metaType
        // goes in periodType. onResponse's 2054 case reads them back in that order to build the
        // member cache key, stored under classId.
        boxParams.setGroupId(classId);
        boxParams.setTypeId(groupId);
        boxParams.setPeriodType(metaType);
        Request request = new Request();
        request.setRequestId(2054);
        request.setData(boxParams);

        // Only non-empty values are sent, and classId is never sent. Example: classId "c1",
        // groupId "" and metaType "p" send just periodType=p, and a successful reply is cached as
        // attendance_period_members_c1__p.
        HashMap<String,String> params = new HashMap<String,String>();
        if (!StringUtil.isEmpty(groupId)) {
            params.put("groupId", groupId);
        }
        if (!StringUtil.isEmpty(metaType)) {
            params.put("periodType", metaType);
        }

        engine.enqueue(attendanceServer.queryClassMembersByType(params), getContext(), request, new WeakRefResponseListener(this), l);
    }

    public void auditWorkAttendanceAppeal(AppealRequest entity, Response.ResponseListener l) {
        enqueue2(attendanceServer.auditWorkAttendanceAppeal(entity), 8457, null, l);
    }

    public void getWifiList(String groupId, Response.ResponseListener l) {
        Request request = new Request(8453);
        engine.enqueue(attendanceServer.getWifiList(groupId), getContext(), request, new WeakRefResponseListener(this), l);
    }

    public void getAttendanceDormitoryPeriods(String groupId, String type, Response.ResponseListener l) {
        // Id 8453 is shared with getWifiList, and onResponse has no case for it.
        enqueue2(attendanceServer.getAttendanceDormitoryPeriods(groupId), 8453, null, l);
    }

    public void getWorkAttendanceNotifyExt(String userId, Response.ResponseListener l) {
        enqueue2(attendanceServer.getWorkAttendanceNotifyExt(userId), 8458, null, l);
    }

    public void getAttendanceDormitoryStudentList(String userId, String groupId, Response.ResponseListener l) {
        enqueue2(attendanceServer.getAttendanceDormitoryStudentList(userId, groupId), 8454, null, l);
    }

    public void listRollTypeSetting(String userId, Response.ResponseListener l) {
        enqueue2(attendanceServer.listRollTypeSetting(userId), 8460, null, l);
    }

    public void getCommuterRecord(String groupId, String categoryId, Response.ResponseListener l) {
        AttendanceParams boxParams = new AttendanceParams();
        boxParams.setGroupId(groupId);
        boxParams.setTypeId(categoryId);
        Request request = new Request();
        request.setRequestId(1062);
        request.setData(boxParams);

        // Here this object is passed directly and the caller's listener is wrapped, the reverse of
        // most methods. onResponse has no case for 1062, so the attached params are not read here.
        engine.enqueue(attendanceServer.getCommuterRecord(categoryId), getContext(), request, this, new WeakRefResponseListener(l));
    }

    public void listTeacherWorkAttendanceByUserId(String userId, Response.ResponseListener l) {
        enqueue2(attendanceServer.listTeacherWorkAttendanceByUserId(userId), 8461, null, l);
    }


    public void getAttendanceType(String groupId, String categoryId, Response.ResponseListener l) {
        AttendanceParams boxParams = new AttendanceParams();
        boxParams.setTypeId(categoryId);
        boxParams.setGroupId(groupId);
        Request request = new Request();
        request.setRequestId(1280);
        request.setData(boxParams);

        // Only categoryId goes to the server. A reply with code 1 is cached by onResponse's 1280
        // case under buildTypeFileKey(groupId, categoryId).
        engine.enqueue(attendanceServer.getAttendanceType(categoryId), getContext(), request, this, new WeakRefResponseListener(l));
    }

    public void getPeriodInfos(String groupId, String categoryId, Response.ResponseListener l) {
        AttendanceParams boxParams = new AttendanceParams();
        boxParams.setGroupId(groupId);
        boxParams.setTypeId(categoryId);
        Request request = new Request();

        request.setRequestId(8450);
        request.setData(boxParams);

        // A reply with code 1 is cached by the 8450 case under buildPeriodFileKey(groupId,
        // categoryId). For example, "g1" and "7" give attendance_period_file_g1_7.
        engine.enqueue(attendanceServer.getPeriodInfos(categoryId), getContext(), request, new WeakRefResponseListener(this), l);
    }

    public void listTeacherWorkAttendance(String count, String index, Response.ResponseListener l) {
        // Shares id 8461 with listTeacherWorkAttendanceByUserId, and neither has a case in
        // onResponse.
        enqueue2(attendanceServer.listTeacherWorkAttendance(count, index), 8461, null, l);
    }

    public void queryAttendanceList(String groupId, String studendId, Response.ResponseListener l) {
        enqueue2(attendanceServer.queryAttendanceList(groupId, studendId), 8463, null, l);
    }

    /**
     * String.format writes a null argument as "null", so a null id still yields a key, such as
     * attendance_type_file_null_12. Example: ("7", "12") gives attendance_type_file_7_12.
     */
    public static String buildTypeFileKey(String userId, String groupId) {
        return String.format("attendance_type_file_%s_%s", userId, groupId);
    }

    /**
     * Example: ("c1", "g2", "p3") gives attendance_period_members_c1_g2_p3.
     */
    public static String buildPeriodMembersKey(String classId, String groupId, String periodId) {
        return String.format("attendance_period_members_%s_%s_%s", classId, groupId, periodId);
    }

    public static String buildPeriodFileKey(String userId, String groupId) {
        return String.format("attendance_period_file_%s_%s", userId, groupId);
    }

    /**
     * Each handled case casts the payload to its expected response type before the null check, so
     * a payload of another type throws ClassCastException. A missing reply, or a code other than
     * 1, returns early and nothing is cached. A success is saved with the params' groupId as the
     * first argument of saveContentToCache and a key from the matching builder.
     */
    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        BaseResp data = null;
        switch (requestId) {
            case 8450: {
                data = (AttendancePeriodResp) response.getData();
                if(data == null || data.getCode() != 1) {
                    return;
                }
                // Relies on getPeriodInfos attaching an AttendanceParams to each 8450 request.
                // Without it, params is null and getGroupId throws NullPointerException.
                AttendanceParams params = (AttendanceParams) requestInfo.getData();
                Utility.saveContentToCache(getContext(), params.getGroupId(),buildPeriodFileKey(params.getGroupId(), params.getTypeId()), data);
                break;
            }
            case 1280: {
                data =  (CategoryResp) response.getData();
                if(data == null || data.getCode() != 1) {
                    return;
                }
                AttendanceParams params = (AttendanceParams) requestInfo.getData();
                Utility.saveContentToCache(getContext(), params.getGroupId(),buildTypeFileKey(params.getGroupId(), params.getTypeId()), data);
                break;
            }
            case 2054: {
                data =  (GroupResp) response.getData();
                if(data == null || data.getCode() != 1) {
                    return;
                }
                AttendanceParams params = (AttendanceParams) requestInfo.getData();
                Utility.saveContentToCache(getContext(), params.getGroupId(),buildPeriodMembersKey(params.getGroupId(), params.getTypeId(), params.getPeriodType()), data);
                break;
            }
        }
    }

    /**
     * A non-static inner class, so each instance holds a reference to the AttendanceLogic that
     * created it. It only carries ids from a request to its response.
     */
    public class AttendanceParams{
        private String typeId;
        private String periodType;
        private String groupId;

        public String getTypeId() {
            return typeId;
        }

        public void setTypeId(String typeId) {
            this.typeId = typeId;
        }

        public String getPeriodType() {
            return periodType;
        }

        public void setPeriodType(String periodType) {
            this.periodType = periodType;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }
    }


}
