/*
 * Builds and sends praxis, mistake-answer, home-visit and questionnaire requests through a
 * Retrofit service, and post-processes selected replies. Each request method tags a Request with a
 * numeric id, optionally attaches a PraxisRequestData or another value, and enqueues the call with
 * both this object and the caller's listener. onResponse later switches on that id. For a reply
 * with code 1 it may send a local broadcast, save returned messages, update read records, write a
 * cache file under a key from buildFileKey, or store returned questions through savePraxisList,
 * which applies them as one batch of content-provider deletes, updates and inserts. The fields a
 * request method writes into PraxisRequestData must match the fields its onResponse branch reads
 * back.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.api.PraxisServer;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.FillPraxisAnswerResp;
import cn.soldalix.groups.logic.transport.data.GroupMemberData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PraxisResp2;
import cn.soldalix.groups.logic.transport.data.PraxisSubmitBody;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.UserListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Passes itself to engine.enqueue together with the caller's listener, so onResponse can act on
 * replies to the requests sent from here, whichever screen asked for them.
 */
public class PraxisRequestService extends BaseLogic implements Response.ResponseListener {

    /**
     * Retrofit interface created once in the constructor; every request method below takes its
     * Call from it.
     */
    private PraxisServer praxisServer;

    public PraxisRequestService(Context context) {
        super(context);
        // Must be set before any request method runs, since each of them dereferences
        // praxisServer.
        praxisServer = createServer(PraxisServer.class);
    }

    /**
     * 保存列表
     * @param context      上下文
     * @param list        list
     */
    public static void savePraxisList(Context context, List<Question> list, String userId, String courseId, String sourceName) {
        // Null or empty input returns before any database query, so no batch is applied at all.
        if (list == null || list.isEmpty()) {
            return;
        }
        // Collects distinct, non-empty question ids for one existence lookup. The deduplication
        // applies only to this lookup: the second loop still emits one operation per list entry,
        // so a repeated question yields repeated operations.
        List<String> ids = new ArrayList<String>();
        for (Question q : list) {
            String qId = String.valueOf(q.getId());
            if (StringUtil.isEmpty(qId) || ids.contains(qId)) {
                continue;
            }
            ids.add(qId);
        }

        // exist stays null when no id survived the filter, and then every question not marked for
        // deletion is inserted rather than updated.
        List<String> exist = null;
        if (!ids.isEmpty()) {
            // The ids in the returned list are the ones the loop below updates instead of
            // inserting, matched per user.
            exist = ContentQueries.QuestionRecord.listQuestions(context,
                    ids.toArray(new String[ids.size()]), userId);
        }

        SystemClock.uptimeMillis();
        // One ContentValues and one QuestionRecord are reused for every question. userId, courseId
        // and sourceName are set on the record once here, and fillPraxisRecord overwrites only the
        // per-question fields on each pass.
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentQueries.QuestionRecord record = new ContentQueries.QuestionRecord();
        record.setUserId(userId);
        record.setCId(courseId);
        record.setCName(sourceName);
        for (Question q : list) {
            ContentProviderOperation.Builder builder;
            String qId = String.valueOf(q.getId());
            // Status "d" becomes a delete of this user's row for that id, issued whether or not
            // the row exists; no record values are filled for it.
            if ("d".equals(q.getStatus())) {
                builder = ContentProviderOperation.newDelete(ClassTreeContract.PraUris.contentUri)
                        .withSelection("userId=? AND qId=?",
                                new String[]{userId, qId});
            } else {
                fillPraxisRecord(record, q);

                // values is emptied before refilling, so nothing written for the previous question
                // can remain in it.
                values.clear();
                // Example: with exist = ["12"], question 12 becomes an update selected by userId
                // and qId, while question 13 becomes an insert with the full record values.
                if (exist != null && exist.contains(qId)) {
                    record.fillValues(values);
                    builder = ContentProviderOperation.newUpdate(ClassTreeContract.PraUris.contentUri)
                            .withValues(values)
                            .withSelection("userId=? AND qId=?",
                                    new String[]{userId, qId});
                } else {
                    record.fillValues(values);
                    builder = ContentProviderOperation.newInsert(ClassTreeContract.PraUris.contentUri)
                            .withValues(values);
                }
            }
            operations.add(builder.build());
        }

        if (operations.isEmpty()) {
            return;
        }

        try {
            SystemClock.uptimeMillis();
            // Every operation goes to the provider in a single applyBatch call.
            ContentProviderResult[] result = context.getContentResolver().
                    applyBatch("cn.soldalix.classtree", operations);
            // A null result, a result count different from the operation count, or a failure
            // reported by MGProvider.isBatchSuccessful is only logged as a warning; the method
            // returns void, so callers get no signal either way.
            if (result == null || result.length != operations.size() || !MGProvider.isBatchSuccessful(result)) {
                FileLogger.warn("PraxisManager", "savePraxisList failed.");
            }
        } catch (Exception e) {
            // Exceptions from the batch are logged and swallowed, so a caller such as onResponse
            // carries on normally.
            FileLogger.errorWithThrowable("PraxisManager", "savePraxisList error.", e);
        } finally {
            operations.clear();
        }
    }

    /**
     * Copies the per-question fields of q into record, including its JSON form as the content. The
     * user id, course id and source name are left as the caller set them, which lets
     * savePraxisList reuse one record for a whole list.
     */
    public static void fillPraxisRecord(ContentQueries.QuestionRecord record, Question q) {
        record.setStatus(q.getStatus());
        record.setFromU(q.getFromUserId());
        record.setType(q.getType());
        record.setDiff(q.getDifficulty());
        record.setContent(q.toJson());
        record.setQId(String.valueOf(q.getId()));
    }

    /**
     * Concatenates the prefix "praxis_file" with a tag and value for each argument that
     * StringUtil.isEmpty does not reject, in parameter order and with no separator between parts.
     * Example: userId "7", type "1", studentId "30" and the rest empty give
     * "praxis_fileu_7t_1m_30". The onResponse branches put request values into particular slots,
     * so any code reading these cache files must use the same slots to rebuild the same key.
     */
    public static String buildFileKey(String userId, String type, String groupId, String studentId, String praxisType,
                               String courseId, String stageId, String scienceId, String praxisId,String statisticsType, String mistakeType) {
        StringBuilder builder = new StringBuilder();
        builder.append("praxis_file");
        if(!StringUtil.isEmpty(userId)){
            builder.append("u_");
            builder.append(userId);
        }
        if(!StringUtil.isEmpty(type)){
            builder.append("t_");
            builder.append(type);
        }
        if (!StringUtil.isEmpty(groupId)) {
            builder.append("g_");
            builder.append(groupId);
        }
        if(!StringUtil.isEmpty(studentId)){
            builder.append("m_");
            builder.append(studentId);
        }
        if(!StringUtil.isEmpty(praxisType)){
            builder.append("q_");
            builder.append(praxisType);
        }
        if(!StringUtil.isEmpty(courseId)){
            builder.append("c_");
            builder.append(courseId);
        }
        if(!StringUtil.isEmpty(stageId)){
            builder.append("s_");
            builder.append(stageId);
        }
        if(!StringUtil.isEmpty(scienceId)){
            builder.append("v_");
            builder.append(scienceId);
        }
        if(!StringUtil.isEmpty(praxisId)){
            builder.append("p_");
            builder.append(praxisId);
        }
        if(!StringUtil.isEmpty(statisticsType)){
            builder.append("o_");
            builder.append(statisticsType);
        }
        if(!StringUtil.isEmpty(mistakeType)){
            builder.append("mt_");
            builder.append(mistakeType);
        }
        return builder.toString();
    }

    /**
     * Sends categoryId and currentPage only when present, and returns the enqueued Call to the
     * caller. It shares request id 4372 with getMistakeAnswerQuiz, so the id alone does not tell
     * the two replies apart.
     */
    public Call<PraxisListResp> getMistakeAnswerList(Integer currentPage, String categoryId, Response.ResponseListener requestListener) {
        Request request = new Request();
        request.setRequestId(4372);
        Map<String,String> queryMap = new HashMap<>();
        if(!StringUtil.isEmpty(categoryId)){
            queryMap.put("categoryId", categoryId);
        }
        if (currentPage != null) {
            queryMap.put("currentPage", String.valueOf(currentPage));
        }
        Call<PraxisListResp> call = praxisServer.getMistakeAnswerList(queryMap);
        engine.enqueue(call, getContext(),request, this, requestListener);
        return call;
    }

    public void getMistakeAnswerGroups(Response.ResponseListener requestListener) {
        Request request = new Request();
        request.setRequestId(4380);
        engine.enqueue(praxisServer.getMistakeAnswerGroups(), getContext(),request, this, requestListener);
    }

    /**
     * rangeType is both sent to the server with queryType and kept as the Request data.
     */
    public void getUserMistakeAnswer(int rangeType, String queryType, Response.ResponseListener requestListener) {
        Request request = new Request();
        request.setRequestId(4382);
        request.setData(rangeType);
        engine.enqueue(praxisServer.getUserMistakeAnswer(rangeType,queryType), getContext(),request, this, requestListener);
    }

    /**
     * QueryType is kept as the Request data and sent with groupId.
     */
    public void getMistakeAnswerByGroup(int QueryType, String groupId, Response.ResponseListener requestListener) {
        Request request = new Request();
        request.setRequestId(4381);
        request.setData(QueryType);
        engine.enqueue(praxisServer.getMistakeAnswerByGroup(QueryType,groupId), getContext(),request, this, requestListener);
    }

    /**
     * Builds a Message replying to m. requestId becomes the numeric target id and m's message id
     * becomes the parent id. Both are parsed with Long.valueOf, so a non-numeric value throws
     * NumberFormatException before anything is sent. m itself is kept as the Request data because
     * the 4383 branch of onResponse reads its read count, remark, ids and group number after
     * success.
     */
    public void submitHomeWork(Context context, String requestId, MessageDetail m, PushContent pushContent, final Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(4383);
        request.setData(m);
        Message data = new Message();
        if(!StringUtil.isEmpty(requestId)){
            data.setTargetId(Long.valueOf(requestId));
        }

        if (!StringUtil.isEmpty(m.getMsgId())) {
            data.setParentId(Long.valueOf(m.getMsgId()));
        }
        Utility.fillSenderInfo(data);
        Utility.fillUserInfo(context, data, m.getGroupNumber(), m.getFromUserId());
        data.setGroupNumber(m.getGroupNumber());
        data.setLocalId(MessageManager.randomId());
        data.setVersion("1");
        data.setType(m.getMsgType());
        // The child user id, when present, goes both on the message and into the push payload,
        // replacing the user id pushContent held. Without one, pushContent keeps its own user id.
        // It is parsed with Long.valueOf like the other ids.
        Long childUserId = null;
        if (!StringUtil.isEmpty(m.getChildUserId())) {
            childUserId = Long.valueOf(m.getChildUserId());
        }
        data.setChildUserId(childUserId);

        if (pushContent != null) {
            if (childUserId != null) {
                pushContent.setUserId(childUserId);
            }
            // toJson runs after the user id is set, so the serialized push data carries it.
            data.setPushData(pushContent.toJson());
        }

        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage(data);
        engine.enqueue(praxisServer.submitHomeWorkPraxis(wrapper), getContext(), request, this, responseListener);
    }

    /**
     * courseStatus becomes the numeric target id, targetId the message type and praxisId the group
     * number. When pushContent is given, userId must be numeric if non-empty. valid is stored as is
     * and decides whether the 4353 branch saves the returned messages.
     */
    public void submitPraxis(Context context, String userId, String courseStatus, String targetId, String praxisId, boolean valid, PushContent pushContent, final Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(4353);
        // Only userId, praxisId and valid go into the request data; the 4353 branch reads them
        // back to save the returned messages under this user and group.
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setPraxisId(praxisId);
        prd.setValid(valid);
        request.setData(prd);
        Message data = new Message();
        if(!StringUtil.isEmpty(courseStatus)){
            data.setTargetId(Long.valueOf(courseStatus));
        }
        Utility.fillSenderInfo(data);
        Utility.fillUserInfo(context, data, praxisId, userId);
        data.setGroupNumber(praxisId);
        data.setLocalId(MessageManager.randomId());
        data.setVersion("1");
        // Unlike submitHomeWork, this message carries the action "submit" and has no parent id.
        data.setAction("submit");
        data.setType(targetId);

        if (pushContent != null) {
            if(!StringUtil.isEmpty(userId)){
                pushContent.setUserId(Long.valueOf(userId));
            }
            data.setPushData(pushContent.toJson());
        }

        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage(data);
        engine.enqueue(praxisServer.submitPraxis(wrapper), getContext(), request, this, responseListener);
    }

    /**
     * Wraps the single answer in a one-element AnswerBundle list before sending.
     */
    public void submitCheckQuestions(Question.AnswerRecord questionAnswer, final Response.ResponseListener responseListener) {
        Question.AnswerBundle answerRecords = new Question.AnswerBundle();
        answerRecords.answers = new ArrayList<>();
        answerRecords.answers.add(questionAnswer);
        Request request = new Request();
        request.setRequestId(4375);
        engine.enqueue(praxisServer.sumitCheckQuestions(answerRecords), getContext(), request, this, responseListener);
    }

    public void submitMistakeAnswer(PraxisSubmitBody body, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(4374);
        engine.enqueue(praxisServer.submitMistakeAnswer(body), getContext(), request, this, responseListener);

    }

    public void getMistakeAnswerCategory(final Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(4373);
        engine.enqueue(praxisServer.getMistakeAnswerCategory(), getContext(), request, this, responseListener);
    }

    public void getSubmitImage(String userId, PraxisSubmitBody body, final Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(4368);
        request.setData(userId);
        engine.enqueue(praxisServer.getSumbitImage(body), getContext(), request, this, responseListener);
    }

    /**
     * On a reply with code 1, the 4357 branch of onResponse sends the PRAXIS_CORRECT local
     * broadcast.
     */
    public void submitCorrect(String userId, PraxisSubmitBody body,boolean isCorrect, final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4357);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setCorrect(isCorrect);
        request.setData(prd);
        engine.enqueue(praxisServer.submitCorrect(body), getContext(), request, this, responseListener);
    }

    /**
     * Uses request id 4372, the same as getMistakeAnswerList.
     */
    public void getMistakeAnswerQuiz(String categoryId,Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4372);
        engine.enqueue(praxisServer.getMistakeAnswerQuiz(categoryId), getContext(), request, this, responseListener);
    }

    public void getHomeVisitsQuestion(String groupId, String parentId, Response.ResponseListener requestListener){
        final Request request = new Request();
        request.setRequestId(4376);
        engine.enqueue(praxisServer.getHomeVisitsQuestion(groupId), getContext(), request, this, requestListener);
    }

    /**
     * 获取家访详情
     * */
    public void getHomeVisitAnswerInfo(String parentId, String groupId, String msgId, Response.ResponseListener requestListener){
        final Request request = new Request();
        request.setRequestId(4377);
        // The cache key is built from parentId, msgId and groupId in that order, which differs
        // from the parameter order. Only groupId is sent to the server.
        request.setData(BaseLogic.buildCacheKey(parentId, msgId, groupId));
        engine.enqueue(praxisServer.getHomeVisitAnswerInfo(groupId), getContext(), request, this, requestListener);
    }

    /**
     * Only studentId, praxisId and type reach the server; userId is kept as the Request data.
     */
    public void getPraxisCorrectList(String userId, String studentId,String praxisId,String type,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4356);
        request.setData(userId);
        engine.enqueue(praxisServer.getPraxisCorrectList(studentId,praxisId,type), getContext(), request, this, responseListener);
    }

    /**
     * type is both a path value for the server and, stored as groupId, the course id that the 4360
     * branch passes to savePraxisList. range is never set here, so questions saved from this reply
     * get a null source name. key and categoryId are sent as "type" and "id" only when non-empty.
     */
    public void getStudentAnswerPraxisList(String userId, String targetId,String type,String key,String categoryId,Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4360);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setGroupId(type);
        prd.setUserId(userId);
        request.setData(prd);
        Map<String,String> queryMap = new HashMap<>();
        if(!StringUtil.isEmpty(key)){
            queryMap.put("type", key);
        }
        if(!StringUtil.isEmpty(categoryId)){
            queryMap.put("id", categoryId);
        }
        engine.enqueue(praxisServer.getStudentAnswerPraxisList(targetId,type,queryMap), getContext(), request, this, responseListener);
    }

    /**
     * Request-data slots are reused under other names: groupId goes into studentId, praxisId into
     * praxisType, queryType into groupId and correct into valid. The 4364 branch reads them back,
     * so with userId "7", groupId "5", praxisId "9" and queryType "2" the cache key is
     * "praxis_fileu_7t_2p_5o_9".
     */
    public void getFillPraxisAnswerDetail(String userId, String groupId,String praxisId,String queryType,boolean correct,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4364);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setStudentId(groupId);
        prd.setPraxisType(praxisId);
        prd.setGroupId(queryType);
        prd.setValid(correct);
        request.setData(prd);
        engine.enqueue(praxisServer.getFillPraxisAnswerDetail(groupId,praxisId,queryType), getContext(), request, this, responseListener);
    }

    /**
     * scienceId is stored as praxisType and queryType as type. The 4369 branch turns them into a
     * key, so userId "7", scienceId "4" and queryType "1" give "praxis_fileu_7t_1q_4".
     */
    public void getPraxisAnswerMembers(String userId, String scienceId,String queryType,boolean valid,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4369);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setType(queryType);
        prd.setPraxisType(scienceId);
        prd.setValid(valid);
        request.setData(prd);
        engine.enqueue(praxisServer.getPraxisAnswerMembers(scienceId,queryType), getContext(), request, this, responseListener);
    }

    /**
     * Only phaseId is sent; it is also stored as studentId, with queryType as type.
     */
    public void getPraxisDetailList(String userId, String phaseId,String queryType, boolean valid,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4371);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setStudentId(phaseId);
        prd.setType(queryType);
        prd.setValid(valid);
        request.setData(prd);
        engine.enqueue(praxisServer.getPraxisDetailList(phaseId), getContext(), request, this, responseListener);
    }

    /**
     * scienceId is stored as studentId, praxisId as praxisType and queryType as type. The 4363
     * branch places them in the p_ and o_ slots: userId "7", scienceId "4", praxisId "9" and
     * queryType "1" give "praxis_fileu_7t_1p_4o_9". That branch does not read the valid flag set
     * here.
     */
    public void getPraxisAnswerDetail(String userId, String scienceId,String praxisId, String queryType,boolean valid,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4363);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setStudentId(scienceId);
        prd.setPraxisType(praxisId);
        prd.setValid(valid);
        prd.setType(queryType);
        request.setData(prd);
        engine.enqueue(praxisServer.getPraxisAnswerDetail(scienceId,praxisId), getContext(), request, this, responseListener);
    }

    /**
     * groupId is stored as queryType, rangeType as groupId and praxisrangeId as type. The 4359
     * branch moves them into the stage and science slots: userId "7", groupId "5", rangeType "2"
     * and praxisrangeId "3" give "praxis_fileu_7t_3s_5v_2".
     */
    public void getStudentUnitSummary(String userId, String groupId, String rangeType, String praxisrangeId,boolean valid,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4359);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setQueryType(groupId);
        prd.setGroupId(rangeType);
        prd.setType(praxisrangeId);
        prd.setValid(valid);
        request.setData(prd);
        engine.enqueue(praxisServer.getStudentUnitSummary(groupId,rangeType), getContext(), request, this, responseListener);
    }

    /**
     * Only studentId is sent to the server. groupId is stored as praxisId and days as type, so the
     * 4354 branch with userId "7", groupId "5", studentId "30" and days "7" writes under
     * "praxis_fileu_7t_7g_5m_30".
     */
    public void getPraxisRank(String userId, String groupId,String studentId, String days,boolean valid,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4354);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setPraxisId(groupId);
        prd.setStudentId(studentId);
        prd.setType(days);
        prd.setValid(valid);
        request.setData(prd);
        engine.enqueue(praxisServer.getPraxisRank(studentId), getContext(), request, this, responseListener);
    }

    /**
     * Shares request id 4355 and its caching branch with getPraxisInfo. phaseQueryType is sent as
     * the "type" query value and also becomes the type slot of the key. userId "7", praxisId "30"
     * and phaseQueryType "1" give "praxis_fileu_7t_1m_30".
     */
    public void getPraxisInfoByType(String userId, String praxisId,String phaseQueryType, boolean valid,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4355);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setStudentId(praxisId);
        prd.setType(phaseQueryType);
        prd.setValid(valid);
        request.setData(prd);
        Map<String,String> queryMap = new HashMap<>();
        if(!StringUtil.isEmpty(phaseQueryType)){
            queryMap.put("type", phaseQueryType);
        }
        engine.enqueue(praxisServer.getPraxisInfo(praxisId,queryMap), getContext(), request, this, responseListener);
    }

    /**
     * Differs from getPraxisInfoByType only in the query: queryType is sent under "queryType", and
     * phaseQueryType is not sent but still forms the cache key. The same userId, praxisId and
     * phaseQueryType therefore give the same key from either method.
     */
    public void getPraxisInfo(String userId, String praxisId,String phaseQueryType,String queryType, boolean valid,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4355);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setStudentId(praxisId);
        prd.setType(phaseQueryType);
        prd.setValid(valid);
        request.setData(prd);
        Map<String,String> queryMap = new HashMap<>();
        if(!StringUtil.isEmpty(queryType)){
            queryMap.put("queryType", queryType);
        }
        engine.enqueue(praxisServer.getPraxisInfo(praxisId,queryMap), getContext(), request, this, responseListener);
    }

    public void getPraxisInfoByStudent(String userId, String studentId, String praxisId, final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4358);
        request.setData(userId);
        engine.enqueue(praxisServer.getPraxisInfoByStudent(studentId, praxisId), getContext(), request, this, responseListener);
    }

    public void getPraxisSituation(String praxisId, final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4367);
        engine.enqueue(praxisServer.getPraxisSituation(praxisId), getContext(), request, this, responseListener);
    }

    /**
     * The query carries userId only when it is non-empty; otherwise an empty map is sent.
     */
    public void getMapInfo(String groupId, String msgId, @Nullable String userId, final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4378);
        HashMap<String,String> queryMap = new HashMap<>(1);
        if(StringUtil.isNotEmpty(userId)){
            queryMap.put("userId", userId);
        }
        engine.enqueue(praxisServer.getMapInfo(groupId, msgId, queryMap), getContext(), request, this, responseListener);
    }

    public void getQuestionnaireDetail(String userId, String studentId, String rangeType,final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4365);
        // rangeType goes only into the cache key; the server receives studentId and then userId.
        request.setData(BaseLogic.buildCacheKey(userId,rangeType,studentId));
        engine.enqueue(praxisServer.getQuestionnaireDetail(studentId,userId), getContext(), request, this, responseListener);
    }

    public void getQuestionnaireAnswerDetail(String userId, String rangeType, String studentId, String title, final Response.ResponseListener responseListener){
        Request request = new Request();
        request.setRequestId(4366);
        // The cache key ends with the request id as a string. Only title and rangeType reach the
        // server.
        request.setData(BaseLogic.buildCacheKey(userId, studentId, title,String.valueOf(4366)));
        engine.enqueue(praxisServer.getQuestionnaireAnswerDetail(title,rangeType), getContext(), request, this, responseListener);
    }

    public void getPraxisList(boolean filter,boolean getGoupId,Integer currentPage,String userId, String levelId,String date,String examType,String scienceType,String subjectId,String questionTypes,String difficulty,String range,
                       boolean getFirst,final Response.ResponseListener responseListener){
        // Builds the query from whichever filters are present. levelId and date are also stored as
        // groupId and range, which the 4352 branch hands to savePraxisList as the course id and
        // source name. Example: levelId "8", getGoupId false, currentPage 2 and no other filters
        // send categoryId=8 and currentPage=2.
        Request request = new Request();
        request.setRequestId(4352);
        PraxisRequestData prd = new PraxisRequestData();
        prd.setUserId(userId);
        prd.setGroupId(levelId);
        prd.setPraxisType(examType);
        prd.setRange(date);
        request.setData(prd);

        Map<String,String> queryMap = new HashMap<>();
        if (!StringUtil.isEmpty(scienceType)) {
            queryMap.put("type", scienceType);
        }
        if (!StringUtil.isEmpty(subjectId)) {
            queryMap.put("subjectId", subjectId);
        }
        if (currentPage != null) {
            queryMap.put("currentPage", String.valueOf(currentPage));
        }
        if(!StringUtil.isEmpty(levelId)){
            // levelId is sent under "groupId" when getGoupId is true and under "categoryId"
            // otherwise, never under both.
            queryMap.put(getGoupId?"groupId":"categoryId", levelId);
        }
        if(!StringUtil.isEmpty(questionTypes)){
            queryMap.put("questionTypes", questionTypes);
        }
        // A true getFirst adds isFirst with the value of Constants.ToggleFlag.ENABLED; false sends
        // no isFirst key at all.
        if(getFirst){
            queryMap.put("isFirst", String.valueOf(Constants.ToggleFlag.ENABLED));
        }
        if(!StringUtil.isEmpty(difficulty)){
            queryMap.put("difficulys", difficulty);
        }
        if(!StringUtil.isEmpty(range)){
            queryMap.put("range", range);
        }
        // filter adds a fixed queryType value; without it no queryType key is sent.
        if(filter){
            queryMap.put("queryType", "1073");
        }
        engine.enqueue(praxisServer.getPraxisList(queryMap), getContext(), request, this, responseListener);
    }

    /**
     * Per-request context carried by Request.setData and read back in onResponse. Its fields are
     * generic slots that each request method fills under its own mapping, for example
     * getPraxisRank puts groupId into praxisId and getFillPraxisAnswerDetail puts queryType into
     * groupId. A field's name therefore says little about its content, and each onResponse branch
     * must read the same slots its sender wrote. Being a non-static inner class, each instance is
     * tied to a PraxisRequestService.
     */
    public class PraxisRequestData {
        private String praxisType;

        private String studentId;

        private String groupId;

        private String queryType;

        private String type;

        private String praxisId;

        private String userId;

        /**
         * Holds the date filter from getPraxisList; the 4352/4360 branch passes it to
         * savePraxisList as the source name.
         */
        private String range;

        /**
         * Checked by the 4353, 4354, 4355, 4359, 4361, 4364 and 4369 branches. When it is false, a
         * branch returns without saving anything.
         */
        private boolean valid;

        private boolean correct;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public boolean isCorrect() {
            return correct;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String getPraxisId() {
            return praxisId;
        }

        public void setPraxisId(String praxisId) {
            this.praxisId = praxisId;
        }

        public String getStudentId() {
            return studentId;
        }

        public void setStudentId(String studentId) {
            this.studentId = studentId;
        }

        public String getPraxisType() {
            return praxisType;
        }

        public void setPraxisType(String praxisType) {
            this.praxisType = praxisType;
        }

        public String getQueryType() {
            return queryType;
        }

        public void setQueryType(String queryType) {
            this.queryType = queryType;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Dispatches on the request id set by the sender. Each case casts response.getData() and
     * request.getData() to the types its sender used, so reusing an id for a differently shaped
     * call would make those casts throw. Every branch acts only on a non-null reply with code 1. A
     * return inside a case just ends the method, since nothing follows the switch.
     */
    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId){
            case 4357:{
                BaseResp resp = (BaseResp) response.getData();
                if(resp != null && resp.getCode() == 1){
                    // The broadcast is local, so only receivers registered with
                    // LocalBroadcastManager see it.
                    Intent intent = new Intent("cn.soldalix.classtree.action.PRAXIS_CORRECT");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
            break;
            case 4353:{
                MessageResp resp = (MessageResp) response.getData();
                if(resp != null && resp.getCode() == 1){
                    // The success broadcast goes out before the valid check, so it fires even when
                    // valid is false and no messages are saved.
                    Intent intent = new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    PraxisRequestData prd = (PraxisRequestData) request.getData();
                    if (!prd.isValid()) {
                        return;
                    }
                    //缓存Message数据
                    String userId=prd.getUserId();
                    // submitPraxis stored its group number here, so it selects the message,
                    // contact and list URIs that receive the returned messages.
                    String targetId=prd.getPraxisId();
                    MessageManager.MutableFlag mutableFlag = MessageManager.getInstance(MGApp.getInstance().getApplicationContext()).saveMessages(resp.getMessages(), userId, MessageManager.buildMessageUri(targetId), null, MessageManager.getMessageUri(targetId), MessageManager.getContactUri(targetId), MessageManager.getMessageListUri(targetId), false, false, true, false, null);
                    // Observers of the group's message URI are notified only when saveMessages
                    // returns a flag that reports enabled.
                    if (mutableFlag != null && mutableFlag.isEnabled()) {
                        Uri uri = MessageManager.buildMessageUri(targetId);
                        MessageManager.notifyUriChanged(getContext(), uri);
                    }
                }
            }
            break;
            case 4383:{
                BaseResp resp = (BaseResp) response.getData();
                if(resp != null && resp.getCode() == 1){
                    MessageDetail msg = (MessageDetail) request.getData();
                    // Example: a message with read count 3 is saved with 4, and firstRead is set
                    // to enabled.
                    int readCount = msg.getReadCount()+1;
                    int firstRead = Constants.ToggleFlag.ENABLED;
                    String groupId = msg.getGroupNumber();
                    String msgId = msg.getMsgId();
                    String userId = msg.getFromUserId();
                    Uri uri = MessageManager.buildMessageUri(groupId);
                    String appraiseData = msg.getRemark();
                    // When the remark holds appraisal JSON, the first user whose id equals the
                    // message's child user id gets extension "1" and the loop stops. The JSON is
                    // re-serialized only when the parsed appraisal has users; otherwise the remark
                    // is saved unchanged.
                    if(!StringUtil.isEmpty(appraiseData)){
                        Message.Appraise appraise = Message.Appraise.fromJsonString(appraiseData);
                        if(appraise != null && Utility.isNotEmpty((Collection) appraise.getUsers())){
                            for(PraiseInfo info:appraise.getUsers()){
                                String id = null;
                                if(info.getId() != null){
                                    id = String.valueOf(info.getId());
                                }
                                if(!StringUtil.isEmpty(id)){
                                    if(StringUtil.isEqual(id,msg.getChildUserId())){
                                        info.setExtension("1");
                                        break;
                                    }
                                }
                            }
                            appraiseData = appraise.toJsonString();
                        }
                    }
                    boolean result = false;
                    boolean result2 = false;
                    // The two saves are wrapped separately, so an exception in the first does not
                    // skip the second. The single-message URI is notified when at least one of
                    // them reports success.
                    try {
                        result = ContentQueries.ContentRecord.saveRecord(getContext(),uri,msgId,userId, readCount,
                                firstRead, appraiseData);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        result2 = ContentQueries.ContentRecord.saveRecord(getContext(),ClassTreeContract.McUris.mcSUri,msgId,userId, readCount,
                                firstRead, appraiseData);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(!result && !result2){
                        return;
                    }
                    MessageManager.notifyUriChanged(getContext(), MessageManager.buildSingleUri(groupId,msgId));
                }
            }
            break;
            case 4354:{
                PraxisRequestData prd = (PraxisRequestData) request.getData();
                if (!prd.isValid()) {
                    return;
                }
                PraxisResp2 resp = (PraxisResp2) response.getData();
                if(resp != null && resp.getCode() == 1){
                    String userId = prd.getUserId();
                    String praxisId = prd.getPraxisId();
                    String praxisType = prd.getType();
                    String studentId = prd.getStudentId();
                    // Uses the slots getPraxisRank filled: days as type, groupId in the group slot
                    // and studentId in the student slot.
                    String fileKey = buildFileKey(userId, praxisType, praxisId, studentId, null, null, null, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, fileKey, resp);
                }
            }
            break;
            case 4355:
            // 4355 serves both getPraxisInfoByType and getPraxisInfo. Neither of those methods
            // sets praxisType, so the q_ part drops out of their keys.
            case 4362:{
                PraxisRequestData prd = (PraxisRequestData) request.getData();
                if (!prd.isValid()) {
                    return;
                }
                PraxisResp resp = (PraxisResp) response.getData();
                if(resp != null && resp.getCode() == 1){
                    String userId = prd.getUserId();
                    String studentId = prd.getStudentId();
                    String praxisType = prd.getType();
                    String type = prd.getPraxisType();
                    String fileKey = buildFileKey(userId, praxisType, null, studentId, type, null, null, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, fileKey, resp);
                }
            }
            break;
            case 4359:{
                PraxisRequestData prd = (PraxisRequestData) request.getData();
                if (!prd.isValid()) {
                    return;
                }
                CategoryResp resp = (CategoryResp) response.getData();
                if(resp != null && resp.getCode() == 1){
                    String userId = prd.getUserId();
                    String groupId = prd.getQueryType();
                    String rangeType = prd.getGroupId();
                    String praxisType = prd.getType();
                    // groupId and rangeType land in the stage and science slots, as traced at
                    // getStudentUnitSummary.
                    String fileKey = buildFileKey(userId, praxisType, null, null, null, null, groupId, rangeType, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, fileKey, resp);
                }
            }
            break;
            case 4361:{
                PraxisRequestData prd = (PraxisRequestData) request.getData();
                if (!prd.isValid()) {
                    return;
                }
                GroupMemberData resp = (GroupMemberData) response.getData();
                if(resp != null && resp.getCode() == 1){
                    String userId = prd.getUserId();
                    String studentId = prd.getStudentId();
                    String praxisType = prd.getType();
                    // Keyed on the user, the type and the student id taken from the request data.
                    String fileKey = buildFileKey(userId, praxisType, null, studentId, null, null, null, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, fileKey, resp);
                }
            }
            break;
            case 4363:{
                UserListResp resp = (UserListResp) response.getData();
                if(resp != null && resp.getCode() == 1){
                    PraxisRequestData prd = (PraxisRequestData) request.getData();
                    String userId = prd.getUserId();
                    String studentId = prd.getStudentId();
                    String praxisId = prd.getPraxisType();
                    // Caches without consulting valid; the science id and praxis id fill the p_
                    // and o_ slots.
                    String fileKey = buildFileKey(userId, prd.getType(), null, null, null, null, null, null, studentId, praxisId, null);
                    Utility.saveContentToCache(getContext(), userId, fileKey, resp);
                }
            }
            break;
            case 4364:{
                PraxisRequestData prd = (PraxisRequestData) request.getData();
                if (!prd.isValid()) {
                    return;
                }
                GroupMemberData resp = (GroupMemberData) response.getData();
                if(resp != null && resp.getCode() == 1){
                    String userId = prd.getUserId();
                    String groupId = prd.getStudentId();
                    String praxisId = prd.getPraxisType();
                    String queryType = prd.getGroupId();
                    // queryType fills the type slot, and groupId and praxisId fill the p_ and o_
                    // slots, as traced at getFillPraxisAnswerDetail.
                    String fileKey = buildFileKey(userId, queryType, null, null, null, null, null, null, groupId, praxisId, null);
                    Utility.saveContentToCache(getContext(), userId, fileKey, resp);
                }
            }
            break;
            case 4369:{
                PraxisRequestData prd = (PraxisRequestData) request.getData();
                if (!prd.isValid()) {
                    return;
                }
                PraxisResp2 resp = (PraxisResp2) response.getData();
                if(resp != null && resp.getCode() == 1){
                    String userId = prd.getUserId();
                    String scienceId = prd.getPraxisType();
                    String praxisType = prd.getType();
                    // scienceId fills the q_ slot, next to the type taken from queryType.
                    String fileKey = buildFileKey(userId, praxisType, null, null, scienceId, null, null, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userId, fileKey, resp);
                }
            }
            break;
            case 4352:
            // Stores the questions of a list reply in the content provider. For 4352, the course
            // id and source name are getPraxisList's levelId and date. For 4360, the course id is
            // getStudentAnswerPraxisList's type and the source name is null. An empty question
            // list or missing request data ends the method without touching the database.
            case 4360:{
                PraxisListResp resp = (PraxisListResp) response.getData();
                if(resp != null && resp.getCode() == 1){
                    List<Question> list = resp.getQuestions();
                    if(list == null || list.isEmpty()){
                        return;
                    }
                    PraxisRequestData prd = (PraxisRequestData) request.getData();
                    if (prd == null) {
                        return;
                    }
                    String userId = prd.getUserId();
                    String courseId = prd.getGroupId();
                    String sourceName = prd.getRange();
                    savePraxisList(getContext(),list,userId,courseId,sourceName);
                }
            }
            break;
            default:
                break;
        }
    }

}
