/*
 * Sends outgoing messages, replies, IM messages and read receipts, running the work on a shared
 * thread pool or on the caller's thread. Before a message body goes out, each unfinished
 * attachment is uploaded through FileTransferManager. The body is then rebuilt from
 * content-provider records and handed to MessageManager or IMManager. onResponse picks up finished
 * uploads (request id 768) to retry the body, and finished IM publishes (2304) to broadcast the
 * ref id and send the next pending record of the conversation. Read receipts are grouped from
 * stored rows and published over MQTT, so setMqttManager must be called first.
 */
package cn.soldalix.groups.logic;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.TypedStatus;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.ui.view.BorderedImageSpan;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * 处理消息发送的类
 */
public class SendMessageProcess implements Response.ResponseListener, MqttManager.DeliveryCallback, FileTransferManager.ProgressCallback {

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile SendMessageProcess INSTANCE;
	private static final String TAG = "SendMessageProcess";

	/**
	 * Bounded to 10 tasks. With 5 core and 20 maximum threads, the pool first runs 5 threads, then
	 * queues 10 tasks, then grows toward 20 threads. Once all are busy, execute throws
	 * RejectedExecutionException under the default handler.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

	/**
	 * Names threads "SendMessageProcess #1", "#2" and so on, counting from 1 across the process.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(@NonNull Runnable r) {
			return new Thread(r, "SendMessageProcess #" + mCount.getAndIncrement());
		}
	};

	/**
	 * Threads above the core 5 end after 20 seconds idle. All instances share this pool because it
	 * is static.
	 */
	private static final ThreadPoolExecutor sNormalPool = new ThreadPoolExecutor(5, 20,
			20, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

	private Context context;

	/**
	 * Created lazily by sendIMMessage or sendMessageRecord the first time a publish is needed.
	 */
	private IMManager messageSender;

	/**
	 * Created lazily in checkAttachmentsSent, only when an attachment actually has to be uploaded.
	 */
	private FileTransferManager uploader;

	private MessageManager contentHelper;

	/**
	 * Optional. When null, onProgress reports through MGApp instead.
	 */
	private CoreService.CallbackInvoker coreListener;

    // key: 附件本地id
    private HashMap<Long, Long> uploadedIds;

	/**
	 * Read by column index in sendReadReceipts: 0 msgId, 1 type, 2 e1 (a name appended to the
	 * title) and 3 et (grouping key for type 3003).
	 */
	private static final String[] projection = new String[] {"msgId", "type", "e1", "et"};

	/**
	 * MQTT链接管理类
	 */
	private MqttManager mqttManager;

	/**
	 * Passed to MqttManager.publish as the per-receipt callback. Both hooks are called once before
	 * publishing, and both do nothing.
	 */
	private class ReadCallback {
		public void onMessage(Message message) {
		}

		public void onIds(ArrayList<String> ids) {
		}
	}

	/**
	 * Runs sendReply or sendMessage. Its path value goes into their second parameter, which they
	 * use as the owner id. Its ownerId goes into the third parameter, which is checked against the
	 * signed-in user.
	 */
	private class SendMessageTask implements Runnable {

		private String msgId;
		private String path;
		private String ownerId;

		private boolean isReply;

		public SendMessageTask(String msgId, String path, String userId, boolean isReply) {
			this.msgId = msgId;
			this.path = path;
			this.ownerId = userId;
			this.isReply = isReply;
		}

		@Override
		public void run() {
			if (isReply) {
				sendReply(msgId, path, ownerId);
			} else {
				sendMessage(msgId, path, ownerId);
			}
		}
	}

	/**
	 * Pool wrapper so read receipts are gathered and published off the calling thread.
	 */
	private class SendReadReceiptTask implements Runnable {

		private String userId;

		public SendReadReceiptTask(String userId) {
			this.userId = userId;
		}

		@Override
		public void run() {
			sendReadReceipts(userId);
		}
	}

	/**
	 * Pool wrapper for sendIMMessage. Its path is passed as the session id, and time is the local
	 * record id used for ordering.
	 */
	private class SendIMMessageTask implements Runnable {

		private long time;
		private String msgId;
		private String type;
		private String path;
		private String ownerId;
		private String messageJson;

		private boolean isGroup;
		public SendIMMessageTask(long time, String msgId, String type, String path, String ownerId, String messageJson, boolean isGroup) {
			this.time = time;
			this.msgId = msgId;
			this.type = type;
			this.path = path;
			this.ownerId = ownerId;
			this.messageJson = messageJson;
			this.isGroup = isGroup;
		}

		@Override
		public void run() {
			sendIMMessage(time, msgId, type, path, ownerId, messageJson, isGroup);
		}
	}

	/**
	 * Carries one upload's context through FileTransferManager and back to onProgress and
	 * onResponse. At the call sites, fileName holds the signed-in user id, bucket the conversation
	 * type, path the session id, and time the local record id.
	 */
	private class UploadTask {

		private long localId;

		long getLocalId() {
			return localId;
		}

		void setLocalId(long localId) {
			this.localId = localId;
		}

		private String type;
		private boolean isGroup;

		void setType(String type) {
			this.type = type;
		}

		void setGroup(boolean isGroup) {
			this.isGroup = isGroup;
		}

        /**
         * Returns the attachment type (for example "file" or "photo"), not the conversation type
         * stored in bucket.
         */
        String getType2() {
            return this.type;
        }

		private long time;
		private String msgId;
		private String path;
		private String bucket;
		private String fileName;

		private String ownerId;

		private boolean isPrivate;

		String getOwnerId() {
			return ownerId;
		}

		void setTime(long time) {
			this.time = time;
		}

		void setOwnerId(String ownerId) {
			this.ownerId = ownerId;
		}

		void setPrivate(boolean isPrivate) {
			this.isPrivate = isPrivate;
		}

		void setMsgId(String msgId) {
			this.msgId = msgId;
		}

		String getMsgId() {
			return msgId;
		}

		void setFileName(String fileName) {
			this.fileName = fileName;
		}

		long getTime() {
			return time;
		}

		String getFileName() {
			return fileName;
		}

		void setBucket(String bucket) {
			this.bucket = bucket;
		}

		String getBucket() {
			return bucket;
		}

		void setPath(String path) {
			this.path = path;
		}

		String getPath() {
			return path;
		}

		boolean isGroup() {
			return isGroup;
		}

		boolean isPrivate() {
			return isPrivate;
		}
	}
	
	private SendMessageProcess (Context context) {
		// Keeps the application context, so the singleton never holds on to the caller's context.
		this.context = context.getApplicationContext();
		this.contentHelper = MessageManager.getInstance(this.context);
	}

	/**
	 * The context is only used on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static SendMessageProcess getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (SendMessageProcess.class) {
				if (INSTANCE == null) {
					INSTANCE = new SendMessageProcess(context);
				}
			}
		}

		return INSTANCE;
	}

	public void release() {
	}

	public void setMqttManager(MqttManager mqttManager) {
		this.mqttManager = mqttManager;
	}

    public void setCoreListener(CoreService.CallbackInvoker listener) {
        this.coreListener = listener;
	}

	/**
	 * 返回附件本地id对应的已记录值，没有记录时返回0
	 */
	public long getServerId(long messageId) {
        // Defaults to 0 when the map was never created or has no entry. onProgress fills the map
        // from upload threads, so reads and writes lock on this instance.
        long serverId = 0L;
        synchronized (this) {
            if (uploadedIds != null) {
                Long sid = uploadedIds.get(messageId);
                if (sid != null) {
                    serverId = sid;
                }
            }
        }
		return serverId;
	}

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
		// Receivers get one broadcast per finished IM publish (see case 2304 in onResponse), with
		// the message ref id in the "ref_id" extra.
		context.registerReceiver(receiver, new IntentFilter("cn.soldalix.classtree.action.SEND_MESSAGE_RESPONSE"));
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		context.unregisterReceiver(receiver);
	}

	public void enqueueIMMessage(long id, String msgId, String type, String path, String ownerId, String messageJson, boolean isGroup) {
		// Queued work can run on any pool thread. Ordering within a conversation is enforced later
		// in sendIMMessage, not by the queue.
		sNormalPool.execute(new SendIMMessageTask(id, msgId, type, path, ownerId, messageJson, isGroup));
	}

	public void sendReadReceiptsAsync(String userId) {
		// Does nothing while MQTT is absent or disconnected. Nothing here retries later, so
		// another call is needed once connected.
		if (mqttManager != null && mqttManager.isConnected3()) {
			sNormalPool.execute(new SendReadReceiptTask(userId));
		}
	}

	/**
	 * 发送消息，messageJson不为空时直接保存该消息
	 */
	public void sendMessageOrNotify(String notifyId, String messageId, String ownerId, String messageJson) {
		// With no JSON, the notify id is used as the message id and messageId as the owner id on
		// the pool. With JSON, the message is parsed and saved at once on the caller's thread,
		// without any attachment check.
		if (messageJson == null) {
			sNormalPool.execute(new SendMessageTask(notifyId, messageId, ownerId, false));
		} else {
			Message message = Message.fromJsonString(messageJson);
			contentHelper.saveMessage(message, ownerId, this);
		}
	}

	public void sendMessageAsync(String msgId, String path, String ownerId) {
		sNormalPool.execute(new SendMessageTask(msgId, path, ownerId, false));
	}

	public void sendReplyAsync(String msgId, String path, String ownerId) {
		sNormalPool.execute(new SendMessageTask(msgId, path, ownerId, true));
	}

	@Override
	public void onProgress(Object object, long localId, int percent, long total) {
		// The object is the UploadTask given to startUpload in checkAttachmentsSent.
		UploadTask task = (UploadTask) object;
        // Records the localId argument against the attachment id only for group uploads or "file"
        // attachments. getServerId reads it back, and onResponse removes group entries when the
        // upload finishes.
        if (task.isGroup() || "file".equals(task.getType2())) {
            synchronized (this) {
                uploadedIds.put(task.getLocalId(), localId);
            }
        }

        // The field is read once, so a concurrent setCoreListener(null) cannot clear it between
        // the null check and the call.
        CoreService.CallbackInvoker listener = coreListener;
        if (listener != null) {
            listener.notifyProgress(task.getMsgId(), task.getLocalId(), localId, total);
        } else {
            MGApp.getInstance().notifyProgress(task.getMsgId(), task.getLocalId(), localId, total);
        }
	}

	/**
	 * 发送已读回执
	 */
	private void sendReadReceipts(String userId) {
		// Drops the work if the signed-in user changed since it was queued.
		if (isUserIdChanged(userId)) {
			return;
		}

		if (mqttManager == null || !mqttManager.isConnected3()) {
			return;
		}

		Cursor cursor = null;
		ArrayList<Message> readMessages = null;
		ArrayList<ArrayList<String>> idsList = null;
		ContentResolver cr = context.getContentResolver();
		try {
			// Picks this user's rows with st 1 and type 1, 2 or 3003. Sorting by type, then et,
			// then e1 keeps rows of one receipt next to each other and repeated names adjacent.
			cursor = cr.query(ClassTreeContract.UrUris.urUri, projection, "userId=? AND st=? AND type IN (?,?,?)", new String []{userId, String.valueOf(1), "1", "2", "3003"}, "type ASC,et ASC,e1 ASC");
			if (cursor != null && cursor.getCount() > 0) {
				readMessages = new ArrayList<Message>();
				idsList = new ArrayList<ArrayList<String>>();
				StringBuilder nuIds = null;
				Message readed = null;
				String ty = null;
				int count = 0;
				ArrayList<String> ids = null;
				String userName = null;
				while (cursor.moveToNext()) {
					String read = cursor.getString(1);
					// For type 3003 the et column becomes the grouping key when it is non-null.
					// Otherwise "3003" itself is used.
					boolean isExtType = "3003".equals(read);
					if (isExtType) {
						String et = cursor.getString(3);
						if (et != null) {
							read = et;
						}
					}

					if (!"1".equals(read) && !"2".equals(read) && !isExtType) {
						read = "";
					}

					// 类型变化或数量达到上限时开始新的一条回执
					if (!read.equals(ty) || count >= 800) {
						if (nuIds != null && nuIds.length() > 0) {
							// Drops the trailing comma, so names "A," and "B," become the title
							// "A,B".
							nuIds.deleteCharAt(nuIds.length() - 1);
							readed.setTitle(nuIds.toString());
						}

						readed = new Message();
						// An empty key leaves the extension type unset on the receipt.
						if (!"".equals(read)) {
							readed.setExtensionType(read);
						}
						readMessages.add(readed);
						ids = new ArrayList<String>();
						idsList.add(ids);
						if (count >= 800) {
							read = null;
						}
						// Only grouped 3003 rows collect names. For other types nuIds stays null,
						// so no title is set.
						if (isExtType) {
							nuIds = new StringBuilder();
							ty = read;
							count = 0;
							userName = null;
						} else {
							ty = read;
							nuIds = null;
							count = 0;
						}
					}

					ids.add(cursor.getString(0));
					if (isExtType) {
						String un = cursor.getString(2);
						// Appends a name only when it differs from the last one appended. With
						// sorted e1 values A, A, B the title becomes "A,B".
						if (!StringUtil.isEmpty(un) && !un.equals(userName) && nuIds != null) {
							nuIds.append(un);
							nuIds.append(',');
							userName = un;
						}
					}
					count++;
				}

				// Closes the last receipt, which the loop never reaches a key change for.
				if (nuIds != null && nuIds.length() > 0) {
					nuIds.deleteCharAt(nuIds.length() - 1);
					readed.setTitle(nuIds.toString());
				}
			}
		} finally {
			// Closes the cursor even when the query or the grouping throws.
			ContentQueries.closeQuietly(cursor);
		}

		if (readMessages != null && !readMessages.isEmpty()) {
			int size = readMessages.size();
			ReadCallback callback;
			// Re-checks the user before each publish, so a logout part way through stops the
			// remaining receipts.
			for (int i = 0; i < size && !isUserIdChanged(userId); i++) {
				Message toSend = readMessages.get(i);
				// Each receipt becomes a type "1000" message with a fresh ref id. Its content is
				// the comma-joined message ids, for example [m1, m2] gives "m1,m2".
				toSend.setType("1000");
				Utility.fillSenderInfo(toSend);
				toSend.setRefId(MessageManager.randomId());
                ArrayList<String> ids = idsList.get(i);
                StringBuilder msgids = new StringBuilder();
                for (String str : ids) {
                    msgids.append(str).append(',');
				}
                // Safe to trim because every ids list gets at least one id right after it is
                // created.
                msgids.deleteCharAt(msgids.length() - 1);
                toSend.setContent(msgids.toString());
				callback = new ReadCallback();
				callback.onMessage(toSend);
				callback.onIds(ids);
                // Published to the "sys/readed" topic, with this object as the delivery callback.
                mqttManager.publish("sys/readed", toSend.toJsonString().getBytes(), toSend.getRefId(), callback, this);
			}
			readMessages.clear();
			if (idsList != null) {
				idsList.clear();
			}
		}
    }

	private void sendMessageFromUri(Uri uri, long time, String sessionId, String ownerId) {
		// Looks up the next pending record after the given time in the same session and sends it.
		// Together with case 2304 in onResponse, this chains a conversation's queue one message at
		// a time.
		ContentQueries.MessageRecord2 record = ContentQueries.MessageRecord2.findNextPending(context, uri, time, sessionId, ownerId);
		if (record != null) {
			sendIMMessage(record.getId(), record.getMsgId(), record.getSType(), record.getCId(), ownerId, null, true);
		}
	}

    /**
     * Synchronized like onResponse, so pool threads and response callbacks never make send
     * decisions for the same queue at the same time.
     */
    private synchronized void sendIMMessage(long id, String msgId, String type, String sessionId, String ownerId, String messageJson, boolean isGroup) {

		FileLogger.debug(TAG, "sendIMMessage " + msgId);

		if (isUserIdChanged(ownerId)) {
			return;
		}

		Uri uri;
        // A ready JSON message outside a group skips the queue check. Otherwise, if an earlier
        // pending record exists in the session, it returns, and the record is reached later
        // through sendMessageFromUri.
        if (messageJson != null && !isGroup) {
			uri = null;
		} else {
			uri = IMManager.getUriForType(type, sessionId);
			Uri newUri = IMManager.appendLimit(uri, 1);
            if (ContentQueries.MessageRecord2.hasEarlierPending(context, newUri, id, sessionId, ownerId)) {
                return;
            }
        }

		// An unparseable JSON string is dropped without any status change.
		if (messageJson != null) {
			Message message = Message.fromJsonString(messageJson);
			if (message == null) {
				return;
			}
			if (messageSender == null) {
				messageSender = IMManager.getInstance(context);
			}
            messageSender.publishWithLog(message, id, ownerId, this);
            return;
		}

		// The owner id goes in the slot checkAttachmentsSent calls fileName, and null goes in its
		// ownerId slot. The type and session id become the bucket and path that onResponse uses to
		// rebuild the conversation URI.
		if (!checkAttachmentsSent(msgId, id, true, ownerId, null, type, sessionId, false)) {
			// 有附件就先发附件
			return;
		}

		// Only a record with status -13 or -12 is sent directly. Any other result moves on to the
		// next pending record after this id.
		ContentQueries.MessageRecord2 record = ContentQueries.MessageRecord2.findById(context, uri, id);
		if (record != null && (record.getLs() == -13 || record.getLs() == -12)) {
			sendMessageRecord(record, ownerId);
			return;
		}

		sendMessageFromUri(uri, id, sessionId, ownerId);
	}

	/**
	 * 检查所有的附件是否还在发送
	 * @param msgId 消息id
	 * @param ownerId 消息所有者id
	 * @return 如果所有的附件都发送完毕则返回true,否则返回false
	 */
	private boolean checkAttachmentsSent(String msgId, long id, boolean isGroup, String fileName, String ownerId, String type, String path, boolean isPrivate) {

		// Group attachments live under iattaUri, all others under attaUri.
		Uri fUri = isGroup ? ClassTreeContract.AttaUris.iattaUri : ClassTreeContract.AttaUris.attaUri;
		ArrayList<ContentQueries.Attachment> attachments = ContentQueries.Attachment.queryUnfinished(context, fUri, msgId, fileName);

		// No unfinished attachments means the body may be sent now.
		if (attachments == null || attachments.isEmpty()) {
			FileLogger.debug(TAG, String.format("checkIfAllAttachmentsSent %s: true", msgId));
			return true;
		}

		// 链接类型的视频和音频附件无需上传，直接标记为完成
		int currentStatus;
		Iterator<ContentQueries.Attachment> it = attachments.iterator();
		while (it.hasNext()) {
			ContentQueries.Attachment attachment = it.next();
			// URL-type video or audio needs no upload, so it is marked complete (100) and taken
			// out of the list.
			if ("url".equals(attachment.getType()) &&
					("video".equals(attachment.getExtra())
							|| "audio".equals(attachment.getExtra()))) {
				ContentQueries.Attachment.updateStatusById(context, fUri, attachment.getId(), 100);
				it.remove();
			}
		}

		// If only such links were pending, the body can go out now.
		if (Utility.isEmpty(attachments)) {
			return true;
		}

		HashMap<String, String> params = null;
		int isCover = 0;
		String cover = null;
		for (ContentQueries.Attachment attachment : attachments) {
            currentStatus = attachment.getLocalStatus();
			// Only status -1 starts an upload. Attachments already uploading are skipped, but they
			// still make this call return false.
			if (currentStatus != -1) {
				continue;
			}

            if (uploader == null) {
                uploader = FileTransferManager.getInstance(context);
            }

            UploadTask task = new UploadTask();
            task.setMsgId(msgId);
            task.setTime(id);
            task.setFileName(fileName);
			task.setOwnerId(ownerId);
            task.setLocalId(attachment.getId());
            task.setBucket(type);
            task.setPath(path);
            task.setGroup(isGroup);
            String type2 = attachment.getType();
            task.setType(type2);
			task.setPrivate(isPrivate);
			// Group, file or video uploads get this object as progress callback, and the shared
			// map is created for them under the same lock getServerId uses.
			boolean forTask = isGroup || "file".equals(type2) || "video".equals(type2);
			synchronized (this) {
				if (forTask && uploadedIds == null) {
					uploadedIds = new HashMap<Long, Long>();
				}
			}
			// The cover path and group type are looked up once per call, on the first photo. A
			// null path is turned into "" so the lookup is not repeated. In group type "5", this
			// and every later photo is uploaded with cover=1.
			if (cover == null && "photo".equals(type2)) {
				cover = ContentQueries.ContentRecord.findCoverPath(context, MessageManager.buildMessageUri(ownerId), msgId, fileName);
				if (cover == null) {
					cover = "";
				}
				String groupType = ContentQueries.GroupInfo2.getGroupType(context, ClassTreeContract.GUris.gUri, ownerId, fileName);
				if ("5".equals(groupType)) {
					if (params == null) {
						params = new HashMap<String, String>();
					}
					params.put("cover", "1");
					isCover = 1;
				}
			}
			// Request id 768 is what routes the upload result to the matching case in onResponse.
			uploader.startUpload(attachment.getLocalUri(), attachment.getName(), task, 768, forTask ? this : null, this, true, false, "photo".equals(type2) && isCover != 0 ? params : null);
            // Status 1 marks the upload as started, so later checks skip it instead of uploading
            // it again.
            ContentQueries.Attachment.updateStatusById(context, fUri, attachment.getId(), 1); // 设置为正在上传
		}
		attachments.clear();
		FileLogger.debug(TAG, String.format("checkIfAllAttachmentsSent %s: false", msgId));
		// The send resumes from onResponse once an upload finishes.
		return false;
	}

	/**
	 * 发送消息
	 * @param msgId 消息Id
	 * @param ownerId 消息所有者
	 */
    private void sendMessage(final String msgId, String ownerId, String userId) {

		FileLogger.debug(TAG, "sendMessage " + msgId);

		if (isUserIdChanged(userId)) {
			return;
		}

		// The user id fills the fileName slot and isPrivate is false, so a failed upload marks the
		// content record failed rather than a reply.
		if (!checkAttachmentsSent(msgId, 0, false, userId, ownerId, null, null, false)) {
			// 有附件就先发附件
			return;
		}

		sendMessageBody(msgId, ownerId, userId);
	}

	/** 发送消息体 */
	private void sendMessageBody(final String msgId, String ownerId, String userId) {

		// Returns without sending when no record matches the message and user.
		Uri u = MessageManager.buildMessageUri(ownerId);
		ContentQueries.ContentRecord record = ContentQueries.ContentRecord.findRecord(context, u, msgId, userId);
		if (record == null) {
			return;
		}

        ArrayList<ContentQueries.Attachment> attachments = ContentQueries.Attachment.queryByMsgId(context, ClassTreeContract.AttaUris.attaUri, msgId, userId);

		Message toSend = new Message();

		String type = record.getType();
		toSend.setGroupId(record.getGroupId());
		toSend.setRefId(record.getRefId());
		// Long.parseLong throws NumberFormatException on a null or non-numeric sender id, and then
		// nothing is saved.
		toSend.setFromUserId(Long.parseLong(record.getFromUserId()));

		if (Utility.isOnlineCourseCode(type)) {
			toSend.setFromUserName(record.getFromUserName());
			toSend.setFromUserAvatar(record.getFromUserAvatar());
		}

		toSend.setFromClientId(record.getFromClientId());
        toSend.setType(type); // 设置类型，不能乱改啊
        toSend.setTitle(record.getTitle());
		// An empty user id is sent as null instead of being parsed.
		toSend.setUserId(StringUtil.isEmpty(record.getUserId()) ? null : Long.valueOf(record.getUserId()));
		toSend.setExtensionType(record.getExtensionType());
		String id = record.getParentId();
		if (!StringUtil.isEmpty(id)) {
			toSend.setParentId(Long.parseLong(id));
		}

		if (record.getCategoryId() != null) {
			toSend.setCategoryId(Long.parseLong(record.getCategoryId()));
		}

		String score = record.getScore();
		if (!StringUtil.isEmpty(score)) {
			toSend.setScore(Integer.valueOf(score));
		}
		toSend.setNotify(GsonUtil.getGson().<List<String>>fromJson(record.getNotify(), new TypeToken<ArrayList<String>>(){}.getType()));
		String nuIds = record.getNotifyUserIds();
		if (!StringUtil.isEmpty(nuIds)) {
			try {
				List<String> nuIdset = GsonUtil.getGson().fromJson(nuIds, new TypeToken<ArrayList<String>>(){}.getType());
				toSend.setNotifyUserIds(nuIdset);
			} catch (Exception e) {
                FileLogger.error(TAG, "sendMessageBody fromJson notifyUserIds error", e);
			}
		}
		String tags = record.getTags();
		if (!StringUtil.isEmpty(tags)) {
			try {
				List<String> tagsSet = GsonUtil.getGson().fromJson(tags, new TypeToken<ArrayList<String>>(){}.getType());
				toSend.setTagging(tagsSet);
			} catch (Exception e) {
                FileLogger.error(TAG, "sendMessageBody fromJson tags error", e);
			}
		}
		String isPrivate = record.getIsPrivate();
		if (!StringUtil.isEmpty(isPrivate)) {
			toSend.setIsPrivate(isPrivate);
		}

		int readed = record.getReaded();
		// The readed value is only sent when it differs from the enabled flag.
		if (readed != Constants.ToggleFlag.ENABLED.intValue()) {
			toSend.setReaded(readed);
		}

		toSend.setIsComment(record.getIsComment());

		HashMap<String, String> uriMap = null;
		if (attachments != null && !attachments.isEmpty()) {
			ArrayList<Media> medias = new ArrayList<Media>();
			for (ContentQueries.Attachment attachment : attachments) {
				Media media = new Media();
				String atype = attachment.getType();
				media.setType(atype);
                // The remote URI doubles as file id. URL-type video below keeps its local URI
                // instead.
                media.setUri(attachment.getRemoteUri());
                media.setFileId(attachment.getRemoteUri());
				media.setFileName(attachment.getName());
				media.setSize(attachment.getSize());
				media.setRemark(attachment.getRemark());
				media.setWriteTime(attachment.getWriteTime());
				media.setExtra(attachment.getExtra());
                long downloadRate = attachment.getDownloadRate();
				if (downloadRate > 0) {
                    media.setDownloadRate(downloadRate);
				}
				if ("url".equals(atype) && "video".equals(attachment.getExtra())) {
					media.setUri(attachment.getLocalUri());
				}
				medias.add(media);
				// Maps each photo's local URI to its uploaded URI so inline image tags in the
				// content can be rewritten.
				if ("photo".equals(atype)) {
					if (uriMap == null) {
						uriMap = new HashMap<String, String>();
					}
					uriMap.put(attachment.getLocalUri(), attachment.getRemoteUri());
				}
			}
			toSend.setMedias(medias);
			attachments.clear();
		}

        String content = record.getContent();
        if (content != null && content.length() > 0) {
            // Example: content "a<img1>b" with img1 uploaded becomes "a" + wrapImageTag(remote) +
            // "b". Tags whose image is not in the map are removed, and text after the last tag is
            // kept.
            Matcher matcher = BorderedImageSpan.localTagMatcher(content);
            boolean found = matcher.find();
            if (found) {
                StringBuilder sb = new StringBuilder();
                int lastTail = 0;
                while (found) {
                    String tag = matcher.group();
					String left = lastTail == 0 ? content.substring(0, matcher.start()) : content.substring(lastTail, matcher.start());
					sb.append(left);
					lastTail = matcher.end();
                    String localUri = BorderedImageSpan.extractImageName(tag);
                    if (uriMap != null && uriMap.containsKey(localUri)) {
                        String fileUri = uriMap.get(localUri);
                        sb.append(BorderedImageSpan.wrapImageTag(fileUri));
                    }
                    found = matcher.find();
                }

                // If the last tag ends the content, nothing follows it to append.
                if (lastTail > 0 && lastTail != content.length()) {
                    sb.append(content.substring(lastTail));
                }

                content = sb.toString();
            }
        }

		toSend.setContent(content);
		if (uriMap != null) {
			uriMap.clear();
		}

		ArrayList<ContentQueries.LocationPoint> locationPoints = ContentQueries.LocationPoint.queryAll(context, userId, msgId);
		if (locationPoints != null && !locationPoints.isEmpty()) {
			ArrayList<Position> positions = new ArrayList<Position>();
			for (ContentQueries.LocationPoint locationPoint : locationPoints) {
				Position position = new Position();
				position.setName(locationPoint.getName());
				position.setLatitude(locationPoint.getLat());
				position.setLongitude(locationPoint.getLon());
				String pType = locationPoint.getPType();
				if (!StringUtil.isEmpty(pType)) {
					position.setType(pType);
				}
				positions.add(position);
			}
			toSend.setPositions(positions);
			locationPoints.clear();
		}

		// Participants are added only when the record has a type.
		if (!StringUtil.isEmpty(type)) {
			final Uri msgUri = MessageManager.getMessageListUri(ownerId);
            ArrayList<ContentQueries.MessageMember> members = ContentQueries.MessageMember.listMembers(msgUri, context, msgId, userId);

			if (members != null && !members.isEmpty()) {
				List<PraiseInfo> participants = new ArrayList<PraiseInfo>();
                for (ContentQueries.MessageMember memberRecord : members) {
					PraiseInfo praiseInfo = new PraiseInfo();
					participants.add(praiseInfo);
                    if (memberRecord.getMuId() != null) {
                        praiseInfo.setUserId(Long.parseLong(memberRecord.getMuId()));
                    }
                    praiseInfo.setName(memberRecord.getName());
                    praiseInfo.setStatus(memberRecord.getStatus());
                    praiseInfo.setAvatar(memberRecord.getAvatar());
                    praiseInfo.setType(memberRecord.getType());
                    praiseInfo.setUserType(memberRecord.getUType());
                    praiseInfo.setGroupNo(memberRecord.getGroupNo());
				}
				toSend.setParticipants(participants);
                members.clear();
			}
		}

		ArrayList<ContentQueries.TimeEntry> timeEntries = ContentQueries.TimeEntry.queryByMsgId(context, userId, msgId);

		if (timeEntries != null && !timeEntries.isEmpty()) {
			List<MsgTime> times = new ArrayList<MsgTime>();
			for (ContentQueries.TimeEntry timeEntry : timeEntries) {
				MsgTime mt = new MsgTime();
				times.add(mt);
				mt.setType(timeEntry.getType());
				mt.setSetTime(timeEntry.getTime());
			}
			toSend.setTimes(times);
			timeEntries.clear();
		}

		toSend.setMsgJson(record.getMsgJson());
		toSend.setMsgType(record.getMsgType());

		String recommend = record.getRecommend();
		if (!StringUtil.isEmpty(recommend)) {
            TypedStatus typedStatus = TypedStatus.parseJson(recommend);
			if (typedStatus != null) {
				// The recommend status is always sent as "1", whatever the stored value is.
				typedStatus.setStatus("1");
				toSend.setRecommend(typedStatus.toJson());
			}
		}

		String remark = record.getRemark();
		if (!StringUtil.isEmpty(remark)) {
			toSend.setRemark(remark);
		}

		// Saving goes through MessageManager with this object as the response listener.
		contentHelper.saveMessage(toSend, userId, this);
	}
	
	/**
	 * 发送回复类消息
	 * @param msgId 消息id
	 * @param ownerId 所有者id
	 */
    private void sendReply(final String msgId, String ownerId, String userId) {

		FileLogger.debug(TAG, "sendReply " + msgId);

		if (isUserIdChanged(userId)) {
			return;
		}

		// isPrivate is true here, so a failed upload cancels the pending reply record.
		if (!checkAttachmentsSent(msgId, 0, false, userId, ownerId, null, null, true)) {
			// 有附件就先发附件
			return;
		}

		sendReplyBody(msgId, ownerId, userId);
	}

	/** 发送回复信息 */
	private void sendReplyBody(final String rId, String ownerId, String userId) {

		// Replies are read from the contact URI of the owner.
		Uri contactUri = MessageManager.getContactUri(ownerId);
        ContentQueries.ReplyRecord record = ContentQueries.ReplyRecord.queryByRId(context, contactUri, rId, userId);
        if (record == null) {
            return;
        }

        ArrayList<ContentQueries.Attachment> attachments = ContentQueries.Attachment.queryByMsgId(context, ClassTreeContract.AttaUris.attaUri, rId, userId);

		Reply reply = new Reply();
		reply.setContent(record.getContent());
        reply.setFromClientId(record.getFcId());
        // A non-numeric sender id throws here, and the reply is not sent.
        reply.setFromUserId(Long.parseLong(record.getFuId()));
        reply.setFromUserName(record.getFun());
        reply.setFromUserAvatar(record.getFua());
        reply.setOwnerId(ownerId);

        if (!StringUtil.isEmpty(record.getMId())) {
            reply.setMsgId(Long.parseLong(record.getMId()));
        }
        reply.setRefId(record.getRefId());

		String id = record.getTuId();
		// Target user fields are only filled when a target id exists.
		if (!StringUtil.isEmpty(id)) {
			reply.setToUserId(Long.parseLong(id));
			reply.setToUserName(record.getTuName());
			reply.setToUserAvatar(record.getTuAvatar());
		}

		String nuIds = record.getNuIds();
		if (!StringUtil.isEmpty(nuIds)) {
			try {
				List<String> nuIdset = GsonUtil.getGson().fromJson(nuIds, new TypeToken<ArrayList<String>>(){}.getType());
				reply.setNotifyUserIds(nuIdset);
			} catch (Exception e) {
                FileLogger.error(TAG, "sendReplyBody fromJson notifyUserIds error", e);
			}
		}

		if (attachments != null && !attachments.isEmpty()) {
			ArrayList<Media> medias = new ArrayList<Media>();
			for (ContentQueries.Attachment attachment : attachments) {
				Media media = new Media();
				media.setType(attachment.getType());
                media.setUri(attachment.getRemoteUri());
				media.setFileName(attachment.getName());
				media.setSize(attachment.getSize());
				media.setRemark(attachment.getRemark());
                long downloadRate = attachment.getDownloadRate();
				if (downloadRate > 0) {
                    media.setDownloadRate(downloadRate);
				}
				medias.add(media);
			}
			reply.setMedias(medias);
			attachments.clear();
		}

		// Sends through MessageManager with this object as the response listener.
		contentHelper.replyMessage(reply, userId, this);
	}

	@Override
	public synchronized void onResponse(Response response) {
		Request request = response.getRequestInfo();
		switch (request.getRequestId()) {
		case 768: {
			FileResp resp = (FileResp) response.getData();
			FileTransferManager.UploadFormData formData = (FileTransferManager.UploadFormData) request.getData();
            UploadTask task = (UploadTask) formData.getValue();
			boolean isGroup = task.isGroup();
			Uri fUri = isGroup ? ClassTreeContract.AttaUris.iattaUri : ClassTreeContract.AttaUris.attaUri;
			// Only group uploads drop their progress entry here. Other entries stay in the map.
			if (isGroup && uploadedIds != null) {
				uploadedIds.remove(task.getLocalId());
			}

			String msgId = task.getMsgId();
			String fileName = task.getFileName();
			FileResp.FileInfo fileInfo;
			// An upload counts as failed on a null response, a code other than 1, or a file
			// without an id.
			if (resp == null || resp.getCode() != 1 || (fileInfo = resp.getFile()) == null || fileInfo.getId() == null) {
				FileLogger.warn(TAG, "upload failed " + msgId);
				// For groups the message is marked removed and the next pending record is sent, so
				// one failed upload does not hold up the rest of the conversation.
				ContentQueries.Attachment.markInterrupted(context, fUri, task.getLocalId());
                if (!isGroup) {
					String ownerId = task.getOwnerId();
					if (task.isPrivate()) {
						ContentQueries.ReplyRecord.cancelPendingLs(context, MessageManager.getContactUri(ownerId), msgId, fileName, true);
					} else {
						ContentQueries.ContentRecord.markFailed(context, MessageManager.buildMessageUri(ownerId), msgId, fileName);
					}
				} else {
                    String path = task.getPath();
					String type = task.getBucket();
					Uri uri  = IMManager.getUriForType(type, path);
					ContentQueries.MessageRecord2.markRemoved(context, uri, msgId, fileName);
					if (!isUserIdChanged(fileName)) {
                        sendMessageFromUri(uri, task.getTime(), path, fileName);
					}
				}
				return;
			}

			String rUri = fileInfo.getId();
			String remark = fileInfo.getRemark();
			// Stores the remote id, completion status 100 and, when present, the remark. Capacity
			// 3 matches these columns.
			ContentValues values = new ContentValues(3);
			values.put("rUri", rUri);
			values.put("ls", 100);
			if (!StringUtil.isEmpty(remark)) {
				values.put("rm", remark);
			}

			// formData.getKey() is the local URI, used to find the attachment row.
			ContentQueries.Attachment.updateByLocalUri(context, fUri, formData.getKey(), values, msgId, fileName); // 更新附件字段
			// Status -12 or -13 re-runs the whole send. Each finished upload re-checks the others,
			// and only the call that finds none unfinished sends the body.
			if (!isGroup) {
				String ownerId = task.getOwnerId();
				int ls;
				if (task.isPrivate()) {
					ls = ContentQueries.ReplyRecord.getLsByRId(context, MessageManager.getContactUri(ownerId), msgId, fileName);
					if (ls == -12 || ls == -13) {
						sendReply(msgId, ownerId, fileName);
					}
				} else {
					ls = ContentQueries.ContentRecord.getStatusCode(context, MessageManager.buildMessageUri(ownerId), msgId, fileName);
					if (ls == -12 || ls == -13) {
						sendMessage(msgId, ownerId, fileName); // 尝试发送消息
					}
				}
			} else {
                String path = task.getPath();
				String type = task.getBucket();
				// Passes the user id that was stored as fileName, and the local record id as time,
				// to keep this conversation's order.
				sendIMMessage(task.getTime(), msgId, type, path, fileName, null, true); // 尝试发送消息
			}
		}break;
		case 2304: {
			// 检查是否还有尚未发送出去的消息，如果有则继续发送，没有则结束
			IMManager.PublishData publishData = (IMManager.PublishData) request.getData();
			String userId = publishData.getSessionId();
			// Replies arriving after a user switch neither broadcast nor continue the queue.
			if (isUserIdChanged(userId)) {
				break;
			}
			Message m = publishData.getMessage();
			Intent intent = new Intent("cn.soldalix.classtree.action.SEND_MESSAGE_RESPONSE");
			intent.putExtra("ref_id", m.getRefId());
			Utility.sendBroadcast(context, intent);
			long newId = publishData.getTime();
			// A local id below 1 means there is no queued record to continue from.
			if (newId < 1) {
				return;
			}

			// Type 1008 continues with the title, or the group id when no title is set, as the
			// conversation key; other types use the message's user id.
			String path = m.getType();
			String type = m.getTitle();
			if (type == null && "1008".equals(path)) {
				type = m.getGroupId();
			}

			if ("1008".equals(path)) {
				sendMessageFromUri(IMManager.getUriForType(path, type), newId, type, userId);
			} else {
				sendMessageFromUri(IMManager.getUriForType(path, type), newId, String.valueOf(m.getUserId()), userId);
			}
		}break;
		}
	}

	private boolean isUserIdChanged(String userId) {
		// Treats a missing user name as a changed user, so all sends stop while nobody is signed
		// in.
		if (UserInfo.getInstance().getUserName() == null || !StringUtil.equals(UserInfo.getInstance().getUserId(), userId)) {
			FileLogger.warn(TAG, "checkIfUserIdChanged userId not equals.");
			return true;
		}

		return false;
	}

	/** 发送IM消息体 */
	private void sendMessageRecord(ContentQueries.MessageRecord2 record, String userId) {
		// Rebuilds an IM message from a stored record, as sendIMMessage does for status -12 or
		// -13.
		Message toSend = new Message();

		String content = record.getContent();
		if (!StringUtil.isEmpty(content)) {
			toSend.setContent(content);
		}

		toSend.setFromUserId(Long.parseLong(record.getFuId()));
		toSend.setFromUserName(record.getFun());
		toSend.setFromUserAvatar(record.getFua());
		toSend.setFromClientId(record.getFcId());
		toSend.setType(record.getSType()); // 设置类型，不能乱改啊
		toSend.setRefId(record.getRefId());
		toSend.setStatus(record.getStatus());
		String sputId = record.getSId();
		if (!StringUtil.isEmpty(sputId)) {
			toSend.setParentId(Long.parseLong(sputId));
		}

		String nuIds = record.getNuIds();
		if (!StringUtil.isEmpty(nuIds)) {
			try {
				List<String> nuIdset = GsonUtil.getGson().fromJson(nuIds, new TypeToken<ArrayList<String>>(){}.getType());
				toSend.setNotifyUserIds(nuIdset);
			} catch (Exception e) {
				FileLogger.error(TAG, "sendIMMessagePrivate fromJson notifyUserIds error", e);
			}
		}

		// Attachments come from iattaUri and are only added when the record has a type.
		final String type = record.getType();
		if (!StringUtil.isEmpty(type)) {
			ArrayList<ContentQueries.Attachment> attachments = ContentQueries.Attachment.queryByMsgId(context, ClassTreeContract.AttaUris.iattaUri, record.getMsgId(), userId);
			if (attachments != null && !attachments.isEmpty()) {
				ArrayList<Media> medias = new ArrayList<Media>();
				for (ContentQueries.Attachment attachment : attachments) {
					Media media = new Media();
                    media.setType(attachment.getType());
                    media.setUri(attachment.getRemoteUri());
                    media.setFileName(attachment.getName());
                    media.setSize(attachment.getSize());
                    media.setRemark(attachment.getRemark());
					medias.add(media);
				}
				toSend.setMedias(medias);
				attachments.clear();
			}
		}

		String path = record.getSType();
		// Type "1008" uses the conversation id as the group id. Other types send the group number
		// and parse the conversation id as the target user id.
		if ("1008".equals(path)) {
            toSend.setGroupId(record.getCId());
		} else {
            toSend.setGroupId(record.getGno());
            toSend.setUserId(Long.parseLong(record.getCId()));
		}

		// 有标题时不带发送者名称和头像
		if (!StringUtil.isEmpty(toSend.getTitle())) {
			toSend.setFromUserName(null);
			toSend.setFromUserAvatar(null);
		}
		if (messageSender == null) {
			messageSender = IMManager.getInstance(context);
		}
        // The record id goes with the publish so that case 2304 can continue from it.
        messageSender.publishWithLog(toSend, record.getId(), userId, this);
	}

}
