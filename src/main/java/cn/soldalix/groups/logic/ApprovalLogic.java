/*
 * Sends approval, document-approver, lookup-user and work-order requests through ApprovalServer
 * calls and reacts to some replies in onResponse. Each method stamps its Request with a numeric
 * id, and onResponse switches on that id. Where a reply is to be cached, the method also attaches
 * an ApprovalRequestData holding the original ids and the refresh flag. Replies to 9730 and 9728
 * are saved with Utility.saveContentToCache under a key from buildApprovalFileKey, but only when
 * refresh was set and the reply code is 1. A successful 9729 reply fires a local
 * ADD_APPROVAL_PERSON broadcast.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.ApprovalServer;
import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.ApprovalRequest;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class ApprovalLogic extends BaseLogic implements Response.ResponseListener {

    /**
     * Service proxy built once in the constructor by createServer; every request method below
     * takes its call object from it.
     */
    public ApprovalServer approvalServer;

    public ApprovalLogic(Context context) {
        super(context);
        approvalServer = createServer(ApprovalServer.class);
    }

    /**
     * Carries a request's arguments on the Request so onResponse can rebuild the cache key. The
     * backing field names do not match the accessors: setUserId writes categoryId, setType writes
     * userId and setCategoryId writes categoryIdTemp. Each getter still reads the field its own
     * setter wrote, so values round-trip by accessor name.
     */
    public static class ApprovalRequestData {

        private String categoryId;
        private String groupId;
        private String userId;
        private String categoryIdTemp;
        private boolean refresh;

        public String getCategoryId() {
            return categoryIdTemp;
        }

        public void setCategoryId(String categoryId) {
            this.categoryIdTemp = categoryId;
        }

        public void setRefresh(boolean refresh) {
            this.refresh = refresh;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getType() {
            return userId;
        }

        public void setType(String type) {
            this.userId = type;
        }

        public String getUserId() {
            return categoryId;
        }

        public void setUserId(String typeTag) {
            this.categoryId = typeTag;
        }

        public boolean isRefresh() {
            return refresh;
        }

    }

    /**
     * 创建用户缓存文件名称
     *
     * @param typeTag    用户ID
     * @param type       类型
     * @return 文件名称
     */
    public static String buildApprovalFileKey(String typeTag, String categoryId, String groupId, String type) {

        StringBuilder sb = new StringBuilder();

        // typeTag is appended with no check, so a null one becomes the text "null". The other
        // three parts are added only when non-empty, each behind its own marker, and no separator
        // follows typeTag. Example: ("7", "3", "5", "2") gives "approval_person_u7g_3c_5t_2".
        sb.append("approval_person_u");
        sb.append(typeTag);
        if (!StringUtils.isEmpty(categoryId)) {
            sb.append("g_");
            sb.append(categoryId);
        }
        if (!StringUtils.isEmpty(groupId)) {
            sb.append("c_");
            sb.append(groupId);
        }
        if (!StringUtils.isEmpty(type)) {
            sb.append("t_");
            sb.append(type);
        }
        return sb.toString();
    }

    /**
     * 添加公文审批人
     */
    public void addDocumentApprovers(final ApprovalListResp.ApprovalItem item, final Response.ResponseListener approval) {
        // Passes id 9737 and null as the third enqueue2 argument; onResponse has no case for 9737.
        enqueue2(approvalServer.addDocumentApprovers(item), 9737, null, approval);
    }

    /**
     * 添加查阅人
     */
    public void addLookupUser(final ApprovalListResp regtypes, final Response.ResponseListener contact) {
        // Same pattern with id 9738; the given ApprovalListResp goes to the server call as it is.
        enqueue2(approvalServer.addLookuUser(regtypes), 9738, null, contact);
    }

    /**
     * 编辑工单审核
     *
     * @param request 请求体
     * @param listener   监听器
     */
    public void editWorkOrderAudit(ApprovalRequest request, final Response.ResponseListener listener) {
        // Request(int) sets id 9739 with no data attached, and onResponse has no case for it, so
        // this class does nothing further with the reply.
        Request rq = new Request(9739);
        engine.enqueue(approvalServer.editWorkOrderAudit(request), getContext(), rq, this, listener);
    }

    /**
     * 添加工单负责人
     *
     * @param list       责任人
     */
    public void addWorkOrderPrincipal(String text, ApprovalResp list, final Response.ResponseListener contact) {
        // Shares id 9729 with addApprovalPerson, so a successful reply to either one triggers the
        // same ADD_APPROVAL_PERSON broadcast in onResponse.
        Request request = new Request();
        request.setRequestId(9729);
        request.setData(text);
        engine.enqueue(approvalServer.addWorkOrderPricipal(list), getContext(), request, this, contact);
    }

    public void getDocumentApprovers(String userId, final Response.ResponseListener contact) {
        // Id 9735 with a null third argument; userId goes straight into the server call.
        enqueue2(approvalServer.getDocumentApprovers(userId), 9735, null, contact);
    }

    public void addApprovalPerson(String userId, String categoryId, ApprovalResp list, final Response.ResponseListener contact) {
        // The data is the bare categoryId string. The 9729 branch in onResponse only reads the
        // reply body, so it never casts this data to ApprovalRequestData.
        Request request = new Request();
        request.setRequestId(9729);
        request.setData(categoryId);
        engine.enqueue(approvalServer.addApprovalPerson(userId, list), getContext(), request, this, contact);
    }

    /**
     * 获取审批签名设置
     *
     * @param listener      监听器
     */
    public void getApproveSignSetting(String categoryId, String type, Response.ResponseListener listener) {
        Request request = new Request(9745);
        engine.enqueue(approvalServer.getApproveSignSetting(categoryId, type), getContext(), request, this, listener);
    }

    public void getDocumentType(String userId, String groupId, String type, Response.ResponseListener listener) {

        // userId appears only in the key built by BaseLogic.buildCacheKey, together with the fixed
        // "1248" segment, groupId and type. The server call itself takes only groupId and type.
        enqueue2(approvalServer.getDocumentType(groupId, type),
                9734, BaseLogic.buildCacheKey(userId, "1248", groupId, type), listener);
    }

    /**
     * 获取审批人
     *
     * @param type          类型
     * @param groupId      团体ID
     * @param refresh       刷新标志
     * @param listener          响应监听器
     */
    public void getApprovalPerson(String userId, String categoryId, String groupId, String type, boolean refresh, Response.ResponseListener listener) {

        // The data records every argument plus refresh, so onResponse can cache a refreshed reply.
        // Its key puts this groupId after the g_ marker and this categoryId after c_.
        Request request = new Request();
        request.setRequestId(9730);
        ApprovalRequestData data = new ApprovalRequestData();
        data.setUserId(userId);
        data.setCategoryId(categoryId);
        data.setGroupId(groupId);
        data.setType(type);
        data.setRefresh(refresh);
        request.setData(data);

        // groupId is always put in the query map, even when null or empty; categoryId and type go
        // in only when non-empty.
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", groupId);
        if (!StringUtils.isEmpty(categoryId)) {
            params.put("categoryId", categoryId);
        }
        if (!StringUtils.isEmpty(type)) {
            params.put("type", type);
        }
        engine.enqueue(approvalServer.getApprovalPerson(params), getContext(), request, this, listener);

    }

    /**
     * 获取审批管理员列表
     *
     * @param refresh       刷新标志
     * @param listener          响应监听器
     */
    public void getApprovalManagerList(String userId, String categoryId, boolean refresh, Response.ResponseListener listener) {

        Request request = new Request();
        request.setRequestId(9728);
        // categoryId is stored through setGroupId, so onResponse places it after g_. The category
        // and type slots are never set for this request.
        ApprovalRequestData data = new ApprovalRequestData();
        data.setUserId(userId);
        data.setGroupId(categoryId);
        data.setRefresh(refresh);
        request.setData(data);

        engine.enqueue(approvalServer.getApprovalManagerList(categoryId), getContext(), request, this, listener);
    }

    /**
     * 获取工单审核
     *
     * @param listener      监听器
     */
    public void getWorkOrderAudit(String categoryId, Response.ResponseListener listener) {
        // Refresh is forced to true, and the user id comes from UserInfo rather than a parameter.
        // onResponse has no case for 9740, so this data is not used for caching here.
        Request request = new Request(9740);
        ApprovalRequestData data = new ApprovalRequestData();
        data.setUserId(UserInfo.getInstance().getUserId());
        data.setGroupId(categoryId);
        data.setRefresh(true);
        request.setData(data);
        engine.enqueue(approvalServer.getWorkOrderAudit(categoryId), getContext(), request, this, listener);
    }

    /**
     * 获取工单负责人
     *
     * @param type          类型
     * @param groupId      团体ID
     * @param refresh       刷新标志
     * @param listener          响应监听器
     */
    public void getWorkOrderPrincipalList(String userId, String categoryId, String groupId, String type, boolean refresh, Response.ResponseListener listener) {

        // Reuses id 9730 along with the data layout and query rules of getApprovalPerson. Both
        // lists therefore map to the same cache key for the same arguments.
        Request request = new Request();
        request.setRequestId(9730);
        ApprovalRequestData data = new ApprovalRequestData();
        data.setUserId(userId);
        data.setCategoryId(categoryId);
        data.setGroupId(groupId);
        data.setType(type);
        data.setRefresh(refresh);
        request.setData(data);

        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", groupId);
        if (!StringUtils.isEmpty(categoryId)) {
            params.put("categoryId", categoryId);
        }
        if (!StringUtils.isEmpty(type)) {
            params.put("type", type);
        }
        engine.enqueue(approvalServer.getWorkOrderPricipalList(params), getContext(), request, this, listener);
    }

    @Override
    public void onResponse(Response response) {
        // Dispatches on the id stored on the originating Request; any id not listed ends the
        // switch with no action.
        Request requestInfo = response
                .getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            //获取工单负责人列表成功
            case 9730:
            case 9728: {
                // The cast relies on every 9730 and 9728 sender in this class attaching
                // ApprovalRequestData. A reply whose request had refresh false is dropped here,
                // before its body is read.
                ApprovalRequestData data = (ApprovalRequestData) requestInfo.getData();
                if (!data.isRefresh()) {
                    return;
                }

                ApprovalResp resp = (ApprovalResp) response.getData();
                // Caching needs a non-null body with code 1; anything else skips it.
                if (resp != null&&resp.getCode()==1) {
                    String userId = data.getUserId();
                    // getGroupId feeds the categoryId argument and getCategoryId feeds the groupId
                    // argument, so a request's group id lands after g_ and its category id after
                    // c_. Swapping these would change the key that later saves for the same
                    // request use.
                    String categoryId = data.getGroupId();
                    String groupId = data.getCategoryId();
                    String type = data.getType();
                    String fileKey = buildApprovalFileKey(userId, categoryId, groupId, type);

                    // The cache is scoped by userId, the same value that follows the u marker in
                    // the key.
                    Utility.saveContentToCache(getContext(), userId, fileKey, resp);
                }
            }
            break;
            // LocalBroadcastManager delivers only within this process, so only receivers
            // registered for ADD_APPROVAL_PERSON hear it. A failed or null reply sends nothing.
            case 9729: {
                ApprovalResp resp = (ApprovalResp) response.getData();
                if (resp != null&&resp.getCode()==1) {
                    Intent intent = new Intent(
                            "cn.soldalix.classtree.action.ADD_APPROVAL_PERSON");
                    LocalBroadcastManager
                            .getInstance(getContext())
                            .sendBroadcast(intent);
                }
            }
        }
    }
}
