package cn.soldalix.groups.logic;

import android.content.Context;
import android.net.Uri;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.logic.transport.data.ForwardMessage;
import cn.soldalix.groups.logic.transport.data.ForwardMessageHolder;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.data.TagCountResp;
import cn.soldalix.groups.logic.transport.data.TsData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.TopicSpans;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Call;

public class MessageManager extends BaseLogic implements Response.ResponseListener {

	private static final ReentrantLock lock = new ReentrantLock();

	private static MessageManager instance;

	/**
	 * Shared by every request method; it must be set before any of them is called.
	 */
	private static IRetrofitEngineProxy engineProxy;

	private static Context appContext;

	/**
	 * Content uri formed from the base uri plus "/m/single".
	 */
	private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

	/**
	 * Request data holding a key, label, subject and extra value.
	 */
	public class MessageFields {
		/**
		 * 标识符
		 */
		private String key;

		/**
		 * 主题
		 */
		private String subject;


		/**
		 * 额外字段
		 */
		private String extra;

		/**
		 * 标签
		 */
		private String label;

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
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
	 * No setter exists for enabled, so the code here always leaves it false.
	 */
	public class FileRequest {
		private String key;
		private Integer code;
		private String groupId;
		private boolean enabled;

		public Integer getCode() {
			return code;
		}

		public void setCode(Integer code) {
			this.code = code;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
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

	public class GradeRequest {
		private String content;
		private String category;
		private Uri uri;
		/**
		 * Defaults to true unless setEnabled is called.
		 */
		private boolean enabled = true;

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

	public class FlagHolder {
		private boolean flag;

		public FlagHolder(boolean flag) {
			this.flag = flag;
		}

		public boolean isEnabled() {
			return flag;
		}
	}

	public class AttachmentInfo {
		private String msgId;
		private String groupId;
		private Uri uri;
		private int count;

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
			// The title is kept in the groupId field and the file name in the msgId field; setTags
			// and setSummary discard their values.
			this.groupId = title;
		}

		public void setTags(String[] tags) {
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
	 * Travels with a request as its data so the response handler gets back the uris, counts and
	 * key it was sent with.
	 */
	public static class MessageBundle {
		private Uri uri;
		private Uri referenceUri;
		private Message message;
		private String keyword;

		/**
		 * 数量
		 */
		private int count;
		private int count2;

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

		/**
		 * These two methods accept a value and keep nothing.
		 */
		public void ignoreInteger(Integer i) {

		}

		public void ignoreString(String s) {

		}

		public int getCount2() {
			return count2;
		}

		public void setCount2(int count) {
			this.count2 = count;
		}

		public void setReferenceUri(Uri referenceUri) {
			this.referenceUri = referenceUri;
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

		/**
		 * Returns the value stored by setReferenceUri.
		 */
		public Uri getOtherUri() {
			return referenceUri;
		}

		public String getKey() {
			return keyword;
		}
	}

	/**
	 * Request data for message sends: the message together with the id stored as groupId.
	 */
	public static class MessageDraft {
		private Message message;
		private Uri uri;
		private String groupId;

		/**
		 * 数量
		 */
		private int count;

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

		public void setGroupId(String groupId) {
			this.groupId = groupId;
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

	public boolean forwardMessage(String sourceGroupId, String senderId, String userId, String[] groupIds, Uri forwardTrackUri, Long categoryId, String categoryName, Response.ResponseListener responseListener) {
		if (forwardTrackUri == null) {
			forwardTrackUri = buildMessageUri(senderId);
		}
		Context context = getContext();
		// Nothing is forwarded unless a local record matches these ids; a null record makes the
		// method return false without sending.
		ContentQueries.ContentRecord record = ContentQueries.ContentRecord.queryRecord(context, forwardTrackUri, sourceGroupId, userId);
		if (record != null) {

			List<ContentQueries.Attachment> ta = ContentQueries.Attachment.queryLocalUrisByType(context, ClassTreeContract.AttaUris.attaUri, sourceGroupId, userId);
			ContentQueries.LocationPoint point = ContentQueries.LocationPoint.queryFirst(context, userId, sourceGroupId);
			List<ContentQueries.TimeEntry> timeEntries = ContentQueries.TimeEntry.queryByMsgId(context, userId, sourceGroupId);
			ForwardMessage message = new ForwardMessage();

			message.setGroupIds(groupIds);
			//发送随机Id
			message.setRandomId(randomId());

			String tempSourceMsgId = record.getSourceMsgId();
			// An empty or "0" source id on the record means the record is itself the source, so
			// the sourceGroupId argument is parsed as the message id instead. A non-numeric value
			// is only logged and sourceMsgId stays unset, but the forward is still sent.
			if (StringUtils.isEmpty(tempSourceMsgId) || "0".equals(tempSourceMsgId)) {
				try {
					message.setSourceMsgId(Long.parseLong(sourceGroupId));
				} catch (NumberFormatException e) {
					FileLogger.error("MessageManager", "forward parse msgId error, " + sourceGroupId);
				}
			} else {
				try {
					message.setSourceMsgId(Long.parseLong(tempSourceMsgId));
				} catch (NumberFormatException e) {
					FileLogger.error("MessageManager", "forward parse sourceMsgId error, " + tempSourceMsgId);
				}
			}

			Utility.fillSenderInfo(message);

			String content = record.getContent();
			if (content != null && content.length() > 0) {
				// Mention markup is turned into display text first, so topics are found in the
				// text the reader sees, and that converted text is what gets sent.
				content = MentionUtils.toDisplayText(content);
				ArrayList<String> topics = TopicSpans.findTopics(content);
				if (topics != null && !topics.isEmpty()) { //话题
					message.setTopics(topics);
				}
			}
			message.setContent(content);

			if (ta != null && !ta.isEmpty()) {
				ArrayList<Media> taL = new ArrayList<Media>();
				for (int i = 0, j = ta.size(); i < j; i++) {
					ContentQueries.Attachment attachment = ta.get(i);
					Media m = new Media();
					m.setUrl(attachment.getUrl());
					m.setName(attachment.getName());
					m.setType(attachment.getType());
					m.setLocalPath(attachment.getLocalPath());
					m.setMimeType(attachment.getMimeType());
					m.setDuration(attachment.getDuration());
					long fSize = attachment.getSize();
					// Size is sent only when positive; zero or negative leaves the Media size
					// unset.
					if (fSize > 0) {
						m.setSize(fSize);
					}
					taL.add(m);
				}
				// The queried attachment list is emptied once its items have been copied into
				// Media objects.
				ta.clear();
				if (!taL.isEmpty()) {
					message.setMedias(taL);
				}
			}
			if (point != null) {
				Position position = new Position();
				position.setLatitude(point.getLatitude());
				position.setLongitude(point.getLongitude());
				position.setAddress(point.getAddress());
				position.setPlaceName(point.getPlaceName());
				position.setStatus("1");
				message.setPosition(position);
			}
			if (timeEntries != null && !timeEntries.isEmpty()) {
				List<MsgTime> msgTime = new ArrayList<MsgTime>();
				for (ContentQueries.TimeEntry tp : timeEntries) {
					MsgTime msgTime1 = new MsgTime();
					msgTime1.setStartTime(tp.getStartTime());
					msgTime1.setEndTime(tp.getEndTime());
					msgTime1.setTimeType(tp.getTimeType());
					msgTime1.setStatus("1");
					msgTime.add(msgTime1);
				}
				if (!msgTime.isEmpty()) {
					message.setMsgTimes(msgTime);
				}
				timeEntries.clear();
			}
			message.setMessageType(record.getMessageType());
			message.setSubType(record.getSubType());
			message.setExtension(record.getExtension());
			message.setTitle(record.getTitle());

			// An explicit category wins only when both its id and a non-empty name are given;
			// otherwise the record's category is used, and its id must parse as a long.
			if (categoryId != null && !StringUtils.isEmpty(categoryName)) {
				message.setCategoryId(categoryId);
				message.setCategoryName(categoryName);
			} else if (!StringUtils.isEmpty(record.getCategoryId())) {
				message.setCategoryId(Long.parseLong(record.getCategoryId()));
				message.setCategoryName(record.getCategoryName());
			}
			Request request = new Request();
			request.setRequestId(1036);
			MessageDraft draft = new MessageDraft();
			draft.setMessage(message);
			// The draft carries the message with userId in its groupId field, while the forward
			// body itself is the holder.
			draft.setGroupId(userId);
			request.setData(draft);

			ForwardMessageHolder forwardMessageHolder = new ForwardMessageHolder();
			forwardMessageHolder.setMessage(message);
			engineProxy.enqueue(createMessageServer().forward(forwardMessageHolder), getContext(), request, this, responseListener);
			return true;
		}
		return false;
	}

	public void sendMessage2(Uri trackUri, String keyId, String extra, String currentId, String userId, int typeKey, Response.ResponseListener listener) {
		if (trackUri == null) {
			trackUri = buildMessageUri(keyId);
		}
		Context context = getContext();
		// Sending happens only when the local delete mark succeeds. If currentId is not numeric
		// afterwards, the method returns quietly and the local mark stays in place.
		if (markMessageDeleted(context, trackUri, keyId, currentId, userId)) {
			Message message = new Message();
			try {
				message.setMsgId(Long.parseLong(currentId));
			} catch (NumberFormatException e) {
				return;
			}

			message.setGroupId(keyId);
			message.setRandomId(randomId());
			Utility.fillSenderInfo(message);
			// The extension is sent only when extra is non-empty, so an empty string never clears
			// an existing one.
			message.setStatus("2");
			if (!StringUtils.isEmpty(extra)) {
				message.setExtension(extra);

			}
			updateGroupMessage4(message, userId, typeKey, listener, trackUri);
		}
	}

	public void sendGroupMessage(Message message, String recipientGroupId, Response.ResponseListener responseListener) {
		Request request = new Request();
		request.setRequestId(1073);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(recipientGroupId);
		request.setData(draft);

		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);
		// This uses the same endpoint as publishGroupMessage2 but a different request id, so
		// responses can tell the two apart.
		engineProxy.enqueue(createMessageServer().publishGroupMessage(wrapper), getContext(), request, this, responseListener);
	}

	public void publishBookComment(Message message, String userGroupId, boolean update, Response.ResponseListener responseListener) {
		Request request = new Request();
		request.setRequestId(1026);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(userGroupId);
		request.setData(draft);

		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);
		engineProxy.enqueue(createMessageServer().publishAddBookComment(wrapper), getContext(), request, this, responseListener);
	}

	public void pushUncommittedTip2(MessageResp mess, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1097);
		engineProxy.enqueue(createMessageServer().pushUncommittedTip(mess), getContext(), request, this, listener);
	}

	public void queryNews2(Response.ResponseListener listener) {
		enqueue2(createMessageServer().queryNews(), 1067, null, listener);
	}

	public void submitQuestionnaire2(String groupId, QuestionInfo questionInfo, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1060);
		request.setData(groupId);
		engineProxy.enqueue(createMessageServer().submitQuestionnaire(questionInfo), getContext(), request, this, listener);
	}

	public void getPointBankChildren2(String userId, Response.ResponseListener listener) {
		Request request = new Request(1092);
		engineProxy.enqueue(createMessageServer().getPointBankChildren(userId), getContext(), request, this, listener);
	}

	public void getShareQrCode2(String methodName, WeakRefResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1078);
		engineProxy.enqueue(createMessageServer().getShareQrCode(methodName), getContext(), request, this, listener);
	}

	public void publishVcMessage2(String recipientId, String groupId, Message message, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(7426);
		MessageFields messageFields = new MessageFields();
		// recipientId is stored as the key and groupId as the label; the Message itself is the
		// body.
		messageFields.setKey(recipientId);
		messageFields.setLabel(groupId);
		request.setData(messageFields);
		engineProxy.enqueue(createMessageServer().publishVcMessage(message), getContext(), request, this, listener);
	}

	public void queryWeekPlanExisted2(String recipientId, String categoryId, DutyTime obj, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1047);
		request.setData(obj);
		// obj and its date must be non-null; the date goes out as epoch milliseconds.
		Date date = obj.getDate();
		engineProxy.enqueue(createMessageServer().queryWeekPlanExisted(recipientId, categoryId, date.getTime()), getContext(), request, this, listener);
	}

	public void getCommuterRecord2(String groupNumber, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1062);
		request.setData(userId);
		engineProxy.enqueue(createMessageServer().getCommuterRecord(groupNumber), getContext(), request, this, listener);
	}

	public void getReplyList2(String recipientId, String sender, Integer code, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1046);
		FileRequest fileRequest = new FileRequest();
		fileRequest.setKey(recipientId);
		fileRequest.setCode(code);
		fileRequest.setGroupId(sender);
		request.setData(fileRequest);
		// The data keeps recipientId, code and sender, while only recipientId and code go to the
		// server.
		engineProxy.enqueue(createMessageServer().getReplyList(recipientId, code, null), getContext(), request, this, listener);
	}

	public void markMessageEnroll2(String sid, String mid, String messageId, int groupType, int status, Uri uri, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1041);
		AttachmentInfo messageFields = new AttachmentInfo();
		// Here sid ends up as the title, messageId as the file name and status as the count. mid
		// is dropped by setSummary, so it reaches the server only through the Message below.
		messageFields.setTitle(sid);
		messageFields.setSummary(mid);
		messageFields.setFileName(messageId);
		messageFields.setCount(status);
		messageFields.setUri(uri);
		request.setData(messageFields);
		Message message = new Message();
		// Both mid and messageId must be numeric; a NumberFormatException is thrown before
		// anything is enqueued.
		message.setMsgId(Long.parseLong(mid));
		message.setTargetId(Long.parseLong(messageId));
		// groupType, not status, is sent as the enroll status.
		message.setEnrollStatus(groupType);
		ArrayList<Message> list = new ArrayList<Message>();
		list.add(message);
		engineProxy.enqueue(createMessageServer().markMessageEnroll(list), getContext(), request, this, listener);
	}

	public boolean checkMessage(Message message, String userId) {
		return false;
	}

	public void getGroupTaggentCount2(String groupNumber, String tags, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1048);
		request.setData(groupNumber);
		TagCountResp.TagCountReq tagCountReq = new TagCountResp.TagCountReq();
		tagCountReq.setTags(tags);
		tagCountReq.setUserId(userId);
		engineProxy.enqueue(createMessageServer().getGroupTaggentCount(tagCountReq), getContext(), request, this, listener);
	}

	public Call<MessageResp> searchComplexMessageByKeyWords2(String body, String word, String timeStamp, int index, int currentPage, Uri uri, Response.ResponseListener listener) {
		MessageBundle sendBundle = new MessageBundle();
		Message message = new Message();
		// The bundle carries the timestamp as its key, index as count and currentPage as count2,
		// plus an empty Message, for use when the response arrives.
		sendBundle.setKey(timeStamp);
		sendBundle.setCount(index);
		sendBundle.setCount2(currentPage);
		sendBundle.setMessage(message);
		sendBundle.setUri(uri);
		Call<MessageResp> restfulResult = createMessageServer().searchComplexMessageByKeyWords(body, word);
		enqueue2(restfulResult, 1085, sendBundle, listener);
		// The same Call instance handed to enqueue2 is returned to the caller.
		return restfulResult;
	}

	public void publishGroupMessage2(Message message, String groupNumber, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1026);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(groupNumber);
		request.setData(draft);

		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);
		engineProxy.enqueue(createMessageServer().publishGroupMessage(wrapper), getContext(), request, this, listener);
	}

	public void publishGroupMessageWithFlag(Message message, String groupNumber, boolean msgSyn, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1026);
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(groupNumber);
		request.setData(draft);

		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);
		engineProxy.enqueue(createMessageServer().publishGroupMessage(wrapper), getContext(), request, this, listener);
	}

	public void submitTeacherAppraisal(String groupId, QuestionInfo questionInfo, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1068);
		request.setData(groupId);
		engineProxy.enqueue(createMessageServer().submitTeacherAppaisal(questionInfo), getContext(), request, this, listener);
	}

	public void noticeboardSignUp2(String methodName, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1071);
		engineProxy.enqueue(createMessageServer().noticeboardSignUp(methodName), getContext(), request, this, listener);
	}

	public void getGroupQCodeMessageById2(String sender, String methodName, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1063);
		request.setData(methodName);
		engineProxy.enqueue(createMessageServer().getGroupQCodeMessageById(sender), getContext(), request, this, listener);
	}

	public void getMessageMid2(String recipientId, String sender, String categoryId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1045);
		TsData.TypeQueryParams body = new TsData.TypeQueryParams();
		body.setRecipientId(recipientId);
		// Sender is set only when non-empty. The same body object serves as both request data and
		// call body.
		if (!StringUtils.isEmpty(sender)) {
			body.setSender(sender);
		}
		body.setCategoryId(categoryId);
		request.setData(body);
		engineProxy.enqueue(createMessageServer().getMessageMid(body), getContext(), request, this, listener);
	}

	public void publishHomeworkGrade2(String object, String methodName, boolean securityKey, Homework grade, Response.ResponseListener listener) {
		Request request = new Request();
		Homework grades = new Homework();
		// The single grade is wrapped as the only item of a new Homework, and that wrapper is the
		// request body.
		ArrayList<Homework> gradesList = new ArrayList<Homework>(1);
		gradesList.add(grade);
		grades.setItems(gradesList);
		request.setRequestId(1049);
		GradeRequest draft = new GradeRequest();
		draft.setCategory(object);
		draft.setContent(methodName);
		// securityKey is stored in the enabled flag of the request data.
		draft.setEnabled(securityKey);
		request.setData(draft);

		engineProxy.enqueue(createMessageServer().publishHomeworkGrade(grades), getContext(), request, this, listener);

	}

	public void publishHomeworkGradeWithAttach(String groupNumber, String userNumber, boolean isPublic, Homework grade, Response.ResponseListener listener) {
		Request request = new Request();
		Homework grades = new Homework();
		ArrayList<Homework> gradesList = new ArrayList<Homework>(1);
		gradesList.add(grade);
		grades.setItems(gradesList);
		request.setRequestId(1075);
		GradeRequest gradeRequest = new GradeRequest();
		gradeRequest.setCategory(groupNumber);
		gradeRequest.setContent(userNumber);
		gradeRequest.setEnabled(isPublic);
		// This differs from publishHomeworkGrade2 only in its request id and in the content uri
		// attached to the data.
		gradeRequest.setUri(ClassTreeContract.McUris.mcSUri);
		request.setData(gradeRequest);

		engineProxy.enqueue(createMessageServer().publishHomeworkGrade(grades), getContext(), request, this, listener);
	}

	public void updateGroupMessage2(Message message, String userId, Response.ResponseListener listener) {
		//创建任务
		Request request = new Request();
		request.setRequestId(1026);
		//存储消息
		MessageDraft draft = new MessageDraft();
		draft.setMessage(message);
		draft.setGroupId(userId);
		request.setData(draft);
		//修改消息
		MessageWrapper wrapper = new MessageWrapper();
		wrapper.setMessage(message);

		// This uses the same request id as publishing, but the update endpoint.
		engineProxy.enqueue(createMessageServer().updateGroupMessage(wrapper), getContext(), request, this, listener);
	}

	public void getLatestDes2(String recipientId, String sender, Response.ResponseListener listener) {
		// The cache key combines both ids with the request id, so calls with different id pairs do
		// not share an entry.
		enqueue2(createMessageServer().getLatestDes(sender), 1081, buildCacheKey(recipientId, sender, String.valueOf(1081)), listener);
	}

	public void getPublicQuestionnaireDetail(String groupId, String questionId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1077);
		// This call and getQuestionnaireDetail2 use the same request id, so their cache keys
		// differ only by the id pair passed in.
		request.setData(buildCacheKey(groupId, questionId, String.valueOf(1077)));
		engineProxy.enqueue(createMessageServer().getPulicQuestionaireDetail(questionId), getContext(), request, this, listener);
	}

	public void getMessageTemplateList2(String msgType, String categoryId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1079);
		engineProxy.enqueue(createMessageServer().getMessageTemplateList(msgType, categoryId), getContext(), request, this, listener);
	}

	public void getNextHomeWorkAnswer2(String recipientId, String sender, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1069);
		request.setData(new MessageDraft());

		// Unlike the other calls, this manager is not passed as a listener here; only the caller's
		// listener is given.
		engineProxy.enqueue(createMessageServer().getNextHomeWorkAnswer(recipientId, sender), getContext(), request, null, listener);
	}

	public void getQuestionnaireDetail2(String groupNumber, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(1077);
		request.setData(buildCacheKey(groupNumber, userId, String.valueOf(1077)));
		engineProxy.enqueue(createMessageServer().getQuestionnaireDetail(userId), getContext(), request, this, listener);
	}

	public void searchModelEssayTags(String recipientId, String categoryId, String request, Response.ResponseListener listener) {
		Request request1 = new Request();
		request1.setRequestId(1067);
		request1.setData(recipientId);
		Map<String, String> params = new HashMap<String, String>();
		// categoryId is sent as "word" and request as "currentPage"; each is added only when
		// non-empty.
		if (!StringUtils.isEmpty(categoryId)) {
			params.put("word", categoryId);
		}

		if (!StringUtils.isEmpty(request)) {
			params.put("currentPage", request);
		}
		engineProxy.enqueue(createMessageServer().getModelEssayTagLists(params), getContext(), request1, this, listener);
	}

	public Call<SearchResultResp> getModelEssayReadedCounts2(String sortType, String pageIndex, String pageCount, Response.ResponseListener listener) {
		Request request1 = new Request();
		request1.setRequestId(1069);
		request1.setData(sortType);
		Map<String, String> params = new HashMap<String, String>();
		// pageIndex is sent under the "groupId" key and pageCount under "msgId"; empty values are
		// left out of the map.
		if (!StringUtils.isEmpty(pageIndex)) {
			params.put("groupId", pageIndex);
		}

		if (!StringUtils.isEmpty(pageCount)) {
			params.put("msgId", pageCount);
		}
		Call<SearchResultResp> restfulResult = createMessageServer().getModelEssayReadedCounts(params);
		engineProxy.enqueue(restfulResult, getContext(), request1, this, listener);
		return restfulResult;
	}

	public Call<SearchResultResp> getModelEssayTagLists2(String recipientId, String categoryId, String request, Response.ResponseListener listener) {
		Request request1 = new Request();
		request1.setRequestId(1069);
		// The page is parsed before any parameter is added, so a non-numeric request string throws
		// before the call is built.
		if (!StringUtils.isEmpty(request)) {
			request1.setPage(Integer.parseInt(request));
		}
		request1.setData(recipientId);
		Map<String, String> params = new HashMap<String, String>();
		// Only non-empty values are sent: categoryId under "word" and the request string under
		// "currentPage".
		if (!StringUtils.isEmpty(categoryId)) {
			params.put("word", categoryId);
		}

		if (!StringUtils.isEmpty(request)) {
			params.put("currentPage", request);
		}
		Call<SearchResultResp> restfulResult = createMessageServer().getModelEssayTagLists(params);
		engineProxy.enqueue(restfulResult, getContext(), request1, this, listener);
		return restfulResult;
	}

	public void getTemplateMessageCount(String groupNumber, String groupId, Response.ResponseListener listener) {
		Request request = new Request(1091);
		engineProxy.enqueue(createMessageServer().getTemlapteMessageCount(groupNumber, groupId), getContext(), request, this, listener);
	}
}
