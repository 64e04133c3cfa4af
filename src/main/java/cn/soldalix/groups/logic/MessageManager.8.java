package cn.soldalix.groups.logic;

import android.net.Uri;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.MessageContent;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.logic.transport.data.FileInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyRequest;
import cn.soldalix.groups.logic.transport.data.ResourceInfo2;
import cn.soldalix.groups.logic.transport.data.TypedStatus;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * 消息处理模块功能接口类
 */
public class MessageManager extends BaseLogic implements Response.ResponseListener {

    /** Base uri for single messages */
    private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    /**
     * Shared by all instances. Every request in this class is handed to it together with this
     * manager and the caller's listener.
     */
    private static IRetrofitEngineProxy engineProxy ;

    /**
     * 评价msg
     */
    public void encourageMessage(String msgId, String id, int good, Uri uri, String flag,String url, Response.ResponseListener responseListener) {
        Message message = new Message();
        // A msgId that does not parse is logged and the method returns without enqueueing, so
        // responseListener is never called.
        try {
            message.setId(Long.parseLong(msgId));
        }catch (Exception e){
            FileLogger.errorWithThrowable("MessageManager","encourageMessage error",e);
            return;
        }

        message.setGroupId(id);
        message.setScore(good);

        MessageDraft rd = new MessageDraft();
        rd.setMessage(message);
        // flag is used twice: as the draft's group id here and as the user id in the scoring
        // payload below.
        rd.setGroupId(flag);
        rd.setUri(uri);

        Request r = new Request();
        r.setData(rd);
        r.setRequestId(1043);
        Call<MessageResp> call;
        // Only this exact path uses the merge endpoint, which carries msgId in the msgId field.
        // Any other url, including null, goes to oneKeyScore, which carries msgId in the id field
        // inside a CourseSubscribeResp. The score travels as a decimal string, so good = 5 is sent
        // as "5".
        if ("/rest/subjectmerge/score.json".equals(url)) {
            CourseSubscribeResp.HomeworkData data = new CourseSubscribeResp.HomeworkData();
            data.setUserId(flag);
            data.setMsgId(msgId);
            data.setScore(String.valueOf(good));
            ArrayList<CourseSubscribeResp.HomeworkData> list = new ArrayList<>();
            list.add(data);
            call = createMessageServer().encourageMessageMerge(list);
        } else {
            CourseSubscribeResp.HomeworkData data = new CourseSubscribeResp.HomeworkData();
            data.setUserId(flag);
            data.setId(msgId);
            data.setScore(String.valueOf(good));
            ArrayList<CourseSubscribeResp.HomeworkData> list = new ArrayList<>();
            list.add(data);
            CourseSubscribeResp courseSubscribeResp = new CourseSubscribeResp();
            courseSubscribeResp.setHomeworkDatas(list);
            call = createMessageServer().oneKeyScore(courseSubscribeResp);

        }
        engineProxy.enqueue(call, getContext(), r, this, responseListener);
    }
    /**
     * app 待办列表
     */
    public void loadAppTodoList(String groupId, String serviceId, long timeStamp, Response.ResponseListener responseListener) {
        // No request data is attached; the response is identified only by id 1082.
        enqueue2(createMessageServer().getAppTodoList(serviceId, timeStamp), 1082, null, responseListener);
    }
    /**
     * 更新群消息
     */
    public void updateGroupMessage3(String groupId, String userId, Message msg, Response.ResponseListener responseListener) {
        Request r = new Request();
        r.setRequestId(2845);

        // These fields ride with the request for the response handler. The server receives only
        // the message wrapper.
        MessageFields rd = new MessageFields();
        rd.setKey(groupId);
        rd.setLabel(userId);
        r.setData(rd);

        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage(msg);

        engineProxy.enqueue(createMessageServer().updateGroupMessage(wrapper), getContext(), r, this, responseListener);
    }
    /**
     * 查询 CRM 计划是否已存在
     */
    public void queryCrmPlanExisted2(String groupId, String userId, DutyTime dutyTime, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(1074);
        r.setData(dutyTime);

        // dutyTime must be non-null. It is also the request data returned with the response.
        Date date = dutyTime.getDate();
        engineProxy.enqueue(createMessageServer().queryCrmPlanExisted(groupId, userId, TimeFormatUtil.formatYearMonthDate(getContext(), date)), getContext(), r, this, l);
    }
    /**
     * 发布课件
     */
    public void publishCourseWare(String groupId, String userId, MessageWrapper wrapper, Response.ResponseListener responseListener) {
        Request r = new Request();
        r.setRequestId(7426);

        MessageFields rd = new MessageFields();
        rd.setKey(groupId);
        rd.setLabel(userId);
        r.setData(rd);

        engineProxy.enqueue(createMessageServer().publishCourseWare(wrapper), getContext(), r, this, responseListener);
    }
    /**
     * 发布资源
     */
    public void publishResource(String groupId, String userId, ResourceInfo2 resource, Response.ResponseListener responseListener) {
        Request r = new Request();
        r.setRequestId(1051);

        MessageFields rd = new MessageFields();
        rd.setKey(groupId);
        rd.setLabel(userId);
        r.setData(rd);

        engineProxy.enqueue(createMessageServer().publishResource(resource), getContext(), r, this, responseListener);
    }
    /**
     * 删除资源
     */
    public void deleteResource(String groupId, String resourceId, Response.ResponseListener responseListener) {
        Request r = new Request();
        r.setRequestId(1053);
        new MessageFields().setKey(groupId);
        engineProxy.enqueue(createMessageServer().deleteResource(resourceId), getContext(), r, this, responseListener);
    }
    /**
     * 获取群组消息
     */
    public void loadGroupMessages(String groupId, String selectedType, String key, int count, int i, Uri uri, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(1076);

        MessageBundle rd = new MessageBundle();
        Message m = new Message();
        // key and selectedType must be numeric strings. Long.valueOf is not guarded, so a null or
        // non-numeric value throws before the request is queued.
        m.setUserIdAlias(Long.valueOf(key));
        m.setType("107301");
        m.setGroupId(groupId);
        m.setParentId(Long.valueOf(selectedType));
        m.setExtensionType("down");
        rd.setMessage(m);
        rd.setKey(key);
        // count is always 0 for this request; the caller's count is carried in count2.
        rd.setCount(0);
        rd.setCount2(count);
        rd.ignoreInteger(i);
        rd.setUri(uri);
        r.setData(rd);

        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", groupId);
        params.put("queryType", "parentId");
        params.put("parentId", selectedType);
        params.put("type", "107301");
        // The page number travels only in the query parameters, because ignoreInteger stores
        // nothing.
        params.put("currentPage", String.valueOf(i));
        engineProxy.enqueue(createMessageServer().getGroupMessages(groupId, params), getContext(), r, this, l);

    }
    /**
     * 发送消息
     */
    public void sendTextMessage(String groupId, String msgId, String fromId, int apiVersion,
                                String msgType,String type, int count,
                                Response.ResponseListener responseListener,Uri uri) {
        Message message = new Message();
        // A non-numeric msgId returns silently and the listener is never called. The other send
        // methods below follow the same rule.
        try {
            message.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        message.setGroupId(groupId);
        message.setRefId(randomId());

        message.setType(msgType);

        Utility.fillSenderInfo(message);
        message.setIsTop(apiVersion);
        // topType is set only for a non-empty type; otherwise it keeps the Message default.
        if (!StringUtils.isEmpty(type)) {
            message.setTopType(type);
        }

        updateGroupMessage4(message, fromId, count, responseListener,uri);
    }


    /**
     * 发送带审批项接收人的消息
     */
    public void sendMemberMessage(String groupId, String msgId, String id, final MessageDetail.ApprovalItem item, String type,String msgType,
                                  int count,
                                  Response.ResponseListener
            responseListener,Uri uri) {
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            e.printStackTrace();
            return;
        }
        // A null item is rejected only after msgId has parsed, and no callback is made.
        if (item == null) {
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        msg.setType(msgType);
        msg.setMsgType("1");
        msg.setFromUserAvatar(UserInfo.getInstance().getDepartmentName());
        Utility.fillSenderInfo(msg);
        List<PraiseInfo> recvs = null;
        PraiseInfo receiver = new PraiseInfo();
        // msgId already parsed above, so this cannot throw. id and item.getId() are not guarded,
        // and a non-numeric value throws.
        receiver.setMsgId(Long.valueOf(msgId));
        receiver.setUserId(Long.parseLong(id));
        receiver.setName(item.getPersonName());
        receiver.setAvatar(item.getPersonAvatar());
        receiver.setUserType(item.getPersonType());
        receiver.setStatus(type);
        receiver.setId(Long.valueOf(item.getId()));
        // value is optional, but when it is present it must parse as a float.
        if (item.getValue() != null) {
            receiver.setValue(Float.valueOf(item.getValue()));
        }
        receiver.setType(item.getType());
        recvs = new ArrayList<PraiseInfo>();
        recvs.add(receiver);
        // The list always holds exactly one receiver here, so toUsers is always set.
        if (Utility.isNotEmpty(recvs)) {
            msg.setToUsers(recvs);
        }

        updateGroupMessage4(msg, id, count, responseListener,uri);
    }
    /**
     * 发送关系成员消息
     */
    public void sendRelationMessage(String groupId, String msgId, String id, GroupRelationInfo item, String msgType,
                                    int count,
                                    Response.ResponseListener responseListener, Uri uri) {
        // Passing null for the file id and file skips the attachment block.
        sendRelationMessageWithFile(groupId, msgId, id, item, msgType, count, null, null, responseListener, uri);

    }

    /**
     * 发送关系成员消息，可附带图片附件
     */
    public void sendRelationMessageWithFile(String groupId, String msgId, String id, GroupRelationInfo item, String msgType,
                                            int count, String attachFileId,File attachFile,
                                            Response.ResponseListener responseListener, Uri uri) {
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        msg.setMsgType("4");
        msg.setType(msgType);
        // The photo attachment is added only when both the file id is non-empty and the file is
        // non-null. Its size is File.length() in bytes as a string, so a 2048-byte file gives
        // "2048". A file that does not exist reports "0".
        if(StringUtils.isNotEmpty(attachFileId) && attachFile!=null){
            ArrayList<Media> attachFiles = new ArrayList<>();
            msg.setMedias(attachFiles);
            Media media = new Media();
            media.setType("photo");
            media.setFileId(attachFileId);
            media.setFileName(attachFile.getName());
            media.setSize(String.valueOf(attachFile.length()));
            media.setLocalStatus("1");
            attachFiles.add(media);
        }
        PraiseInfo receiver = new PraiseInfo();
        // A non-empty but non-numeric user id throws here, because the parse is not caught.
        if (!StringUtils.isEmpty(item.getUserId())) {
            receiver.setUserId(Long.parseLong(item.getUserId()));
        }
        boolean is1001 = "1001".equals(msgType);
        // The user type is copied only for type 1001, and only when it is non-empty.
        if (is1001) {
            if (!StringUtils.isEmpty(item.getUserType())) {
                receiver.setUserType(item.getUserType());
            }
        }
        receiver.setAvatar(item.getAvatar());
        setReceiverType(msgType, receiver);
        receiver.setStatus("1");
        receiver.setName(item.getName());
        // For types 121201, 1105, 1225 and 1001, the receiver keeps no id and no msgId. Every
        // other type carries the item's id and the parsed message id.
        if (!"121201".equals(msgType)
                && !"1105".equals(msgType)
                && !"1225".equals(msgType)
                && !is1001) {
            receiver.setId(item.getId());
            receiver.setMsgId(Long.parseLong(msgId));
        }
        ArrayList<PraiseInfo> recvs = new ArrayList<PraiseInfo>();
        recvs.add(receiver);
        msg.setToUsers(recvs);

        updateGroupMessage4(msg, id, count, responseListener,uri);
    }
    /**
     * 加入问卷调查
     */
    public void sendQuestionJoin(String groupId, String msgId, String id, QuestionInfo.Questionnaire newsInfo,
                                 int count, Response.ResponseListener responseListener,
                                 Uri uri,String msgType) {
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        msg.setContent(newsInfo.toJson13());
        msg.setType(msgType);
        msg.setExtensionType("join");
        updateGroupMessage4(msg, id, count, responseListener,uri);
    }



    /**
     * Request data for reply lists. In the shown callers, key holds the message id and groupId
     * holds the user id. setKey stores into the count field. Being non-static, each instance holds
     * its enclosing MessageManager.
     */
    public class FileRequest {

        private Integer code;
        private String count;

        private boolean enabled;

        private String groupId;

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public void setKey(String key) {
            this.count = key;
        }

        public String getKey() {
            return count;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Request data carried back with responses. The shown callers put the group id in key and the
     * user id in label. It is non-static, so it holds its enclosing manager.
     */
    public class MessageFields {

        private String key;
        private String label;
        private String value;
        private String extra;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    /**
     * Reply request data: the reply itself plus the comment text, returned with the 1033 response.
     */
    public static class ReplyInfo {

        private Reply reply;
        private String comment;
        private Uri uri;

        public Reply getReply() {
            return reply;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setReply(Reply reply) {
            this.reply = reply;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public Uri getUri() {
            return uri;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * 推荐消息
     */
    public void recommendMessage(String groupId, String msgId, String personType, Long categoryId, String content,
                                 Response.ResponseListener responseListener) {
        Message msg = new Message();
        try {
            // The target message id is stored as parentId, not as id.
            msg.setParentId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        msg.setCategoryId(categoryId);
        TypedStatus recommend = new TypedStatus();
        recommend.setType(personType);

        recommend.setStatus("1");
        msg.setRecommend(recommend.toJson29());

        Request r = new Request();
        // No request data is attached, so the response carries only request id 1056.
        r.setRequestId(1056);
        engineProxy.enqueue(createMessageServer().recommend(msg), getContext(), r, this, responseListener);
    }

    /**
     * 审批推荐
     */
    public void approveRecommend(String msgId, String id, String personType, String recommendStatus,
                                 int count, String userId,
                                 Uri uri, Response.ResponseListener responseListener) {
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        // id is used as the group id, and userId is stored as the draft's group id further down.
        msg.setGroupId(id);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        TypedStatus recommend = new TypedStatus();
        recommend.setType(personType);
        recommend.setStatus(recommendStatus);
        msg.setRecommend(recommend.toJson29());

        Request r = new Request();
        r.setRequestId(1057);

        MessageDraft rd = new MessageDraft();
        rd.setMessage(msg);
        rd.setCount(count);
        rd.setUri(uri);
        rd.setGroupId(userId);
        r.setData(rd);

        engineProxy.enqueue(createMessageServer().recommendApprove(msg), getContext(), r, this, responseListener);
    }

    /**
     * 回复消息
     */
    public void replyToMessage(String id, String userId, String toUserId, String replyContent,
                               Response.ResponseListener responseListener) {
        Reply reply = new Reply();
        // id is not guarded here, so a non-numeric id throws NumberFormatException before anything
        // is enqueued. Even an all-digit id can throw if it is out of range:
        // "99999999999999999999" has 20 digits and exceeds Long.MAX_VALUE (9223372036854775807).
        reply.setId(Long.parseLong(id));
        if (!StringUtils.isEmpty(toUserId)) {
            // A toUserId that does not parse is only printed, and the reply is still sent without
            // a parent id.
            try {
                reply.setParentId(Long.parseLong(toUserId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reply.setGroupId(userId);
        reply.setType("d");
        Utility.fillSenderInfo(reply);

        Request r = new Request();
        r.setRequestId(1033);

        ReplyInfo data = new ReplyInfo();
        data.setReply(reply);
        data.setComment(replyContent);
        r.setData(data);

        ReplyRequest replyRequest = new ReplyRequest();
        replyRequest.setReply(reply);

        engineProxy.enqueue(createMessageServer().reply(replyRequest), getContext(), r, this, responseListener);
    }

    /**
     * 发送执行人消息
     */
    public void sendExecutorMessage(String groupId, String msgId, String fromId, String msgType,
                                    String type,int count,
                                    Response.ResponseListener
                                            responseListener,Uri uri) {
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        msg.setType(type);

        Utility.fillSenderInfo(msg);

        msg.setMsgType(msgType);

        List<PraiseInfo> recvs = new ArrayList<PraiseInfo>();
        // 只有类型 8 和 10 才带执行人
        if ("8".equals(msgType) || "10".equals(msgType)) {
            PraiseInfo receiver = new PraiseInfo();
            // For types 8 and 10, fromId must be numeric, because the parse is not caught.
            receiver.setUserId(Long.parseLong(fromId));
            receiver.setType("executor");
            recvs.add(receiver);
        }
        // For any other type the list stays empty, so toUsers is left unset rather than set to an
        // empty list.
        if (Utility.isNotEmpty(recvs)) {
            msg.setToUsers(recvs);
        }

        updateGroupMessage4(msg, fromId, count, responseListener,uri);
    }

    /**
     * 发送带类型的消息
     */
    public void sendTypedMessage(String groupId, String parentId, String userId, String type, String msgType,
                                 String msgTypes,
                                 int count,
                                 Response.ResponseListener
                                         responseListener,Uri uri) {
        Message msg = new Message();
        try {
            // parentId becomes the message's own id, not its parent id.
            msg.setId(Long.parseLong(parentId));
        }catch (NumberFormatException e){
            e.printStackTrace();
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        // msgTypes fills the type field, while msgType fills msgType further down.
        msg.setType(msgTypes);

        Utility.fillSenderInfo(msg);

        msg.setMsgType(msgType);

        List<PraiseInfo> recvs = null;
        PraiseInfo receiver = new PraiseInfo();
        // userId must be numeric; a parse failure here is not caught.
        receiver.setUserId(Long.parseLong(userId));
        receiver.setType(type);
        recvs = new ArrayList<PraiseInfo>();
        recvs.add(receiver);

        if (Utility.isNotEmpty(recvs)) {
            msg.setToUsers(recvs);
        }

        updateGroupMessage4(msg, userId, count, responseListener,uri);
    }

    /**
     * 批量发送关系成员消息，可附带图片附件
     */
    public void sendBatchRelationMessage(String groupId, String msgId, String id, List<GroupRelationInfo> items, String msgType,
                                         int count, String attachFileId, File attachFile,
                                         Response.ResponseListener
                                                 responseListener,Uri uri) {
        Message msg = new Message();
        try {
            msg.setId(Long.parseLong(msgId));
        }catch (NumberFormatException e){
            return;
        }
        msg.setGroupId(groupId);
        msg.setRefId(randomId());
        Utility.fillSenderInfo(msg);
        msg.setMsgType("4");

        msg.setType(msgType);
        if(StringUtils.isNotEmpty(attachFileId) && attachFile!=null){
            ArrayList<Media> attachFiles = new ArrayList<>();
            msg.setMedias(attachFiles);
            Media media = new Media();
            media.setType("photo");
            media.setFileId(attachFileId);
            media.setFileName(attachFile.getName());
            media.setSize(String.valueOf(attachFile.length()));
            media.setLocalStatus("1");
            attachFiles.add(media);
        }
        ArrayList<PraiseInfo> recvs = new ArrayList<PraiseInfo>();
        // items must be non-null. An empty list still sends the message, with an empty receiver
        // list. Every receiver shares the one attachment and follows the same per-type rules as
        // the single-receiver send.
        for (GroupRelationInfo item : items) {
            PraiseInfo receiver = new PraiseInfo();
            if (!StringUtils.isEmpty(item.getUserId())) {
                receiver.setUserId(Long.parseLong(item.getUserId()));
            }
            boolean is1001 = "1001".equals(msgType);
            if (is1001) {
                if (!StringUtils.isEmpty(item.getUserType())) {
                    receiver.setUserType(item.getUserType());
                }
            }
            receiver.setAvatar(item.getAvatar());
            setReceiverType( msgType, receiver);
            receiver.setStatus("1");
            receiver.setName(item.getName());
            if (!"121201".equals(msgType)
                    && !"1105".equals(msgType)
                    && !"1225".equals(msgType)
                    && !is1001) {
                receiver.setId(item.getId());
                receiver.setMsgId(Long.parseLong(msgId));
            }
            recvs.add(receiver);
        }
        msg.setToUsers(recvs);
        updateGroupMessage4(msg, id, count, responseListener,uri);
    }


    /**
     * Grade publish request data. In the shown caller, category holds the id and content holds the
     * user id.
     */
    public class GradeRequest {
        private String category;

        private String content;
        private boolean enabled = true;
        private Uri uri;

        public String getContent() {
            return content;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Uri getUri() {
            return uri;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }
    }

    /**
     * 发布作业成绩
     */
    public void publishHomeworkGrade3(String id, String userId, boolean recvsAll,Homework homework,
                                           Response.ResponseListener responseListener) {
        Request r = new Request();
        r.setRequestId(1061);
        GradeRequest rd = new GradeRequest();
        rd.setCategory(id);
        rd.setContent(userId);
        // recvsAll is stored in the enabled flag, which defaults to true.
        rd.setEnabled(recvsAll);
        r.setData(rd);
        engineProxy.enqueue(createMessageServer().publishHomeworkChildGrade(homework), getContext(), r, this, responseListener);
    }

    /**
     * 通知消息变更
     */
    public void notifyMessageChanged(String groupId, List<Message> children) {
        if (null == children || children.isEmpty()) {
            return;
        }
        // Only the first child is examined; the others in the list never trigger a notification.
        Message m = children.get(0);
        if (m != null) {
            // An empty groupId falls back to the first child's group alias. If that is empty too,
            // nothing is notified.
            if (StringUtils.isEmpty(groupId)) {
                groupId = m.getGroupIdAlias();
            }
            if (StringUtils.isEmpty(groupId)) {
                return;
            }
            Long id = m.getId();
            if (id != null) {
                // The server id and the refId are notified under separate single-message URIs, so
                // observers registered on either one see the change.
                notifyUriChanged(getContext(), buildSingleUri(groupId, String.valueOf(id)));
            }
            String refId = m.getRefId();
            if (!StringUtils.isEmpty(refId)) {
                notifyUriChanged(getContext(), buildSingleUri(groupId, refId));
            }
        }
    }

    /**
     * Request data for group message loads. getOtherUri returns referenceUri, and the ignore
     * methods discard their argument.
     */
    public static class MessageBundle {
        private int count;
        private Message message;
        private Uri referenceUri;
        private Uri uri;
        private int count2;
        private String keyword;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public void ignoreInteger(Integer i) {
            // Ignore
        }

        public void ignoreString(String a) {
            // Ignore
        }


        public int getCount2() {
            return count2;
        }

        public void setCount2(int count) {
            count2 = count;
        }

        public void setReferenceUri(Uri uri) {
            this.referenceUri = uri;
        }

        public void setKey(String key) {
            this.keyword = key;
        }

        public Message getMessage() {
            return message;
        }

        public Uri getUri() {
            return uri;
        }

        public Uri getOtherUri() {
            return referenceUri;
        }

        public String getKey() {
            return keyword;
        }
    }

    /**
     * 准备文件消息的请求数据（不发起网络请求）
     */
    public void sendFileMessage(String fileId, String[] idArray, String fileName, int fileSize,
                                Uri uri, Response.ResponseListener responseListener) {
        // idArray must hold at least one element, and its first entry must be all digits;
        // otherwise nothing is prepared.
        if (!Utility.isAllDigits(idArray[0])) {
            return;
        }
        Request r = new Request();
        r.setRequestId(1037);

        AttachmentInfo rd = new AttachmentInfo();
        rd.setTitle(fileId);
        rd.setTags(idArray);
        rd.setFileName(fileName);
        rd.setCount(fileSize);
        rd.setUri(uri);
        r.setData(rd);

        FileInfo data = new FileInfo();
        data.setFileId(idArray[0]);
        data.setFileName(fileName);
    }

    /**
     * Draft request data. groupId holds whatever the caller passes, which is a user id in the
     * shown callers.
     */
    public static class MessageDraft {

        private int count;
        private String groupId;
        private Message message;
        private Uri uri;

        public int getCount() {
            return count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public Message getMessage() {
            return message;
        }

        public Uri getUri() {
            return uri;
        }

        public String getGroupId() {
            return groupId;
        }
    }

    /**
     * setTitle fills groupId, setFileName fills msgId, and setTags and setSummary keep nothing.
     */
    public class AttachmentInfo {

        private int count;
        private String groupId;
        private String msgId;

        private Uri uri;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setTitle(String title) {
            this.groupId = title;
        }

        public void setTags(String[] titles) {
        }

        public String getTitle() {
            return groupId;
        }

        public void setSummary(String summary) {
        }

        public Uri getUri() {
            return uri;
        }

        public void setFileName(String fileName) {
            this.msgId = fileName;
        }

        public String getFileName() {
            return msgId;
        }
    }

    /**
     * 标记消息已读
     */
    public void markMessagesRead(List<String> refIdsSet) {
        MessageResp messageResp = new MessageResp();
        messageResp.msgIds = refIdsSet;
        // The caller listener is null, so only this manager receives the 1096 response.
        engineProxy.enqueue(createMessageServer().pushMessageRead(messageResp), getContext(), new Request(1096), this, null);
    }

    /**
     * 将消息加入结果列表，类型为 1043 或 1034 的消息连同其子消息一起展开
     */
    public void flattenMessages(List<Message> result, List<Message> messages) {
        // This is a depth-first expansion. A 1043 or 1034 message is added before its children,
        // and other types are added without theirs. A null or empty child list ends the recursion.
        if (messages != null && !messages.isEmpty()) {
            for (Message message : prepareMessages(messages)) {
                if (!"1043".equals(message.getMessageType()) && !"1034".equals(message.getMessageType())) {
                    result.add(message);
                    continue;
                }
                result.add(message);
                flattenMessages(result, message.getChildMessages());
            }
        }
    }

    /**
     * 本地标记成功且 id 为数字时发送回复
     *
     * @param uri     为空时使用默认 Uri
     * @param id      消息ID
     * @param userId  用户ID
     * @param replyContent  回复内容
     * @param responseListener 回调接口
     */
    public boolean updateMessageIfChanged(Uri uri, String id, String userId, String toUserId, String replyContent,
                                          Response.ResponseListener responseListener) {
        if (uri == null) {
            uri = ClassTreeContract.RUris.rUri;
        }
        // markMessageDeleted always runs first and changes local state even when id is not all
        // digits; in that case the method returns false and no reply is sent.
        if (markMessageDeleted(getContext(), uri, userId, id, toUserId, replyContent) && Utility.isAllDigits(id)) {
            replyToMessage(id, userId, toUserId, replyContent, responseListener);
            return true;
        }
        return false;
    }

    /**
     * 更新本地消息记录，成功后交由发送进程处理
     * @param groupId 群ID
     * @param messageId 消息Id
     * @param userId 用户Id
     */
    public boolean saveMessage(String groupId, String messageId, String userId) {
        Uri uri = buildMessageUri(messageId);
        // Sending starts only when claim returns true; otherwise nothing is queued and false is
        // returned.
        boolean b = MessageContent.ContentRecord.claim(getContext(), uri, groupId, userId, -14, -12);
        if (b) {
            // The application context keeps the singleton from holding a shorter-lived context.
            SendMessageProcess.getInstance(getContext().getApplicationContext()).sendMessageAsync(groupId,messageId,userId);
            return true;
        }
        return false;
    }

    public void loadReplies(String message, String userId, Integer code, Integer size, Response.ResponseListener responseListener) {
        Request r = new Request();
        r.setRequestId(1046);

        FileRequest rd = new FileRequest();
        rd.setKey(message);
        rd.setCode(code);
        rd.setGroupId(userId);
        r.setData(rd);

        // The Integer size selects one getReplyList overload.
        engineProxy.enqueue(createMessageServer().getReplyList(message, code, size), getContext(), r, this, responseListener);
    }

    public void loadRepliesAfter(String message, String userId, Integer code, String size, Response.ResponseListener responseListener) {
        Request r = new Request();
        r.setRequestId(1046);

        FileRequest rd = new FileRequest();
        rd.setKey(message);
        rd.setCode(code);
        rd.setGroupId(userId);
        r.setData(rd);

        // The String size selects the other getReplyList overload. Both methods use request id
        // 1046, so listeners cannot tell the two apart by id.
        engineProxy.enqueue(createMessageServer().getReplyList(message, code, size), getContext(), r, this, responseListener);
    }
}
