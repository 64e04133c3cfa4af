/*
 * Sends category lookups, related queries and updates to the server through the CategoryServer
 * proxy, and caches chosen successful replies on disk. Each public method builds a Request with a
 * numeric request id and often attaches a CategoryData whose fields later form the cache file
 * name. It then hands the call to the inherited engine, or to enqueue2 with a cache key object,
 * along with the caller's listener. Replies queued with this manager as a listener reach
 * onResponse, which runs the base handler and then, by request id, checks the reply code and the
 * CategoryData flags. Qualifying replies are written with Utility.saveContentToCache under a name
 * from buildFileName.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.CategoryServer;
import cn.soldalix.groups.logic.transport.data.CategoryDetailResp;
import cn.soldalix.groups.logic.transport.data.CategoryHolder;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategoryTreeResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.ExamRoomResp;
import cn.soldalix.groups.logic.transport.data.GradeSettingsResp;
import cn.soldalix.groups.logic.transport.data.MessageQuery;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.MetaDataHolder;
import cn.soldalix.groups.logic.transport.data.ProjectDetailResp;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.data.SubjectStudentListResp;
import cn.soldalix.groups.logic.transport.data.TimeData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 类别对应接口
 */
public class CategoryRequestManager extends BaseLogic implements Response.ResponseListener {

    /**
     * Typed proxy for the category endpoints. It is created once in the constructor, and every
     * request method builds its call object from it.
     */
    private CategoryServer server;

    public CategoryRequestManager(Context context) {
        super(context);
        // Created after super(context) so that the inherited createServer and engine are set up
        // before any request method can run.
        server = createServer(CategoryServer.class);
    }

    /**
     * 用来构建缓存key
     */
    public static String buildFileName(String userId, String groupId, String parentId,
                                       String type, String range, String recordId, String subjectId, String extra) {
        // Builds the name by appending a tag and value for each argument that StringUtils.isEmpty
        // rejects, always in the order u_, g_, p_, t_, r_, v_, s_, mt_ and with no separator after
        // a value. For example, userId "7", groupId "3" and extra "1144" give
        // "category_file_u_7g_3mt_1144". Because it is public, a name built elsewhere matches a
        // stored file only when it passes the same values in the same argument slots.
        final StringBuilder builder = new StringBuilder("category_file_");
        if (!StringUtils.isEmpty(userId)) {
            builder.append("u_").append(userId);
        }

        if (!StringUtils.isEmpty(groupId)) {
            builder.append("g_").append(groupId);
        }
        if (!StringUtils.isEmpty(parentId)) {
            builder.append("p_").append(parentId);
        }
        if (!StringUtils.isEmpty(type)) {
            builder.append("t_").append(type);
        }
        if (!StringUtils.isEmpty(range)) {
            builder.append("r_").append(range);
        }
        if (!StringUtils.isEmpty(recordId)) {
            builder.append("v_").append(recordId);
        }
        if (!StringUtils.isEmpty(subjectId)) {
            builder.append("s_").append(subjectId);
        }
        if (!StringUtils.isEmpty(extra)) {
            builder.append("mt_").append(extra);
        }
        return builder.toString();
    }


    /**
     * 插入MetaData
     */
    private void enqueueBaseInfo(MetaData info, Request request, Response.ResponseListener l) {
        // Wraps the single MetaData in a one-element list inside a MetaDataHolder for the request
        // body. The MetaData itself is stored as the request data, not a CategoryData. Both
        // setBaseInfo (id 340) and setBaseInfoAlt (id 339) send through server.setBaseInfo via
        // this helper.
        ArrayList<MetaData> list = new ArrayList<MetaData>();
        request.setData(info);
        list.add(info);
        MetaDataHolder holder = new MetaDataHolder();
        holder.setMetaDatas(list);
        engine.enqueue(server.setBaseInfo(holder), getContext(), request, this, l);
    }

    /**
     * 查询科目评价详情
     */
    public void getSubjectEvaluationDetail(Context context, String entityId, Response.ResponseListener listener) {

        Request request = new Request();
        // Id 1298 has no branch in onResponse, and no CategoryData is attached, so this manager
        // stores nothing for the reply. The context parameter is not used; getContext() is passed
        // instead.
        request.setRequestId(1298);

        engine.enqueue(server.getSubjectEvaluationDetail(entityId), getContext(),
                request, this, listener);

    }

    /**
     * 保存排序
     */
    public void sortPosition(CategoryResp resp, Response.ResponseListener listener) {

        // Goes through the inherited enqueue2 with id 1341 and a null cache key object instead of
        // building its own Request.
        enqueue2(server.sortPosition(resp), 1341, null, listener);
    }


    /**
     * 增加基础信息
     */
    public void setBaseInfo(MetaData info, Response.ResponseListener listener) {
        Request request = new Request();
        // Id 340 differs from setBaseInfoAlt's 339 only in the id that the listener sees; the body
        // is built the same way in enqueueBaseInfo.
        request.setRequestId(340);
        enqueueBaseInfo(info, request, listener);

    }


    /**
     * 原地不动
     */
    public void editInsitu(ProjectDetailResp rep, Response.ResponseListener l) {
        enqueue2(server.editInsitu(rep), 1329, null, l);
    }

    /**
     * 查询每周评分次数
     */
    public void queryWeeklyRattingTimes(Response.ResponseListener listener) {

        // Sends no parameters; only id 1338 and a null cache key are passed on.
        enqueue2(server.queryWeeklyRattingTimes(), 1338, null, listener);
    }

    /**
     * 查询每周评分项
     */
    public void queryWeeklyRattingItems(Long
                                                discipline, String groupId, String schoolId, String startDate, String endDate, Response.ResponseListener listener) {

        // The query keys do not match the parameter names: groupId is sent as "msgId" and schoolId
        // as "groupId". Empty values leave their key out.
        Map<String, String> query = new HashMap<>();
        if (StringUtils.isNotEmpty(groupId)) {
            query.put("msgId", groupId);
        }
        if (StringUtils.isNotEmpty(startDate)) {
            query.put("startDate", startDate);
        }
        if (StringUtils.isNotEmpty(endDate)) {
            query.put("endDate", endDate);
        }
        if (StringUtils.isNotEmpty(schoolId)) {
            query.put("groupId", schoolId);
        }
        // The discipline Long is passed to the endpoint separately from the query map.
        enqueue2(server.queryWeeklyRattingItems(discipline, query), 1339, null, listener);
    }

    /**
     * 获取类别列表
     */
    public void getCategoryListDefault(String groupId, long ts, String userId, Response.ResponseListener listener) {
        // Delegates with caching switched on, so a successful non-empty reply is saved by the 1280
        // branch of onResponse.
        getCategoryListByTs(groupId, ts, userId, true, listener);
    }

    public void getCategoryListByGroup(String userId, long ts, String groupId, String type, Response.ResponseListener listener) {
        // The callee's parameters are ordered (groupId, ts, userId, type), so this method's userId
        // fills the callee's groupId slot and its groupId fills the callee's userId slot. Caching
        // is forced on.
        getCategoryListByGroupAndFlag(userId, ts, groupId, type, true, listener);
    }

    /**
     * 获取某层次下类别列表
     */
    public void getCategoryListWithRange(String groupId, long ts, String userId, String range, String subjectId, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        // The CategoryData fields are filled from differently named arguments. The groupId
        // argument becomes userId, userId becomes type, range becomes groupId and subjectId
        // becomes range. For example, groupId "10", userId "2", range "5" and subjectId "9" give
        // the cache name "category_file_u_10g_5t_2r_9".
        data.setUserId(groupId);
        data.setType(userId);
        data.setGroupId(range);
        data.setRange(subjectId);
        data.setEnabled(setEnabled);
        request.setData(data);
        Map<String, String> query = new HashMap<String, String>();
        // ts is always sent. range and subjectId are sent under the keys "groupId" and "range"
        // only when they are not empty.
        query.put("ts", String.valueOf(ts));
        if (!StringUtils.isEmpty(range)) {
            query.put("groupId", range);
        }
        if (!StringUtils.isEmpty(subjectId)) {
            query.put("range", subjectId);
        }
        // This uses the getCategoryList overload that takes a query map. The other list methods
        // pick the overloads taking a String or a long ts, based on the argument type.
        engine.enqueue(server.getCategoryList(userId, query), getContext(),
                request, this, listener);

    }


    /**
     * 按照parentId获取类别列表
     */
    public void getCategoryListByParentId(String userId, long ts, String groupId, String parentId, String type, boolean isDisplayCount, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1281);
        CategoryData data = new CategoryData();
        // The groupId argument is stored as type and the type argument as range. With userId "1",
        // groupId "28", parentId "6" and type "" the cache name is "category_file_u_1p_6t_28".
        data.setUserId(userId);
        data.setType(groupId);
        data.setParentId(parentId);
        data.setRange(type);
        data.setEnabled(setEnabled);
        request.setData(data);
        Map<String, String> query = new HashMap<String, String>();
        query.put("ts", String.valueOf(ts));
        // The "type" query key carries the groupId argument, but only for the two listed values.
        // Any other value leaves the key out.
        if ("28".equals(groupId) || "48".equals(groupId))
            query.put("type", groupId);
        if (isDisplayCount) {
            query.put("isDisplayCount", "1");
        }
        if (!StringUtils.isEmpty(type)) {
            query.put("range", type);
        }

        // The parent id travels in the path argument, not in the query map.
        engine.enqueue(server.getCategoryListByParentId(parentId, query), getContext(),
                request, this, listener);
    }


    /**
     * 列出父子类别
     */
    public void getCategoryListByGroupAndFlag(String groupId, long ts, String userId, String type, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        // The groupId argument is stored as userId, userId as type, and type as groupId. The type
        // argument is also what the endpoint receives, and ts is not sent.
        data.setUserId(groupId);
        data.setType(userId);
        data.setGroupId(type);
        data.setEnabled(setEnabled);
        request.setData(data);

        engine.enqueue(server.getCategoryList(userId, type), getContext(),
                request, this, listener);

    }


    /**
     * 获取类别列表
     */
    public void getCategoryListByTs(String groupId, long ts, String userId, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        // Only userId (from groupId), type (from userId) and the enabled flag are set, so the
        // cache name has just the u_ and t_ segments, for example "category_file_u_10t_2".
        data.setUserId(groupId);
        data.setType(userId);

        data.setEnabled(setEnabled);
        request.setData(data);

        // Picks the getCategoryList overload that takes the long ts, so no query map is built.
        engine.enqueue(server.getCategoryList(userId, ts), getContext(),
                request, this, listener);

    }


    /**
     * 根据类别获取列表
     */
    public void getCategoryNewListByType(String groupId, long ts, boolean setEnabled, String userId, String tye, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        data.setType(userId);
        // The caching flag is fixed to true here. The setEnabled argument only controls whether
        // isDefault=0 is added to the query below.
        data.setEnabled(true);
        if (!StringUtils.isEmpty(tye)) {
            data.setGroupId(tye);
        }
        request.setData(data);
        Map<String, String> query = new HashMap<String, String>();
        // tye is both the cache group segment and the "groupId" query value, and it is left out of
        // both when empty.
        if (!StringUtils.isEmpty(tye)) {
            query.put("groupId", tye);
        }
        query.put("ts", String.valueOf(ts));
        if (!StringUtils.isEmpty(userId)) {
            query.put("type", userId);
        }

        // When setEnabled is false the request asks for non-default entries with isDefault=0. When
        // it is true the key is simply omitted.
        if (!setEnabled)

            query.put("isDefault", "0");
        engine.enqueue(server.getCategoryNewList(query), getContext(),
                request, this, listener);

    }


    /**
     * 增加审批人
     */
    public void addApprovalPerson(String userId, CategoryResp resp, Response.ResponseListener listener) {
        Request request = new Request();
        // Id 1311 has no branch in onResponse, and no CategoryData is attached.
        request.setRequestId(1311);
        engine.enqueue(server.addApprovalPerson(userId, resp), getContext(),
                request, this.listener, listener);
    }


    /**
     * 新增考试成绩设置
     */
    public void addExamGradeSetting(String groupId, GradeSettingsResp gradeSet, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1308);
        // Only userId (from groupId) is set, and id 1308 has no branch in onResponse, so the reply
        // is not cached here.
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        request.setData(data);
        engine.enqueue(server.addExamGradeSetting(gradeSet), getContext(),
                request, this, listener);
    }

    /**
     * 获取基础信息
     */
    public void getBaseInfo(String userId, Response.ResponseListener l) {
        Request request = new Request();
        // Id 338 has no branch in onResponse, so only the base handler and the caller's listener
        // see the reply.
        request.setRequestId(338);
        engine.enqueue(server.getBaseInfo(userId), getContext(),
                request, this, l);
    }


    /**
     * 获取教师评阅列表
     */
    public void getTeacherReviewList(String userId, WeakRefResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1322);
        // The fixed second argument "1" is sent as is; only the user id varies.
        engine.enqueue(server.getTeacherReviewList(userId, "1"), getContext(),
                request, this, listener);
    }

    /**
     * 查询参与人列表分页
     */
    public void getParticipantPage(String groupId, String schoolId, int currentPage, Response.ResponseListener listener) {
        // A paged lookup is the full participant query with no name filter, so name is null.
        getParticipantList(groupId, schoolId, null, currentPage, listener);
    }

    /**
     * 查询用户岗位的类别列表
     */
    public void getJobList(String userId, String groupId, long ts, String range, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        // Request id 1280 is shared with the other category list calls. The cache name uses
        // groupId as u_ and range as t_, while ts is not sent to the server.
        data.setUserId(groupId);
        data.setType(range);

        data.setEnabled(setEnabled);
        request.setData(data);

        engine.enqueue(server.getJobList(userId, range), getContext(),
                request, this, listener);
    }


    /**
     * 获取章节列表
     */
    public void getChapterList(String groupId, String subjectId, long ts, String range, boolean type, String isGlobal, boolean setEnabled, String extra, boolean isSerial, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1286);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        // The subject id is stored as parentId and range as groupId, and isGlobal is kept as range
        // only when it is not empty. For example, groupId "1", subjectId "4", range "2", isGlobal
        // "" and extra "1047" give "category_file_u_1g_2p_4mt_1047".
        data.setParentId(subjectId);
        data.setGroupId(range);
        data.setExtra(extra);
        if (!StringUtils.isEmpty(isGlobal)) {
            data.setRange(isGlobal);
        }

        data.setEnabled(setEnabled);
        request.setData(data);

        Map<String, String> query = new HashMap<String, String>();
        query.put("ts", String.valueOf(ts));
        if (!StringUtils.isEmpty(isGlobal)) {
            query.put("range", isGlobal);
        }
        // isSerial=1 is sent on every call, whatever the isSerial argument is. The argument only
        // affects the isGlobal and queryType choice below.
        query.put("isSerial", "1");
        if (type)
            query.put("isCount", "1");
        // queryType=1073 is sent only when isSerial is true and extra equals "1047". Every other
        // combination, including a null extra, sends isGlobal=1. For example, isSerial true with
        // extra "12" still sends isGlobal=1.
        if (!isSerial || StringUtils.isEmpty(extra) || !"1047".equals(extra)) {
            query.put("isGlobal", "1");
        } else {
            query.put("queryType", "1073");
        }
        engine.enqueue(server.getChapterList(subjectId, query), getContext(),
                request, this, listener);
    }

    /**
     * 获取版本下的类别列表
     */
    public void getVersionCategoryList(String groupId, String parentId, long ts, boolean range, String p, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1286);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        // Uses the same id 1286 as getChapterList, so both replies are cached by the 1280 branch.
        // Here only u_, p_ and, if p is not empty, r_ segments appear in the name.
        data.setParentId(parentId);
        if (!StringUtils.isEmpty(p)) {
            data.setRange(p);
        }

        data.setEnabled(setEnabled);
        request.setData(data);

        Map<String, String> query = new HashMap<String, String>();
        query.put("ts", String.valueOf(ts));
        // The boolean named range only adds isDisplayCount=1; it does not supply a range value.
        if (range) {
            query.put("isDisplayCount", "1");
        }
        if (!StringUtils.isEmpty(p)) {
            query.put("range", p);
        }
        engine.enqueue(server.getVersionCategoryList(parentId, query), getContext(),
                request, this, listener);
    }

    /**
     * 编辑教室类别
     */
    public void setClassroomPlace(String userId, String subjectId, CategoryResp.Category classroom, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(305);
        CategoryData data = new CategoryData();
        data.setUserId(userId);
        data.setGroupId(subjectId);
        // Caching is switched off, and id 305 has no branch in onResponse either. The Category is
        // wrapped in a CategoryDetailResp for the request body.
        data.setEnabled(false);
        request.setData(data);
        CategoryDetailResp resp = new CategoryDetailResp();
        resp.setData(classroom);
        engine.enqueue(server.setClassroomPlace(resp), getContext(),
                request, this, listener);
    }

    /**
     * 添加流程审批
     */
    public void addApprovalForm(String userId, String extra, CategoryResp resp, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1311);
        CategoryData data = new CategoryData();
        // The userId argument is stored as groupId and extra as userId, which is the reverse of
        // most other methods.
        data.setGroupId(userId);
        data.setUserId(extra);
        data.setEnabled(true);
        request.setData(data);
        engine.enqueue(server.addApprovalForm(userId, resp), getContext(),
                request, this.listener, listener);
    }



    /**
     * 固定资产盘点
     */
    public void fixedAsseInventory(String userId, String groupId, Response.ResponseListener l) {
        // Uses enqueue2 with id 1337 and no cache key object.
        enqueue2(server.fixedAsseInventory(userId, groupId), 1337, null, l);
    }

    /**
     * 获取伴奏音乐列表
     */
    public void queryAccompanimentMusic(String assemanageTypeId, String categoryLevel, Integer currentPage, boolean setEnabled, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1309);
        CategoryData data = new CategoryData();
        // categoryLevel is stored as groupId, assemanageTypeId as userId and userId as type. For
        // 1309 the cache name is u_ + assemanageTypeId, g_ + categoryLevel and t_ + userId.
        data.setGroupId(categoryLevel);
        data.setUserId(assemanageTypeId);
        data.setEnabled(setEnabled);
        data.setType(userId);
        request.setData(data);
        Map<String, String> query = new HashMap<String, String>();
        if (!StringUtils.isEmpty(categoryLevel))
            query.put("groupId", categoryLevel);
        // currentPage is boxed, so null leaves paging out of the query, while 0 is sent as "0".
        if (currentPage != null) {
            query.put("currentPage", String.valueOf(currentPage));
        }
        engine.enqueue(server.queryAccompanimentMusic(query), getContext(),
                request, this, listener);

    }

    /**
     * 获取参与人列表
     */
    public void getParticipantList(String groupId, String schoolId, String name, int currentPage, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(329);

        // 构造请求数据
        MessageQuery query = new MessageQuery();
        query.setMsgId(groupId);
        if (StringUtils.isNotEmpty(schoolId)) {
            query.setType(schoolId);
        }
        if (StringUtils.isNotEmpty(name)) {
            query.setName(name);
        }
        query.setCurrentPage(currentPage);
        // name is passed through StringUtils.toQueryValue before it reaches the endpoint. Id 329
        // carries no CategoryData and has no branch in onResponse.
        engine.enqueue(server.getParticipantList(groupId, schoolId, currentPage, StringUtils.toQueryValue(name)), getContext(),
                request, this, listener);
    }

    /**
     * 获取考场详情
     */
    public void getExamRoomDetail(String groupId, String signId, String subjectId, long ts, Response.ResponseListener listener) {

        Request request = new Request();
        CategoryData data = new CategoryData();
        // The groupId argument doubles as the record id and as the endpoint path id. signId is
        // stored as groupId and subjectId as userId. The 1301 branch leaves userId out of the
        // name: groupId "5" and signId "8" give "category_file_g_8v_5".
        data.setUserId(subjectId);
        data.setRecordId(groupId);
        data.setGroupId(signId);
        request.setData(data);
        request.setRequestId(1301);
        engine.enqueue(server.getExamRoomDetail(groupId, ts), getContext(),
                request, this, listener);
    }

    /**
     * Wraps one Category in a list inside a CategoryResp and posts it to server.editCategory with
     * id 1284. flag is stored as userId, groupId as type and categoryLevel as parentId, but id
     * 1284 has no branch in onResponse. editCategoryList sends a whole list the same way.
     */
    public void editCategory(String flag, String groupId, String categoryLevel, CategoryResp.Category user, Response.ResponseListener listener) {

        Request request = new Request();
        request.setRequestId(1284);
        CategoryData data = new CategoryData();
        data.setUserId(flag);
        data.setType(groupId);
        data.setParentId(categoryLevel);
        request.setData(data);
        // 构造请求数据
        ArrayList<CategoryResp.Category> users = new ArrayList<>();
        users.add(user);
        CategoryResp resp = new CategoryResp();
        resp.setCategorys(users);
        engine.enqueue(server.editCategory(resp), getContext(), request, this, listener);

    }


    /**
     * 删除课程类别
     */
    public void deleteCourseCategory(String userId, String parentId, String subjectId, Response.ResponseListener listener) {

        Request request = new Request();
        request.setRequestId(1303);
        CategoryData data = new CategoryData();

        data.setUserId(userId);

        request.setData(data);
        // 构造请求数据

        CourseSubscribeResp.CourseInfo info = new CourseSubscribeResp.CourseInfo();
        // Both ids are parsed with Long.valueOf, so a null, empty or non-numeric parentId or
        // subjectId throws NumberFormatException before anything is queued.
        info.setParentId(Long.valueOf(parentId));
        info.setSubjectId(Long.valueOf(subjectId));
        CourseSubscribeResp resp = new CourseSubscribeResp();
        resp.setCourse(info);
        engine.enqueue(server.deleteCourseCatagpry(resp), getContext(), request, this, listener);

    }


    /**
     * 获取评语模板
     */
    public void getCommendTemplate(String type, String userId, String parentId, Long
            ts, Response.ResponseListener listener) {

        Request request = new Request();
        request.setRequestId(1304);
        CategoryData data = new CategoryData();
        // parentId is stored as userId and userId as type, with caching on. Id 1304 has no branch
        // in onResponse, so the reply is not stored here.
        data.setUserId(parentId);
        data.setType(userId);

        data.setEnabled(true);

        request.setData(data);

        engine.enqueue(server.getCommendTemplate(type), getContext(),
                request, this, listener);

    }

    /**
     * 查询档案信息
     */
    public void queryProfiles(String groupId, String schoolId, String startDate, String endDate, Response.ResponseListener listener) {
        // Same mapping as queryWeeklyRattingItems: groupId goes under "msgId" and schoolId under
        // "groupId", each only when not empty.
        Map<String, String> query = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(groupId)) {
            query.put("msgId", groupId);
        }
        if (StringUtils.isNotEmpty(startDate)) {
            query.put("startDate", startDate);
        }
        if (StringUtils.isNotEmpty(endDate)) {
            query.put("endDate", endDate);
        }
        if (StringUtils.isNotEmpty(schoolId)) {
            query.put("groupId", schoolId);
        }
        enqueue2(server.queryProfiles(query), 1340, null, listener);
    }


    /**
     * 获取应用类别列表
     */
    public void getAppCategoryList(String groupId, String subjectId, String type, String tye, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1314);
        CategoryData data = new CategoryData();
        // For id 1314, the cache name uses groupId as u_ and subjectId as g_. No extra is set, so
        // unlike getCategoryByType there is no t_ segment.
        data.setUserId(groupId);
        data.setGroupId(subjectId);
        data.setEnabled(setEnabled);
        request.setData(data);

        Map<String, String> query = new HashMap<String, String>();
        if (!StringUtils.isEmpty(subjectId)) {
            query.put("groupId", subjectId);
        }
        // type and tye become the withUser and hasChildren flags, and each is sent only when not
        // empty.
        if (!StringUtils.isEmpty(type)) {
            query.put("withUser", type);
        }
        if (!StringUtils.isEmpty(tye)) {
            query.put("hasChildren", tye);
        }

        engine.enqueue(server.getAppcategoryList(query), getContext(),
                request, this, listener);
    }


    /**
     * 编辑类别列表
     */
    public void editCategoryList(String groupId, String type, String extra, ArrayList<CategoryResp.Category> categories, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1284);
        CategoryData data = new CategoryData();
        // Same request id and endpoint as editCategory, but the caller's list is put into the
        // CategoryResp directly.
        data.setUserId(groupId);
        data.setType(type);
        data.setParentId(extra);
        request.setData(data);
        // 构造请求数据
        CategoryResp resp = new CategoryResp();
        resp.setCategorys(categories);
        engine.enqueue(server.editCategory(resp), getContext(), request, this, listener);

    }


    /**
     * 查询CRM类别列表
     */
    public void getCRMCategoryList(String groupId, String range, String tye, boolean enabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1319);
        CategoryData data = new CategoryData();
        // tye is both the CRM endpoint argument and the g_ segment. For id 1319 the name is u_ +
        // groupId, g_ + tye and t_ + range, and it is written only when productManages is not
        // empty.
        data.setUserId(groupId);
        data.setType(range);
        data.setGroupId(tye);
        data.setEnabled(enabled);
        request.setData(data);
        engine.enqueue(server.getCRMCategoryList(tye), getContext(),
                request, this, listener);
    }


    /**
     * 获取我的栏目列表
     */
    public void getSchoolMyColumnCategory(String userId, String type, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1292);
        CategoryData data = new CategoryData();
        // type is both the endpoint argument and the g_ segment, giving for example
        // "category_file_u_3g_7".
        data.setUserId(userId);
        data.setGroupId(type);
        data.setEnabled(setEnabled);
        request.setData(data);
        engine.enqueue(server.getSchoolMyColumnCategory(type), getContext(),
                request, this, listener);
    }



    /**
     * 查询可报废资产列表
     */
    public void queryAllowScrapAsseList(String userId, Map<String, String> map, Response.ResponseListener l) {
        // The cache key object joins the user id, the request id and the map's string form, so a
        // null map yields "null" in the key instead of failing.
        enqueue2(server.queryAllowScrapAsseList(map), 1335,
                buildCacheKey(userId, String.valueOf(1335), String.valueOf(map)), l);
    }



    /**
     * 查成绩设置详情
     */
    public void queryExamGradeSettingDetail(String groupId, boolean gId, String tye, String subjectId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1307);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        // The boolean named gId is the caching flag. Only userId is set, so a cached 1307 reply
        // here is named just "category_file_u_" plus groupId.
        data.setEnabled(gId);
        request.setData(data);
        Map<String, String> query = new HashMap<String, String>();
        // tye is sent as "groupId" and subjectId as "grade" when present.
        if (!StringUtils.isEmpty(tye)) {
            query.put("groupId", tye);
        }
        if (!StringUtils.isEmpty(subjectId)) {
            query.put("grade", subjectId);
        }
        engine.enqueue(server.queryExamGradeSettingDetial(query), getContext(),
                request, this, listener);
    }

    /**
     * 获取类别列表
     */
    public void getCategoryNewListWithDefault(Map<String, String> query, String groupId, long ts, String userId, String range, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        data.setType(userId);
        // The caller's map is sent unchanged; ts is not added to it. range is kept only as the mt_
        // segment of the cache name.
        data.setExtra(range);

        data.setEnabled(setEnabled);
        request.setData(data);

        engine.enqueue(server.getCategoryNewList(query), getContext(),
                request, this, listener);

    }

    /**
     * 获取类别列表
     */
    public void getCategoryNewListByMap(Map<String, String> query, String groupId, long ts, String userId, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        data.setType(userId);

        data.setEnabled(setEnabled);
        request.setData(data);

        // Same as getCategoryNewListWithDefault except that no extra segment is set, so the two
        // calls cache under different names for the same inputs.
        engine.enqueue(server.getCategoryNewList(query), getContext(),
                request, this, listener);
    }

    /**
     * 获取学校栏目条目列表
     */
    public void getSchoolColumnItemsList(Map<String, String> query, String rattingProjectId, Response.ResponseListener listener) {

        // query must not be null, because its "projectId" entry and size go into the cache key
        // object. For example, projectId "12" in a two-entry map gives a key built from
        // rattingProjectId, "12" and "2".
        enqueue2(server.getSchoolColumnItemsList(query), 1327,
                buildCacheKey(rattingProjectId, query.get("projectId"), String.valueOf(query.size())), listener);
    }


    /**
     * 查询试题类别
     */
    public void getPraxisCategoryLists(boolean flag, String groupId, long ts, String type, Response.ResponseListener listener) {
        // Delegates with caching switched on.
        getPraxisCategoryListsWithFlag(flag, groupId, ts, type, true, listener);
    }




    /**
     * 查询试题类别，多个类型以"_"分隔
     */
    public void getPraxisCategoryListsWithFlag(boolean flag, String groupId, long ts, String tye, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        // The whole tye string, underscores included, becomes the t_ segment. For example, groupId
        // "8" with tye "3_5" caches as "category_file_u_8t_3_5".
        data.setType(tye);

        data.setEnabled(setEnabled);
        request.setData(data);

        // IdentityHashMap 允许同一个 key "type" 出现多次
        Map<String, String> query = new IdentityHashMap<String, String>();
        query.put("ts", String.valueOf(ts));
        if (flag) {
            query.put("queryType", "1073");
        }
        // A tye with no underscore adds no type key at all. "3_5" adds type 3 and type 5, and
        // "3__5" skips the empty piece between the underscores.
        if (!StringUtils.isEmpty(tye) && tye.contains("_")) {
            String[] types = tye.split("_");
            for (String item : types) {
                if (!StringUtils.isEmpty(item)) {
                    // A fresh String object is needed per entry, because IdentityHashMap compares
                    // keys by reference; reusing the literal would overwrite the previous value.
                    query.put(new String("type"), item);
                }
            }
        }
        engine.enqueue(server.getPraxisCategoryLists(query), getContext(),
                request, this, listener);

    }

    /**
     * 增加基础信息
     */
    public void setBaseInfoAlt(MetaData info, Response.ResponseListener listener) {
        Request request = new Request();
        // Same body as setBaseInfo, but with id 339.
        request.setRequestId(339);
        enqueueBaseInfo(info, request, listener);
    }

    /**
     * 修改项目条目
     */
    public void modifyProjectItems(ProjectDetailResp rep, Response.ResponseListener l) {
        // Uses enqueue2 with id 1330 and no cache key object.
        enqueue2(server.modifyProjectItems(rep), 1330, null, l);
    }


    /**
     * 获取类别列表
     */
    public void getCategoryListByParentIdType(String groupId, long ts, String userId, String type, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1281);
        CategoryData data = new CategoryData();
        // type is stored as parentId and is also the path id, while userId becomes both the t_
        // segment and the "type" query value when not empty.
        data.setUserId(groupId);
        data.setType(userId);
        data.setParentId(type);
        data.setEnabled(setEnabled);
        request.setData(data);

        Map<String, String> query = new HashMap<String, String>();
        query.put("ts", String.valueOf(ts));
        if (!StringUtils.isEmpty(userId)) {
            query.put("type", userId);
        }
        engine.enqueue(server.getCategoryListByParentId(type, query), getContext(),
                request, this, listener);

    }

    /**
     * 获取类别列表
     */
    public void getCategoryNewListByVersion(String groupId, long ts, String userId, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        data.setType(userId);

        data.setEnabled(setEnabled);
        request.setData(data);

        // Uses the getCategoryNewList overload that takes userId and ts. The cache name has only
        // u_ and t_, so it matches getCategoryListByTs for the same inputs.
        engine.enqueue(server.getCategoryNewList(userId, ts), getContext(),
                request, this, listener);

    }


    /**
     * 获取参与人汇总
     */
    public void getParticipantSummary(String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(328);

        // Id 328 has no branch in onResponse and carries no CategoryData.
        engine.enqueue(server.getParticipantSummary(userId), getContext(),
                request, this, listener);
    }

    /**
     * 获取流程审批
     */

    public void getApprovalForm(String flowApproval, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1310);
        CategoryData data = new CategoryData();
        // flowApproval is stored as groupId and also used as the endpoint argument, with caching
        // on.
        data.setGroupId(flowApproval);
        data.setUserId(userId);
        data.setEnabled(true);
        request.setData(data);
        engine.enqueue(server.getApprovalForm(flowApproval), getContext(),
                request, this.listener, listener);
    }

    /**
     * 获取考试安排详情
     */
    public void getTestingArrangeDetail(String arrangeId, String groupId, String examId, long ts, Response.ResponseListener listener) {

        Request request = new Request();
        CategoryData data = new CategoryData();
        // arrangeId is stored as userId and examId as recordId. examId is also the endpoint id.
        // The 1300 branch names the file u_ + arrangeId, g_ + groupId and v_ + examId.
        data.setGroupId(groupId);
        data.setUserId(arrangeId);
        data.setRecordId(examId);
        request.setData(data);
        request.setRequestId(1300);
        engine.enqueue(server.getTestingArrageDetail(examId, ts), getContext(),
                request, this, listener);
    }

    /**
     * 根据类型查询类别
     */
    public void getCategoryByType(String flowApproval, String parentId, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1314);
        CategoryData data = new CategoryData();
        // userId is stored as extra and also used as the endpoint argument. The 1314 branch puts
        // extra in the t_ slot, so userId "4" with flowApproval "1" and parentId "2" gives
        // "category_file_u_1g_2t_4".
        data.setGroupId(parentId);
        data.setExtra(userId);
        data.setUserId(flowApproval);
        data.setEnabled(true);
        request.setData(data);
        engine.enqueue(server.getCategroyByType(userId), getContext(),
                request, this, listener);
    }

    /**
     * 岗位类别查询
     */
    public void getWorkType(String subjectId, String subjectName, String postType, String existLabel, Response.ResponseListener listener) {
        // The query keys differ from the parameter names: subjectId goes as "type", subjectName as
        // "parentId", postType as "groupId" and existLabel as "isDefault".
        Map<String, String> query = new HashMap<String, String>();
        if (StringUtils.isNotEmpty(subjectId)) {
            query.put("type", subjectId);
        }
        if (StringUtils.isNotEmpty(subjectName)) {
            query.put("parentId", subjectName);
        }
        if (StringUtils.isNotEmpty(postType)) {
            query.put("groupId", postType);
        }
        if (StringUtils.isNotEmpty(existLabel)) {
            query.put("isDefault", existLabel);
        }
        enqueue2(server.getWorkType(query), 1347, null, listener);
    }

    /**
     * 查询知识点
     */
    public void getCategoryQueryKnowledge(String groupId, String range, String userId, String type, boolean tagId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1291);
        CategoryData data = new CategoryData();
        // userId is stored as subjectId, so the 1291 name is u_ + groupId, g_ + range, t_ + type
        // and s_ + userId, for example "category_file_u_1g_2t_3s_4".
        data.setUserId(groupId);
        data.setGroupId(range);
        data.setType(type);
        data.setSubjectId(userId);
        data.setEnabled(tagId);
        request.setData(data);
        engine.enqueue(server.getCategoryQueryKnowledge(range, userId, type), getContext(),
                request, this, listener);
    }

    /**
     * 获取类别汇总
     */
    public void getCategorySummary(String groupId, String type, String userId, boolean range, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1288);
        CategoryData data = new CategoryData();
        // The groupId argument becomes userId, type becomes groupId and userId becomes type,
        // matching the two path arguments (type, userId) sent to the endpoint.
        data.setGroupId(type);
        data.setUserId(groupId);
        data.setType(userId);
        data.setEnabled(range);
        request.setData(data);
        engine.enqueue(server.getCategorySummary(type, userId), getContext(),
                request, this, listener);
    }

    /**
     * 获取版本汇总
     */
    public void getVersionSummary(String userId, String range, boolean groupId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1287);
        CategoryData data = new CategoryData();
        // The boolean named groupId is the caching flag. range is both the endpoint argument and
        // the g_ segment.
        data.setGroupId(range);
        data.setUserId(userId);
        data.setEnabled(groupId);
        request.setData(data);
        engine.enqueue(server.getVersionSummary(range), getContext(),
                request, this, listener);
    }

    /**
     * 查询固定资产类型列表
     */
    public void queryAllowAssemanageTypeList(String userId, Map<String, String> map, Response.ResponseListener l) {
        // Shares id 1334 with queryAssemanageTypeList. The third key part here is the map's string
        // form, where that method uses the group id.
        enqueue2(server.queryAllowAssemanageTypeList(map), 1334,
                buildCacheKey(userId, String.valueOf(1334), String.valueOf(map)), l);
    }

    /**
     * 获取学校栏目列表
     */
    public void getSchoolColumnList(Map<String, String> type, String subjectName, Response.ResponseListener listener) {

        // type must not be null, since its "schoolId" entry goes into the cache key object
        // together with subjectName and the request id.
        enqueue2(server.getSchoolColumnList(type), 1326,
                buildCacheKey(subjectName, type.get("schoolId"),
                        String.valueOf(1326)), listener);
    }

    /**
     * 提交机构信息
     */
    public void submitSchoolInstitutionInfo(ProjectDetailResp rep, Response.ResponseListener listener) {
        // Uses enqueue2 with id 1328 and no cache key object.
        enqueue2(server.submitSchoolInsitutionInfo(rep), 1328, null, listener);
    }

    public void getCategoryListByVersionId(String groupId, long ts, String userId, String versionId, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1282);
        CategoryData data = new CategoryData();
        // versionId is stored as recordId and also used as the path id, giving names such as
        // "category_file_u_1t_2v_9" for id 1282.
        data.setUserId(groupId);
        data.setType(userId);
        data.setRecordId(versionId);

        data.setEnabled(setEnabled);
        request.setData(data);

        engine.enqueue(server.getCategoryListByVersionId(versionId, ts), getContext(),
                request, this, listener);
    }



    /**
     * 学校栏目类别查询
     */
    public void getSchoolColumnCategory(String groupId, long ts, String userId, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1285);
        CategoryData data = new CategoryData();
        // userId is stored as groupId and also sent as the endpoint argument with ts, so the 1285
        // name is u_ + groupId and g_ + userId.
        data.setUserId(groupId);
        data.setGroupId(userId);
        data.setEnabled(setEnabled);
        request.setData(data);
        engine.enqueue(server.getSchoolColumnCategory(userId, ts), getContext(),
                request, this, listener);
    }

    /**
     * 获取症状模版
     */
    public void getSymptomTemp(String groupId, Response.ResponseListener listener) {
        Request request = new Request();
        // Id 1318 has no branch in onResponse and carries no CategoryData.
        request.setRequestId(1318);
        engine.enqueue(server.getSymptomTemp(groupId), getContext(),
                request, this, listener);
    }

    /**
     * 获取班级奖章
     */
    public void getClassMedals(String groupId, String userId, Response.ResponseListener listener) {

        Request request = new Request();
        request.setRequestId(1320);
        CategoryData data = new CategoryData();
        data.setGroupId(groupId);
        // The fixed extra value makes the 1320 name end in "mt_1144", for example
        // "category_file_u_6g_2mt_1144" for userId "6" and groupId "2".
        data.setExtra("1144");
        data.setUserId(userId);
        data.setEnabled(true);
        request.setData(data);
        engine.enqueue(server.getClassMedals(groupId), getContext(),
                request, this, listener);

    }

    /**
     * 查询学校教室类别
     */
    public void getClassroomPlaceList(String groupId, String type, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        data.setGroupId(type);
        // Caching is switched off, so the 1280 branch returns without storing this reply. userId
        // is sent as the "schoolId" query value.
        data.setEnabled(false);
        request.setData(data);
        Map<String, String> query = new HashMap<String, String>();
        if (!StringUtils.isEmpty(userId)) {
            query.put("schoolId", userId);
        }
        engine.enqueue(server.getClassroomPlaceList(query), getContext(),
                request, this, listener);

    }

    /**
     * 设置默认执行人
     */
    public void setDefaultExecuter(String groupId, String teacherId, String studentId, String subjectId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1316);
        CategoryData data = new CategoryData();
        // Caching is off, and id 1316 has no branch in onResponse.
        data.setUserId(teacherId);
        data.setGroupId(studentId);
        data.setEnabled(false);
        request.setData(data);
        CategoryHolder holder = new CategoryHolder();
        CategoryResp.Category category = new CategoryResp.Category();
        if (!StringUtils.isEmpty(studentId)) {
            category.setGroupId(studentId);
        }
        if (!StringUtils.isEmpty(groupId)) {
            // groupId is parsed with Long.valueOf when it is not empty, so a non-numeric value
            // throws NumberFormatException before queuing.
            category.setId(Long.valueOf(groupId));
        }
        if (!StringUtils.isEmpty(teacherId)) {
            category.setUserId(teacherId);
        }
        if (!StringUtils.isEmpty(subjectId)) {
            // subjectId is sent in the Category's extension field, and each field is set only when
            // its value is not empty.
            category.setExtension(subjectId);
        }
        holder.setCategory(category);
        engine.enqueue(server.setDefaultExecuter(holder), getContext(),
                request, this, listener);
    }

    /**
     * 查询大纲类别
     */
    public void getCategoryQueryOutline(String type, String tagId, String session, String range, boolean flag, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1289);
        CategoryData data = new CategoryData();
        // The type argument is stored as userId, tagId as groupId, session as extra and range as
        // subjectId. session and range also become the "type" and "range" query values.
        data.setUserId(type);
        data.setGroupId(tagId);
        data.setExtra(session);
        data.setSubjectId(range);
        data.setEnabled(flag);
        request.setData(data);
        Map<String, String> query = new HashMap<String, String>();
        if (!StringUtils.isEmpty(session)) {
            query.put("type", session);
        }
        if (!StringUtils.isEmpty(range)) {
            query.put("range", range);
        }
        engine.enqueue(server.getCategoryQueryOutline(tagId, query), getContext(),
                request, this, listener);
    }

    /**
     * 获取日程信息
     */
    public void getScheduleInfos(String userId, String groupId, String type, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1302);
        CategoryData data = new CategoryData();
        // The groupId argument is stored as type and type as groupId. type is also the endpoint
        // argument. The 1302 branch caches only when setEnabled was true.
        data.setUserId(userId);
        data.setEnabled(setEnabled);
        data.setType(groupId);
        data.setGroupId(type);
        request.setData(data);
        engine.enqueue(server.getScheduleInfos(type), getContext(),
                request, this, listener);
    }


    /**
     * 获取评分元数据
     */
    public void getRattingMetaData(String groupId, String subjectId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1312);

        // Only groupId reaches the endpoint. Id 1312 has no branch in onResponse.
        engine.enqueue(server.getRattingMetaData(groupId), getContext(),
                request, this, listener);

    }

    /**
     * 查询默认执行人
     */
    public void getDefaultExecuters(String groupId, String teacherId, String studentId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1315);
        CategoryData data = new CategoryData();
        // Caching is off, and id 1315 has no branch in onResponse. teacherId is sent as "groupId"
        // and studentId as "appCategoryId".
        data.setUserId(groupId);
        data.setGroupId(teacherId);
        data.setEnabled(false);
        request.setData(data);
        Map<String, String> query = new HashMap<String, String>();
        if (!StringUtils.isEmpty(teacherId)) {
            query.put("groupId", teacherId);
        }
        if (!StringUtils.isEmpty(studentId)) {
            query.put("appCategoryId", studentId);
        }
        engine.enqueue(server.getDefaultExecuters(query), getContext(),
                request, this, listener);
    }

    /**
     * 查询单元类别
     */
    public void getCategoryQueryUnit(String type, String groupId, String tagId, String simpleName, boolean setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1290);
        CategoryData data = new CategoryData();
        // tagId is stored as subjectId and simpleName as type. The 1290 name is u_ + type, g_ +
        // groupId, t_ + simpleName and s_ + tagId.
        data.setUserId(type);
        data.setGroupId(groupId);
        data.setType(simpleName);
        data.setSubjectId(tagId);
        data.setEnabled(setEnabled);
        request.setData(data);
        engine.enqueue(server.getCategoryQueryUnit(groupId, tagId, simpleName), getContext(),
                request, this, listener);
    }

    /**
     * 查询报修类型
     */
    public void getRepairType(String type, String groupId, Response.ResponseListener listener) {
        Object object;
        // 这几种类型直接以类型作为缓存key
        if ("239".equals(type) || "243".equals(type) || "238".equals(type)) {

            // For example, type "239" uses the key object "239" whatever groupId is, so every
            // group shares that cache entry.
            object = type;
        } else {

            // Any other type, for example "5" with groupId "2", gets a key built from both values,
            // which keeps groups apart.
            object = buildCacheKey(groupId, type);
        }
        enqueue2(server.getRepairType(type), 1331,
                object, listener);
    }

    /**
     * 查询评价类别
     */
    public void getEvaluationCategory(String type, String groupId, String projectId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1280);
        CategoryData data = new CategoryData();
        // No setEnabled call here, so the default true applies and a successful non-empty 1280
        // reply is cached as u_ + type, g_ + projectId and t_ + groupId.
        data.setUserId(type);
        data.setType(groupId);
        data.setGroupId(projectId);

        request.setData(data);

        engine.enqueue(server.getEvaluationCategroy(projectId), getContext(),
                request, this, listener);
    }

    /**
     * 查询成绩设置列表
     */
    public void queryExamGradeSetting(String groupId, String mode, String typeId, String ts, boolean paperType, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1307);
        CategoryData data = new CategoryData();
        data.setUserId(groupId);

        data.setGroupId(mode);
        // The string ts is stored as type and typeId as extra, and paperType is the caching flag.
        // mode "2", ts "9" and typeId "4" for groupId "1" give "category_file_u_1g_2t_9mt_4".
        data.setExtra(typeId);
        data.setEnabled(paperType);
        data.setType(ts);
        request.setData(data);

        Map<String, String> query = new HashMap<String, String>();
        // groupId is sent only when mode is not empty.
        if (!StringUtils.isEmpty(mode) && !StringUtils.isEmpty(mode))
            query.put("groupId", mode);
        engine.enqueue(server.queryExamGradeSetting(query), getContext(),
                request, this, listener);
    }

    /**
     * 获取岗位列表
     */
    public void getSchoolPositions(String groupId, String userId, Response.ResponseListener listener) {
        // Uses enqueue2 with id 1325 and no cache key object. Only groupId is sent.
        enqueue2(server.getSchoolPostions(groupId), 1325, null, listener);
    }

    /**
     * 获取交接岗位类型
     */
    public void getHandOverPostType(String groupId, String type, String setEnabled, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1296);
        CategoryData data = new CategoryData();
        // The String named setEnabled is data, not a flag: it is stored as groupId and also sent
        // to the endpoint, while the type argument is stored as userId.
        data.setUserId(type);
        data.setGroupId(setEnabled);
        data.setParentId(groupId);
        request.setData(data);
        engine.enqueue(server.getHandOverPostType(groupId, type, setEnabled), getContext(), request, this, listener);
    }

    /**
     * 获取科目评价列表
     */
    public void getSubjectEvaluationList(String entityId, String subjectId, Response.ResponseListener listener) {
        // Uses enqueue2 with id 1324 and no cache key object.
        enqueue2(server.getSubjectevaluationList(entityId, subjectId), 1324, null, listener);
    }

    /**
     * 获取班级评价勋章
     */
    public void getNewClassEvaluateMedal(String groupId, String mode, String typeId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1317);

        CategoryData data = new CategoryData();
        data.setUserId(groupId);
        data.setType(mode);

        // Caching is always on. mode is stored as type and typeId as groupId, so the 1317 name is
        // u_ + groupId, g_ + typeId and t_ + mode.
        data.setEnabled(true);
        data.setGroupId(typeId);

        request.setData(data);
        engine.enqueue(server.getNewClassEvaluateMedal(typeId), getContext(),
                request, this, listener);

    }

    /**
     * 获取固定资产类别列表
     */
    public void queryAssemanageTypeList(String userId, String groupId, Response.ResponseListener l) {
        // The cache key object joins userId, the request id and groupId, so two groups under one
        // user are kept apart.
        enqueue2(server.queryAssemanageTypeList(groupId), 1334, buildCacheKey(userId, String.valueOf(1334), groupId), l);
    }

    /**
     * 获取岗位类别
     */
    public void getPositionCategory(String groupId, String schoolId, String type, Response.ResponseListener l) {
        // The key object has four parts, including the request id, so a change in schoolId or type
        // leads to a different entry.
        enqueue2(server.getPositionCategory(schoolId, type), 1321, buildCacheKey(groupId, schoolId, type, String.valueOf(1321)), l);
    }

    /**
     * 查询物品借用申请列表
     */
    public void queryBorrowApplyList(String groupId, String assemanageTypeId, Response.ResponseListener l) {
        // Uses enqueue2 with id 1336 and no cache key object. Note the argument order:
        // assemanageTypeId first, then groupId.
        enqueue2(server.queryBorrowApplyList(assemanageTypeId, groupId), 1336, null, l);
    }

    /**
     * 查询科目评价学生列表
     */
    public void getSubjectEvaluationStudentList(String groupId, String signId, String subjectId, Response.ResponseListener listener) {
        Request request = new Request();
        CategoryData data = new CategoryData();
        // signId is stored as userId and subjectId as extra. The 1297 branch caches any successful
        // reply as u_ + signId, g_ + groupId and mt_ + subjectId.
        data.setGroupId(groupId);
        data.setUserId(signId);
        data.setExtra(subjectId);
        request.setData(data);
        request.setRequestId(1297);
        engine.enqueue(server.getSubjectEvaluationStudentList(groupId), getContext(),
                request, this, listener);
    }



    /**
     * 服务器返回后缓存结果
     */
    @Override
    public void onResponse(Response response) {
        // The base handler runs before any caching, for every request id, including ids with no
        // branch below.
        super.onResponse(response);
        Request request = response.getRequestInfo();
        // Each branch casts request.getData() to CategoryData, so a request queued with one of
        // these ids must carry a CategoryData. A different data object would throw
        // ClassCastException here.
        switch (request.getRequestId()) {
            case 1280:
            case 1281:
            case 1282:
            case 1285:
            case 1286:
            case 1287:
            case 1288:
            case 1289:
            case 1290:
            case 1291:
            case 1292:
            case 1293:
            case 1294:
            case 1299: {
                CategoryResp resp = (CategoryResp) response.getData();
                CategoryData requestData = (CategoryData) request.getData();
                // For this group the caching flag is checked before the reply is examined, so
                // disabled requests skip even the null check.
                if (!requestData.isEnabled()) {
                    return;
                }
                // A reply code of 1 is treated as success. Any other code, or a null reply, stores
                // nothing.
                if (resp != null && resp.getCode() == 1) {
                    List<CategoryResp.Category> list = resp.getCategorys();
                    // Falls back to the second list accessor when the first is empty. A reply with
                    // both lists empty is not cached.
                    if (list == null || list.isEmpty()) {
                        list = resp.getCategories();
                        if (list == null || list.isEmpty()) {
                            return;
                        }
                    }
                    final String userId = requestData.getUserId();
                    final String groupId = requestData.getGroupId();
                    final String type = requestData.getType();
                    final String range = requestData.getRange();
                    final String recordId = requestData.getRecordId();
                    final String parentId = requestData.getParentId();
                    final String subjectId = requestData.getSubjectId();
                    final String extra = requestData.getExtra();
                    // All eight fields are passed, so the name carries every segment the
                    // requesting method set. For example, userId "1" and parentId "6" alone give
                    // "category_file_u_1p_6".
                    String cacheFileName = buildFileName(userId, groupId, parentId, type, range, recordId, subjectId, extra);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, resp);
                }
                break;

            }
            case 1295: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    List<CategoryResp.Category> categorys = categoryResp.getCategorys();
                    if (categorys != null && !categorys.isEmpty()) {
                        String userId = categoryData.getUserId();
                        // Only the user segment is used, so every successful non-empty 1295 reply
                        // for a user overwrites the same file. This branch ignores the enabled
                        // flag.
                        String cacheFileName = buildFileName(userId, null, null, null, null, null, null, null);
                        Utility.saveContentToCache(getContext(), userId, cacheFileName, categoryResp);
                    }
                }
                break;
            }
            case 1296: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    List<CategoryResp.CampusInfo> infos = categoryResp.getCampus();
                    // The presence check here is on the campus list, not the category list.
                    if (infos == null || infos.isEmpty()) {
                        return;
                    }
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String parentId = categoryData.getParentId();
                    // The name is u_ + userId, g_ + groupId and p_ + parentId, as filled in by
                    // getHandOverPostType.
                    String cacheFileName = buildFileName(userId, groupId, parentId, null, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, categoryResp);
                }
                break;
            }
            case 1297: {
                SubjectStudentListResp studentResp = (SubjectStudentListResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (studentResp != null && studentResp.getCode() == 1) {
                    // This branch ignores the enabled flag and stores any successful reply, even
                    // an empty list.
                    String groupId = categoryData.getGroupId();
                    String userId = categoryData.getUserId();
                    String extra = categoryData.getExtra();
                    // 缓存保存
                    String cacheFileName = buildFileName(userId, groupId, null, null, null, null, null, extra);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, studentResp);
                }
                break;
            }
            case 1300: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    // recordId gives the v_ segment, so each exam arrangement has its own file.
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String recordId = categoryData.getRecordId();
                    // 缓存保存
                    String cacheFileName = buildFileName(userId, groupId, null, null, null, recordId, null, null);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, categoryResp);
                }
                break;
            }
            case 1301: {
                ExamRoomResp examRoomResp = (ExamRoomResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (examRoomResp != null && examRoomResp.getCode() == 1) {
                    // userId is still the owner passed to saveContentToCache, but it is left out
                    // of the file name.
                    String groupId = categoryData.getGroupId();
                    String recordId = categoryData.getRecordId();
                    String userId = categoryData.getUserId();
                    // 缓存保存
                    String cacheFileName = buildFileName(null, groupId, null, null, null, recordId, null, null);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, examRoomResp);
                }
                break;
            }
            case 1302: {
                TimeData timeData = (TimeData) response.getData();
                if (timeData != null && timeData.getCode() == 1) {
                    CategoryData categoryData = (CategoryData) request.getData();
                    // The flag is checked only after the reply is known to be successful, unlike
                    // the 1280 group.
                    if (!categoryData.isEnabled()) {
                        return;
                    }
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String type = categoryData.getType();
                    // Empty strings are passed here instead of null for unused slots; both are
                    // dropped when StringUtils.isEmpty accepts them.
                    String cacheFileName = buildFileName(userId, groupId, "", type, "", "", "", "");
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, timeData);
                }
                break;
            }
            case 1307: {
                GradeSettingsResp gradeResp = (GradeSettingsResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                // The flag applies to both queryExamGradeSetting and queryExamGradeSettingDetail,
                // which share id 1307.
                if (!categoryData.isEnabled()) {
                    return;
                }
                if (gradeResp != null && gradeResp.getCode() == 1) {
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String type = categoryData.getType();
                    String extra = categoryData.getExtra();
                    String cacheFileName = buildFileName(userId, groupId, null, type, null, null, null, extra);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, gradeResp);
                }
                break;
            }
            case 1309: {
                SearchResultResp searchResp = (SearchResultResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                // Replies from queryAccompanimentMusic are cached as SearchResultResp when caching
                // was requested.
                if (!categoryData.isEnabled()) {
                    return;
                }
                if (searchResp != null && searchResp.getCode() == 1) {
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String type = categoryData.getType();
                    String cacheFileName = buildFileName(userId, groupId, null, type, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, searchResp);
                }
                break;
            }
            case 1310: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    // The approval form list is read as a field, and a null or empty list stores
                    // nothing.
                    List<CategoryResp.Category> approveFroms = categoryResp.approveFroms;
                    if (approveFroms == null || approveFroms.isEmpty()) {
                        return;
                    }
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    // 缓存保存
                    String cacheFileName = buildFileName(userId, groupId, null, null, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, categoryResp);
                }
                break;
            }
            case 1313: {
                ReportResp reportResp = (ReportResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (reportResp != null && reportResp.getCode() == 1) {
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String recordId = categoryData.getRecordId();
                    // recordId gives the v_ segment alongside u_ and g_.
                    String cacheFileName = buildFileName(userId, groupId, null, null, null, recordId, null, null);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, reportResp);
                }
                break;
            }
            case 1314: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    // The category list is cast to Collection for Utility.isEmpty, and an empty
                    // list stores nothing.
                    if (Utility.isEmpty((Collection<?>) categoryResp.getCategorys())) {
                        return;
                    }
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String extra = categoryData.getExtra();
                    // extra is placed in the type slot, so it appears as a t_ segment rather than
                    // mt_.
                    String cacheFileName = buildFileName(userId, groupId, null, extra, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, categoryResp);
                }
                break;
            }
            case 1317: {
                CategoryTreeResp treeResp = (CategoryTreeResp) response.getData();
                if (treeResp != null && treeResp.getCode() == 1) {
                    CategoryData categoryData = (CategoryData) request.getData();
                    // getNewClassEvaluateMedal always sets the flag to true, so this check passes
                    // for its requests.
                    if (!categoryData.isEnabled()) {
                        return;
                    }
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String type = categoryData.getType();
                    String cacheFileName = buildFileName(userId, groupId, "", type, "", "", "", "");
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, treeResp);
                }
                break;
            }
            case 1319: {
                ContractDetail contractDetail = (ContractDetail) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (!categoryData.isEnabled()) {
                    return;
                }
                // The reply is cached only if it is successful and its productManages list is not
                // empty. All eight CategoryData fields go into the name.
                if (contractDetail != null && contractDetail.getCode() == 1
                        && !Utility.isEmpty((Collection<?>) contractDetail.getProductManages())) {
                    final String userId = categoryData.getUserId();
                    final String groupId = categoryData.getGroupId();
                    final String type = categoryData.getType();
                    final String range = categoryData.getRange();
                    final String recordId = categoryData.getRecordId();
                    final String parentId = categoryData.getParentId();
                    final String subjectId = categoryData.getSubjectId();
                    final String extra = categoryData.getExtra();
                    String cacheFileName = buildFileName(userId, groupId, parentId, type, range, recordId, subjectId, extra);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, contractDetail);
                }
                break;
            }
            case 1320: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                CategoryData categoryData = (CategoryData) request.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    // Used by getClassMedals. An empty category list stores nothing, and the
                    // enabled flag is not checked.
                    if (Utility.isEmpty((Collection<?>) categoryResp.getCategorys())) {
                        return;
                    }
                    String userId = categoryData.getUserId();
                    String groupId = categoryData.getGroupId();
                    String extra = categoryData.getExtra();
                    String cacheFileName = buildFileName(userId, groupId, null, null, null, null, null, extra);
                    Utility.saveContentToCache(getContext(), userId, cacheFileName, categoryResp);
                }
                break;
            }
            // Any other id, such as the update calls or the enqueue2 calls, gets only the base
            // handling above.
            default:
                break;
        }
    }

    /**
     * 请求附带的缓存参数
     */
    public class CategoryData {

        /**
         * These fields hold values that the request methods assign freely, often with names that
         * differ from the arguments. Only their slot in buildFileName matters for the cache name.
         */
        private String recordId;

        private String userId;

        private String extra;

        private String type;

        private String subjectId;

        private String range;

        private String groupId;

        private String parentId;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * 是否缓存返回结果
         */
        private boolean enabled = true;


        /**
         * The flag defaults to true, so requests that never call this are cached by any branch
         * that checks it.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(String subjectId) {
            this.subjectId = subjectId;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getExtra() {

            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getRecordId() {
            return recordId;
        }

        public void setRecordId(String recordId) {
            this.recordId = recordId;
        }

        /**
         * Read by the 1280 group and by the 1302, 1307, 1309, 1317 and 1319 branches. The other
         * branches ignore it.
         */
        public boolean isEnabled() {
            return enabled;
        }

    }
}
