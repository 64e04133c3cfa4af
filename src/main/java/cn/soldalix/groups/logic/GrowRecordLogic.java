/*
 * Sends growth-record and evaluation requests to GrowRecordServer and caches selected successful
 * replies in files named by buildFileName. Most methods tag a Request with a numeric id, attach a
 * RequestParams holding the ids that form the cache name, and call engine.enqueue with this object
 * and the caller's listener. onResponse caches replies for 9988, 9987 and 9984 only when the
 * request's flag is true and the code is 1. For 9986 it sends addStageInfoAction as a local
 * broadcast instead.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.GrowRecordServer;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.EvaluateQuestions;
import cn.soldalix.groups.logic.transport.data.EvaluateStudentResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GrowArchivesResp;
import cn.soldalix.groups.logic.transport.data.SchoolConfigResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class GrowRecordLogic extends BaseLogic implements Response.ResponseListener {

    /**
     * Action of the local broadcast that onResponse sends after a successful 9986 reply. It is
     * static but not final, so any code can reassign it.
     */
    public static String addStageInfoAction = "cn.soldalix.classtree.action.ADD_STAGE_INFO";

    private GrowRecordServer growRecordServer;

    public GrowRecordLogic(Context context) {
        super(context);
        growRecordServer = createServer(GrowRecordServer.class);
    }

    public void addOption(SchoolConfigResp entity, Response.ResponseListener l) {
        // Sent without a cache key, and onResponse has no case for 9998.
        enqueue2(growRecordServer.addOption(entity), 9998, null, l);
    }
    /**
     * 获得评估孩子列表
     * @param path 路径
     * @param entity data
     * @param l 网络回调
     */
    public void loadAppraisalChilds(String path, MessageDetail entity, Response.ResponseListener l) {
        Request request = new Request();

        RequestParams params = new RequestParams();
        // The message fields are mapped onto RequestParams: type to metaType, path to studentIds,
        // group number to groupId, and the read value, as text, to periodType. Only path goes to
        // the server, and 9996 has no case in onResponse.
        params.setMetaType(entity.getType());
        params.setStudentIds(path);
        params.setGroupId(entity.getGroupNumber());
        params.setPeriodType(String.valueOf(entity.getReaded()));
        request.setData(params);

        request.setRequestId(9996);
        engine.enqueue(growRecordServer.getAppraisalChilds(path), getContext(), request, this, l);
    }

    /**
     * Each non-empty part adds a prefix and its value, with no separator between parts, and empty
     * or null parts are left out. Example: ("5", "g1", null, "m_teach_course", null) gives
     * grow_file_u_5g_g1m_m_teach_course. If every part is empty, the result is grow_file_.
     */
    public static String buildFileName(String userId, String groupId, String periodId, String metaType, String evaluateId) {
        StringBuilder builder = new StringBuilder();
        builder.append("grow_file_");
        if (!StringUtil.isEmpty(userId)) {
            builder.append("u_").append(userId);
        }
        if (!StringUtil.isEmpty(groupId)) {
            builder.append("g_").append(groupId);
        }
        if (!StringUtil.isEmpty(periodId)) {
            builder.append("c_").append(periodId);
        }
        if (!StringUtil.isEmpty(metaType)) {
            builder.append("m_").append(metaType);
        }
        if (!StringUtil.isEmpty(evaluateId)) {
            builder.append("a_").append(evaluateId);
        }
        return builder.toString();
    }

    public void queryYearBookOptions(String groupId, Response.ResponseListener l) {
        enqueue2(growRecordServer.queryYearBookOptions(groupId), 9997, null, l);
    }


    public void loadSubjects(String userId, String groupId, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(9988);

        RequestParams params = new RequestParams();
        params.setUserId(userId);
        params.setGroupId(groupId);
        params.setMetaType("m_teach_course");
        // The flag is set so that onResponse's 9988 case caches a successful reply. The name is
        // built from userId, groupId and m_teach_course, in the store named by userId.
        params.setFlag(true);

        request.setData(params);
        // The same three values go to the server as query parameters.
        Map<String, String> getParamMap = new HashMap<String, String>();
        getParamMap.put("userId", userId);
        getParamMap.put("metaType", "m_teach_course");
        getParamMap.put("groupId", groupId);

        engine.enqueue(growRecordServer.getSubject(getParamMap), getContext(), request, this, l);
    }

    public void addEvaluateQuestions(String detailsId, String teacherId, String studentId, EvaluateQuestions entity, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(9995);
        // No RequestParams is attached, and onResponse has no case for 9995.
        engine.enqueue(growRecordServer.addEvaluateQuestions(detailsId, teacherId, studentId, entity), getContext(), request, this, l);
    }

    public void getYearBookList(String userId, String classId, String data,Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(9992);
        request.setData(data);
        // The map keys are crossed with the arguments: the groupId entry carries userId and the
        // userId entry carries classId. Empty values are left out, so two empty arguments send an
        // empty map.
        HashMap<String,String> params = new HashMap<String,String>();
        if (!StringUtil.isEmpty(userId)) {
            params.put("groupId", userId);
        }
        if (!StringUtil.isEmpty(classId)) {
            params.put("userId", classId);
        }
        engine.enqueue(growRecordServer.getYearBookList(params), getContext(), request, this, l);
    }

    public void getAssessStudentList(String userId, String groupId, String metaType, String periodType, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(9993);
        RequestParams requestParams  = new RequestParams();
        // The params' userId is set from periodType. The server gets userId and periodType, and
        // onResponse has no case for 9993.
        requestParams.setUserId(periodType);
        requestParams.setGroupId(groupId);
        requestParams.setMetaType(metaType);
        request.setData(requestParams);
        engine.enqueue(growRecordServer.getAssessStudentList(userId, periodType), getContext(), request, this, l);
    }

    public void getEvaluateQuestions(String userId, String groupId, String metaType, String periodType, String parentId, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(9994);
        RequestParams params = new RequestParams();
        // The params take metaType as groupId and periodType as metaType. groupId and parentId go
        // only to the server, and 9994 has no case in onResponse.
        params.setGroupId(metaType);
        params.setMetaType(periodType);
        request.setData(params);
        engine.enqueue(growRecordServer.getEvaluateQuestions(userId, groupId, parentId), getContext(), request, this, l);
    }

    public void getGrowEvaluateStudentList(String userId, String groupId, String metaType, boolean flag, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(9984);

        RequestParams params = new RequestParams();
        params.setUserId(userId);
        params.setGroupId(groupId);
        params.setMetaType(metaType);
        // The caller's flag decides caching: only a true flag lets onResponse's 9984 case save the
        // reply, named from userId, groupId and metaType.
        params.setFlag(flag);
        request.setData(params);
        engine.enqueue(growRecordServer.getGrowEvaluateStudentList(groupId), getContext(), request, this, l);
    }

    public void getEvaluateStageInfoList(String userId, String groupId, boolean flag, String metaType, String studentGroupId, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(9985);

        RequestParams params = new RequestParams();
        params.setUserId(userId);
        params.setGroupId(groupId);
        // metaType is stored as periodType, and studentGroupId goes only to the server. onResponse
        // has no case for 9985.
        params.setPeriodType(metaType);
        params.setFlag(flag);
        request.setData(params);
        engine.enqueue(growRecordServer.getEvaluateStageInfoList(groupId, studentGroupId), getContext(), request, this, l);
    }

    public void getEvaluateDetail(String userId, String groupId, String metaType, String detailsId, Response.ResponseListener l) {
        Request request = new Request();
        RequestParams params = new RequestParams();
        params.setUserId(userId);
        params.setGroupId(groupId);
        params.setMetaType(metaType);
        request.setData(params);

        // onResponse has no case for 9990, so this params object is not read here.
        request.setRequestId(9990);
        engine.enqueue(growRecordServer.getEvaluateDetail(detailsId), getContext(), request, this, l);
    }

    /**
     * The flag check comes first, so a request without the flag is never cached, even on success.
     * Each cached case casts the request data to RequestParams, which every shown sender of 9988
     * and 9984 attaches. A null reply, or a code other than 1, leaves the cache unchanged.
     */
    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        BaseResp data = null;
        switch (requestId) {
            case 9988: {
                GroupResp groupResp = (GroupResp) response.getData();
                RequestParams params = (RequestParams) requestInfo.getData();
                if (!params.isFlag()) {
                    break;
                }
                if (groupResp != null && groupResp.getCode() == 1) {
                    data = groupResp;
                    Utility.saveContentToCache(getContext(), params.getUserId(), buildFileName(params.getUserId(), params.getGroupId(), null, params.getMetaType(), null), data);
                }
                break;
            }
            case 9987: {
                GrowArchivesResp archivesResp = (GrowArchivesResp) response.getData();
                RequestParams params = (RequestParams) requestInfo.getData();
                if (!params.isFlag()) {
                    break;
                }
                if (archivesResp != null && archivesResp.getCode() == 1) {
                    data = archivesResp;
                    // RequestParams has no setter for subjectId, so it is null here and
                    // buildFileName drops the a_ part. The name then holds only the u_ part from
                    // userId and the c_ part from periodType.
                    Utility.saveContentToCache(getContext(), params.getUserId(), buildFileName(params.getUserId(), null, params.getPeriodType(), null, params.getSubjectId()), data);
                }
                break;
            }
            case 9984: {
                EvaluateStudentResp archivesResp = (EvaluateStudentResp) response.getData();
                RequestParams params = (RequestParams) requestInfo.getData();
                if (!params.isFlag()) {
                    break;
                }
                if (archivesResp != null && archivesResp.getCode() == 1) {
                    data = archivesResp;
                    Utility.saveContentToCache(getContext(), params.getUserId(), buildFileName(params.getUserId(), params.getGroupId(), null, params.getMetaType(), null), data);
                }
                break;
            }
            case 9986: {
                BaseResp resp = (BaseResp) response.getData();
                // A successful 9986 reply is announced within this process only, and nothing is
                // cached for it.
                if(resp != null && resp.getCode() == 1) {
                    Intent i = new Intent(addStageInfoAction);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                }
                break;
            }
        }
    }

    /**
     * Static nested class that carries ids from a request to its reply. flag defaults to false, so
     * a request built without setFlag(true) is never cached.
     */
    public static class RequestParams {
        private String userId;
        private String groupId;
        private String metaType;
        private String periodType;
        private boolean flag;
        private String subjectId;
        private String studentIds;

        public String getSubjectId() {
            return subjectId;
        }

        public void setPeriodType(String periodType) {
            this.periodType = periodType;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public String getPeriodType() {
            return periodType;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setMetaType(String metaType) {
            this.metaType = metaType;
        }

        public String getMetaType() {
            return metaType;
        }

        public void setStudentIds(String studentIds) {
            this.studentIds = studentIds;
        }

        public String getStudentIds() {
            return studentIds;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isFlag() {
            return flag;
        }
    }
}
