/*
 * Sends class and group requests through a ClassManagerServer and handles their replies in
 * onResponse. Each request method builds a Request tagged with a numeric id and, for most, data
 * that onResponse reads back later. It then passes the Call to engine.enqueue with both this class
 * and the caller's listener l. onResponse switches on that id: membership replies are saved
 * through GroupManager under a lock shared by all instances, some with a local broadcast, while
 * list and summary replies go to Utility.saveContentToCache under keys from the static build*Key
 * methods. The data type a sender stores must match what its case casts.
 */
package cn.soldalix.groups.regionclass;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.BaseLogic;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.api.ClassManagerServer;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.logic.transport.data.EvaluationSummaryResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.region.model.AddPersonsRequest;
import cn.soldalix.groups.region.model.ClassInfoReq;
import cn.soldalix.groups.region.model.GraduateClassQuery;
import cn.soldalix.groups.region.model.HomeworkStudentQuery;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Call;

public class ClassGroupLogic extends BaseLogic implements Response.ResponseListener {

    /**
     * Service created once in the constructor from ClassManagerServer; every request method gets
     * its Call from it.
     */
    private ClassManagerServer classManagerServer;

    public ClassGroupLogic(Context context) {
        super(context);
        this.classManagerServer = createServer(ClassManagerServer.class);
    }

    /**
     * Static, so one lock is shared by every ClassGroupLogic instance; onResponse holds it around
     * GroupManager.saveGroupResp so saves from this class run one at a time.
     */
    private static final ReentrantLock classLock = new ReentrantLock();

    /**
     * Shortcut for modifyClass with request id 2049, which onResponse handles like a join: an
     * ADD_GROUP broadcast, then the returned groups are saved for user u.
     */
    public void addClass(ArrayList<UserInfo2> uis, String u, Response.ResponseListener l){
        modifyClass(2049, uis, u, l);
    }

    /**
     * The caller picks the request id, and that id decides how onResponse handles the reply. u is
     * stored as the request data and must be a String, because the save branch casts it back as
     * one for every id except 2055. Ids with no case in onResponse get no handling in this class.
     */
    public void modifyClass(int requestId, ArrayList<UserInfo2> uis, String u, Response.ResponseListener l){
        Request r = new Request();
        r.setRequestId(requestId);
        r.setData(u);

        ClassInfoReq classInfoReq = new ClassInfoReq();
        classInfoReq.setUserInfos(uis);

        engine.enqueue(classManagerServer.modifyClass(classInfoReq), getContext(), r, this, l);
    }

    /**
     * Carries user type and user id from modifyUserInfos to onResponse, where case 2055 casts the
     * request data back to this type; as an inner class, each instance holds a reference to its
     * ClassGroupLogic.
     */
    public class ClassMemberInfo {
        private String userType;
        private String userId;

        public String getUserType() {
            return userType;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Request id 2055: onResponse sends an EDIT_PERSON_INFO broadcast and saves the reply for
     * userId. A userType of "16" makes it pass 1 instead of 0 as the last saveGroupResp argument.
     */
    public void modifyUserInfos(ArrayList<UserInfo2> uis, String userType, String userId, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2055);
        ClassMemberInfo classMemberInfo = new ClassMemberInfo();
        classMemberInfo.setUserType(userType);
        classMemberInfo.setUserId(userId);
        r.setData(classMemberInfo);

        ClassInfoReq classInfoReq = new ClassInfoReq();
        classInfoReq.setUserInfos(uis);
        engine.enqueue(classManagerServer.modifyUserInfos(classInfoReq), getContext(), r, this, l);
    }

    /**
     * Request id 2054. ts is always sent as a query parameter, and type only when non-empty.
     * Neither is part of the cache key built in onResponse, so replies for different types or
     * times overwrite the same entry.
     */
    public void queryClassMembersByType(String groupId, String groupNumber, String type, long ts, String userId, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2054);
        HomeworkStudentQuery data = new HomeworkStudentQuery();
        data.setGroupId(groupId);
        data.setGroupNumber(groupNumber);
        data.setUserId(userId);
        r.setData(data);
        Map<String, String> param = new HashMap<String, String>();
        param.put("ts", String.valueOf(ts));
        if (!StringUtils.isEmpty(type)) {
            param.put("type", type);
        }
        Call<GroupResp> dd = classManagerServer.queryClassMembersByType(groupId, param);
        engine.enqueue(dd, getContext(), r, this, l);
    }

    /**
     * Only schoolId and classId reach the server; ids is kept as request data and becomes the user
     * id that case 2056 passes to saveGroupResp.
     */
    public void queryUserInfo(String ids, String schoolId, String classId, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2056);
        r.setData(ids);
        Call<GroupResp> dd = classManagerServer.queryUserInfo(schoolId, classId);
        engine.enqueue(dd, getContext(), r, this, l);
    }

    /**
     * Returns the same Call it enqueued, so the caller keeps a handle to the request; id 2052 has
     * no case in onResponse, so nothing is saved here for it.
     */
    public Call<GroupResp> queryCampusList(String u, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2052);
        r.setData(u);
        Call<GroupResp> dd = classManagerServer.queryCampusBySchoolId(u);
        engine.enqueue(dd, getContext(), r, this, l);
        return dd;
    }

    /**
     * No request data is set, and id 2072 has no case in onResponse.
     */
    public void queryGroupBySchoolGroupId(String u, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2072);
        engine.enqueue(classManagerServer.queryGroupBySchoolGroupId(u), getContext(), r, this, l);
    }

    /**
     * Id 2053 is handled like 2049: an ADD_GROUP broadcast, then the returned groups are saved for
     * user u.
     */
    public void joinClass(ArrayList<UserInfo2> uis, String u, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2053);
        r.setData(u);

        ClassInfoReq classInfoReq = new ClassInfoReq();
        classInfoReq.setUserInfos(uis);
        engine.enqueue(classManagerServer.joinClass(classInfoReq), getContext(), r, this, l);
    }

    /**
     * Sends an AddPersonsRequest rather than a ClassInfoReq; id 2057 has no case in onResponse.
     */
    public void addPersons(ArrayList<UserInfo2> uis, String u, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2057);
        r.setData(u);

        AddPersonsRequest addPersonsRequest = new AddPersonsRequest();
        addPersonsRequest.setUserInfos(uis);
        engine.enqueue(classManagerServer.addPersons(addPersonsRequest), getContext(), r, this, l);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered within this app's process.
     */
    private static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Every case returns early, saving nothing, when the reply is null or its code is not 1. The
     * request data each case casts must have the type its sender stored, or a ClassCastException
     * follows.
     */
    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            case 2049:
            case 2053:
            case 2055:
            case 2056:
            // Membership replies are handled in three steps: build an optional broadcast, adjust
            // relations for 2056, then save the whole GroupResp. Ids 2056 and 2059 produce no
            // intent, so they only save.
            case 2059: {
                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                Intent intent = null;
                if (requestId == 2049
                        || requestId == 2053) {
                    // group_id is added only when the first returned group has type "1" and a
                    // non-null id; otherwise the ADD_GROUP intent goes out without it.
                    List<GroupInfo> leafs = data.getGroups();
                    intent = new Intent("cn.soldalix.classtree.action.ADD_GROUP");
                    if (leafs != null && !leafs.isEmpty()) {
                        GroupInfo i = leafs.get(0);
                        if ("1".equals(i.getGroupType()) && i.getId() != null) {
                            intent.putExtra("group_id", String.valueOf(i.getId()));
                        }
                    }
                }
                if (requestId == 2055) {
                    intent = new Intent("cn.soldalix.classtree.action.EDIT_PERSON_INFO");
                }
                if (2056 == requestId) {
                    // Example: relations [A (type "3", user X), B, C] gives B and C parent id X,
                    // and A is left as is. This edits the objects inside data, so the save below
                    // stores the new parent ids.
                    List<GroupRelationInfo> relations = data.getRelations();
                    if (relations != null && !relations.isEmpty()) {
                        GroupRelationInfo r = relations.get(0);
                        String parentId = r.getUserId();
                        // when the first entry is of type "3", the following entries get its user id as parent
                        if ("3".equals(r.getUserType()) && relations.size() > 1) {
                            for (int i = 1; i < relations.size(); i++) {
                                GroupRelationInfo r1 = relations.get(i);
                                r1.setParentId(parentId);
                            }
                        }
                    }
                }
                if (intent != null) {
                    sendLocalBroadcast(getContext(), intent);
                }
                // The request data is a ClassMemberInfo for 2055 and a String user id for the
                // other ids in this branch.
                Object rd = requestInfo.getData();
                String u = null;
                String ut = null;
                if (requestId == 2055) {
                    ClassMemberInfo m = (ClassMemberInfo) rd;
                    ut = m.getUserType();
                    u = m.getUserId();
                } else {
                    u = (String) rd;
                }

                boolean saved = false;
                // ut stays null for every id but 2055, so father is true only for a 2055 reply
                // whose userType was "16"; the last saveGroupResp argument is then 1, otherwise 0.
                boolean father = "16".equals(ut);
                try {
                    // The unlock in finally releases the shared lock even when the save throws.
                    classLock.lock();
                    saved = GroupManager.saveGroupResp(getContext(), data, u, false, false, father ? 1 : 0);
                } finally {
                    classLock.unlock();
                }
                // Change notifications go out only when saveGroupResp reports success.
                if (saved) {
                    GroupManager.notifyGroupChanges(getContext(), data);
                }
                break;
            }
            // Cached only when at least one relation came back. Example: userId "u1", groupId "g2"
            // and groupNumber "n3" give the key "u1-g2-n3", stored under user u1.
            case 2054: {
                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                List<GroupRelationInfo> relations = data.getRelations();
                if (relations == null || relations.isEmpty()) {
                    return;
                }
                HomeworkStudentQuery request = (HomeworkStudentQuery) requestInfo.getData();
                String groupNumber = request.getGroupNumber();
                String userId = request.getUserId();
                String key = buildClassKey(userId, request.getGroupId(), groupNumber);
                Utility.saveContentToCache(getContext(), userId, key, data);
                break;
            }
            // Reply to queryClassGroupList, saved through the eleven-argument saveGroupResp with
            // the caller's user and parent ids. Its result is ignored, so no change notification
            // is sent, and classLock is not taken here.
            case 2060: {
                GroupResp groupResp;
                groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    return;
                }
                GraduateClassQuery groupQuery = (GraduateClassQuery) requestInfo.getData();
                String userId = groupQuery.getUserId();
                String parentId = groupQuery.getParentId();
                GroupManager.saveGroupResp(getContext(), null, groupResp, userId, false, false, 0, null, null, parentId, null);
            }
            break;
            // Reply to queryMedalCollege. The key takes the target id, then the school id: target
            // "7" and school "3" give "model_college_7_3".
            case 2061: {
                EvaluationSummaryResp evaluation;
                evaluation = (EvaluationSummaryResp) response.getData();

                if (evaluation == null || evaluation.getCode() != 1) {
                    return;
                }
                EvaluationSummaryResp.ItemStat itemStat = (EvaluationSummaryResp.ItemStat) requestInfo.getData();
                String userId = itemStat.getUserId();
                String key = buildModelCollegeKey(itemStat.getTargetId(), itemStat.getSchoolId());
                Utility.saveContentToCache(getContext(), userId, key, evaluation);
            }
            break;
            // Reply to queryTeacherClassGroup, read as an EncourageSummary. User "u1", group "g2"
            // and school "s3" give "teacher_class_group_u1_g2_s3".
            case 2062: {
                EncourageSummary encourageSummary;
                encourageSummary = (EncourageSummary) response.getData();
                if (encourageSummary == null || encourageSummary.getCode() != 1) {
                    return;
                }
                EvaluationSummaryResp.ItemStat itemStat = (EvaluationSummaryResp.ItemStat) requestInfo.getData();
                String userId = itemStat.getUserId();
                String key = buildTeacherClassGroupKey(userId, itemStat.getTargetId(), itemStat.getSchoolId());
                Utility.saveContentToCache(getContext(), userId, key, encourageSummary);
            }
            break;
            // Reply to queryUserTeacherClassGroup: user "u1" and school "s3" give
            // "user_teacher_class_group_u1_s3".
            case 2063: {
                GroupResp groupResp;
                groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    return;
                }
                EvaluationSummaryResp.ItemStat itemStat = (EvaluationSummaryResp.ItemStat) requestInfo.getData();
                String userId = itemStat.getUserId();
                String key = buildUserTeacherClassGroupKey(userId, itemStat.getSchoolId());
                Utility.saveContentToCache(getContext(), userId, key, groupResp);
            }
            break;
            // Reply to queryHomeworkStudentList: user "u1" and group "g2" give
            // "homework_student_u1_g2".
            case 2064: {
                GroupResp groupResp;
                groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    return;
                }
                HomeworkStudentQuery query = (HomeworkStudentQuery) requestInfo.getData();
                String userId = query.getUserId();
                String key = buildHomeworkStudentKey(userId, query.getGroupId());
                Utility.saveContentToCache(getContext(), userId, key, groupResp);
            }
            break;
            // Reply to queryGraduateClassList, cached under "get_graduate_class_" followed by the
            // user id and the group id.
            case 2066: {
                GroupResp groupResp;
                groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    return;
                }
                GraduateClassQuery groupQuery = (GraduateClassQuery) requestInfo.getData();
                String userId = groupQuery.getUserId();
                String key = buildGraduateKey(userId, groupQuery.getGroupId());
                Utility.saveContentToCache(getContext(), userId, key, groupResp);
            }
            break;
            // Reply to queryGraduateClassByYearList: user "u1", group "g2" and year "Y" give
            // "get_graduate_class_year_u1_g2_Y".
            case 2068: {
                GroupResp groupResp;
                groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    return;
                }
                GraduateClassQuery groupQuery = (GraduateClassQuery) requestInfo.getData();
                String userId = groupQuery.getUserId();
                String key = buildGraduateYearKey(userId, groupQuery.getGroupId(), groupQuery.getYear());
                Utility.saveContentToCache(getContext(), userId, key, groupResp);
            }
            break;
        }
    }

    /**
     * Id 2071 has no case in onResponse, and no request data is set.
     */
    public void querySchoolClassList(String schoolId, String type, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2071);
        engine.enqueue(classManagerServer.getSchoolClassList(schoolId, type), getContext(), r, this, l);
    }

    /**
     * The query holds only the user and parent ids; groupId goes only into the server call, and
     * case 2060 reads back just those two values.
     */
    public void queryClassGroupList(String userId, String groupId, String parentId, Response.ResponseListener l) {
        Request r = new Request();
        GraduateClassQuery groupQuery = new GraduateClassQuery();
        groupQuery.setUserId(userId);
        groupQuery.setParentId(parentId);
        r.setRequestId(2060);
        r.setData(groupQuery);
        engine.enqueue(classManagerServer.getClassGroupList(groupId), getContext(), r, this, l);
    }

    /**
     * Id 2062. The ItemStat keeps groupId as its target id, so case 2062 can rebuild the same
     * cache key.
     */
    public void queryTeacherClassGroup(String userId, String groupId, String schoolId, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2062);
        EvaluationSummaryResp.ItemStat itemStat = new EvaluationSummaryResp.ItemStat();
        itemStat.setUserId(userId);
        itemStat.setSchoolId(schoolId);
        itemStat.setTargetId(groupId);
        r.setData(itemStat);
        engine.enqueue(classManagerServer.getTeacherClassGroup(schoolId, groupId), getContext(), r, this, l);
    }

    public void queryUserTeacherClassGroup(String userId, String schoolId, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2063);
        EvaluationSummaryResp.ItemStat itemStat = new EvaluationSummaryResp.ItemStat();
        itemStat.setUserId(userId);
        itemStat.setSchoolId(schoolId);
        r.setData(itemStat);
        Call<GroupResp> dd = classManagerServer.getUserTeacherClassGroup(schoolId);
        engine.enqueue(dd, getContext(), r, this, l);
    }

    /**
     * Each time filter is sent only when non-empty; with all three empty, the parameter map is
     * empty.
     */
    public void queryMedalCollege(String userId, String schoolId, String groupId, String startTime, String endTime, String timeType, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2061);
        EvaluationSummaryResp.ItemStat itemStat = new EvaluationSummaryResp.ItemStat();
        itemStat.setUserId(userId);
        itemStat.setSchoolId(schoolId);
        itemStat.setTargetId(groupId);
        r.setData(itemStat);
        Map<String, String> param = new HashMap<String, String>();
        if (!StringUtils.isEmpty(startTime)) {
            param.put("startTime", startTime);
        }
        if (!StringUtils.isEmpty(endTime)) {
            param.put("endTime", endTime);
        }
        if (!StringUtils.isEmpty(timeType)) {
            param.put("timeType", timeType);
        }
        Call<EvaluationSummaryResp> dd = classManagerServer.getMedalCollege(schoolId, groupId, param);
        engine.enqueue(dd, getContext(), r, this, l);
    }

    /**
     * Unlike queryMedalCollege, memberId is sent as the userId query parameter rather than in the
     * path. Id 2070 has no case in onResponse, so this class caches nothing for the reply.
     */
    public void queryNewMedalCollege(String userId, String schoolId, String memberId, String startTime, String endTime, String timeType, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2070);
        EvaluationSummaryResp.ItemStat itemStat = new EvaluationSummaryResp.ItemStat();
        itemStat.setUserId(userId);
        itemStat.setSchoolId(schoolId);
        itemStat.setTargetId(memberId);
        r.setData(itemStat);
        Map<String, String> param = new HashMap<String, String>();
        if (!StringUtils.isEmpty(startTime)) {
            param.put("startTime", startTime);
        }
        if (!StringUtils.isEmpty(endTime)) {
            param.put("endTime", endTime);
        }
        if (!StringUtils.isEmpty(timeType)) {
            param.put("timeType", timeType);
        }
        if (StringUtils.isNotEmpty(memberId)) {
            param.put("userId", memberId);
        }
        engine.enqueue(classManagerServer.getNewMedalCollege(schoolId, param), getContext(), r, this, l);
    }

    public void queryHomeworkStudentList(String userId, String groupId, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2064);
        HomeworkStudentQuery data = new HomeworkStudentQuery();
        data.setGroupId(groupId);
        data.setUserId(userId);
        r.setData(data);
        engine.enqueue(classManagerServer.getHomeWorkStudentList(groupId), getContext(), r, this, l);
    }

    /**
     * The key builders join their arguments in the order given, and String.format prints a null
     * argument as "null". onResponse passes the ItemStat's target id here, then its school id.
     */
    public static String buildModelCollegeKey(String schoolId, String schoolName) {
        return String.format("model_college_%1$s_%2$s", schoolId, schoolName);
    }

    public static String buildHomeworkStudentKey(String schoolId, String schoolName) {
        return String.format("homework_student_%s_%s", schoolId, schoolName);
    }

    public static String buildTeacherClassGroupKey(String schoolId, String groupId, String schoolName) {
        return String.format("teacher_class_group_%s_%s_%s", schoolId, groupId, schoolName);
    }

    public static String buildUserTeacherClassGroupKey(String schoolId, String userId) {
        return String.format("user_teacher_class_group_%s_%s", schoolId, userId);
    }

    /**
     * Id 2068. groupId, year and ts go to the server; only groupId and year, along with userId,
     * form the cache key, so replies for different ts values share one entry.
     */
    public void queryGraduateClassByYearList(String userId, String groupId, String year, long ts, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2068);
        GraduateClassQuery groupQuery = new GraduateClassQuery();
        groupQuery.setGroupId(groupId);
        groupQuery.setUserId(userId);
        groupQuery.setYear(year);
        r.setData(groupQuery);
        Call<GroupResp> dd = classManagerServer.getGraduateClassByYearList(groupId, year, ts);
        engine.enqueue(dd, getContext(), r, this, l);
    }

    /**
     * Sends the whole GroupResp as the request body; id 2069 has no case in onResponse.
     */
    public void addGroupLeader(GroupResp groupResp, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2069);
        engine.enqueue(classManagerServer.addGroupLeader(groupResp), getContext(), r, this, l);
    }


    /**
     * Joins three values with hyphens; case 2054 passes the user id, group id and group number.
     */
    public static String buildClassKey(String schoolId, String uid, String userType) {
        return String.format("%1$s-%2$s-%3$s", schoolId, uid, userType);
    }

    /**
     * lastLastTime goes only to the server call and is not part of the cache key, so replies for
     * different times overwrite one entry.
     */
    public void queryGraduateClassList(String userId, String groupId, long lastLastTime, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2066);
        GraduateClassQuery groupQuery = new GraduateClassQuery();
        groupQuery.setGroupId(groupId);
        groupQuery.setUserId(userId);
        r.setData(groupQuery);
        engine.enqueue(classManagerServer.getGraduateClassList(groupId, lastLastTime), getContext(), r, this, l);
    }

    public static String buildGraduateKey(String schoolId, String schoolName) {
        return String.format("get_graduate_class_%s_%s", schoolId, schoolName);
    }

    public static String buildGraduateYearKey(String schoolId, String schoolName, String year) {
        return String.format("get_graduate_class_year_%s_%s_%s", schoolId, schoolName, year);
    }
}
