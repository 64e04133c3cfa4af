/*
 * Keeps the local chat store in step with the server. It turns Message objects into rows for the
 * message, attachment and session tables behind one content provider, and it sends publish
 * requests whose replies come back to onResponse. Each write path fills reusable record objects
 * through fillMessageValues, fillSessionValues or fillAttachmentValues, queues
 * ContentProviderOperations, and commits them with one applyBatch call. In most methods the table
 * is chosen by type code: 1008 maps to a per-gno Uri, 1038 and 1022 map to their own tables, and
 * anything else maps to imUri. The singleton, its server stub and its context are static and
 * shared, and reset drops the first two.
 */
package cn.soldalix.groups.logic;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.api.IMServer;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.RemoteServiceHelper;
import cn.soldalix.groups.utils.ReversedCursor;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IM 管理器
 */
public class IMManager extends BaseLogic implements Response.ResponseListener {

    /**
     * Lazily built singleton. getInstance creates it under a lock on the class, and reset sets it
     * back to null so that the next getInstance builds a fresh manager.
     */
    private static IMManager sInstance;

    /**
     * Holds the last stub returned by getImServer. It is replaced on every call and cleared by
     * reset, so no caller should rely on it staying the same object.
     */
    private static IMServer imServer;

    /**
     * Read by getProxy to look up the Retrofit engine. The constructor stores the application
     * context here, but every later getInstance call overwrites it with whatever context that
     * caller passes.
     */
    private static Context appContext;

    /**
     * BaseLogic receives the application context, so getContext() in the instance methods returns
     * that context no matter which context the first caller used.
     */
    private IMManager(Context context) {
        super(context.getApplicationContext());
        appContext = context.getApplicationContext();
    }

    /**
     * Builds a new IMServer through BaseLogic.createServer on each call and caches it in the
     * static field. The request methods call this right before enqueueing, so each request uses a
     * freshly created stub.
     */
    public IMServer getImServer() {
        imServer = createServer(IMServer.class);
        return imServer;
    }

    /**
     * Resolves the engine from the static appContext. publishMessage and publishWithLog return
     * without sending anything when this yields null.
     */
    public IRetrofitEngineProxy getProxy() {
        return MGApp.getRetrofitEngine(appContext);
    }

    /**
     * Uses double-checked locking so that concurrent first calls construct only one instance. The
     * context argument is stored into appContext on every call, even when the instance already
     * exists.
     */
    public static IMManager getInstance(Context context) {
        appContext = context;
        if (sInstance == null) {
            synchronized (IMManager.class) {
                if (sInstance == null) {
                    sInstance = new IMManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Nulls the singleton and the cached stub. Existing references to the old instance still work,
     * but getInstance returns a new one afterwards.
     */
    public void reset() {
        sInstance = null;
        imServer = null;
    }

    /**
     * Sends request id 2307 with this manager and l as listeners. The isExpand key is added only
     * when the flag is true, so a false flag sends an empty map. onResponse has no branch for 2307
     * and falls to its default case, so only l acts on the reply.
     */
    public void requestFaqList(boolean isExpand, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(2307);

        HashMap<String, String> hashMap = new HashMap<String, String>();
        if (isExpand) {
            hashMap.put("isExpand", "1");
        }

        getProxy().enqueue(getImServer().getFaqList(hashMap), getContext(), r, this, l);
    }

    /**
     * Writes a message composed on this device, its attachments and its session row in one batch.
     * Returns the record carrying the new row _id, or null when the batch fails or throws. chatType picks
     * the table: "2" is the per-gno table for sessionId with session type 1008, "4" is imMbUri
     * with 1038, "5" is imLiveUri with 1022, and any other value is imUri with 1009.
     */
    public ContentQueries.MessageRecord2 saveLocalMessage(Message message, String sessionId, String chatType, String currentUserId) {
        ArrayList<ContentProviderOperation> operations
                = new ArrayList<ContentProviderOperation>();
        ContentQueries.MessageRecord2 record = new ContentQueries.MessageRecord2();
        // A refId is needed here because it becomes the row's msgId below. Later server copies are
        // matched against this row by refId in saveMessages.
        if (message.getRefId() == null) {
            message.setRefId(MessageManager.randomId());
        }
        // fillMessageValues sets msgId from message.getId(), which for an unsent message yields
        // the string "null". The lines below overwrite msgId, ls, status and both times with
        // values for a locally created row.
        fillMessageValues(getContext(), message, record, currentUserId);
        Uri uri;
        String type;
        if ("2".equals(chatType)) {
            uri = getUriForUser(sessionId);
            type = "1008";
        } else if ("4".equals(chatType)) {
            uri = ClassTreeContract.ImUris.imMbUri;
            record.setGno(message.getGno());
            type = "1038";
        } else if ("5".equals(chatType)) {
            uri = ClassTreeContract.ImUris.imLiveUri;
            record.setGno(message.getGno());
            type = "1022";
        } else {
            uri = ClassTreeContract.ImUris.imUri;
            record.setGno(message.getGno());
            type = "1009";
        }
        record.setMsgId(message.getRefId());

        record.setCId(sessionId);
        record.setUserId(currentUserId);
        record.setLs(-12);
        record.setStatus("1");
        Long sId = message.getSId();
        long time = System.currentTimeMillis();
        // Finds the newest rTime already stored for this session and user, so that the new row
        // never sorts before an existing one.
        long maxTime = ContentQueries.MessageRecord2.queryRTime(getContext(), uri, sessionId, currentUserId);
        // Worked example: if the clock reads 1000 and the newest stored rTime is 1500, time
        // becomes 1501. If the newest stored rTime is 900, time stays 1000.
        time = time < maxTime ? maxTime + 1 : time;
        if (sId != null) {
            record.setSId(String.valueOf(sId));
        }
        record.setLTime(time);
        // 保证本地消息表的顺序
        record.setRTime(record.getLTime());

        // Mentioned user ids are stored as a JSON array string. A null or empty list leaves the
        // field as fillMessageValues set it.
        List<String> nuIds = message.getMentionedUserIds();
        if (nuIds != null && !nuIds.isEmpty()) {
            record.setNuIds(GsonUtil.getGson().toJson(nuIds));
        }

        record.setSType(type);
        // One ContentValues is reused for the message, attachment and session operations. It is
        // cleared before each reuse so that columns from one row do not leak into the next.
        ContentValues values = new ContentValues();
        record.fillValues(values);
        // The message insert must stay first in the list, because the new _id is parsed from
        // results[0] after the batch.
        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());

        List<Media> aList = message.getMedias();
        if (aList != null && !aList.isEmpty()) {
            // A single Attachment object serves every media item. Its fields are overwritten on
            // each pass, and the media Uri goes into localUri with local status -1 because the
            // file has not been uploaded yet.
            ContentQueries.Attachment attachment = new ContentQueries.Attachment();
            attachment.setUserId(currentUserId);
            for (Media media : aList) {
                attachment.setMsgId(record.getMsgId());
                attachment.setType(media.getType());
                attachment.setLocalUri(media.getUri());
                attachment.setName(media.getFileName());
                attachment.setLocalStatus(-1);
                attachment.setSize(media.getSize());
                attachment.setStatus("1");
                values.clear();
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(ClassTreeContract.AttaUris.iattaUri)
                        .withValues(values).build());
            }
        }

        // The session row takes the sender's user name and avatar as its name and picture, and the
        // message time as its modify time. It is written as an update against isUpdateOrInsertUri,
        // keyed by wuId and userId.
        ContentQueries.WorkUnitRecord workUnitRecord = new ContentQueries.WorkUnitRecord();
        workUnitRecord.setUserId(currentUserId);
        workUnitRecord.setWuId(sessionId);
        workUnitRecord.setWuName(message.getUserName());
        workUnitRecord.setWuAvatar(message.getUserAvatar());
        workUnitRecord.setTitle(message.getFromUserName());
        workUnitRecord.setMTime(record.getLTime());
        workUnitRecord.setType(type);

        // Every type but 1008 carries the message gno on the session row; for 1008 the gno is
        // already part of the table Uri chosen above.
        if ("1009".equals(type) || "1038".equals(type) || "1022".equals(type)) {
            workUnitRecord.setGNo(message.getGno());
        }

        if (sId != null) {
            workUnitRecord.setRsId(String.valueOf(sId));
        }
        values.clear();
        workUnitRecord.fillValues(values);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.IsUris.isUpdateOrInsertUri)
                .withValues(values)
                .withSelection("wuId=? AND userId=?", new String[]{sessionId, currentUserId}).build());

        try {
            ContentProviderResult[] results = getContext().getContentResolver()
                    .applyBatch("cn.soldalix.classtree", operations);
            // A null result, a result count that differs from the operation count, or any failed
            // step reported by MGProvider turns into a null return. In that case the caller gets
            // no record.
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn(IMManager.class.getSimpleName(), "saveLocalMessage failed.");
                return null;
            }

            // The first result belongs to the message insert, so its Uri ends with the new row id.
            record.setId(ContentUris.parseId(results[0].uri));
        } catch (Exception e) {
            FileLogger.errorWithThrowable(IMManager.class.getSimpleName(), "saveLocalMessage error", e);
            return null;
        } finally {
            // Runs whether the batch succeeded, failed or threw, releasing the queued operations.
            operations.clear();
        }
        return record;
    }

    /**
     * 保存即时消息
     *
     * @param messages      {@link Message} 列表
     * @param currentUserId 当前用户 id
     * @param uri           保存的Uri, 如果为空则自动选择uri
     * @param aUri          附件保存的Uri
     * @return 保存结果
     */
    public synchronized SaveResult saveMessages(List<Message> messages, String currentUserId, Uri uri, Uri aUri) {
        // An empty or null list touches nothing and reports success.
        if (messages == null || messages.isEmpty()) {
            return new SaveResult(true);
        }
        SystemClock.uptimeMillis();

        final Context context = getContext();

        // The first pass groups the ids to look up by target table. The key is the gno for 1008
        // sessions, "1038" or "1022" for those tables, and "" for the default imUri. A lookup can
        // then run once per table instead of once per message.
        ArrayList<String> refIds = null;
        HashMap<String, ArrayList<String>> refIdsMap = new HashMap<String, ArrayList<String>>();
        ArrayList<String> msgIds = null;
        HashMap<String, ArrayList<String>> msgIdsMap = new HashMap<String, ArrayList<String>>();
        ArrayList<String> rsIds = null;
        HashMap<String, Uri> uriMap = null;
        for (Message message : messages) {
            if (message == null) {
                continue;
            }
            Long id = message.getId();
            if (id == null) {
                continue;
            }
            String c = message.getStatus();
            // Messages with status d need no existence check, because the second pass deletes or
            // marks them by id alone.
            if ("d".equals(c)) {
                continue;
            }
            // Status "1" messages whose ex is LIVE or VOICE are skipped in both passes, so they
            // are never stored here.
            if ("1".equals(c)) {
                String videoName = message.getEx();
                if ("LIVE".equalsIgnoreCase(videoName) || "VOICE".equalsIgnoreCase(videoName)) {
                    continue;
                }
            }

            String msgId = String.valueOf(id);
            String rType = message.getType();

            // A message whose own type is one of the four session codes is stored as a session row
            // rather than a chat message. Its id is gathered into rsIds for a single session-table
            // lookup.
            if ("1008".equals(rType) || "1009".equals(rType) || "1038".equals(rType) || "1022".equals(rType)) {
                if (rsIds == null) {
                    rsIds = new ArrayList<String>();
                }
                if (!rsIds.contains(msgId)) {
                    rsIds.add(msgId);
                }
                continue;
            }

            // For chat messages the session type picks the table key. A 1008 message without a gno
            // has no table and is dropped.
            rType = message.getSessionType();
            String type;
            if ("1008".equals(rType)) {
                type = message.getGno();
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
            } else if ("1038".equals(rType)) {
                type = "1038";
            } else if ("1022".equals(rType)) {
                type = "1022";
            } else {
                type = "";
            }

            // uriMap is filled only when the caller gave no uri and the key is not empty. This
            // guarantees that uriMap.get succeeds for every non-empty key in the lookups that
            // follow.
            if (uri == null && !StringUtils.isEmpty(type)) {
                Uri u = null;
                if (uriMap == null || !uriMap.containsKey(type)) {
                    if ("1038".equals(type)) {
                        u = ClassTreeContract.ImUris.imMbUri;
                    } else if ("1022".equals(type)) {
                        u = ClassTreeContract.ImUris.imLiveUri;
                    } else {
                        u = getUriForUser(type);
                    }
                    if (uriMap == null) {
                        uriMap = new HashMap<String, Uri>();
                    }
                    uriMap.put(type, u);
                }
            }

            ArrayList<String> mIds = msgIdsMap.get(type);
            if (mIds == null) {
                mIds = new ArrayList<String>();
                msgIdsMap.put(type, mIds);
            }
            if (!mIds.contains(msgId)) {
                mIds.add(msgId);
            }

            // refIds are gathered so that a server copy of a message first saved locally by
            // saveLocalMessage can be recognised by its refId.
            String refId = message.getRefId();
            if (refId != null) {
                ArrayList<String> refIds2 = refIdsMap.get(type);
                if (refIds2 == null) {
                    refIds2 = new ArrayList<String>();
                    refIdsMap.put(type, refIds2);
                }
                if (!refIds2.contains(refId)) {
                    refIds2.add(refId);
                }
            }
        }

        // For each table, this asks which of the gathered refIds already exist. The hits from all
        // tables are merged into the one refIds list.
        if (!refIdsMap.isEmpty()) {

            for (Map.Entry<String, ArrayList<String>> entry : refIdsMap.entrySet()) {
                String type = entry.getKey();
                ArrayList<String> refIds2 = entry.getValue();

                Uri u = uri;
                if (u == null) {
                    if (StringUtils.isEmpty(type)) {
                        u = ClassTreeContract.ImUris.imUri;
                    } else {
                        u = uriMap.get(type);
                    }
                }
                String[] refs = new String[refIds2.size()];
                ArrayList<String> ids = ContentQueries.MessageRecord2.queryRefIds(context, u,
                        refIds2.toArray(refs), currentUserId);
                if (ids != null && !ids.isEmpty()) {
                    if (refIds == null) {
                        refIds = new ArrayList<String>();
                    }
                    refIds.addAll(ids);
                    ids.clear();
                }
                refIds2.clear();
            }
            refIdsMap.clear();
        }

        // msgIds ends up holding the server ids that already have a row. The second pass uses it
        // to choose between an update and an insert.
        for (Map.Entry<String, ArrayList<String>> entry : msgIdsMap.entrySet()) {
            String type = entry.getKey();
            ArrayList<String> mIds = entry.getValue();

            Uri u = uri;
            if (u == null) {
                if (StringUtils.isEmpty(type)) {
                    u = ClassTreeContract.ImUris.imUri;
                } else {
                    u = uriMap.get(type);
                }
            }
            String[] msgs = new String[mIds.size()];
            ArrayList<String> ids = ContentQueries.MessageRecord2.queryMsgIds(context, u,
                    mIds.toArray(msgs), currentUserId);
            if (ids != null && !ids.isEmpty()) {
                if (msgIds == null) {
                    msgIds = new ArrayList<String>();
                }
                msgIds.addAll(ids);
                ids.clear();
            }
            mIds.clear();
        }
        msgIdsMap.clear();

        // rsIds is narrowed to the ids already present in the session table, or set to null when
        // no session-type message was seen.
        if (rsIds != null && !rsIds.isEmpty()) {
            String[] ids = new String[rsIds.size()];
            ArrayList<String> arr = ContentQueries.WorkUnitRecord.queryRsIds(context,
                    rsIds.toArray(ids), currentUserId);
            rsIds.clear();
            rsIds = arr;
        } else {
            rsIds = null;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // One record is reused for every chat message. userId is set once, and fillMessageValues
        // overwrites the other fields on each pass.
        ContentQueries.MessageRecord2 record = new ContentQueries.MessageRecord2();
        record.setUserId(currentUserId);

        ArrayList<String> deletedAttachIds = new ArrayList<String>();

        ContentQueries.WorkUnitRecord workUnitRecord = null;
        ContentValues values = null;
        ContentQueries.MessageRecordUpdate update = null;

        for (Message message : messages) {
            if (message == null) {
                continue;
            }
            Long id = message.getId();
            if (id == null) {
                continue;
            }
            String c = message.getStatus();

            if ("1".equals(c)) {
                String videoName = message.getEx();
                if ("LIVE".equalsIgnoreCase(videoName) || "VOICE".equalsIgnoreCase(videoName)) {
                    continue;
                }
            }

            String msgId = String.valueOf(id);
            String rType = message.getType();

            if ("1008".equals(rType) || "1009".equals(rType) || "1038".equals(rType) || "1022".equals(rType)) {
                // A deleted session-type message removes the session row that carries its id. It
                // is also dropped from rsIds, so a later copy in the same list is treated as new.
                if ("d".equals(c)) {
                    operations.add(ContentProviderOperation.newDelete(ClassTreeContract.IsUris.isUri)
                            .withSelection("rsId=? AND userId=?",
                                    new String[]{msgId, currentUserId}).build());
                    if (rsIds != null) {
                        rsIds.remove(msgId);
                    }
                    continue;
                }
                boolean isSaved = rsIds != null && rsIds.contains(msgId);
                if (workUnitRecord == null) {
                    workUnitRecord = new ContentQueries.WorkUnitRecord();
                    workUnitRecord.setUserId(currentUserId);
                }

                // fillSessionValues resets wuId, name and avatar each time, so values from the
                // previous message do not carry over to this one.
                fillSessionValues(context, message, workUnitRecord, currentUserId);

                if (values == null) {
                    values = new ContentValues();
                } else {
                    values.clear();
                }
                // For an unsaved session, any row with the same wuId, user and type is deleted
                // before the insert, which keeps one row per conversation. Worked example: ids 7
                // then 9 for the same wuId produce delete+insert for 7, then delete (removing 7's
                // row within the batch) and insert for 9. Adding the id to rsIds makes a repeat of
                // 9 later in the list an update.
                if (isSaved) {
                    workUnitRecord.fillValues(values);
                    operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.IsUris.isUri)
                            .withValues(values).withSelection("rsId=? AND userId=?",
                                    new String[]{msgId, currentUserId}).build());
                } else {
                    String status = workUnitRecord.getStatus();
                    if (status == null) {
                        workUnitRecord.setStatus("1");
                    }
                    workUnitRecord.fillValues(values);
                    operations.add(ContentProviderOperation.newDelete(ClassTreeContract.IsUris.isUri)
                            .withSelection("wuId=? AND userId=? AND type=?",
                                    new String[]{String.valueOf(workUnitRecord.getWuId()), currentUserId,
                                            rType}).build());
                    operations.add(ContentProviderOperation.newInsert(ClassTreeContract.IsUris.isUri)
                            .withValues(values).build());
                    if (rsIds == null) {
                        rsIds = new ArrayList<String>();
                    }
                    if (!rsIds.contains(msgId)) {
                        rsIds.add(msgId);
                    }
                }
                continue;
            }

            rType = message.getSessionType();
            String type;
            if ("1008".equals(rType)) {
                type = message.getGno();
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
            } else if ("1038".equals(rType)) {
                type = "1038";
            } else if ("1022".equals(rType)) {
                type = "1022";
            } else {
                type = "";
            }

            // The Uri is resolved again here. A key missing from uriMap, such as one whose only
            // messages have status d and were skipped by the first pass, is built with
            // getUriForUser and cached.
            Uri u;
            if (uri != null) {
                u = uri;
            } else if (StringUtils.isEmpty(type)) {
                u = ClassTreeContract.ImUris.imUri;
            } else {
                u = null;
                if (uriMap != null) {
                    u = uriMap.get(type);
                }
                if (u == null) {
                    u = getUriForUser(type);
                    if (uriMap == null) {
                        uriMap = new HashMap<String, Uri>();
                    }
                    uriMap.put(type, u);
                }
            }

            // A deleted chat message is only marked with status d. Its attachments go through
            // appendAttachmentOps with no record, so each media item must carry its own msgId.
            if ("d".equals(c)) {
                operations.add(ContentProviderOperation.newUpdate(u)
                        .withValue("status", "d")
                        .withSelection("msgId=? AND userId=?", new String[]{msgId, currentUserId}).build());
                if (msgIds != null) {
                    msgIds.remove(msgId);
                }
                appendAttachmentOps(context, aUri, operations, message.getMedias(), message, null,
                        deletedAttachIds, currentUserId, false, values);
                continue;
            }

            // A message not found by server id may still be the server copy of a locally saved
            // message. When its refId exists and the sender is the current user, the local row is
            // updated by refId, which also gives it the server msgId.
            boolean isSaved = msgIds != null && msgIds.contains(msgId);
            if (!isSaved) {
                String refId = message.getRefId();
                boolean hasSame = refId != null && refIds != null && refIds.contains(refId);
                if (hasSame) {
                    Long fuid = message.getFromUserId();
                    // 自己发送的消息: 按refId更新已保存的本地消息
                    if (fuid != null && currentUserId.equals(String.valueOf(fuid))) {
                        fillMessageValues(context, message, record, currentUserId);
                        record.setLs(-15);
                        String status = record.getStatus();
                        if (status == null) {
                            record.setStatus("1");
                        }

                        if (values == null) {
                            values = new ContentValues();
                        } else {
                            values.clear();
                        }
                        record.fillValues(values);
                        operations.add(ContentProviderOperation.newUpdate(u)
                                .withValues(values)
                                .withSelection("refId=? AND userId=?", new String[]{refId, currentUserId}).build());
                        if (msgIds == null) {
                            msgIds = new ArrayList<String>();
                        }
                        if (!msgIds.contains(msgId)) {
                            msgIds.add(msgId);
                        }
                        // clearFirst=true deletes the attachments stored under the refId and
                        // re-adds them under the server msgId. The local file paths are kept
                        // through the map built in appendAttachmentOps.
                        appendAttachmentOps(context, aUri, operations, message.getMedias(), message, record,
                                deletedAttachIds, currentUserId, true, values);
                        continue;
                    }
                }
            }

            fillMessageValues(context, message, record, currentUserId);

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            // When the current user is mentioned, the session row whose rsId equals the message
            // sId gets ham enabled. The values are cleared again afterwards so that ham does not
            // end up in the message row. A null sId becomes the string "null" in the selection.
            if (Constants.ToggleState.ENABLED.equals(record.getAboutMe())) {
                values.put("ham", Constants.ToggleState.ENABLED);
                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.IsUris.isUpdateHamUri).withValues(values)
                        .withSelection("rsId=? AND userId=?", new String[]{"" + message.getSId(), currentUserId}).build());
                values.clear();
            }

            // Rows already stored by msgId are updated in place. Otherwise the row is inserted and
            // its id is added to msgIds, so that a duplicate later in the list becomes an update.
            if (isSaved) {
                record.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(u)
                        .withValues(values).withSelection("msgId=? AND userId=?", new String[]{msgId, currentUserId}).build());
            } else {
                String status = record.getStatus();
                if (status == null) {
                    record.setStatus("1");
                }

                Long fuid = message.getFromUserId();
                if (fuid != null && currentUserId.equals(String.valueOf(fuid))) {
                    record.setLs(-15);
                } else {
                    record.setLs(-10);
                }
                record.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(u).withValues(values).build());

                if (msgIds == null) {
                    msgIds = new ArrayList<String>();
                }
                if (!msgIds.contains(msgId)) {
                    msgIds.add(msgId);
                }

                if (update == null) {
                    update = new ContentQueries.MessageRecordUpdate();
                }
                // Unread counting through UnreadCountManager runs only for newly inserted rows
                // from others (ls -10), excluding LIVE and VOICE and status "4". It shares the
                // values object, which appendAttachmentOps clears before using it.
                String ex = record.getEx();
                if (record.getLs() == -10 && !"LIVE".equalsIgnoreCase(ex) && !"VOICE".equalsIgnoreCase(ex)
                        && !"4".equals(record.getStatus())) {
                    UnreadCountManager.fillMessageValues(context, message, update, operations,
                            currentUserId, values);
                }
            }

            // With a record passed in, every attachment takes record.getMsgId(), which is the
            // server id set by fillMessageValues.
            appendAttachmentOps(context, aUri, operations, message.getMedias(), message, record,
                    deletedAttachIds, currentUserId, false, values);
        }

        deletedAttachIds.isEmpty();
        // Returns failure when every message was skipped and nothing was queued.
        if (operations.isEmpty()) {
            return new SaveResult(false);
        }

        boolean success = false;
        try {
            SystemClock.uptimeMillis();
            ContentProviderResult[] results = getContext().getContentResolver()
                    .applyBatch("cn.soldalix.classtree", operations);
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn(IMManager.class.getSimpleName(), "saveMessages failed.");
            }
            success = true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable(IMManager.class.getSimpleName(), "saveMessages error", e);
        } finally {
            // The working lists are cleared after the batch, whatever its outcome.
            operations.clear();
            if (refIds != null) {
                refIds.clear();
            }
            if (msgIds != null) {
                msgIds.clear();
            }
            if (rsIds != null) {
                rsIds.clear();
            }
        }

        if (uriMap != null) {
            uriMap.clear();
        }
        SaveResult result = new SaveResult();
        result.setSuccess(success);
        return result;
    }

    /**
     * A non-static inner class, so each instance is tied to an IMManager. The no-argument
     * constructor leaves success false until setSuccess is called.
     */
    public class SaveResult {
        private boolean success;

        public SaveResult() {
        }

        public SaveResult(boolean success) {
            this.success = success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * 发布即时消息
     *
     * @param message          {@link Message}
     * @param time             发布时间
     * @param currentUserId    当前用户的Id
     * @param responseListener 结果回调接口
     */
    public void publishMessage(Message message, long time, String currentUserId,
                               Response.ResponseListener responseListener) {
        // Request id 2305 routes the reply to onResponse, which soft-deletes the local row by
        // message id on success. The current user id travels in PublishData's sessionId field.
        Request r = new Request();
        r.setRequestId(2305);
        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage(message);
        PublishData data = new PublishData();
        data.setMessage(message);
        data.setSessionId(currentUserId);
        data.setTime(time);
        r.setData(data);
        IRetrofitEngineProxy proxy = getProxy();
        if (proxy == null) {
            return;
        }
        proxy.enqueue(getImServer().publish(wrapper), getContext(), r, this, responseListener);
    }

    /**
     * 发布一个即时消息
     *
     * @param message          {@link Message}
     * @param responseListener 结果回调接口
     */
    public void publishWithLog(Message message, long time, String currentUserId,
                               Response.ResponseListener responseListener) {
        // Request id 2304 routes the reply to onResponse, which stores the returned messages and
        // then marks the local row with this refId as removed.
        Request r = new Request();
        r.setRequestId(2304);
        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage(message);
        PublishData data = new PublishData();
        data.setMessage(message);
        data.setSessionId(currentUserId);
        data.setTime(time);
        r.setData(data);
        // The refId is logged only when present, so a publish can be matched to its local row in
        // the log file.
        String id = message.getRefId();
        if (!StringUtils.isEmpty(id)) {
            FileLogger.info(IMManager.class.getSimpleName(), "publish " + id);
        }
        IRetrofitEngineProxy proxy = getProxy();
        if (proxy == null) {
            return;
        }
        proxy.enqueue(getImServer().publish(wrapper), getContext(), r, this, responseListener);
    }

    /**
     * 标记消息撤回
     *
     * @param uri           待更新的消息Uri
     * @param msgId         消息Id
     * @param currentUserId 当前用户
     * @return 如果标记撤回成功, 则返回true
     */
    public boolean markRetracted(Uri uri, String msgId, String currentUserId) {
        // Only rows whose ls is -14 move to -12. Rows in any other state are left alone, and in
        // that case the method returns false.
        ContentValues values = new ContentValues(1);
        values.put("ls", Integer.valueOf(-12));

        ContentResolver resolver = getContext().getContentResolver();
        int count = resolver.update(uri, values, "msgId=? AND userId=?"
                        + " AND ls=?",
                new String[]{msgId, currentUserId, String.valueOf(-14)});
        return count > 0;
    }

    /**
     * Appends the id as one path segment to imGnoUri; each gno gets its own Uri for its 1008
     * messages.
     */
    public static Uri getUriForUser(String id) {
        return Uri.withAppendedPath(ClassTreeContract.ImUris.imGnoUri, id);
    }

    /**
     * Returns false for every message; neither argument is read.
     */
    public boolean shouldSkip(Message message, String currentUserId) {
        return false;
    }

    /**
     * The message travels as a JSON string under the "message" extra. Receivers registered through
     * registerStatusReceiver listen for this same action.
     */
    public static void sendVideoChatStatus(Context context, Message message) {
        Intent intent = new Intent("cn.soldalix.classtree.action.VIDEO_CHAT_STATUS_CHANGED");
        intent.putExtra("message", message.toJsonString());
        Utility.sendBroadcast(context, intent);
    }

    /**
     * Registers with no broadcast permission and no handler, so onReceive runs on the main thread.
     * unregisterStatusReceiver must be called with the same receiver object.
     */
    public static void registerStatusReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter("cn.soldalix.classtree.action.VIDEO_CHAT_STATUS_CHANGED");
        context.registerReceiver(receiver, filter, null, null);
    }

    public static void unregisterStatusReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * 查询指定会话中某时间之后的下一条他人发送的未读语音消息
     *
     * @param context       {@link android.content.Context}
     * @param uri           查询的Uri
     * @param sessionId     对应的会话Id
     * @param rTime         起始时间
     * @param currentUserId 当前用户Id
     * @return 对应的附件, 没有则返回null
     */
    public static ContentQueries.Attachment queryNextUnreadAudio(Context context, Uri uri, String sessionId,
                                                                 long rTime, String currentUserId) {
        ContentResolver resolver = context.getContentResolver();
        // Joins IMMsg with Attachment. Column indexes 0 to 6 below follow this array's order.
        String[] projection = {"IMMsg.msgId", "IMMsg.ls", "IMMsg.rTime", "Attachment.lUri", "Attachment.rUri",
                "Attachment.aId", "Attachment.ls"};
        ContentQueries.Attachment attachment = null;
        Cursor cursor = null;
        try {
            // The LIMIT is appended to the sort string, so the provider returns at most the single
            // earliest audio message after rTime that was sent by someone else.
            cursor = resolver.query(uri, projection,
                    "IMMsg.cId=? AND IMMsg.rTime>? AND IMMsg.type=? AND IMMsg.fuId!=? AND Attachment.msgId IS NOT NULL AND IMMsg.userId=?",
                    new String[]{sessionId, String.valueOf(rTime), "audio", currentUserId, currentUserId},
                    "IMMsg.rTime ASC,IMMsg._id ASC LIMIT 1");
            // Returns an attachment only when that single row still has ls -10. If the next audio
            // message has another ls, the result is null and later messages are not checked.
            // updateMessageListToRead leaves audio rows at -10, which is how they stay eligible
            // here.
            if (ContentQueries.moveToFirst(cursor) && cursor.getInt(1) == -10) {
                attachment = new ContentQueries.Attachment();
                attachment.setMsgId(cursor.getString(0));
                attachment.setRTime(cursor.getLong(2));
                attachment.setLocalUri(cursor.getString(3));
                attachment.setRemoteUri(cursor.getString(4));
                attachment.setAttachId(cursor.getString(5));
                attachment.setLocalStatus(cursor.getInt(6));
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return attachment;
    }

    /**
     * 清除指定会话的消息索引
     *
     * @param context       {@link android.content.Context}
     * @param sessionId     对应的会话Id
     * @param currentUserId 当前用户Id
     * @param msgType       消息类型
     */
    public static void deleteIMSession(Context context, String sessionId, String currentUserId,
                                       String msgType) {
        // Local file paths are read before the batch, because the rows that hold them are deleted
        // by it.
        ArrayList<String> localUris = ContentQueries.Attachment.queryLocalUrisByType(context,
                sessionId, currentUserId, msgType);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        boolean success = false;
        // The attachment delete selects through a subquery on IMMsg, so it has to run before the
        // message rows are deleted. The order of operations in the list preserves this.
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.AttaUris.iattaUri)
                .withSelection("msgId IN (SELECT msgId FROM " +
                                "IMMsg WHERE cId=? AND userId=? AND type IS NOT NULL) AND userId=?",
                        new String[]{sessionId, currentUserId, currentUserId}).build());
        Uri uri;
        // Only 1008 gets a per-gno table here; every other type, including 1038 and 1022, deletes
        // from imUri.
        if ("1008".equals(msgType)) {
            uri = getUriForUser(sessionId);
        } else {
            uri = ClassTreeContract.ImUris.imUri;
        }
        operations.add(ContentProviderOperation.newDelete(uri)
                .withSelection("cId=? AND userId=?",
                        new String[]{sessionId, currentUserId}).build());
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri)
                .withSelection("et=? AND e2=? AND userId=?",
                        new String[]{msgType, sessionId, currentUserId}).build());
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.IsUris.isUri)
                .withSelection("wuId=? AND type=? AND userId=?",
                        new String[]{sessionId, msgType, currentUserId}).build());
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentProviderResult[] results
                    = resolver.applyBatch("cn.soldalix.classtree", operations);
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn(IMManager.class.getSimpleName(), "deleteIMSession failed.");
            }
            success = true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable(IMManager.class.getSimpleName(), "deleteIMSession error", e);
        } finally {
            operations.clear();
        }
        // Files are deleted only after applyBatch returned without throwing and external storage
        // is mounted. Each path is compared with the app's image, audio and file directory
        // prefixes. An exception stops the remaining deletions and is logged.
        if (localUris != null && !localUris.isEmpty()) {
            if (success && FileUtil.isExternalStorageMounted()) {
                try {
                    String imageDir = MGApp.getImageDir().getPath();
                    String audioDir = MGApp.getAudioDir() == null ? "" : MGApp.getAudioDir().getPath();
                    String fileDir = MGApp.getFileDir().getPath();
                    for (String localUri : localUris) {
                        if (localUri.startsWith(imageDir) || localUri.startsWith(audioDir) || localUri.startsWith(fileDir)) {
                            FileUtil.deleteFile(new File(localUri));
                        }
                    }
                } catch (Exception e) {
                    FileLogger.errorWithThrowable(IMManager.class.getSimpleName(),
                            "deleteIMSession delete attachments error", e);
                }
            }
            localUris.clear();
        }
    }

    /**
     * 删除指定uri, msgId 的消息
     *
     * @param context       {@link android.content.Context}
     * @param msgId         消息Id
     * @param currentUserId 当前用户Id
     */
    public static boolean deleteImMsgByMsgId(Context context, Uri uri, String msgId, String currentUserId, boolean all) {
        ArrayList<String> localUris = ContentQueries.Attachment.queryLocalUris(context,
                currentUserId, msgId);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        boolean success = false;
        // The two status updates come first. When all is true, the deletes after them remove the
        // same rows, plus the matching UrUris rows.
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.AttaUris.iattaUri).withValue("status", "d")
                .withSelection("msgId =? AND userId=?",
                        new String[]{msgId, currentUserId}).build());
        operations.add(ContentProviderOperation.newUpdate(uri).withValue("status", "d")
                .withSelection("msgId=? AND userId=?",
                        new String[]{msgId, currentUserId}).build());

        if (all) {
            operations.add(ContentProviderOperation.newDelete(ClassTreeContract.AttaUris.iattaUri)
                    .withSelection("msgId =? AND userId=?",
                            new String[]{msgId, currentUserId}).build());
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("msgId=? AND userId=?",
                            new String[]{msgId, currentUserId}).build());
            operations.add(ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri)
                    .withSelection("msgId=? AND userId=?",
                            new String[]{msgId, currentUserId}).build());
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            ContentProviderResult[] results
                    = resolver.applyBatch("cn.soldalix.classtree", operations);
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn(IMManager.class.getSimpleName(), "deleteImMsgByMsgId failed.");
            }
            success = true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable(IMManager.class.getSimpleName(), "deleteImMsgByMsgId error", e);
        } finally {
            operations.clear();
        }
        // Same file cleanup as deleteIMSession: the deletion runs only after applyBatch returned,
        // on a mounted volume, and uses the pre-read local paths.
        if (success && localUris != null && !localUris.isEmpty() && FileUtil.isExternalStorageMounted()) {
            try {
                String imageDir = MGApp.getImageDir().getPath();
                String audioDir = MGApp.getAudioDir() == null ? "" : MGApp.getAudioDir().getPath();
                String fileDir = MGApp.getFileDir().getPath();
                for (String localUri : localUris) {
                    if (localUri.startsWith(imageDir) || localUri.startsWith(audioDir) || localUri.startsWith(fileDir)) {
                        FileUtil.deleteFile(new File(localUri));
                    }
                }
            } catch (Exception e) {
                FileLogger.errorWithThrowable(IMManager.class.getSimpleName(),
                        "deleteImMsgByMsgId delete attachments error", e);
            }
            localUris.clear();
        }
        return success;
    }

    /**
     * WorkUnitRecord 消息已读
     *
     * @param context       {@link android.content.Context}
     * @param type          消息类型
     * @param session       会话Id
     * @param sId           对应WorkUnitRecord 列表消息的sId
     * @param currentUserId 当前用户Id
     */
    public static boolean updateMessageListToRead(Context context, String type, String session, String sId, String currentUserId) {
        // Without an sId, the session's stored rsId is used; if none is found, nothing is changed
        // and false is returned.
        if (StringUtils.isEmpty(sId)) {
            sId = ContentQueries.WorkUnitRecord.queryRsId(context, session, currentUserId);
            if (StringUtils.isEmpty(sId)) {
                return false;
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues(2);
        values.put("st", Integer.valueOf(1));
        // The first operation marks notices of type 3003 with st 0 as st 1, matching on either sId
        // or session. For 1009 it uses iusUri and otherwise urUri. Its changed-row count decides
        // the return value.
        operations.add(ContentProviderOperation.newUpdate("1009".equals(type) ?
                ClassTreeContract.UrUris.iusUri : ClassTreeContract.UrUris.urUri)
                .withValues(values).withSelection("(e1=? OR e2=?) AND type=? AND st=?" +
                                " AND userId=?",
                        new String[]{sId, session, "3003", String.valueOf(0), currentUserId}).build());
        values.clear();
        // Moves messages in this sId from ls -10 to -11, skipping audio messages. Those stay at
        // -10 so that queryNextUnreadAudio can still find them.
        values.put("ls", Integer.valueOf(-11));
        values.put("d'n", Boolean.valueOf(true));
        operations.add(ContentProviderOperation.newUpdate(getUriForType(type, session)).withValues(values)
                .withSelection("sId=? AND ls=? AND userId=? AND (type!=? OR type IS NULL)",
                        new String[]{sId, String.valueOf(-10),
                                currentUserId,
                                "audio"}).build());

        values.clear();
        // Clears the ham flag that saveMessages sets on the session row when the user is
        // mentioned.
        values.put("ham", Constants.ToggleState.DISABLED);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.IsUris.isUpdateHamUri).withValues(values)
                .withSelection("rsId=? AND userId=?",
                        new String[]{sId, currentUserId}).build());

        try {
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch("cn.soldalix.classtree", operations);
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn(IMManager.class.getSimpleName(), "updateMessageListToReaded failed.");
                return false;
            }
            // Returns true only if at least one notice row was marked read. The message and ham
            // updates alone do not count.
            if (results[0].count.intValue() <= 0) {
                return false;
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable(IMManager.class.getSimpleName(), "updateMessageListToReaded error", e);
            return false;
        } finally {
            operations.clear();
        }
        return true;
    }

    /**
     * 获取IMGno已有的AT消息标示
     */
    public static int getAboutMeFlag(Context context, String gNo, String userId, String msgId) {
        // Reads aboutMe from the per-gno table for one message. DISABLED is returned when no row
        // matches.
        Uri uri = getUriForUser(gNo);
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"aboutMe"}, "userId=? AND msgId=?", new String[]{userId, msgId}, null);
        int aboutMe = Constants.ToggleState.DISABLED;
        try {
            if (cursor.moveToFirst()) {
                aboutMe = cursor.getInt(0);
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return aboutMe;
    }

    /**
     * 根据类型 获取uri
     */
    public static Uri getUriForType(String type, String session) {
        // Maps a session type to its message table. Example: ("1008", "g1") gives imGnoUri/g1,
        // "1022" gives imLiveUri, and null or any unknown type gives imUri.
        Uri uri;
        if ("1008".equals(type)) {
            uri = getUriForUser(session);
        } else if ("1038".equals(type)) {
            uri = ClassTreeContract.ImUris.imMbUri;
        } else if ("1022".equals(type)) {
            uri = ClassTreeContract.ImUris.imLiveUri;
        } else {
            uri = ClassTreeContract.ImUris.imUri;
        }
        return uri;
    }

    /**
     * Carries the sent message to onResponse through Request.setData. sessionId holds the current
     * user id, not a conversation id.
     */
    public class PublishData {
        private Message message;

        private String sessionId;

        private long time;

        public Message getMessage() {
            return message;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public long getTime() {
            return time;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    @Override
    public void onResponse(Response response) {
        // Each branch casts the request data back to PublishData, so every request enqueued with
        // this listener for ids 2304 to 2306 must carry one. The table for each branch is chosen
        // from message.getType(), not from the session type.
        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        switch (requestId) {
            case 2304: {
                MessageResp messageResp = (MessageResp) response.getData();
                Object o = r.getData();
                PublishData data = (PublishData) o;
                String currentUserId = data.getSessionId();
                // The returned messages are saved before the local row is marked removed. With a
                // 2304 reply, saveMessages can first match that row by refId.
                if (messageResp != null && messageResp.getCode() == 1) {
                    List<Message> messages = messageResp.getMessages();
                    if (messages != null && !messages.isEmpty()) {
                        saveMessages(messages, currentUserId, null, null);
                    }
                }
                Message message = data.getMessage();
                Uri uri;
                String msgType = message.getType();
                if ("1008".equals(msgType)) {
                    uri = getUriForUser(message.getGno());
                } else if ("1038".equals(msgType)) {
                    uri = ClassTreeContract.ImUris.imMbUri;
                } else if ("1022".equals(msgType)) {
                    uri = ClassTreeContract.ImUris.imLiveUri;
                } else {
                    uri = ClassTreeContract.ImUris.imUri;
                }

                ContentQueries.MessageRecord2.markRemoved(getContext(), uri, message.getRefId(), currentUserId);
                break;
            }
            case 2305: {
                BaseResp resp = (MessageResp) response.getData();
                // Only a reply with code 1 and a message that has a server id leads to the soft
                // delete. Otherwise the local row stays as it is.
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                Object o = r.getData();
                PublishData data = (PublishData) o;
                String currentUserId = data.getSessionId();
                Message message = data.getMessage();
                if (message.getId() == null) {
                    return;
                }
                String msgId = String.valueOf(message.getId());
                Uri uri;
                String msgType = message.getType();
                if ("1008".equals(msgType)) {
                    uri = getUriForUser(message.getGno());
                } else if ("1038".equals(msgType)) {
                    uri = ClassTreeContract.ImUris.imMbUri;
                } else if ("1022".equals(msgType)) {
                    uri = ClassTreeContract.ImUris.imLiveUri;
                } else {
                    uri = ClassTreeContract.ImUris.imUri;
                }
                // all=false marks the message and its attachments with status d and keeps the
                // rows.
                deleteImMsgByMsgId(getContext(), uri, msgId, currentUserId, false);
                break;
            }
            case 2306: {
                // Saves the returned messages like 2304 but changes no local row.
                MessageResp resp = (MessageResp) response.getData();
                Object o = r.getData();
                PublishData data = (PublishData) o;
                String currentUserId = data.getSessionId();
                if (resp != null && resp.getCode() == 1) {
                    List<Message> messages = resp.getMessages();
                    if (messages != null && !messages.isEmpty()) {
                        saveMessages(messages, currentUserId, null, null);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 发送好友在线的提示信息
     *
     * @param context The context to use.
     */
    public void sendOnlineHint(Context context) {
        UserInfo info = UserInfo.getInstance();
        String sessionId = UserInfo.getInstance().getUserId();
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }
        ContentQueries.MemberRecord record = ContentQueries.MemberRecord.findMember(context, sessionId, "0");
        Message message = new Message();
        Utility.fillSenderInfo(message);
        message.setType("1009");
        long defaultId = 0L;
        // Without a member record the sender becomes id 0 with the contact_stuff string as its
        // name. The session id passed to saveLocalMessage below then becomes "0".
        if (record == null) {
            message.setFromUserId(Long.valueOf(0L));
            message.setFromUserName(context.getString(R.string.contact_stuff));
        } else {
            message.setFromUserId(Long.valueOf(record.getId()));
            message.setFromUserName(record.getName());
            message.setFromUserAvatar(record.getAvatar());
        }
        message.setContent(context.getString(R.string.online_hint));
        // A user id that does not parse as a long ends the method before anything is saved or
        // sent.
        try {
            message.setUserId(Long.valueOf(Long.parseLong(sessionId)));
        } catch (NumberFormatException e) {
            return;
        }
        message.setUserName(info.getRoleName());
        message.setUserAvatar(info.getDepartmentName());

        // chatType "1" falls to the default branch of saveLocalMessage, which stores the hint in
        // imUri as type 1009.
        ContentQueries.MessageRecord2 saved = saveLocalMessage(message,
                String.valueOf(record != null ? record.getId() : defaultId), "1", sessionId);
        if (saved == null) {
            return;
        }

        // The first send includes the message JSON. If it throws, the send is retried once without
        // a body, and a second failure is only logged.
        boolean success = false;
        try {
            RemoteServiceHelper.sendRemote(saved.getId(), saved.getMsgId(), "1009",
                    saved.getCId(), sessionId, message.toJsonString());
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 带消息内容发送失败时, 不带内容重新发送
        if (!success) {
            try {
                RemoteServiceHelper.sendRemote(saved.getId(), saved.getMsgId(), "1009",
                        saved.getCId(), sessionId, null);
            } catch (Exception e) {
                FileLogger.errorWithThrowable(IMManager.class.getSimpleName(), "sendIMMessage error", e);
            }
        }

        // The local copy is deleted from imUri after the send attempts, whether or not they
        // succeeded.
        ContentQueries.MessageRecord2.deleteByMsgId(getContext(), ClassTreeContract.ImUris.imUri, saved.getMsgId(),
                sessionId);
    }

    /**
     * Two default methods return null, so implementers only have to supply the id, key,
     * description and url.
     */
    public interface MessageKeyed {
        default String getConversationId() {
            return null;
        }

        default String getMessageType() {
            return null;
        }

        Long getId();

        String getKey();

        String getDescription();

        String getUrl();
    }

    /**
     * Trims the key, and returns null when the key is null or blank. Otherwise "IMMsg" is prefixed
     * to the last two characters. Examples: "abc" gives "IMMsgbc", and " 7 " gives "IMMsg7".
     */
    public static String getShortKey(String key) {
        if (key == null) {
            return null;
        }
        key = key.trim();
        if (key.length() < 1) {
            return null;
        }
        String s = "IMMsg";
        if (key.length() < 2) {
            return String.format("%1$s%2$s", s, key);
        } else {
            return String.format("%1$s%2$s", s, key.substring(key.length() - 2));
        }
    }

    /**
     * 添加保存附件的操作到集合中
     *
     * @param context       {@link android.content.Context}
     * @param aUri          附件的Uri
     * @param operations    批量操作集合
     * @param aList         {@link Media} 列表
     * @param message       Message
     * @param currentUserId 当前用户Id
     */
    public static void appendAttachmentOps(Context context, Uri aUri,
                                           ArrayList<ContentProviderOperation> operations,
                                           List<Media> aList, Message message,
                                           ContentQueries.MessageRecord2 record,
                                           ArrayList<String> deletedIds, String currentUserId,
                                           boolean clearFirst, ContentValues values) {
        // A null aUri falls back to iattaUri.
        if (aUri == null) {
            aUri = ClassTreeContract.AttaUris.iattaUri;
        }
        // The delete is only queued here. The query below still sees the rows, because nothing
        // runs until the caller's applyBatch.
        if (clearFirst) {
            operations.add(ContentProviderOperation.newDelete(aUri)
                    .withSelection("msgId=? AND userId=?",
                            new String[]{message.getRefId(), currentUserId})
                    .build());
        }
        if (aList == null || aList.isEmpty()) {
            return;
        }
        HashMap<String, String> localUriMap = null;
        if (clearFirst) {
            Cursor cursor = null;
            try {
                // Collects rUri to lUri pairs from locally created attachments (aId still null). A
                // server attachment with the same remote Uri can then keep the local file path.
                cursor = context.getContentResolver().query(aUri, new String[]{"lUri", "rUri"},
                        "msgId=? AND userId=? AND aId IS NULL AND lUri IS NOT NULL AND rUri IS NOT NULL",
                        new String[]{message.getRefId(), currentUserId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    localUriMap = new HashMap<String, String>();
                    while (cursor.moveToNext()) {
                        localUriMap.put(cursor.getString(1), cursor.getString(0));
                    }
                }
            } finally {
                ContentQueries.closeQuietly(cursor);
            }
        }
        // Distinct ids of media that are not deleted are gathered, so that existing attachment
        // rows can be found with a single query.
        ArrayList<String> aIds = new ArrayList<String>();
        for (Media media : aList) {
            if (media == null) {
                continue;
            }
            Long id = media.getId();
            if (id == null || "d".equals(media.getStatus())) {
                continue;
            }
            String aId = String.valueOf(id);
            if (!aIds.contains(aId)) {
                aIds.add(aId);
            }
        }
        ArrayList<String> attaIds;
        if (!aIds.isEmpty()) {
            attaIds = ContentQueries.Attachment.queryAttachIds(context, aUri,
                    aIds.toArray(new String[aIds.size()]), currentUserId);
            aIds.clear();
        } else {
            attaIds = null;
        }

        ContentQueries.Attachment attachment = new ContentQueries.Attachment();
        attachment.setUserId(currentUserId);

        for (Media media : aList) {
            if (media == null) {
                continue;
            }
            Long id = media.getId();
            if (id == null) {
                continue;
            }
            String aId = String.valueOf(id);

            // A deleted media row is removed by aId. Its id goes into deletedIds, so that later
            // messages in the same batch do not treat it as stored.
            if ("d".equals(media.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(aUri)
                        .withSelection("aId=? AND userId=?",
                                new String[]{aId, currentUserId}).build());
                if (deletedIds != null && !deletedIds.contains(aId)) {
                    deletedIds.add(aId);
                }
                continue;
            }

            String msgId;
            // A record supplies the msgId; without one, each media item must name its own message,
            // or it is skipped with a warning.
            if (record != null) {
                msgId = record.getMsgId();
            } else {
                Long msgNum = media.getMsgId();
                if (msgNum == null) {
                    FileLogger.warn(IMManager.class.getSimpleName(),
                            "saveAttachments[id: " + aId + "] but empty msgId");
                    continue;
                }
                msgId = String.valueOf(msgNum);
            }
            attachment.setMsgId(msgId);

            // Worked example: media 5 is deleted by one message and listed again by a later one.
            // It is found in attaIds but also in deletedIds, so it is inserted. It then leaves
            // deletedIds and joins attaIds, so a third occurrence updates it.
            boolean isSaved = attaIds != null && attaIds.contains(aId)
                    && (deletedIds == null || !deletedIds.contains(aId));

            fillAttachmentValues(context, media, attachment);

            // Restores the local path read before the queued delete. Without this, the re-inserted
            // row would keep whatever localUri the shared attachment object held.
            if (localUriMap != null && localUriMap.containsKey(media.getUri())) {
                String localUri = localUriMap.get(media.getUri());
                attachment.setLocalUri(localUri);
            }

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            if (isSaved) {
                // The row is matched by aId in the selection, and the attachId field is nulled
                // before filling the update values.
                attachment.setAttachId((String) null);
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(aUri)
                        .withValues(values).withSelection("aId=? AND userId=?",
                                new String[]{aId, currentUserId}).build());
            } else {
                Integer status = attachment.getStatus();
                if (status == null) {
                    attachment.setStatus("1");
                }
                // New rows start with local status -1, and with status "1" when the media carries
                // none.
                attachment.setLocalStatus(-1);
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(aUri)
                        .withValues(values).build());
                if (attaIds == null) {
                    attaIds = new ArrayList<String>();
                }
                if (!attaIds.contains(aId)) {
                    attaIds.add(aId);
                }
            }

            if (deletedIds != null) {
                deletedIds.remove(aId);
            }
        }
        if (localUriMap != null) {
            localUriMap.clear();
        }
        if (attaIds != null) {
            attaIds.clear();
        }
    }

    /**
     * 填充消息的属性
     *
     * @param context    {@link Context}
     * @param message    直信消息详细内容
     * @param record     消息记录
     * @param currentUid 当前用户Id
     */
    public static void fillMessageValues(Context context, Message message,
                                         ContentQueries.MessageRecord2 record,
                                         String currentUid) {
        // The message id is taken as is, so a message without an id gives msgId "null".
        record.setMsgId(String.valueOf(message.getId()));
        record.setStatus(message.getStatus());

        Long fuid = message.getFromUserId();
        if (fuid != null) {
            record.setFuId(String.valueOf(fuid));
        } else {
            record.setFuId(null);
        }
        record.setFun(message.getFromUserName());
        record.setFua(message.getFromUserAvatar());
        fuid = message.getSId();
        if (fuid != null) {
            record.setSId(String.valueOf(fuid));
        } else {
            record.setSId(null);
        }
        record.setMType(message.getType());
        boolean isSelf;
        // Messages sent by the current user get ls -15 and ss 2, while messages from others get ls
        // -10 and ss 1.
        if (currentUid.equals(record.getFuId())) {
            record.setLs(-15);
            isSelf = true;
        } else {
            record.setLs(-10);
            isSelf = false;
        }
        record.setSs(isSelf ? 2 : 1);
        record.setRefId(message.getRefId());
        record.setFcId(message.getFcId());
        // createTime is parsed as GMT into epoch milliseconds. A missing or unparsable time
        // becomes -888, and lTime copies the result.
        String time = message.getCreateTime();
        long stime = -888L;
        if (time != null) {
            Date date = TimeFormatUtil.parseGmtTime(context, time);
            if (date != null) {
                stime = date.getTime();
            }
        }
        record.setRTime(stime);
        // 保证即时消息表的顺序
        record.setLTime(record.getRTime());
        record.setContent(message.getContent());
        record.setGno(message.getGno());

        record.setType(null);
        // 附件类型: 取第一个未删除的附件类型
        List<Media> medias = message.getMedias();
        if (medias != null && !medias.isEmpty()) {
            for (Media media : medias) {
                // 过滤删除的附件
                if ("d".equals(media.getStatus())) {
                    continue;
                }
                record.setType(media.getType());
                break;
            }
        }

        String type = message.getSessionType();
        record.setSType(type);
        record.setEx(message.getEx());
        record.setMJson(message.getMessageJson());
        // cId, type and aboutMe are reset on every call, because saveMessages reuses one record
        // for many messages.
        record.setCId(null);
        record.setAboutMe(Constants.ToggleState.DISABLED);
        // For 1008 the conversation is the gno, and aboutMe is enabled when currentUid is among
        // the mentioned ids. For 1009 and 1038 the conversation is the other party. Example: with
        // current user "5", fuId "5" and userId 8, cId becomes "8". Any other session type leaves
        // cId null.
        if ("1008".equals(type)) {
            record.setCId(message.getGno());
            List<String> aMeIds = message.getMentionedUserIds();
            if (aMeIds != null && !aMeIds.isEmpty()) {
                for (String id : aMeIds) {
                    // 是否有@自己
                    if (currentUid.equals(id)) {
                        record.setAboutMe(Constants.ToggleState.ENABLED.intValue());
                        break;
                    }
                }
            }
        } else if ("1009".equals(type) || "1038".equals(type)) {
            String cId = record.getFuId();
            if (cId != null && !cId.equals(currentUid)) {
                record.setCId(cId);
            } else {
                Long usrId = message.getUserId();
                if (usrId != null) {
                    cId = String.valueOf(usrId);
                    if (!cId.equals(currentUid)) {
                        record.setCId(cId);
                    }
                }
            }
        }

        record.setBh(message.getBh());
        record.setTitle(message.getTitle());
    }

    /**
     * 填充会话的内容
     *
     * @param context    消息上下文
     * @param message    消息详细内容
     * @param record     WorkUnitRecord
     * @param currentUid 当前用户Id
     */
    private void fillSessionValues(Context context, Message message, ContentQueries.WorkUnitRecord record, String currentUid) {
        // wuId, name and avatar are reset first, so a type other than 1008, 1009 or 1038 leaves
        // them null rather than keeping the previous message's values.
        String msgType = message.getType();
        record.setType(msgType);
        record.setWuId(null);
        record.setWuName(null);
        record.setWuAvatar(null);
        if ("1008".equals(msgType)) {
            String gNo = message.getGno();
            record.setWuId(gNo);
            record.setWuName(message.getUserName());
            String avatar = message.getUserAvatar();
            record.setWuAvatar(avatar);
        } else if ("1009".equals(msgType) || "1038".equals(msgType)) {
            Long userId = message.getUserId();
            // When userId is missing or is the current user, the counterpart is the sender.
            // Otherwise the counterpart is userId, with the message's userName and userAvatar.
            if (userId == null || currentUid.equals(String.valueOf(userId))) {
                Long fuid = message.getFromUserId();
                if (fuid != null) {
                    record.setWuId(String.valueOf(fuid));
                }
                record.setWuName(message.getFromUserName());
                record.setWuAvatar(message.getFromUserAvatar());
            } else {
                String uid = String.valueOf(userId);
                record.setWuId(uid);
                record.setWuName(message.getUserName());

                String avatar = message.getUserAvatar();
                record.setWuAvatar(avatar);
            }
        }
        record.setTitle(message.getTitle());
        record.setStatus(message.getStatus());
        // rsId is the message id, which saveMessages also uses as the selection key for updates
        // and deletes.
        record.setRsId(String.valueOf(message.getId()));
        String time = message.getCreateTime();
        Date date;
        // A missing or unparsable createTime or modifyTime is stored as -888.
        if (time != null && (date = TimeFormatUtil.parseGmtTime(context, time)) != null) {
            record.setCTime(date.getTime());
        } else {
            record.setCTime(-888L);
        }

        long mtime = -888L;
        time = message.getModifyTime();
        if (time != null) {
            Date modifyDate = TimeFormatUtil.parseGmtTime(context, time);
            if (modifyDate != null) {
                mtime = modifyDate.getTime();
            }
        }
        record.setMTime(mtime);
        record.setGNo(message.getGno());
        record.setRemark(message.getRemark());
    }

    /**
     * 填充附件的内容
     *
     * @param context    消息上下文
     * @param media      关联的媒体文件
     * @param attachment 附件内容
     */
    public static void fillAttachmentValues(Context context, Media media,
                                            ContentQueries.Attachment attachment) {
        // The media Uri goes to remoteUri; localUri is not set here. The server id becomes the
        // attachment id.
        String id = String.valueOf(media.getId());
        attachment.setAttachId(id);
        attachment.setType(media.getType());
        attachment.setRemoteUri(media.getUri());
        attachment.setName(media.getFileName());
        attachment.setSize(media.getSize());
        attachment.setStatus(media.getStatus());
        attachment.setRemark(media.getRemark());
        attachment.setExtra(media.getExtra());
        attachment.setDescription(media.getDescription());
        // Both times fall back to -888 when absent or unparsable.
        String temp = media.getCreateTime();
        if (temp != null) {
            Date date = TimeFormatUtil.parseGmtTime(context, temp);
            if (date != null) {
                attachment.setCreateTime(date.getTime());
            } else {
                attachment.setCreateTime(-888L);
            }
        } else {
            attachment.setCreateTime(-888L);
        }
        temp = media.getModifyTime();
        if (temp != null) {
            Date date = TimeFormatUtil.parseGmtTime(context, temp);
            if (date != null) {
                attachment.setModifyTime(date.getTime());
            } else {
                attachment.setModifyTime(-888L);
            }
        } else {
            attachment.setModifyTime(-888L);
        }
    }

    /**
     * 获取AT 标志
     */
    public static class AboutMeQuery {

        /**
         * The cursor reads msgId at index 0 and _id at index 1.
         */
        private static String[] PROJECTION = {
                "msgId",
                "_id",
        };

        /**
         * Returns the earliest row by rTime in this gno table that has aboutMe enabled and ls -10.
         * The row's _id becomes the value, or null is returned when there is no such row. The
         * class lock serialises calls.
         */
        public static synchronized AboutMeInfo queryFirstAboutMe(Context context, String sessionId, String userId) {
            String[] arg = {userId, "" + Constants.ToggleState.ENABLED, "-10"};
            Cursor cursor = context.getContentResolver().query(IMManager.getUriForUser(sessionId), PROJECTION,
                    "userId=? AND aboutMe=? AND ls=?", arg, "rTime ASC");
            AboutMeInfo info = null;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    info = new AboutMeInfo();
                    // The msgId is handed to ignore, which does not keep it. Only the _id is
                    // exposed.
                    info.ignore(cursor.getString(0));
                    info.setValue(cursor.getInt(1));
                }
            } finally {
                ContentQueries.closeQuietly(cursor);
            }
            return info;
        }

        public static class AboutMeInfo {
            private int value;

            public int getValue() {
                return value;
            }

            public void setValue(int value) {
                this.value = value;
            }

            /**
             * msgId 不保存
             */
            public void ignore(String msgId) {
            }
        }
    }

    /**
     * 未读消息查询, 可以查询到第一条和最后一条未读消息的位置
     */
    public static class UnreadQuery {
        /**
         * Index 0 is msgId, and index 1 is _id.
         */
        private static String[] PROJECTION = {
                "msgId",
                "_id",
        };

        public static class UnreadInfo {
            /**
             * 第一条未读消息的msgId
             */
            private String msgId;
            /**
             * 当前会话对应的所有未读消息的数量
             */
            private int count;

            /**
             * 最后一条未读消息的_id
             */
            private int lastId;

            public int getCount() {
                return count;
            }

            public void setMsgId(String msgId) {
                this.msgId = msgId;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public int getLastId() {
                return lastId;
            }

            public void setLastId(int lastId) {
                this.lastId = lastId;
            }

            public String getMsgId() {
                return msgId;
            }
        }

        /**
         * 查询第一条未读消息的位置和总的未读消息数量
         *
         * @param context   {@link android.content.Context}
         * @param uri       Uri
         * @param sessionId 对应的会话Id
         * @param uid       对应的用户Id
         * @return {@link UnreadInfo} 注意: 该Info有可能为null
         */
        public static synchronized UnreadInfo queryFirstLast(Context context, Uri uri,
                                                             String sessionId, String uid) {
            UnreadInfo info = null;
            Cursor cursor = null;
            try {
                String[] arg = {sessionId, uid};
                ContentResolver resolver = context.getContentResolver();
                // Counts rows that are not deleted and have ls -10 in rTime order. It takes the
                // first row's msgId and the last row's _id. A null or empty cursor yields null.
                cursor = resolver.query(uri, PROJECTION,
                        "cId=? AND userId=? AND status NOT IN ('d') AND ls=-10", arg, "rTime ASC");
                if (ContentQueries.count(cursor) > 0) {
                    info = new UnreadInfo();
                    info.setCount(cursor.getCount());

                    cursor.moveToFirst();
                    info.setMsgId(cursor.getString(0));

                    if (cursor.moveToPosition(cursor.getCount() - 1)) {
                        info.setLastId(cursor.getInt(1));
                    }
                }
            } finally {
                ContentQueries.closeQuietly(cursor);
            }
            return info;
        }

        /**
         * @param context   {@link Context}
         * @param uri       uri
         * @param sessionId 会话Id
         * @param resId     消息的gno
         * @param uid       当前用户的uid
         * @return {@link UnreadInfo} 注意: 该Info可能为null
         */
        public static synchronized UnreadInfo queryFirstByGroup(Context context, Uri uri,
                                                                String sessionId, String resId,
                                                                String uid) {
            UnreadInfo info = null;
            Cursor cursor = null;
            try {
                String[] arg = {sessionId, uid, resId};
                // Same as queryFirstLast, but limited to one gno and without the last position, so
                // lastId stays 0.
                cursor = context.getContentResolver().query(uri, PROJECTION,
                        "cId=? AND userId=? AND gno=? AND status NOT IN ('d') AND ls=-10", arg,
                        "rTime ASC");
                if (ContentQueries.count(cursor) > 0) {
                    info = new UnreadInfo();
                    info.setCount(cursor.getCount());
                    cursor.moveToFirst();
                    info.setMsgId(cursor.getString(0));
                }
            } finally {
                ContentQueries.closeQuietly(cursor);
            }
            return info;
        }
    }

    public static class MessageQuery {
        /**
         * Cursor column indexes follow this array's order; reordering it changes what index-based
         * reads return.
         */
        public static final String[] PROJECTION = {
                "IMMsg.msgId",
                "IMMsg.mType",
                "IMMsg.fuId",
                "IMMsg.fun",
                "IMMsg.fua",
                "IMMsg.type",
                "IMMsg.content",
                "IMMsg.rTime",
                "IMMsg.ls",

                "Attachment._id",
                "Attachment.lUri",
                "Attachment.rUri",
                "Attachment.size",
                "Attachment.rm",
                "IMMsg.sId",
                "Attachment.aId",
                "Attachment.name",
                "Attachment.ls",
                "Attachment.dr",
                "IMMsg.ex",

                "IMMsg.mJson",
                "IMMsg.status",
                "IMMsg.bh",
                "IMMsg.fcId",
                "IMMsg.title"
        };

        public static class MessageQueryResult {
            private Uri uri;
            private Cursor cursor;

            public Uri getUri() {
                return uri;
            }

            public void setCursor(Cursor cursor) {
                this.cursor = cursor;
            }

            public void setUri(Uri uri) {
                this.uri = uri;
            }

            public Cursor getCursor() {
                return cursor;
            }
        }

        /**
         * A null uri is derived from type: 1008 gives imGnoAUri/sessionId, 1038 gives imMbAUri,
         * and all others, including 1022, give imAUri. The cursor is returned open, and closing it
         * is up to the caller.
         */
        public static synchronized MessageQueryResult queryMessages(Context context, Uri uri, String sId, String sessionId, String type, int limit,
                                                                    long startTime, String userId, String gno) {
            if (uri == null) {
                if ("1008".equals(type)) {
                    uri = Uri.withAppendedPath(ClassTreeContract.ImUris.imGnoAUri, sessionId);
                } else if ("1038".equals(type)) {
                    uri = ClassTreeContract.ImUris.imMbAUri;
                } else {
                    uri = ClassTreeContract.ImUris.imAUri;
                }
            }
            StringBuilder sb = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            // Rows match the session by cId, or also by sId when one is given, and are always
            // limited to userId; a non-empty gno narrows them further.
            sb.append("(IMMsg.cId=?");
            args.add(sessionId);
            if (!StringUtils.isEmpty(sId)) {
                sb.append(" OR IMMsg.sId=?");
                args.add(sId);
            }
            sb.append(")");
            sb.append(" AND IMMsg.userId=?");
            args.add(userId);
            if (!StringUtils.isEmpty(gno)) {
                sb.append(" AND IMMsg.gno=?");
                args.add(gno);
            }
            String order = null;
            boolean reverse = false;
            Uri queryUri;
            // A positive startTime wins and returns every row from that time, oldest first, with
            // limit ignored. Otherwise a positive limit takes the newest rows. Example: limit 20
            // reads the 20 newest in descending order, and ReversedCursor presents them oldest
            // first.
            if (startTime > 0) {
                sb.append(" AND IMMsg.rTime>=?");
                args.add(String.valueOf(startTime));
                queryUri = uri;
            } else if (limit > 0) {
                queryUri = appendLimit(uri, limit);
                order = "IMMsg.rTime DESC,IMMsg._id DESC";
                reverse = true;
            } else {
                queryUri = uri;
            }

            if (order == null) {
                order = "IMMsg.rTime ASC,IMMsg._id ASC";
            }
            Cursor cursor = context.getContentResolver().query(queryUri, PROJECTION, sb.toString(),
                    args.toArray(new String[args.size()]), order);
            MessageQueryResult ret = new MessageQueryResult();
            // The result keeps the base Uri without the limit segment.
            ret.setUri(uri);
            if (cursor != null && reverse) {
                ret.setCursor(new ReversedCursor(cursor));
            } else {
                ret.setCursor(cursor);
            }
            return ret;
        }
    }

    /**
     * Adds a "limit/N" path, so a limit of 20 appends "limit/20" to the Uri.
     */
    public static Uri appendLimit(Uri uri, int limit) {
        return Uri.withAppendedPath(uri, String.format("limit/%d", Integer.valueOf(limit)));
    }
}
