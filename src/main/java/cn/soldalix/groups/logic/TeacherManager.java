/*
 * Issues teacher-related requests and caches four kinds of reply. Each request method builds a
 * Request with a fixed id and hands the service call, this manager and the caller's listener to
 * engine.enqueue, mostly through enqueueCall. Requests 9732, 11009, 11010 and 11018 also carry a
 * TeacherRequestData from attachRequestData. When their reply has code 1, onResponse writes it to
 * the cache under a file name built with joinKeyParts; other replies reach only the caller's
 * listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.soldalix.groups.logic.api.TeacherServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.data.TeacherLeaveData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.Response.ResponseListener;
import cn.soldalix.groups.utils.Utility;

import java.util.Map;

import retrofit2.Call;

public class TeacherManager extends BaseLogic implements Response.ResponseListener {
    private TeacherServer server;

    /**
     * 信息管理处理类
     * @param context
     */
    public TeacherManager(Context context) {
        super(context);
        server = createServer(TeacherServer.class);
    }

    @NonNull
    public static String teacherFileName(Integer type) {
        // With type 9732 this gives "teacher_file_9732"; a null type gives "teacher_file_null".
        return joinKeyParts("teacher_file", String.valueOf(type));
    }

    public static String joinKeyParts(String ...parts){
        StringBuilder builder = new StringBuilder();
        // Appends "_" after each part and then removes the last one, so ("u1", "11018") gives
        // "u1_11018". At least one part is needed: with none the builder is empty and
        // deleteCharAt(-1) throws, and a null part is written as "null".
        for (String part : parts) {
            builder.append(part).append("_");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * 获取考评项目
     */
    public Call<StaffProfileResp> requestEvaluationItems(String key, ResponseListener listener) {
        // The id 11009 doubles as the cache type, so a successful reply is cached as key +
        // "_11009". The Call is also returned so the caller keeps a handle on it, for example to
        // cancel it.
        Request request = new Request();
        request.setRequestId(11009);
        attachRequestData(request, key, 11009);
        Call<StaffProfileResp> call = server.getEvaluactionItems(key);
        enqueueCall(call, request, listener);
        return call;
    }

    /**
     * 修改教师信息
     */
    public void modifyTeacher(StaffProfileResp info, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(11012);
        enqueueCall(server.modify(info), request, listener);
    }

    /**
     * 添加审批人
     */
    public void addApprovePerson(GroupRelationResp resp, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9744);
        enqueueCall(server.addApprovePerson(resp), request, listener);
    }

    /**
     * 保存审批人
     */
    public void addLeaveApprovePersons(@NonNull TeacherLeaveData data, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9733);
        enqueueCall(server.addTeacherLeaveApprovePersonList(data), request, listener);
    }

    /**
     * 附加缓存键与类型
     */
    public void attachRequestData(Request request, String key, Integer type) {
        // Every caller here passes the request id as the type. onResponse uses it in the file
        // name, and uses the key as the cache key and, except for 9732, as the file-name prefix.
        TeacherRequestData data = new TeacherRequestData();
        data.setType(type);
        data.setKey(key);
        request.setData(data);
    }

    /**
     * 教学历程, 教龄
     */
    public void requestTeachingHistory(String gNo, ResponseListener listener, boolean isHistory) {
        Request request = new Request();
        request.setRequestId(10497);
        // Both variants share id 10497, so the id alone does not tell a listener which one was
        // sent.
        enqueueCall(isHistory ? server.getTeachingProcessHistory(gNo) : server.getTeachingGradeHistory(gNo), request, listener);
    }

    /**
     * 教师职责
     */
    public void requestTeacherDuty(String gNo, Long refId, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(11013);
        enqueueCall(server.getTeacherDuty(gNo, refId), request, listener);
    }

    /**
     * 教师考核
     */
    public void requestAppraisal(String gNo, String userId, final ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(11011);
        enqueueCall(server.getAppraisalTeacher(gNo, userId), request, listener);
    }

    /**
     * 查询审批人
     */
    public void queryLeaveApprovePersons(Map<String, String> parameters, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9743);
        enqueueCall(server.queryTeacherLeaveApprovePersons(parameters), request, listener);
    }

    /**
     * 教学历程/教龄表格
     */
    public void requestTeachingTableDetail(Map<String, String> parameters, ResponseListener listener, boolean isHistory) {
        Request request = new Request();
        request.setRequestId(10496);
        // Both variants share id 10496, as in requestTeachingHistory.
        enqueueCall(isHistory ? server.getTeachingProcessTableDetail(parameters) : server.getTeachingGradeTableDetail(parameters), request, listener);
    }

    public void enqueueCall(Call call, Request request, ResponseListener listener) {
        // Shared path for the request methods. The raw Call type lets any service call pass, and
        // this manager goes along as the internal listener next to the caller's.
        engine.enqueue(call, getContext(), request, this, listener);
    }

    /**
     * 跟新履历
     */
    public void updateResume(StaffProfileResp boby, ResponseListener l) {
        Request request = new Request();
        request.setRequestId(11017);
        enqueueCall(server.updateResume(boby), request, l);
    }

    /**
     * 删除审批人
     */
    public void deleteLeaveApproveRule(GroupRelationResp persons, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9742);
        enqueueCall(server.delTeacherLeaveApproveRule(persons), request, listener);
    }

    /**
     * teaching research count
     */
    public void requestResearchCount(String gNo, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9746);
        enqueueCall(server.getReserchCount(gNo), request, listener);
    }

    /**
     * 审批人
     */
    public void requestLeaveApproveRules(String groupID, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9741);
        enqueueCall(server.getTeacherLeaveApproveRules(groupID), request, listener);
    }

    /**
     * 历程/历史, 详情
     */
    public void requestHistoryDetail(String user, String groupId, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(11014);
        // The service takes the group id first, the reverse of this method's parameter order.
        enqueueCall(server.getHistoryDetail(groupId, user), request, listener);
    }

    /**
     * 履历详情
     * @param userId
     * @param listener
     */
    public void requestResumeDetail(String userId, ResponseListener listener) {
        Request request = new Request();
        // The user id is the cache key here, so a successful reply is cached as userId + "_11018".
        attachRequestData(request, userId, 11018);
        request.setRequestId(11018);

        enqueueCall(server.getResumefDetail(userId), request, listener);
    }

    /**
     * 培养目标
     */
    public void requestTargetByUserId(String gNO, String userId, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(11015);
        // Enqueues directly instead of through enqueueCall, with the same arguments; the service
        // gets userId before gNO, the reverse of this method's parameters.
        engine.enqueue(server.getTargeByUserId(userId, gNO), getContext(), request, this, listener);
    }

    public Call<StaffProfileResp> requestTeacherBaseInfo(String userId, ResponseListener listener) {
        Request request = new Request();
        // Cached as userId + "_11010" on success; the Call is returned as in
        // requestEvaluationItems.
        attachRequestData(request, userId, 11010);
        request.setRequestId(11010);
        Call<StaffProfileResp> call = server.getTeacherBaseInfo(userId);
        enqueueCall(call, request, listener);
        return call;
    }

    public void requestLeaveApproveList(String userId, String gNO, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(9732);
        // The cache key is gNO while the service is called with userId; the file name is always
        // "teacher_file_9732", whatever the group.
        attachRequestData(request, gNO, 9732);

        enqueueCall(server.getTeacherLeaveApproveList(userId), request, listener);
    }

    public static class TeacherInfoParams {
        public String key;
        public String value;
        public String extra;
        public String name;
        public String id;
        public String userType;
    }

    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        // Only ids that attached TeacherRequestData are handled. Any other id is ignored, and a
        // missing body or a code other than 1 is not cached.
        if (requestId == 9732 || requestId == 11018
            || requestId == 11009 || requestId == 11010) {
            BaseResp resp = (BaseResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                return;
            }

            TeacherRequestData data = (TeacherRequestData) requestInfo.getData();
            String key = data.getKey();
            Integer type = data.getType();

            String fileName;
            if (9732 == requestId) {
                // For 9732 the file name depends only on the type, while the key (the group
                // number) still scopes the cache entry. For the others, key "u1" with type 11010
                // gives "u1_11010".
                fileName = teacherFileName(type);
            } else {
                fileName = joinKeyParts(key, String.valueOf(type));
            }
            Utility.saveContentToCache(getContext(), key, fileName, resp);
        }
    }

    /**
     * Inner class holding the cache key and type attached to a request; onResponse reads them
     * back.
     */
    private class TeacherRequestData {
        String key;
        Integer type;
        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public void setKey(String name) {
            this.key = name;
        }

        public String getKey() {
            return key;
        }
    }
}
