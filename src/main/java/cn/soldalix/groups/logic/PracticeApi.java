/*
 * Sends practice-related server calls through the shared engine and, on success, caches or
 * announces their results. Each request method builds a Request tagged with a numeric id, attaches
 * a PracticeParams holding the ids it was called with, and passes the server call, this object and
 * the caller's listener to the engine. When a reply arrives, onResponse picks a branch by that id,
 * reads the ids back from the PracticeParams and saves the reply to a cache file named by
 * buildPracticeFileName. The subscribe reply instead sends a local broadcast. The id set on a
 * request and the case in onResponse must match, since that id is their only link.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.PracticeServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PracticeResp;
import cn.soldalix.groups.logic.transport.data.UserListResp2;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Every request method hands this object to the engine as a listener, so replies can come back
 * through onResponse.
 */
public class PracticeApi extends BaseLogic implements Response.ResponseListener {

    /**
     * Created once in the constructor; every request method uses it to build the call it enqueues.
     */
    private PracticeServer practiceServer;

    public PracticeApi(Context context) {
        super(context);
        practiceServer = createServer(PracticeServer.class);
    }

    /**
     * 构造练习缓存文件名
     */
    public static String buildPracticeFileName(String userId, String targetId, String groupId, String practiceId, String messageId, String subjectId, String targetClassId) {
        // Appends each non-empty id behind its own prefix in a fixed order (u, t, g, p, v, c, m),
        // with no separator between segments, so the name depends on which positions are filled.
        // With every argument empty the result is just "practice_file_"; with userId "7", targetId
        // "3" and targetClassId "42" it is "practice_file_u_7t_3m_42".
        StringBuilder builder = new StringBuilder();
        builder.append("practice_file_");
        if (!StringUtils.isEmpty(userId)) {
            builder.append("u_");
            builder.append(userId);
        }
        if (!StringUtils.isEmpty(targetId)) {
            builder.append("t_");
            builder.append(targetId);
        }
        if (!StringUtils.isEmpty(groupId)) {
            builder.append("g_");
            builder.append(groupId);
        }
        if (!StringUtils.isEmpty(practiceId)) {
            builder.append("p_");
            builder.append(practiceId);
        }
        if (!StringUtils.isEmpty(messageId)) {
            builder.append("v_");
            builder.append(messageId);
        }
        if (!StringUtils.isEmpty(subjectId)) {
            builder.append("c_");
            builder.append(subjectId);
        }
        if (!StringUtils.isEmpty(targetClassId)) {
            builder.append("m_");
            builder.append(targetClassId);
        }
        return builder.toString();
    }

    /**
     * 订阅练习请求事件
     */
    public void subscribePractice(String subscriberId, PracticeResp practiceResp, Response.ResponseListener l) {
        // Id 8711 sends the reply to the broadcast branch of onResponse, which does not read
        // request data and never caches.
        Request subscriber = new Request();
        subscriber.setRequestId(8711);
        PracticeParams o = new PracticeParams();
        o.setSubscriberId(subscriberId);
        engine.enqueue(practiceServer.practiceSubscriber(practiceResp), getContext(), subscriber, this, l);
    }

    /**
     * 练习目录列表请求事件
     */
    public void queryPracticeCategories(String groupId, String userId, String targetClassId, String extensionId, boolean selected, long ts, Response.ResponseListener l) {
        Request categoriesPractice = new Request();
        categoriesPractice.setRequestId(8707);
        PracticeParams o = new PracticeParams();
        o.setSubscriberId(userId);
        o.setScopeId(groupId);
        o.setClassId(targetClassId);
        o.setPracticeId(extensionId);
        o.setSelected(selected);
        categoriesPractice.setData(o);
        // ts is always sent, while extensionId is added only when non-empty, so an empty one
        // leaves that key out of the query.
        Map<String, String> options = new HashMap<>();
        options.put("ts", String.valueOf(ts));
        if (!StringUtils.isEmpty(extensionId)) {
            options.put("extensionId", extensionId);
        }
        engine.enqueue(practiceServer.getPracticeCategoryList(groupId, options), getContext(), categoriesPractice, this, l);
    }

    /**
     * 练习详细请求事件
     */
    public void loadNewPracticeDetail(String userId, String extensionId, String practiceId, String subjectId, boolean selected, Response.ResponseListener l) {
        Request list = new Request();
        list.setRequestId(8709);
        // Only subscriberId, messageId and classId are set here, so the subjectId and practiceId
        // read back in the shared 8708/8709 branch stay null and drop out of the cache name.
        PracticeParams p = new PracticeParams();
        p.setSubscriberId(extensionId);
        p.setMessageId(practiceId);
        p.setClassId(subjectId);
        p.setSelected(selected);
        list.setData(p);
        // Asks for the messages whose parent is practiceId, with a fixed type value.
        Map<String, String> option = new HashMap<>();
        option.put("queryType", "parentId");
        option.put("type", "1108");
        option.put("parentId", practiceId);
        engine.enqueue(practiceServer.getNewPracticeMessageDetail(userId, option), getContext(), list, this, l);
    }

    /**
     * 我的订阅请求事件
     */
    public void loadMySubscriberPractices(String userId, String groupId, String targetClassId, boolean selected, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(8705);
        // In onResponse the 8705 branch turns these into the cache name
        // u_<groupId>t_<targetClassId>g_<userId> and passes groupId as the owner id to
        // saveContentToCache.
        PracticeParams o = new PracticeParams();
        o.setUserId(userId);
        o.setSubscriberId(groupId);
        o.setClassId(targetClassId);
        o.setSelected(selected);
        request.setData(o);
        engine.enqueue(practiceServer.getMySubscriberPracticeList(userId, targetClassId), getContext(), request, this, l);
    }

    /**
     * 练习消息列表
     */
    public void loadPracticeMessages(String extensionId, String subjectId, String practiceId, String groupId, boolean selected, Response.ResponseListener l) {
        Request list = new Request();
        // The 8708 branch reads subscriberId, subjectId, practiceId and classId; with "e", "s",
        // "p" and "g" as the four ids the cache name is "practice_file_u_et_gp_pc_s".
        PracticeParams p = new PracticeParams();
        p.setSubscriberId(extensionId);
        p.setSubjectId(subjectId);
        p.setPracticeId(practiceId);
        p.setClassId(groupId);
        p.setSelected(selected);
        list.setData(p);
        list.setRequestId(8708);
        engine.enqueue(practiceServer.getPracticeMessageList(subjectId, practiceId), getContext(), list, this, l);
    }

    /**
     * 练习完成列表
     */
    public void loadPracticePassList(String userId, String extensionId, String subjectId, boolean selected, Response.ResponseListener l) {
        Request detail = new Request();
        detail.setRequestId(8710);
        // The 8710 branch caches under the userId argument, with subjectId in the t_ segment and
        // extensionId in the m_ segment.
        PracticeParams p = new PracticeParams();
        p.setSubscriberId(userId);
        p.setMessageId(extensionId);
        p.setClassId(subjectId);
        p.setSelected(selected);
        detail.setData(p);
        engine.enqueue(practiceServer.getPracticePassList(extensionId), getContext(), detail, this, l);
    }

    /**
     * 练习推送列表
     */
    public void loadPracticePushList(String userId, String extensionId, String messageId, String subjectId, boolean selected, Response.ResponseListener l) {
        Request detail = new Request();
        detail.setRequestId(8706);
        // extensionId goes in the userId field; the shared 8705/8706/8712 branch reads it back as
        // targetClassId, which ends up in the g_ segment of the cache name.
        PracticeParams o = new PracticeParams();
        o.setSubscriberId(userId);
        o.setUserId(extensionId);
        o.setPracticeId(messageId);
        o.setClassId(subjectId);
        o.setSelected(selected);
        detail.setData(o);
        engine.enqueue(practiceServer.getPracticePushList(extensionId, messageId), getContext(), detail, this, l);
    }

    /**
     * 练习汇总列表
     */
    public void loadPracticeSummary(String extensionId, String userId, String subjectId, boolean selected, Response.ResponseListener l) {
        Request summary = new Request();
        summary.setRequestId(8712);
        // No practiceId is set, so 8712 cache names never have a p_ segment.
        PracticeParams o = new PracticeParams();
        o.setSubscriberId(extensionId);
        o.setUserId(userId);
        o.setClassId(subjectId);
        o.setSelected(selected);
        summary.setData(o);
        engine.enqueue(practiceServer.practiceSummary(userId), getContext(), summary, this, l);
    }

    @Override
    public void onResponse(Response response) {
        // A reply whose id has no case below falls to default and is ignored.
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        BaseResp data;
        // These start null, so any id a case does not set is skipped by buildPracticeFileName.
        String userId = null;
        String subjectId = null;
        String practiceId = null;
        String messageId = null;
        String extensionId = null;
        String groupId = null;
        String targetClassId = null;
        switch (requestId) {
            default:
                return;
            case 8707: {
                // The cast assumes the request carried a PracticeParams; every caching case
                // depends on this.
                PracticeParams o = (PracticeParams) requestInfo.getData();
                // Unselected requests stop here, before the reply is read, so they are never
                // cached.
                if (!o.isSelected()) {
                    return;
                }
                data = (BaseResp) response.getData();
                if (data == null) {
                    return;
                }
                CategoryResp cr = (CategoryResp) data;
                // The cast throws ClassCastException if the body is not a CategoryResp; only code
                // 1 counts as success, so any other code or a null body leaves the cache
                // untouched.
                if (cr.getCode() != 1) {
                    return;
                }
                userId = o.getSubscriberId();
                groupId = o.getScopeId();
                subjectId = o.getClassId();
                practiceId = o.getPracticeId();
                break;
            }
            // 8709 and 8708 share this branch because both reply with a MessageResp.
            case 8709:
            case 8708: {
                PracticeParams o = (PracticeParams) requestInfo.getData();
                if (!o.isSelected()) {
                    return;
                }
                data = (BaseResp) response.getData();
                if (data == null) {
                    return;
                }
                MessageResp response1 = (MessageResp) data;
                if (response1.getCode() != 1) {
                    return;
                }
                userId = o.getSubscriberId();
                extensionId = o.getSubjectId();
                practiceId = o.getPracticeId();
                subjectId = o.getClassId();
                messageId = o.getMessageId();
                break;
            }
            case 8710: {
                PracticeParams o = (PracticeParams) requestInfo.getData();
                if (!o.isSelected()) {
                    return;
                }
                data = (BaseResp) response.getData();
                if (data == null) {
                    return;
                }
                UserListResp2 response1 = (UserListResp2) data;
                if (response1.getCode() != 1) {
                    return;
                }
                userId = o.getSubscriberId();
                messageId = o.getMessageId();
                subjectId = o.getClassId();
                break;
            }
            // Three request ids share this branch because all of them reply with a PracticeResp.
            case 8712:
            case 8706:
            case 8705: {
                PracticeParams o = (PracticeParams) requestInfo.getData();
                if (!o.isSelected()) {
                    return;
                }
                data = (BaseResp) response.getData();
                if (data == null) {
                    return;
                }
                PracticeResp response1 = (PracticeResp) data;
                if (response1.getCode() != 1) {
                    return;
                }
                userId = o.getSubscriberId();
                targetClassId = o.getUserId();
                subjectId = o.getClassId();
                practiceId = o.getPracticeId();
                break;
            }
            // There is no selected check here; a successful subscribe is announced instead of
            // cached.
            case 8711: {
                data = (BaseResp) response.getData();
                if (data == null) {
                    return;
                }
                BaseResp resp = data;
                int code = resp.getCode();
                if (code != 1) {
                    return;
                }
                Intent result = new Intent();
                result.setAction("cn.soldalix.classtree.action.SUBSCRIBER_PRACTICE");
                // LocalBroadcastManager delivers only to receivers registered within this app's
                // process, and the intent carries no extras.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(result);
                return;
            }
        }
        // Arguments fill the builder's parameters by position, so each local's prefix comes from
        // where it sits: userId u_, subjectId t_, targetClassId g_, practiceId p_, groupId v_,
        // extensionId c_, messageId m_.
        String cacheFileName = buildPracticeFileName(userId, subjectId, targetClassId, practiceId, groupId, extensionId, messageId);
        // The reply is saved under the subscriber id read back from the params, not under any
        // field of the reply.
        Utility.saveContentToCache(getContext(), userId, cacheFileName, data);
    }

    /**
     * Carries the caller's ids from a request method to onResponse. Each method fills a different
     * subset of fields, sometimes under a field with another name, and the matching case reads
     * them back.
     */
    public static class PracticeParams {
        private String userId;
        private String messageId;
        private String practiceId;
        private String classId;
        private String subscriberId;
        private String scopeId;
        /**
         * Defaults to false, so a params object that never gets setSelected(true) is never cached.
         */
        private boolean selected;

        private String subjectId;

        public String getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(String subjectId) {
            this.subjectId = subjectId;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public String getPracticeId() {
            return practiceId;
        }

        public void setPracticeId(String practiceId) {
            this.practiceId = practiceId;
        }

        public String getClassId() {
            return classId;
        }

        public void setClassId(String classId) {
            this.classId = classId;
        }

        public String getSubscriberId() {
            return subscriberId;
        }

        public void setSubscriberId(String subscriberId) {
            this.subscriberId = subscriberId;
        }

        public String getScopeId() {
            return scopeId;
        }

        public void setScopeId(String scopeId) {
            this.scopeId = scopeId;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
