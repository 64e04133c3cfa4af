/*
 * Sends duty-roster requests through DutyServer and caches two kinds of successful result on disk.
 * getDutyCampusList and getDutyTable wrap their arguments in a DutyQueryParams and store it on the
 * Request. They enqueue through the engine with this manager as the response handler. onResponse
 * later reads those params back to decide whether to save the response and under which file name.
 * The other queries go through enqueue2 with a cache key built from user id, campus id and request
 * id. The add call passes no key.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.DutyServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.DutyTableData;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.TimetableData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import retrofit2.Call;

public class DutyManager extends BaseLogic implements Response.ResponseListener {

    private DutyServer dutyServer;

    public DutyManager(Context context) {
        super(context);
        dutyServer = createServer(DutyServer.class);
    }

    /**
     * Payload attached to duty requests and read back in onResponse. valid decides whether a
     * response is cached, and the id accessors supply the parts of the cache file name.
     */
    public class DutyQueryParams {
        private boolean valid;
        private String userId;
        private String campusId;
        private String classId;

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String getUserId() {
            return classId;
        }

        public void setUserId(String userId) {
            this.classId = userId;
        }

        public String getCampusId() {
            return campusId;
        }

        public void setCampusId(String campusId) {
            this.campusId = campusId;
        }

        public String getClassId() {
            return userId;
        }

        public void setClassId(String classId) {
            this.userId = classId;
        }
    }


    /**
     * Goes out as request 5122. onResponse caches the GroupResp only when valid is true.
     */
    public void getDutyCampusList(String campusId,String userId,boolean valid, Response.ResponseListener listener) {
        Call call = null;
            Request requestInfo = new Request();
            requestInfo.setRequestId(5122);
            DutyQueryParams params = new DutyQueryParams();
            params.setUserId(campusId);
            params.setCampusId(userId);
            params.setValid(valid);
                requestInfo.setData(params);
                call = dutyServer.getDutyCampusList(userId);
            engine.enqueue(call, getContext(), requestInfo, this, listener);
    }



    /**
     * Goes out as request 5123 carrying campus, class and the valid flag. The server call takes
     * only classId. onResponse caches a successful DutyTableData when valid is true.
     */
    public void getDutyTable(String campusId,String classId,boolean valid, Response.ResponseListener listener) {
        Call call = null;
        Request requestInfo = new Request();
        requestInfo.setRequestId(5123);
        DutyQueryParams params = new DutyQueryParams();
        params.setUserId(campusId);
        params.setClassId(classId);
        params.setValid(valid);
        requestInfo.setData(params);
        call = dutyServer.getDutyTable(classId);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }

    public void queryMetaData(String campusId,String userId, Response.ResponseListener listener) {
            Call call = dutyServer.queryMetaData(campusId);
        enqueue2(call, 5126, buildCacheKey(userId, campusId, String.valueOf(5126)), listener);
    }

    public void addDutyStudents(TimetableData data, Response.ResponseListener listener) {
        Call<TimetableData> call = dutyServer.addDutyStudents(data);
        enqueue2(call, 5125, null, listener);
    }

    public void queryDutyStudents(String campusId,String userId, Response.ResponseListener listener) {
        Call call = dutyServer.queryDutyStudents(campusId);
        enqueue2(call, 5124, buildCacheKey(userId, campusId, String.valueOf(5124)), listener);
    }

    /**
     * Builds a cache file name from a fixed prefix plus tagged, non-empty parts, with no separator
     * between the parts. For example, user "7", no campus and class "9" give duty_file_u_7c_9.
     * All-empty input gives duty_file_.
     */
    public static String buildFileName(String userId, String campusId, String classId){
        StringBuilder builder = new StringBuilder();
        builder.append("duty_file");
        builder.append("_");
        if (!StringUtil.isEmpty(userId)) {
            builder.append("u").append("_").append(userId);
        }
        if (!StringUtil.isEmpty(campusId)) {
            builder.append("s").append("_").append(campusId);
        }
        if (!StringUtil.isEmpty(classId)) {
            builder.append("c").append("_").append(classId);
        }
        return builder.toString();
    }


    @Override
    public void onResponse(Response response) {
        // Lets the base class handle the response before any caching below.
        super.onResponse(response);
        Request requestInfo = response.getRequestInfo();
        int id = requestInfo.getRequestId();
        // Only ids 5122 and 5123 are cached here. Responses to the enqueue2 requests pass through
        // the switch untouched.
        switch (id) {
            case 5123:
                DutyQueryParams params = (DutyQueryParams) requestInfo.getData();
                // A false valid flag skips the cache write entirely.
                if (!params.isValid()) {
                    return;
                }
            DutyTableData resp1 = (DutyTableData) response.getData();
            // A missing body or any code other than 1 returns before saving, so an error response
            // never replaces a stored table.
            if ((resp1 == null) || (resp1.getCode() != 1)) {
                return;
            }
                // This name has no campus part, so a table is stored per user id and class id
                // value.
                String fileName = buildFileName(params.getUserId(), null, params.getClassId());
                Utility.saveContentToCache(getContext(), params.getUserId(), fileName, resp1);
            break;
            case 5122:
                DutyQueryParams param = (DutyQueryParams) requestInfo.getData();
                if (!param.isValid()) {
                    return;
                }
                GroupResp resp3 = (GroupResp) response.getData();
                if ((resp3 == null) || (resp3.getCode() != 1)) {
                    return;
                }
                String fileName3 = buildFileName(param.getUserId(),param.getCampusId() ,null);
                Utility.saveContentToCache(getContext(), param.getUserId(), fileName3, resp3);
                break;
        }
    }

}
