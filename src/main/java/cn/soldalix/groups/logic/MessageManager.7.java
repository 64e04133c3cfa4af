package cn.soldalix.groups.logic;

import android.content.Context;
import android.net.Uri;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.ForwardMessage;
import cn.soldalix.groups.logic.transport.data.ForwardMessageHolder;
import cn.soldalix.groups.logic.transport.data.GroupQuery;
import cn.soldalix.groups.logic.transport.data.InterestInfo;
import cn.soldalix.groups.logic.transport.data.LeaveMessageData;
import cn.soldalix.groups.logic.transport.data.LeaveMessageRequest;
import cn.soldalix.groups.logic.transport.data.MediaPageData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageRecord;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageResp2;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.RecordForm;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyRequest;
import cn.soldalix.groups.logic.transport.data.ResourceInfo2;
import cn.soldalix.groups.logic.transport.data.SurfaceResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * 消息管理类
 */
public class MessageManager extends BaseManager implements Response.ResponseListener {

	private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    /**
     * Every request method calls enqueue on this shared proxy, so it must be assigned before any
     * of them runs.
     */
    private static IRetrofitEngineProxy engineProxy;

	/**
	 * Data attached to a Request so the response listener can read it back. What key, count and
	 * count2 mean depends on the request id. For example, giveGreetingCard puts the group id in
	 * key, and queryMessageById2 puts the user id there.
	 */
	public static class MessageBundle {
		private Message message;
		private String key;
		private int count;
		private int count2;
		private Uri uri;
		private Uri referenceUri;
		public void setKey(String key) {
			this.key = key;
		}
		public void setMessage(Message message) {
			this.message = message;
		}
		public Message getMessage() {
			return message;
		}
		public String getKey() {
			return key;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public int getCount2() {
			return count2;
		}
		public void setCount2(int count2) {
			this.count2 = count2;
		}
		public void setUri(Uri uri) {
			this.uri = uri;
		}
		public Uri getUri() {
			return uri;
		}
		public void ignoreInteger(Integer integer) {

		}
		public void ignoreString(String str) {

		}
		public void setReferenceUri(Uri uri) {
			this.referenceUri = uri;

		}
		/**
		 * Returns the value stored by setReferenceUri.
		 */
		public Uri getOtherUri() {
			return referenceUri;
		}
	}

	/**
	 * groupId does not always hold a group id. sendMessage stores a message type in it and
	 * forward2 stores a key. Read it according to the request id that carried the draft.
	 */
	public static class MessageDraft {
		private Message message;
		private String groupId;
		private int count;
		private Uri uri;

		public void setMessage(Message message) {
			this.message = message;
		}
		public Message getMessage() {
			return message;
		}

		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}

		public String getGroupId() {
			return groupId;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public void setUri(Uri uri) {
			this.uri = uri;
		}
		public Uri getUri() {
			return uri;
		}
	}

	/**
	 * In replyMessage the comment field holds the group id, not comment text.
	 */
	public static class ReplyInfo {
		private Reply reply;
		private String comment;
		private Uri uri;
		public void setReply(Reply reply) {
			this.reply = reply;
		}
		public Reply getReply() {
			return reply;
		}
		public void setComment(String comment) {
			this.comment = comment;
		}
		public String getComment() {
			return comment;
		}
		public void setUri(Uri uri) {
			this.uri = uri;
		}
		public Uri getUri() {
			return uri;
		}
	}


    /**
     * enabled starts true and only changes through setEnabled.
     */
    public class GradeRequest {

        private String category;

        private String content;

        private boolean enabled = true;

        private Uri uri;

        public String getContent() {
            return content;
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

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }
    }

    /**
     * 删除
     *
     * @param groupId     班群号
     * @param messageId   消息Id
     */
    public void sendMessage(Uri uri, String groupId, String number, String messageId, String messageType, int selfImage, Response.ResponseListener l) {
        if(uri == null) {
            uri = getDefaultMessageUri(groupId);
        }

        // 先在本地标记消息删除，成功后再通知服务器
        if (markMessageDeleted(getContext(),uri, groupId, messageId, messageType)) {
            Message message = new Message();
            try {
                message.setId(Long.parseLong(messageId));
            } catch (NumberFormatException e) {
                // A non-numeric messageId stops here after the local delete mark has already been
                // made. No server request is sent and l is not called.
                return ;
            }
            message.setGroupId(groupId);
            message.setRefId(randomId());
            Utility.fillSenderInfo(message);

            // 标记为已删除
            message.setStatus("d");
            // A null or empty number leaves the message type as it was.
            if (!StringUtil.isEmpty(number)) {
                message.setType(number);

            }

            // messageType is passed as the key and ends up in the draft's groupId field.
            updateGroupMessage4(message, messageType, selfImage,l,uri);
        }
    }


    /**
     * Accessor names do not match the fields they touch: Subject reads and writes categoryId,
     * Extra writes content, Label writes bizId and Key writes courseId. Callers here only use Key
     * and Label, so a value set with setKey comes back from getKey and lands in courseId.
     */
    public class MessageFields {

        private String categoryId;

        private String courseId;

        private String bizId;

        private String content;

        public String getSubject() {
            return categoryId;
        }

        public void setSubject(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getExtra() {
            return content;
        }

        public void setExtra(String content) {
            this.content = content;
        }

        public String getLabel() {
            return bizId;
        }

        public void setLabel(String bizId) {
            this.bizId = bizId;
        }

        public String getKey() {
            return courseId;
        }

        public void setKey(String courseId) {
            this.courseId = courseId;
        }
    }

    /***
     * 更新群消息
     */
    public void updateGroupMessage4(Message msg,String key, int selfImage, Response.ResponseListener l, Uri uri) {
        Request req = new Request();
        req.setRequestId(1027);
        MessageDraft message = new MessageDraft();
        message.setMessage(msg);
        message.setGroupId(key);
        message.setCount(selfImage);
        message.setUri(uri);
        // Only the wrapper built below is sent to the server. The draft travels with the request
        // under id 1027, keeping key, selfImage and uri for the response side.
        req.setData(message);
        // 设置请求参数
        MessageWrapper data = new MessageWrapper();
        data.setMessage(msg);
        engineProxy.enqueue(createMessageServer().updateGroupMessage(data), getContext(), req, this, l);
    }

    /**
     * 查询群消息(批量,增量)
     *
     * @param type     查询消息类型
     * @param current  请求id
     * @param l        请求监听器
     */
	public Call<MessageResp> getGroupMessages2(String type, int current, String groupId, String courseId, RequestBody params, Response.ResponseListener l) {
		Request req = new Request();
		req.setRequestId(current);

        // Request id 1034 reuses the argument slots. groupId is parsed as the message id and
        // courseId becomes the message's group id. Any other id carries only type, stored as the
        // MessageFields key. In both branches the server receives only params.
        if (current == 1034) {
            MessageBundle bundle = new MessageBundle();
            Message message = new Message();
            try {
                message.setId(Long.parseLong(groupId));
            } catch (Exception e) {
                FileLogger.errorWithThrowable("MessageManager", "queryModelEassy get msgId error", e);
                // A groupId that is not a whole number ends the call here. It returns null and
                // enqueues nothing, so the listener is never called.
                return null;
            }
            message.setGroupId(courseId);
            Utility.fillSenderInfo(message);
            message.setRefId(randomId());
            bundle.setMessage(message);
            bundle.setKey(type);
            req.setData(bundle);
        } else {
            MessageFields messageField = new MessageFields();
            messageField.setKey(type);
            req.setData(messageField);
        }
		Call<MessageResp> mCall = createMessageServer().getGroupMessages(params);
        engineProxy.enqueue(mCall, getContext(), req, this, l);
        // The returned call can be cancelled by the caller.
        return mCall;
	}


	/**
	 * 查询群相册
	 * @param listener
	 */

	public Call<MediaPageData> getGroupImages2(String groupId, String groupNumber, Integer currentPage, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1025);
		BadgeItem badgeItem = new BadgeItem();
		// groupId, groupNumber and the page go along with request 1025. Only groupNumber and
		// currentPage are sent to the server.
		badgeItem.onNameChanged(groupId);
		badgeItem.onTitleChanged(groupNumber);
		badgeItem.setBadge(currentPage);
		request.setData(badgeItem);

		Call<MediaPageData> mediaCall = createMessageServer().getGroupImages(groupNumber, currentPage);
		engineProxy.enqueue(mediaCall, getContext(), request, this, listener);
		return mediaCall;
	}


	/**
	 * Adds a page number to BaseQuery. This is an inner class, so it needs a MessageManager
	 * instance.
	 */
	public class BadgeItem extends BaseQuery {

		private Integer badge;

		public Integer getBadge() {
			return badge;
		}

		public void setBadge(Integer badge) {
			this.badge = badge;
		}

	}

	/**
     * 根据消息id查询消息
     *
	 * @param id     消息id
	 * @param l      请求监听器
	 */
	public Call<MessageResp> getMessageById2(String id, String groupId, String key, Response.ResponseListener l) {
		Message message = new Message();
        try {
            message.setId(Long.parseLong(id));
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "getGroupMessageById error", e);
            // A non-numeric id returns null and sends nothing. A numeric id is sent to the server
            // as the original string.
            return null;
        }
		message.setGroupId(groupId);

		Request req = new Request();
		req.setRequestId(1034);
		MessageBundle bundle = new MessageBundle();
		Utility.fillSenderInfo(message);
		message.setRefId(randomId());
		bundle.setMessage(message);
		bundle.setKey(key);
		req.setData(bundle);
		Call<MessageResp> mCall = createMessageServer().getMessageById(id);
		engineProxy.enqueue(mCall, getContext(), req, this, l);
		return mCall;

	}

    /**
     * 根据消息id查询消息(附带查询参数)
     *
     * @param id     消息id
     * @param l      请求监听器
     */
    public Call<MessageResp> getMessageByIdWithParam2(String id,String groupId,String key,Map<String, String> params, Response.ResponseListener l) {
        Message message = new Message();
        try {
            message.setId(Long.parseLong(id));
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "getGroupMessageById error", e);
            // Same rule as getMessageById2: a non-numeric id returns null and nothing is enqueued.
            return null;
        }
		message.setGroupId(groupId);

		Request req = new Request();
		req.setRequestId(1034);
		MessageBundle bundle = new MessageBundle();
		Utility.fillSenderInfo(message);
		message.setRefId(randomId());

		bundle.setMessage(message);
		bundle.setKey(key);
		req.setData( bundle);
		Call<MessageResp> mCall = createMessageServer().getMessageByIdWithParam(id, params);
        engineProxy.enqueue(mCall, getContext(), req, this, l);
        return mCall;
    }

    /**
     * 获取回收站消息
     */
    public void getRecycleBoxData2(int type, Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(1099);
        engineProxy.enqueue(createMessageServer().getRecycleBoxData(type), getContext(), req, this, l);
    }

    /**
     * 查询有通知权限的班群
     *
     * @param l      请求监听器
     */
    public void queryNotifyGroups2(long id, String type, Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(1031);
        // Handlers read this array by position: type first, then id.
        req.setData(new Object[] {type, id});

		Map<String, String> params = new HashMap<>();
		// The version parameter is only added when the group feature is off. Otherwise the map
		// goes out empty.
		if (!CommCheck.isGroupFeatureOn()) params.put("ver", "1");

		engineProxy.enqueue(createMessageServer().queryNotifyGroups(id, params), getContext(), req, this, l);
    }

    public void fillMessageFields(Context context, ContentQueries.MessageMember member, PraiseInfo info) {
        member.setMId(String.valueOf(info.getId()));
        Long uId = info.getUserId();
        // A null user id stays null instead of becoming the text "null".
        member.setMuId(uId == null ? null : String.valueOf(uId));
        member.setName(info.getName());
        member.setAvatar(info.getAvatar());
        member.setStatus(info.getStatus());
        member.setMsgId(String.valueOf(info.getMsgId()));
        member.setRefId(info.getRefId());
        member.job = info.job;
        member.setGroupNo(info.getGroupId());
        Integer pr = info.getIsPraise();
        // -888 marks a missing value. It is used for pr and fw when null, and for either timestamp
        // when it is null or fails to parse.
        member.setPr(pr == null ? -888 : pr);
        Integer fw = info.getIsForward();
        member.setFw(fw == null ? -888 : fw);
        String ct = info.getCreateTime();
        Date d;
        // Create time is parsed as GMT and stored as epoch milliseconds.
        if (ct != null && ((d = TimeFormatUtil.parseGmtTime(context, ct)) != null)) {
            member.setCTime(d.getTime());
        } else {
            member.setCTime(-888L);
        }

        member.setType(info.getType());
        member.setUType(info.getUserType());
        member.extra = info.getExtension();
        // A null value leaves the member's existing value unchanged instead of clearing it.
        if (info.getValue() != null) {
            member.setValue(String.valueOf(info.getValue()));
        }
        String mt = info.getLastModifyTime();
        if (mt != null && ((d = TimeFormatUtil.parseGmtTime(context, mt)) != null)) {
            member.setMTime(d.getTime());
        } else {
            member.setMTime(-888L);
        }
    }

    /**
	 * 保存留言
	 * @param key
	 * @param isSave
	 * @param l
	 */
    public void publishGroupMessage3(LeaveMessageData leaveMessageData, String key, boolean isSave, Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(1026);

        // 设置请求参数
        MessageDraft message = new MessageDraft();
        message.setMessage(leaveMessageData);
        message.setGroupId(key);
        req.setData(message);

        LeaveMessageRequest data = new LeaveMessageRequest();
		data.setMessage(leaveMessageData);

		engineProxy.enqueue(createMessageServer().publishGroupMessage(data), getContext(), req, this, l);
    }

    /**
     * 获取分享消息 uri
     *
     * @param message 当前需要分享的 message
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void getShareUri2(Message message, String groupId, int type2, Uri uri, Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(1032);

        // 设置请求参数
        MessageDraft draft = new MessageDraft();
        draft.setMessage(message);
        draft.setGroupId(groupId);
        draft.setCount(type2);
        draft.setUri(uri);
        req.setData(draft);

        // This fills the caller's message object, which is the same instance already held by the
        // draft, so the draft sees the sender info too.
        Utility.fillSenderInfo(message);

        MessageResp2 resp = new MessageResp2();
        resp.message = message;

		engineProxy.enqueue(createMessageServer().getShareUri(resp), getContext(), req, this, l);
    }

    /**
     * 创建新的群消息
     * @param message 最终要发布的 message
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void saveMessage(final Message message, final String groupId, final Response.ResponseListener l) {
        // Always passes true as the flag.
        publishGroupMessageWithFlag(message, groupId, true, l);
    }

    /**
     * 更新群消息
     * @param message 群消息
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void updateGroupMessage(Message message, String groupId, boolean isSave, Response.ResponseListener l) {
        Request req = new Request();
        // This uses the same server call as updateGroupMessage4 but request id 1026 instead of
        // 1027, which tells the two responses apart. This id is also used by publishGroupMessage3.
        req.setRequestId(1026);
        MessageDraft draft = new MessageDraft();
        draft.setMessage(message);
        draft.setGroupId(groupId);
        req.setData(draft);
        MessageWrapper data = new MessageWrapper();
        data.setMessage(message);
        engineProxy.enqueue(createMessageServer().updateGroupMessage(data), getContext(), req, this, l);
    }

    /**
     * 保存reply
     * @param reply
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void replyMessage(Reply reply, String groupId, Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(1029);

        ReplyInfo replyInfo = new ReplyInfo();
        replyInfo.setReply(reply);
        // The group id is stored in the comment field.
        replyInfo.setComment(groupId);
        req.setData(replyInfo);

        ReplyRequest data = new ReplyRequest();
		data.setReply(reply);
        engineProxy.enqueue(createMessageServer().reply(data), getContext(), req, this, l);
    }

    public void setAccumulateSetting(InterestInfo accumulateInfo, Response.ResponseListener listener) {
        // This constructor sets the request id directly.
        Request request = new Request(1093);
        engineProxy.enqueue(createMessageServer().setAccumluateSetting(accumulateInfo), getContext(), request, this, listener);
    }

    public void addDownloadHistory2(SurfaceResp surfaceResp, Response.ResponseListener listener) {
		// No data is attached, so the listener gets only the response for id 1083.
		enqueue2(createMessageServer().addDownloadHistory(surfaceResp), 1083, null, listener);
    }

    public void getShareUrlFromType2(MessageResp messageResp, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1066);
		engineProxy.enqueue(createMessageServer().getShareUrlFromType(messageResp), getContext(), request, this, listener);
    }

    public void saveMessageTemplate2(MessageRecord messageRecord, Response.ResponseListener listener) {
		// A null record returns silently, with no request and no callback.
		if (null == messageRecord) return;

        Request req = new Request();
        req.setRequestId(1080);

        MessageResp data = new MessageResp();
		data.template = messageRecord;

		engineProxy.enqueue(createMessageServer().saveMessageTemplate(data), getContext(), req, this, listener);
    }

	/**
	 * 审批人(添加审批人、删除审批人）
	 *
	 */
	public void modifyDocumentApprovers2(ApprovalListResp resp, String type, String groupId, Response.ResponseListener l) {
		Message message = new Message();
		message.setGroupId(groupId);

		MessageBundle bundle = new MessageBundle();

		bundle.setMessage(message);
		bundle.setKey(type);

		// Request id 9736 carries the group id inside the message and the type as the key.
		enqueue2(createMessageServer().modifyDocumentApprovers(resp), 9736, bundle, l);
	}

	public void findTagModifyTime2(Response.ResponseListener listener) {
		enqueue2(createMessageServer().findTagModifyTime(), 1100, null, listener);
	}


	public void queryMessageById2(Long mId, Response.ResponseListener listener) {
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		// The key is the current user's id. count is fixed at 0, count2 at 1, and the message is
		// empty.
		bundle.setKey(UserInfo.getInstance().getUserId());
		bundle.setCount(0);
		bundle.setCount2(1);
		bundle.setMessage(message);
		enqueue2(createMessageServer().queryMessageById(mId), 1086, bundle, listener);
	}

	/**
	 * 获取书籍评论信息
	 */
	public void getBookComment2(String type, int type2, int count,
								Uri uri, String bookId, String hotId, String rangeId,
								String sortType, String id, String groupId, Long miliSecond,
								Integer mode, Response.ResponseListener l){
		Request req = new Request();
		req.setRequestId(1024);
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		// An empty sortType sorts "down" and any value sorts "up". The same sortType is sent as
		// the "type" parameter.
		message.setExtensionType(StringUtil.isEmpty(sortType)? "down" : "up");
		bundle.setMessage(message);
		bundle.setKey(type);
		bundle.setCount(type2);
		bundle.setCount2(count);
		bundle.setUri(uri);
		req.setData(bundle);

		Map<String, String> param = new HashMap<>();
		// Only non-empty values are sent, so absent filters are left out of the query entirely.
		if (!StringUtil.isEmpty(sortType)) param.put("type", sortType);
		if (!StringUtil.isEmpty(hotId)) param.put("hotId", hotId);
		if (!StringUtil.isEmpty(rangeId)) param.put("rangeId", rangeId);
		if (!StringUtil.isEmpty(id)) param.put("id", id);
		if (mode != null) param.put("praiseCount", String.valueOf(mode));
		// The timestamp is sent as decimal milliseconds. For example, 1700000000000 becomes
		// "1700000000000".
		if (miliSecond != null) param.put("ts", String.valueOf(miliSecond + ""));
		if (!StringUtil.isEmpty(groupId)) param.put("groupId", groupId);
		engineProxy.enqueue(createMessageServer().getBookComment(bookId, param), getContext(), req, this, l);
	}

    /**
     * 送贺卡
     * @param msgId 消息 id
     * @param categoryId 贺卡类型
     * @param description 留言描述
     * @param userId 用户 id
     * @param groupId 群组id
     * @param l       请求监听器
     */
    public void giveGreetingCard(String msgId, long categoryId, String description, String userId, String groupId, int selfImage, Response.ResponseListener l) {

        Request req = new Request();
        req.setRequestId(1050);

        MessageBundle b = new MessageBundle();
        b.setCount(selfImage);
        b.setKey(groupId);
        req.setData(b);

        RecordForm card = new RecordForm();
		card.record = new RecordForm.RecordDetail();
		// The long category id is sent as text. For example, 12 becomes "12".
		card.record.categoryId = String.valueOf(categoryId);
		RecordForm.RecordDetail record = card.record;
		record.description = description;
		record.userId = userId;
		record.msgId = msgId;
        engineProxy.enqueue(createMessageServer().giveGreetingCardAsPresent(card), getContext(), req, this, l);
    }

	/**
	 * 转发消息
	 * @param key
	 * @param message
	 */

	public void forward2(String key, ForwardMessage message, Response.ResponseListener l) {
		Request req = new Request();
		req.setRequestId(1036);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(key);
		req.setData(draft);
		ForwardMessageHolder data = new ForwardMessageHolder();
		data.setMessage(message);
		engineProxy.enqueue(createMessageServer().forward(data), getContext(), req, this, l);
	}


	/**
	 * 布置调查问卷及提交调查问卷
	 * @param key
	 * @param questionInfo
	 * @param l
	 */
	public void submitQuestion2(String key, QuestionInfo.Questionnaire questionInfo, String content, String category, Uri uri, Response.ResponseListener l ){
		Request req = new Request();
		req.setRequestId(1035);
        // The content, category and uri travel with request id 1035. Only questionInfo is sent.
        GradeRequest request = new GradeRequest();
        request.setContent(content);
        request.setCategory(category);
        request.setUri(uri);
        req.setData(request);
		QuestionInfo questionInfo1 = new QuestionInfo();
		questionInfo1.setQuestionnaire(questionInfo);

		// Only an exact match with this path sends to the merge-praxis endpoint. Any other key,
		// including null, goes to submitQuestion. The key itself is not sent.
		boolean isMergePraxis = "/rest/subjectmerge/submit/praxis.json".equals(key);
		engineProxy.enqueue(isMergePraxis ?
        		createMessageServer().sumitMergePraxis(questionInfo) :
				createMessageServer().submitQuestion(questionInfo), getContext(), req, this, l);
	}

	/**
	 * 功能描述：无身份用户递交问卷调查
	 */
	public void submitPublicQuestionnaire2(String key, QuestionInfo info, Response.ResponseListener listener) {
		enqueue2(createMessageServer()
				.submitPublicQuestionnaire(info), 1068,
		null, listener);
	}

	/**
	 * 查询用户积分设置
	 */
	public void getAccumulateSetting(String key, Response.ResponseListener listener) {
		Request req = new Request(1094);
		engineProxy.enqueue(createMessageServer().getAccumluateSetting(key), getContext(), req, this, listener);
	}

	/**
	 * 查询复查详情
	 */
	public void getReexamDetail2(String id, WeakRefResponseListener l) {
		Request req = new Request();
		req.setRequestId(1098);
		engineProxy.enqueue(createMessageServer().getReexamDetail(id), getContext(), req, this, l);
	}

	/**
	 * 查询课件
	 *
	 */
	public void queryCourseWares2(String groupId, Integer catId, Message businessParam, Response.ResponseListener l) {
		Request req = new Request();
		req.setRequestId(1052);
		MessageFields f = new MessageFields();
		f.setKey(groupId);
		req.setData(f);

		Map<String, String> params = new HashMap<>();
		// businessParam is dereferenced here and must not be null.
		if (!StringUtil.isEmpty(businessParam.getGroupIdAlias())) params.put("groupId", businessParam.getGroupIdAlias());
		if (businessParam.getCategoryId() != null) params.put("categoryId", String.valueOf(businessParam.getCategoryId()));
		// catId is sent as the page number, not as a category.
		if (catId != null) params.put("currentPage", String.valueOf(catId));
		if (!StringUtil.isEmpty(businessParam.getExtensionType())) params.put("extensionType", businessParam.getExtensionType());

		engineProxy.enqueue(createMessageServer()
				.queryCourseWares(params), getContext(), req, this, l);
	}

	/**
	 * 查询教材
	 *
	 */
	public void queryResources2(String groupId, Integer catId, ResourceInfo2 businessParam, Response.ResponseListener l) {
		Request req = new Request();
		// This shares request id 1052 with queryCourseWares2, so both responses arrive under the
		// same id.
		req.setRequestId(1052);
		MessageFields f = new MessageFields();
		f.setKey(groupId);
		req.setData(f);

		Map<String, String> params = new HashMap<>();
		// businessParam must not be null.
		if (!StringUtil.isEmpty(businessParam.getRange())) params.put("range", String.valueOf(businessParam.getRange( )));
		if (businessParam.getChapterId() != null) params.put("chapterId", String.valueOf(businessParam.getChapterId()));
		if (catId != null) params.put("currentPage", String.valueOf(catId));

		engineProxy.enqueue(createMessageServer().queryResources(params), getContext(), req, this, l);
	}

	/**
	 * 推送微课
	 *
	 */
	public void publishVcMessageList2(String vcId, Long groupNum, String groupId, String tag, String status, String userId, List<String> groupIds, Response.ResponseListener l) {
		Request req = new Request();
		// Status "d" uses request id 7428. Every other status, including null, uses 7426.
		req.setRequestId("d".equals(status) ? 7428 : 7426);
		MessageFields f = new MessageFields();
		f.setKey(vcId);
		f.setLabel(userId);
		req.setData(f);

		GroupQuery businessParam = new GroupQuery();
		// groupNum is sent as the id and groupId as the type.
		businessParam.setId(groupNum);
		businessParam.setType(groupId);

		// A null or empty list leaves groupIds unset rather than sending an empty list.
		if (groupIds != null && !groupIds.isEmpty()) {
			businessParam.setGroupIds(groupIds);
		}
		// A non-empty tag must be a whole number. Otherwise Long.parseLong throws out of this
		// method before anything is enqueued.
		if (!StringUtil.isEmpty(tag)) businessParam.setParentId(Long.parseLong(tag));
		businessParam.setStatus(status);
		engineProxy.enqueue(createMessageServer().publishVcMessageList(businessParam), getContext(), req, this, l);
	}

	/**
	 * 获取文章消息
	 *
	 */
	public void getArticleMessageList(String groupId, String key, int type, int type2, Uri uri, Response.ResponseListener l) {
		Request req = new Request();
		req.setRequestId(1024);
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		message.setExtensionType("down");
		bundle.setMessage(message);
		bundle.setKey(key);
		// count takes type2 and count2 takes type. getHotBookComment2 maps them the other way
		// round.
		bundle.setCount(type2);
		bundle.setCount2(type);
		bundle.setUri(uri);
		req.setData(bundle);
		engineProxy.enqueue(createMessageServer().getarticleMessageList(key, groupId), getContext(), req, this, l);
	}

	/**
	 * 获取热门评论列表信息
	 *
	 */
	public void getHotBookComment2(String groupId, String key, int type, int type2, Uri uri, String commentId, Response.ResponseListener l) {
		Request req = new Request();
		req.setRequestId(1024);
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		message.setExtensionType("down");
		bundle.setMessage(message);
		bundle.setKey(key);
		// count takes type and count2 takes type2.
		bundle.setCount(type);
		bundle.setCount2(type2);
		bundle.setUri(uri);
		req.setData(bundle);
		engineProxy.enqueue(createMessageServer().getHotBookComment(commentId), getContext(), req, this, l);
	}

	/**
	 * 获取文章评论列表信息
	 *
	 */
    public void getConvertMessagesByProductId2(String type, String id, int type2,
                                               int count, Uri uri, String groupId, Response.ResponseListener l, String praiseCount){
        Request req = new Request();
        req.setRequestId(1024);
        MessageBundle bundle = new MessageBundle();
        Message message = new Message();
		// A non-empty praiseCount switches to "up" and is also sent as the "id" parameter.
		message.setExtensionType(StringUtil.isEmpty(praiseCount)?"down":"up");
        bundle.setMessage(message);
        bundle.setKey(id);
        bundle.setCount(type2);
        bundle.setCount2(count);
        bundle.setUri(uri);
        req.setData(bundle);

        Map<String, String> reqData = new HashMap<>();
        // The "groupId" parameter takes type, and "categoryId" takes the groupId argument.
        reqData.put("groupId", type);
        reqData.put("categoryId", groupId);

        if (!StringUtil.isEmpty(praiseCount)) reqData.put("id", praiseCount);

		engineProxy.enqueue(createMessageServer().getConvertMessagesByProductId(reqData), getContext(), req, this, l);
    }


	public void queryMySelfMessage2(String userId, String key, int nodeId, Uri uri, int catId, Response.ResponseListener l) {
		MessageBundle bundle = new MessageBundle();
		Message message = new Message();
		// The user id goes into the extension type field.
		message.setExtensionType(userId);
		bundle.setKey(key);
		bundle.setCount(0);
		bundle.setCount2(nodeId);
		bundle.setMessage(message);
		bundle.ignoreInteger(catId);
		bundle.setUri(uri);
		// catId reaches the server only through this call. The bundle keeps key, nodeId as count2
		// and uri.
		enqueue2(createMessageServer().queryMySelfMessage(catId), 1084, bundle, l);
	}

}
