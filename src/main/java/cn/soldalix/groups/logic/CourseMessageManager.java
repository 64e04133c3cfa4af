/*
 * Sends course-college requests (question submission, course lists, unit and score lists, media
 * watch records) through the shared engine and stores successful replies locally. Each send
 * attaches a CourseMessageRequest that carries the ids the reply handler needs, and onResponse
 * reads them back by request id rather than from the reply. Course-list replies go to
 * saveCourseMessages, which turns the items into one batch of content-provider inserts, updates
 * and deletes keyed by msgId and userId. Unit, score and subject replies are cached whole, under a
 * key built by joinNonEmpty.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import cn.soldalix.groups.logic.api.CourseCollegeServer;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.DataListData;
import cn.soldalix.groups.logic.transport.data.ExamResultData;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.ResourceData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

/**
 * Passes itself as the manager-level listener to engine.enqueue, next to the caller's listener l,
 * for every call except updateMediaWatcher, so those replies are also handled in onResponse.
 */
public class CourseMessageManager extends BaseManager implements Response.ResponseListener {

    /**
     * Created once in the constructor by createServer; every request method builds its Retrofit
     * Call from it.
     */
    private CourseCollegeServer courseCollegeServer;

    public CourseMessageManager(Context context) {
        super(context);
        courseCollegeServer = createServer(CourseCollegeServer.class);
    }

    /**
     * The reply shares the 3075 branch of onResponse. courseId rides in the request's userId field
     * and becomes the cId for storage, and queryType -1 keeps the page-0 pruning in
     * saveCourseMessages from running.
     */
    public void submitQuestion(QuestionInfo.Questionnaire questionnaire, String courseId, String groupId,
                               Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(3077);
        CourseMessageRequest cr = new CourseMessageRequest();
        cr.setUserId(courseId);
        cr.setOwnerId(groupId);
        cr.setQueryType(-1);
        req.setData(cr);
        QuestionInfo qts = new QuestionInfo();
        qts.setQuestionnaire(questionnaire);
        engine.enqueue(courseCollegeServer.submitQuestion(qts), getContext(), req, this, l);
    }

    /**
     * courseId is used twice: as the server's subjectId filter and in the request's userId field,
     * which onResponse passes to saveCourseMessages as the cId. page is stored as queryType, so a
     * reply to page 0 also deletes this user's stored messages under that cId that the reply no
     * longer lists. Later pages only insert, update or delete listed items.
     */
    public void getCollegeCourseList(String groupId, String courseId, int page, String type,
                                     Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(3075);
        CourseMessageRequest cr = new CourseMessageRequest();
        cr.setUserId(courseId);
        cr.setOwnerId(groupId);
        cr.setQueryType(page);

        // q is what the server receives, while cr stays with the Request for onResponse to read.
        ResourceData.ResourceQuery q = new ResourceData.ResourceQuery();
        q.setSubjectId(courseId);
        q.setPage(page);
        q.setExtensionType(type);
        req.setData(cr);
        engine.enqueue(courseCollegeServer.getCollegeCourseList(q), getContext(), req, this, l);
    }

    /**
     * onResponse caches the reply only when refresh is true; with refresh false it returns without
     * storing anything. The cache key is built from groupId, courseId and subjectId, in that
     * order.
     */
    public void getCourseCollegeUnitList(String groupId, String courseId, String subjectId,
                                         long timestamp, boolean refresh,
                                         Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(3073);
        CourseMessageRequest cr = new CourseMessageRequest();
        cr.setOwnerId(groupId);
        cr.setClassId(courseId);
        cr.setGroupId(subjectId);
        cr.setNeedRefresh(refresh);
        req.setData(cr);
        engine.enqueue(courseCollegeServer.getCourseCollegeUnitList(courseId, timestamp), getContext(), req, this, l);
    }

    /**
     * Sends one watch record for the media item, with groupId doubling as the record's user id.
     * Long.parseLong throws NumberFormatException for null or non-numeric groupId or mediaId,
     * before anything is enqueued. null is given where the other calls give this, so no
     * manager-level listener is set for request 3076.
     */
    public void updateMediaWatcher(String groupId, String cId, String mediaId, String type, long playTime,
                                   Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(3076);
        CourseMessageRequest cr = new CourseMessageRequest();
        cr.setOwnerId(groupId);
        req.setData(cr);

        ArrayList<CourseSubscribeResp.WatchRecord> records =
                new ArrayList<CourseSubscribeResp.WatchRecord>();
        CourseSubscribeResp.WatchRecord record = new CourseSubscribeResp.WatchRecord();
        record.setUserId(Long.parseLong(groupId));
        record.setMediaId(Long.valueOf(Long.parseLong(mediaId)));
        record.setType(type);
        record.setWatchTime(playTime);
        records.add(record);
        engine.enqueue(courseCollegeServer.updateMediaWatcher(records), getContext(), req, null, l);
    }

    /**
     * Only an exact text match of urlFormat with the merged-score path selects
     * getMergeCourseCollegeScoreList; any other value, null included, selects the plain score
     * list. In both cases onResponse caches the reply only when refresh is true.
     */
    public void getCourseCollegeScoreList(String groupId, String classId, String urlFormat, String subjectId,
                                          long timestamp, boolean refresh,
                                          Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(3074);
        CourseMessageRequest cr = new CourseMessageRequest();
        cr.setOwnerId(groupId);
        cr.setClassId(classId);
        cr.setGroupId(subjectId);
        cr.setNeedRefresh(refresh);
        req.setData(cr);
        Call<DataListData> call;
        if ("/rest/subjectmerge/query/user/score/%1$s.json?ts=%2$d".equals(urlFormat)) {
            call = courseCollegeServer.getMergeCourseCollegeScoreList(classId, timestamp);
        } else {
            call = courseCollegeServer.getCourseCollegeScoreList(classId, timestamp);
        }
        engine.enqueue(call, getContext(), req, this, l);
    }

    /**
     * Dispatches on the request id the sender set and recovers ids from the attached
     * CourseMessageRequest, whose fields mean different things per request. In 3075 and 3077,
     * userId holds the course id used as cId and queryType holds the page. In 3072 to 3074,
     * ownerId, classId and groupId form the cache key. A reply counts only when its code is 1.
     */
    @Override
    public void onResponse(final Response response) {
        Request request = response.getRequestInfo();
        CourseMessageRequest cr = (CourseMessageRequest) request.getData();
        String groupId = cr.getOwnerId();
        String courseId = cr.getClassId();
        final String subjectId = cr.getGroupId();
        switch (request.getRequestId()) {
            case 3077:
            case 3075: {
                ResourceData rd = (ResourceData) response.getData();
                // A null reply or any code other than 1 leaves storage untouched; an empty
                // resource list is turned away inside saveCourseMessages.
                if (rd != null && rd.getCode() == 1) {
                    String typeId = cr.getUserId();
                    int queryType = cr.getQueryType();
                    List<ExamResultData> resources = rd.getResources();
                    saveCourseMessages(getContext(), groupId, typeId, queryType, resources);
                }
                break;
            }

            case 3073: {
                // With needRefresh false nothing is cached, as the sender asked.
                if (!cr.isNeedRefresh()) {
                    return;
                }
                // Example: groupId "100", courseId "200" and an empty subjectId give the key
                // "100_200". The reply is stored under that key in groupId's cache.
                final String postKey = joinNonEmpty(groupId, courseId, subjectId);
                CategoryResp response1 = (CategoryResp) response.getData();
                // saveContentToCache is called only for a successful reply with at least one
                // category, so an empty reply leaves any earlier cached entry in place.
                if (response1 == null || response1.getCode() != 1) return;
                List units = response1.getCategorys();
                if (units == null || units.isEmpty()) return;
                Utility.saveContentToCache(getContext(), groupId, postKey, response1);
                break;
            }
            case 3074: {
                if (!cr.isNeedRefresh()) {
                    return;
                }
                final String postKey = joinNonEmpty(groupId, courseId, subjectId);
                DataListData response1 = (DataListData) response.getData();
                // Same rule as 3073, checked on the score items.
                if (response1 == null || response1.getCode() != 1) return;
                List<DataListData.DataItem> units = response1.getDatas();
                if (units == null || units.isEmpty()) return;
                Utility.saveContentToCache(getContext(), groupId, postKey, response1);
                break;
            }

            case 3072: {
                if (!cr.isNeedRefresh()) {
                    return;
                }
                final String postKey = joinNonEmpty(groupId, courseId, subjectId);
                ResourceData response1 = (ResourceData) response.getData();
                // Same rule again, checked on the subject list.
                if (response1 == null || response1.getCode() != 1) return;
                List<Object> units = response1.getSubjects();
                if (units == null || units.isEmpty()) return;
                Utility.saveContentToCache(getContext(), groupId, postKey, response1);
                break;
            }

        }
    }

    /**
     * Joins prefix and suffix with nothing between them; used by buildCourseMessageKey.
     */
    private static final String COURSE_MESSAGE_TABLE_FORMAT = "%1$s%2$s";

    private static final String COURSE_MESSAGE_TABLE_PREFIX = "CCourseMessage";

    /**
     * Appends each non-empty part followed by '_' in argument order, then drops the final '_'.
     * Example: ("12", "", "7") appends "12_" and "7_" and returns "12_7". Three empty parts return
     * "".
     */
    public static String joinNonEmpty(String id, String type, String subType) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(id)) {
            sb.append(id);
            sb.append('_');
        }
        if (!StringUtils.isEmpty(type)) {
            sb.append(type);
            sb.append('_');
        }
        if (!StringUtils.isEmpty(subType)) {
            sb.append(subType);
            sb.append('_');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Appends the conversation id as one path segment to the course-message base URI, giving one
     * URI per cId.
     */
    public static Uri buildMessageUri(String conversationId) {
        return Uri.withAppendedPath(ClassTreeContract.CcmUris.ccmCnoUri, conversationId);
    }


    /**
     * Returns null for null or blank input. Otherwise it returns the prefix plus the last two
     * characters of the trimmed id, or plus the single character when only one is left. Example: "
     * 12345 " trims to "12345" and gives "CCourseMessage45"; "7" gives "CCourseMessage7".
     */
    public static String buildCourseMessageKey(String userId) {
        if (userId == null) {
            return null;
        }
        String parameter = userId.trim();
        if (parameter.length() < 1) {
            return null;
        }
        if (parameter.length() < 2) {
            return String.format(COURSE_MESSAGE_TABLE_FORMAT, COURSE_MESSAGE_TABLE_PREFIX, parameter);
        }
        int length = parameter.length();
        return String.format(COURSE_MESSAGE_TABLE_FORMAT, COURSE_MESSAGE_TABLE_PREFIX, parameter.substring(length - 2));
    }

    /**
     * 课程学院数据解析
     *
     * @param context
     * @param userId  用户id
     * @param type    对应表中的cId
     * @param page    为0时删除本地不在列表中的消息
     * @param list    课程学院数据
     */
    private boolean saveCourseMessages(Context context, String userId, String type, int page, List<ExamResultData> list) {
        // All writes go into one operations list applied by a single applyBatch call. The method
        // returns true only when that call returns one successful result per operation.
        boolean result = false;
        // An empty or null list logs a warning and returns false without touching storage.
        if (list == null || list.isEmpty()) {
            FileLogger.warn("CourseCollegeManager", "message is null");
            return false;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = buildMessageUri(type);

        SystemClock.uptimeMillis();

        // First pass: collect each distinct msgId of items not marked "d", in first-seen order.
        // These ids drive both the existing-row lookup and the page-0 prune. Items with a null
        // msgId are skipped here and in the second pass.
        ArrayList<String> msgIds = new ArrayList<String>();
        Long msgId;
        String msgIdStr;
        for (ExamResultData item : list) {
            msgId = item.getMsgId();
            if (msgId == null || "d".equals(item.getStatus())) {
                continue;
            }
            msgIdStr = String.valueOf(msgId);
            if (!msgIds.contains(msgIdStr)) {
                msgIds.add(msgIdStr);
            }
        }
        ArrayList<String> oldMsgIds = null;
        // Asks the provider which of these ids already have a row for this user, so each such item
        // becomes an update instead of a second insert. When no id was collected, oldMsgIds stays
        // null and the lookup is skipped.
        if (!msgIds.isEmpty()) {
            oldMsgIds = ContentQueries.MessageRecord.queryMsgIds(getContext(), buildMessageUri(type),
                    msgIds.toArray(new String[msgIds.size()]), userId);
        }

        String whereClause;
        String[] whereParams;
        ContentValues values = null;
        for (ExamResultData item : list) {
            if (item == null || (msgId = item.getMsgId()) == null) {
                continue;
            }
            msgIdStr = String.valueOf(msgId);

            // Rows are matched by msgId together with userId, so a delete or update here leaves
            // the same message stored for another user unchanged.
            whereClause = "msgId=? AND userId=?";
            whereParams = new String[]{msgIdStr, userId};

            // A "d" item becomes a delete of its stored row, whether or not a row exists, and adds
            // no values or attachments.
            if ("d".equals(item.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection(whereClause, whereParams).build());
                continue;
            }

            // One ContentValues is reused for every item and cleared first, so no column from the
            // previous item carries over.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            // The record starts with userId. fillMessageValues fills the rest from the item, then
            // fillValues copies the record into values.
            ContentQueries.ExtendedMessageRecord v = new ContentQueries.ExtendedMessageRecord();
            v.setUserId(userId);

            fillMessageValues(context, item, v);
            v.fillValues(values);

            // Update when the lookup found this msgId for the user, insert otherwise.
            boolean update = oldMsgIds != null && oldMsgIds.contains(msgIdStr);
            ContentProviderOperation.Builder builder;
            if (update) {
                builder = ContentProviderOperation.newUpdate(uri).
                        withSelection(whereClause, whereParams);
            } else {
                builder = ContentProviderOperation.newInsert(uri);
            }

            operations.add(builder.withValues(values).build());

            // Attachment operations are appended to the same list, so they reach the provider in
            // the same applyBatch call as the message rows.
            List<Media> media = item.getMedias();
            if (media != null && !media.isEmpty()) {
                CourseManager.saveAttachments(context, ClassTreeContract.AttaUris.ccattaUri, operations,
                        media, item, null, userId, values);
            }
        }
        // 仅第一页时删除本地不在列表中的消息
        if (page == 0 && !msgIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("userId=? AND cId=?");
            sb.append(" AND msgId NOT IN");
            ContentQueries.appendPlaceholders(msgIds.size(), sb);

            List<String> whereArgs = new ArrayList<String>();
            whereArgs.add(userId);
            whereArgs.add(type);
            whereArgs.addAll(msgIds);
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection(sb.toString(), whereArgs.toArray(new String[whereArgs.size()])).build());
        }
        try {
            SystemClock.uptimeMillis();
            // Any of these gives false and a warning: a null result array, a result count
            // different from operations.size(), or a batch that MGProvider.isBatchSuccessful
            // rejects.
            ContentProviderResult[] results = getContext().getContentResolver().applyBatch("cn.soldalix.classtree",
                    operations);
            if (results != null && results.length == operations.size() && MGProvider.isBatchSuccessful(results)) {
                result = true;
            } else {
                result = false;
                FileLogger.warn("CourseCollegeManager", "saveCourseMessages failed.");
            }
        } catch (Exception e) {
            result = false;
            FileLogger.errorWithThrowable("CourseCollegeManager", "saveCourseMessages error", e);
        } finally {
            // Both lists are cleared whether the batch succeeded, failed or threw.
            operations.clear();
            if (oldMsgIds != null) {
                oldMsgIds.clear();
            }
        }
        return result;
    }

    /**
     * 课堂消息解析属性值得填充
     *
     * @param context
     * @param t       消息数据
     * @param values  填入值
     */
    private void fillMessageValues(Context context, ExamResultData t,
                                   ContentQueries.ExtendedMessageRecord values) {
        // Ids and text are set only when present. Counts fall back to -1 and times to -888 when
        // missing, so stored rows hold those numbers instead of nothing.
        if (t.getMsgId() != null) {
            values.setMsgId(String.valueOf(t.getMsgId()));
        }
        if (t.getParentId() != null) {
            values.setParentId(String.valueOf(t.getParentId()));
        }
        if (t.getTitle() != null) {
            values.setTitle(t.getTitle());
        }
        // Integer.parseInt throws NumberFormatException for non-numeric categoryType. This runs
        // before saveCourseMessages enters its try block, so the exception is not caught there.
        if (!StringUtils.isEmpty(t.getCategoryType())) {
            values.setCategoryType(Integer.parseInt(t.getCategoryType()));
        }
        values.setContent(t.getContent());
        if (t.getStatus() != null) {
            values.setStatus(t.getStatus());
        }
        String temp = t.getCreateTime();
        Date date;
        // A time is stored as epoch milliseconds only when it is present and parseGmtTime returns
        // a date; otherwise it is stored as -888.
        if (temp != null && (date = TimeFormatUtil.parseGmtTime(context, temp)) != null) {
            values.setCreateTime(date.getTime());
        } else {
            values.setCreateTime(-888L);
        }
        String temp2 = t.getModifyTime();
        Date date2;
        if (temp2 != null && (date2 = TimeFormatUtil.parseGmtTime(context, temp2)) != null) {
            values.setModifyTime(date2.getTime());
        } else {
            values.setModifyTime(-888L);
        }
        values.setIa(t.getIsAnswer());
        if (t.getViewCount() != null) {
            values.setViewCount(t.getViewCount());
        } else {
            values.setViewCount(-1);
        }

        if (t.getCommentCount() != null) {
            values.setCommentCount(t.getCommentCount());
        } else {
            values.setCommentCount(-1);
        }

        if (t.getPraiseCount() != null) {
            values.setPraiseCount(t.getPraiseCount());
        } else {
            values.setPraiseCount(-1);
        }

        if (t.getShareCount() != null) {
            values.setShareCount(t.getShareCount());
        } else {
            values.setShareCount(-1);
        }

        // TScore and Ia are set again by the last two blocks, so a null total score or answer flag
        // ends as -1.
        values.setTScore(t.getTotalScore());
        if (t.getSubjectId() != null) {
            values.setSubjectId(String.valueOf(t.getSubjectId()));
        }
        if (t.getUnitId() != null) {
            values.setUnitId(String.valueOf(t.getUnitId()));
        }

        if (t.getTeacherId() != null) {
            values.setTeacherId(String.valueOf(t.getTeacherId()));
        }

        if (t.getCourseId() != null) {
            values.setCourseId(String.valueOf(t.getCourseId()));
        }

        if (t.getDuration() != null) {
            values.setDuration(t.getDuration());
        } else {
            values.setDuration(-1);
        }

        if (t.getQuestionCount() != null) {
            values.setQuestionCount(t.getQuestionCount());
        } else {
            values.setQuestionCount(-1);
        }
        if (t.getPassScore() != null) {
            values.setPassScore(t.getPassScore());
        } else {
            values.setPassScore(-1);
        }

        if (t.getMediaCount() != null) {
            values.setMediaCount(t.getMediaCount());
        } else {
            values.setMediaCount(-1);
        }
        if (!StringUtils.isEmpty(t.getCategoryType())) {
            values.setCategoryType(Integer.parseInt(t.getCategoryType()));
        } else if (values.getCategoryType() == -1) {
            values.setCategoryType(-1);
        }

        if (t.getTotalScore() != null) {
            values.setTScore(t.getTotalScore());
        } else {
            values.setTScore(-1);
        }

        if (t.getIsAnswer() != null) {
            values.setIa(t.getIsAnswer());
        } else {
            values.setIa(-1);
        }
    }

    /**
     * Carrier attached to each Request so that onResponse can read back the ids. Which field holds
     * which id depends on the request id, as described at onResponse. As a non-static inner class,
     * each instance keeps a reference to its manager.
     */
    public class CourseMessageRequest {
        private String userId;
        private String ownerId;
        private String classId;
        private String groupId;
        private int queryType;
        private boolean needRefresh;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setNeedRefresh(boolean needRefresh) {
            this.needRefresh = needRefresh;
        }

        public void setQueryType(int queryType) {
            this.queryType = queryType;
        }

        public String getClassId() {
            return classId;
        }

        public void setClassId(String classId) {
            this.classId = classId;
        }

        public int getQueryType() {
            return queryType;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public boolean isNeedRefresh() {
            return needRefresh;
        }
    }
}
