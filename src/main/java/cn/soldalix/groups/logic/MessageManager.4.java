package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.transport.data.AddressData;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.PraiseRequest;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MessageManager extends BaseLogic implements Response.ResponseListener {

    private static MessageManager instance;

    private static Context appContext;

    private static IRetrofitEngineProxy retrofitProxy;

    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * The saveMessages parameter named singleUri hides this field inside those methods.
     */
    private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    public static class MessageDraft {
        private Uri uri;
        private Message message;
        private String groupId;
        private int count;

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    public static class ReplyInfo {
        private String comment;
        private Reply reply;
        private Uri uri;

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public Reply getReply() {
            return reply;
        }

        public void setReply(Reply reply) {
            this.reply = reply;
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }
    }

    public class ItemDetail {
        private String groupNo;
        private String userId;
        private String msgId;
        private Uri uri;

        public String getGroupNo() {
            return groupNo;
        }

        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setIndex(int index) {
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Result of togglePraise; isEnabled gives the praise state after the toggle and cannot change.
     */
    public class FlagHolder {
        private boolean flag;

        public FlagHolder(boolean flag) {
            this.flag = flag;
        }

        public boolean isEnabled() {
            return flag;
        }
    }

    /**
     * Starts false unless a value is given.
     */
    public class MutableFlag {
        private boolean flag;

        public MutableFlag() {
        }

        public MutableFlag(boolean flag) {
            this.flag = flag;
        }

        public void setEnabled(boolean enabled) {
            this.flag = enabled;
        }

        public boolean isEnabled() {
            return flag;
        }
    }

    /**
     * Builds the tag from the last character of the trimmed id, e.g. " 12345 " gives "MsgMember5".
     * Null or blank ids give null.
     */
    public static String buildMemberTag(String userId) {
        if (userId != null) {
            userId = userId.trim();
            if (userId.length() >= 1) {
                userId = userId.substring(userId.length() - 1);
                return String.format("%1$s%2$s", "MsgMember", userId);
            }
        }
        return null;
    }

    /**
     * Keeps the last two characters of the trimmed id, or the only one. For example, "12345" gives
     * "Notify45" and "7" gives "Notify7". Null or blank ids give null.
     */
    public static String buildNotifyTag(String userId) {
        if (userId != null) {
            userId = userId.trim();
            if (userId.length() >= 1) {
                if (userId.length() < 2) {
                    return String.format("%1$s%2$s", "Notify", userId);
                }
                userId = userId.substring(userId.length() - 2);
                return String.format("%1$s%2$s", "Notify", userId);
            }
        }
        return null;
    }

    /**
     * Writes the message row and its positions, media, members, times and addresses in one
     * applyBatch. Returns the record only when every operation reports success. A short result, a
     * failed batch or any exception gives null; exceptions are logged, not thrown.
     */
    public ContentQueries.ContentRecord saveMessage(Message from, String groupId) {
        String refId = from.getRefId();
        // A message without a refId gets a random one, written back into the message so the caller
        // holds the same id that is stored.
        if (refId == null) {
            refId = randomId();
            from.setRefId(refId);
        }

        ArrayList<ContentProviderOperation> array = new ArrayList<ContentProviderOperation>();
        ContentQueries.ContentRecord record = new ContentQueries.ContentRecord();

        record.setRefId(refId);

        record.setType(from.getType());
        record.setGroupNo(groupId);

        record.setContent(from.getContent());

        record.setTitle(from.getTitle());

        Long fromUserId = from.getFromUserId();

        if (fromUserId != null) {
            record.setFromUserId(String.valueOf(fromUserId));
        }

        Long parentId = from.getParentId();
        if (parentId != null) {
            record.setParentId(String.valueOf(parentId));
        }

        record.setFromUserName(from.getFromUserName());
        record.setFromUserAvatar(from.getFromUserAvatar());

        record.setFromClientId(from.getFromClientId());

        record.setGroupIdAlias(from.getGroupIdAlias());

        record.setStatus(-12);
        // Read after the assignment above, so this equals refId and is never null.
        record.setRefIdAlias(from.getRefId());
        record.setCTime(System.currentTimeMillis());
        record.setSyncState("1");

        record.setExtensionType(from.getExtensionType());
        record.setExtension(from.getExtension());
        record.setIsPrivate(from.getIsPrivate());
        record.setMsgJson(from.getMsgJson());
        record.setMsgType(from.getMsgType());
        record.setRecommend(from.getRecommend());

        record.setClientId(from.getClientId() == null ? null : String.valueOf(from.getClientId()));
        if (from.getRemark() != null) {
            record.setRemark(from.getRemark());
        }
        if (from.getMainDisplay() != null) {
            record.setMainDisplay(from.getMainDisplay());
        }
        if (from.getParentType() != null) {
            record.setParentType(from.getParentType());
        }
        if (from.getIsComment() != null) {
            record.setIsComment(from.getIsComment());
        }

        // Missing values are stored as fixed values rather than null: -1 for readed, -888 for the
        // share, read and collect counts.
        Integer readed = from.getReaded();
        if (readed != null) {
            record.setReaded(readed);
        } else {
            record.setReaded(-1);
        }
        if (from.getShareCount() != null) {
            record.setShareCount(from.getShareCount());
        } else {
            record.setShareCount(-888);
        }

        if (from.getReadCount() != null) {
            record.setReadCount(from.getReadCount());
        } else {
            record.setReadCount(-888);
        }

        if (from.getCollectCount() != null) {
            record.setCollectCount(from.getCollectCount());
        } else {
            record.setCollectCount(-888);
        }
        // Score and category id are stored as strings, and only when present.
        if (from.getScore() != null) {
            record.setScore(String.valueOf(from.getScore()));
        }
        record.setGroupName(from.getGroupName());
        if (from.getCategoryId() != null) {
            record.setCategoryId(String.valueOf(from.getCategoryId()));
        }
        record.setCategoryName(from.getCategoryName());
        record.setGroupName(from.getGroupName());
        List<String> notifyList = from.getNotify();
        // The notify and tagging lists are stored as JSON arrays only when non-empty; null and
        // empty both leave the column unset.
        if (notifyList != null && !notifyList.isEmpty()) {
            record.setNotify(GsonUtil.getGson().toJson(notifyList));
        }
        List<String> taggingList = from.getTagging();
        if (taggingList != null && !taggingList.isEmpty()) {
            record.setTagging(GsonUtil.getGson().toJson(taggingList));
        }

        // One ContentValues serves every insert in the batch. Each entry clears it before filling,
        // so no column carries over from the previous row's values.
        ContentValues values = new ContentValues();
        record.fillValues(values);
        array.add(ContentProviderOperation.newInsert(buildMessageUri(from.getGroupIdAlias()))
                .withValues(values).build());

        //创建消息时设置的Position相关数据
        List<Position> positions = from.getPositions();
        if (positions != null && !positions.isEmpty()) {
            // One point object is reused for all positions. createTime is formatted once and
            // shared by every point.
            ContentQueries.LocationPoint point = new ContentQueries.LocationPoint();
            String createTime = TimeFormatUtil.formatParsedDateTime(getContext(), record.getCreateTime());
            for (Position pos : positions) {
                point.setMsgId(record.getMsgId());
                point.setPId(groupId);
                point.setName(pos.getName());
                point.setStatus("1");
                point.setLat(pos.getLatitude());
                point.setLon(pos.getLongitude());
                point.setPType(pos.getType());
                point.setCTime(createTime);
                point.setRange(pos.getRange());
                values.clear();
                point.fillValues(values);
                array.add(ContentProviderOperation.newInsert(ClassTreeContract.MpUris.contentUri)
                        .withValues(values).build());
            }
        }

        //创建消息时设置的Media相关数据
        List<Media> medias = from.getMedias();
        if (medias != null && !medias.isEmpty()) {
            ContentQueries.Attachment attachment = new ContentQueries.Attachment();
            attachment.setGroupId(groupId);
            for (Media media : medias) {
                attachment.setMsgId(record.getMsgId());
                attachment.setType(media.getType());
                attachment.setLocalUri(media.getFileId());
                attachment.setLocalStatus(-1);
                attachment.setSize(media.getSize());
                attachment.setName(media.getFileName());
                attachment.setExtra(media.getExtension());
                attachment.setExtraType(media.getExtensionType());
                attachment.setRemark(media.getRemark());
                Long duration = media.getDuration();
                // A null duration is stored as -888.
                attachment.setDownloadRate(duration != null ? duration : -888L);
                String status = media.getStatus();
                // A null media status is stored as "1".
                attachment.setStatus(status == null ? "1" : status);
                values.clear();
                attachment.fillValues(values);
                array.add(ContentProviderOperation.newInsert(ClassTreeContract.AttaUris.attaUri)
                        .withValues(values).build());
            }
        }

        //创建消息时设置的成员数据
        List<PraiseInfo> praises = from.getPraises();
        if (praises != null && !praises.isEmpty()) {
            ContentQueries.MessageMember member = new ContentQueries.MessageMember();
            member.setGroupId(groupId);
            for (PraiseInfo userInfo : praises) {
                member.setMsgId(record.getMsgId());
                member.setMuId(String.valueOf(userInfo.getUserId()));
                member.setName(userInfo.getName());
                member.setStatus(userInfo.getStatus());
                member.setMId(String.valueOf(userInfo.getUserId()));
                member.setAvatar(userInfo.getAvatar());
                member.setType(userInfo.getType());
                member.setUType(userInfo.getUserType());
                member.setGroupNo(userInfo.getGroupId());
                member.extra = userInfo.getExtension();
                if (userInfo.getValue() != null) {
                    member.setValue(String.valueOf(userInfo.getValue()));
                }
                values.clear();
                member.fillValues(values);

                // Member rows go to the list uri, which is the same for every group id.
                array.add(ContentProviderOperation.newInsert(getMessageListUri(record.getGroupId()))
                        .withValues(values).build());
            }
        }

        //创建消息时设置的时间数据
        List<MsgTime> morningCheckTimes = from.getTimes();
        if (morningCheckTimes != null && !morningCheckTimes.isEmpty()) {
            ContentQueries.TimeEntry entry = new ContentQueries.TimeEntry();
            for (MsgTime msgTime : morningCheckTimes) {
                entry.setTimeId(record.getMsgId());
                entry.setMsgId(record.getMsgId());
                entry.setType(msgTime.getType());
                entry.setCreateTime(record.getCTime());
                String time = msgTime.getSetTime();
                // The time is applied only when non-empty, and the timestamp only when that time
                // parses.
                if (!StringUtils.isEmpty(time)) {
                    entry.setTime(time);
                    Date date = TimeFormatUtil.parseGmtTime(getContext(), time);

                    if (date != null) {
                        entry.setTimestamp(date.getTime());
                    }
                }
                entry.setStatus("1");
                values.clear();
                entry.fillValues(values);
                array.add(ContentProviderOperation.newInsert(ClassTreeContract.MtiUris.contentUri)
                        .withValues(values).build());
            }
        }

        //创建消息时设置的地址数据
        List<AddressData> address = from.getAddressDates();
        if (address != null && !address.isEmpty()) {
            ContentQueries.RecipientRecord record1 = new ContentQueries.RecipientRecord();
            for (AddressData data : address) {
                // The message id fills all three id columns of each address row.
                record1.setMId(record.getMsgId());
                record1.setRId(record.getMsgId());
                record1.setAId(record.getMsgId());
                record1.setAddress(data.getAddress());
                record1.setSt(data.getStartTime());
                record1.setEt(data.getEndTime());
                record1.setGroupId(groupId);
                values.clear();
                record1.fillValues(values);
                array.add(ContentProviderOperation.newInsert(ClassTreeContract.AdUris.contentUri)
                        .withValues(values).build());
            }
        }

        try {
            ContentProviderResult[] results = getContext().getContentResolver().
                    applyBatch("cn.soldalix.classtree", array);
            // The result count must match the operation count and every result must report
            // success; otherwise the whole save counts as failed.
            if (results == null || results.length != array.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("MessageManager", "saveLocalMessage failed.");
                return null;
            }
            return record;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "saveLocalMessage error", e);
        } finally {
            // Runs on every path, including the early returns.
            array.clear();
        }
        return null;
    }

    /**
     * Same as the full overload with request id 1028.
     */
    public synchronized FlagHolder togglePraise(String msgId, String groupId, String userId, int index, Uri uri,
            Response.ResponseListener listener) {
        return togglePraise(msgId, groupId, userId, index, uri, listener, 1028);
    }

    // 先在本地切换点赞状态，再把请求发给服务器
    public FlagHolder togglePraise(String msgId, String groupId, String userId, int index, Uri uri,
            Response.ResponseListener listener, int requestId) {
        FlagHolder result;
        // The read, the local write and the request all happen under the instance monitor, the
        // same one the synchronized overload holds. Two toggles on one message therefore cannot
        // both read the old state.
        synchronized (this) {
            Context context = getContext();
            Uri praiseUri = getMessageUri(groupId);
            ContentQueries.MessageMember member = ContentQueries.MessageMember.query(context, praiseUri, userId, msgId, userId);
            // A missing row counts as not praised, so the first toggle always turns the praise on.
            boolean praised = member != null && 1 == member.getPraiseState();
            ContentResolver cr = context.getContentResolver();
            String clientId = randomId();
            // With no row yet, a new one is inserted already praised, with mId "-1" and the client
            // id generated above.
            if (member == null) {
                ContentQueries.MessageMember newMember = new ContentQueries.MessageMember();
                newMember.setMsgId(msgId);
                newMember.setMId("-1");
                newMember.setClientId(clientId);
                newMember.setMuId(userId);
                ContentQueries.GroupMemberRecord memberRecord = ContentQueries.GroupMemberRecord.find(context, groupId, userId, userId);
                if (memberRecord != null) {
                    newMember.setName(memberRecord.getName());
                    newMember.setAvatar(memberRecord.getAvatar());
                }
                newMember.setPraiseState(1);
                newMember.setGroupId(userId);
                newMember.setStatus("1");
                ContentValues values = new ContentValues();
                newMember.fillValues(values);
                cr.insert(praiseUri, values);
            } else {
                String[] selectionArgs = {msgId, userId, userId};
                ContentValues values = new ContentValues(1);
                // Flips the stored state: 1 becomes 0 and any other value becomes 1.
                values.put("pr", praised ? Integer.valueOf(0) : Integer.valueOf(1));
                cr.update(praiseUri, values, "msgId=? AND muId=? AND userId=?", selectionArgs);
            }
            Request request = new Request();
            request.setRequestId(requestId);
            // Travels with the request as its data, carrying the group, message, user and target
            // uri.
            ItemDetail detail = new ItemDetail();
            detail.setGroupNo(groupId);
            detail.setMsgId(msgId);
            detail.setUserId(userId);
            detail.setIndex(index);
            detail.setUri(uri);
            request.setData(detail);
            PraiseInfo praise = new PraiseInfo();
            // msgId, and userId when no server id is known, must parse as a long. A
            // NumberFormatException here is thrown after the local insert or update has already
            // been applied.
            praise.setMsgId(Long.valueOf(Long.parseLong(msgId)));
            praise.setGroupId(groupId);
            // A stored mId of "-1" marks a row created on this device before the server gave it an
            // id. Only a real id is sent as the praise id; otherwise the request is matched by
            // client id and user id.
            if (member != null && !"-1".equals(member.getMId())) {
                praise.setId(Long.valueOf(Long.parseLong(member.getMId())));
            } else {
                // Reuses the client id already on the row when there is one, so repeated toggles
                // before the server replies carry the same client id. The fresh id from above is
                // used only when the row has none.
                praise.setClientId(member != null && !StringUtils.isEmpty(member.getClientId()) ? member.getClientId() : clientId);
                praise.setUserId(Long.valueOf(Long.parseLong(userId)));
            }
            String status;
            // Un-praising sends praised 0 with status "d"; praising sends praised 1 with status
            // "1".
            if (praised) {
                praise.setPraised(Integer.valueOf(0));
                status = "d";
            } else {
                praise.setPraised(Integer.valueOf(1));
                status = "1";
            }
            praise.setStatus(status);
            PraiseRequest praiseRequest = new PraiseRequest();
            praiseRequest.setPraiseInfo(praise);
            // The change notification goes out right after queuing, without waiting for the
            // server.
            retrofitProxy.enqueue(createMessageServer().like(praiseRequest), getContext(), request, this, listener);
            notifyChange(getContext(), buildPraiseUri(groupId, msgId));
            // Returns the new state, the opposite of what was read before the toggle.
            result = new FlagHolder(!praised);
        }
        return result;
    }

    /**
     * Marks the user's unread level-one notifications in a group as read in one batch. In the
     * first table st goes from 0 to 1; in the group table ls goes from -10 to -11 with d'n set.
     * Returns true only when the batch succeeds and the first update touched at least one row.
     * Errors are logged and give false.
     */
    public static boolean markLevelOneNotifyRead(Context context, String groupId, String userId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues(2);
        values.put("st", 1);
        // Only mType != 27 is tested here, and in SQL that is not true for null. Rows with a null
        // mType are therefore left as they are, unlike in the other two mark methods.
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UrUris.urUri)
                .withValues(values)
                .withSelection("gno=? AND type IN (?,?) AND st=? AND lv=? AND userId=? AND mType != 27", new String[]{groupId, "1", "2", String.valueOf(0), "1", userId})
                .build());

        // Cleared so the second update carries only ls and d'n, not st.
        values.clear();
        values.put("ls", -11);
        values.put("d'n", true);
        operations.add(ContentProviderOperation.newUpdate(getGroupUri(groupId))
                .withValues(values)
                .withSelection("gNo=? AND ls=? AND lv=? AND userId=? AND mType != 27", new String[]{groupId, String.valueOf(-10), "1", userId})
                .build());

        boolean result = false;
        try {
            ContentResolver cr = context.getContentResolver();

            ContentProviderResult[] res = cr.applyBatch("cn.soldalix.classtree", operations);
            if (res != null && res.length == operations.size() && MGProvider.isBatchSuccessful(res)) {
                // res[0] is the first-table update; the group-table update's count does not affect
                // the result.
                if (res[0].count > 0) {
                    result = true;
                }
            } else {
                FileLogger.warn("MessageManager", "updateNotifyListToReaded failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "updateNotifyListToReaded error", e);
        } finally {
            operations.clear();
        }
        return result;
    }

    /**
     * Same two updates as markLevelOneNotifyRead without the lv filter, and rows with a null mType
     * are included.
     */
    public static boolean markNotifyListRead(Context context, String groupId, String userId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues(2);
        values.put("st", 1);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UrUris.urUri)
                .withValues(values)
                .withSelection("gno=? AND type IN (?,?) AND st=? AND userId=? AND (mType != 27 OR mType is null)", new String[]{groupId, "1", "2", String.valueOf(0), userId})
                .build());

        values.clear();
        values.put("ls", -11);
        values.put("d'n", true);
        operations.add(ContentProviderOperation.newUpdate(getGroupUri(groupId))
                .withValues(values)
                .withSelection("gNo=? AND ls=? AND userId=? AND (mType != 27 OR mType is null)", new String[]{groupId, String.valueOf(-10), userId})
                .build());

        boolean result = false;
        try {
            ContentResolver cr = context.getContentResolver();

            ContentProviderResult[] res = cr.applyBatch("cn.soldalix.classtree", operations);
            if (res != null && res.length == operations.size() && MGProvider.isBatchSuccessful(res)) {
                if (res[0].count > 0) {
                    result = true;
                }
            } else {
                FileLogger.warn("MessageManager", "updateNotifyListToReaded failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "updateNotifyListToReaded error", e);
        } finally {
            operations.clear();
        }
        return result;
    }

    /**
     * Narrows to one message. A first-table row matches when its e1 or msgId equals msgId; a
     * group-table row matches when its pMsgId or msgId does.
     */
    public static boolean markMessageNotifyRead(Context context, String groupId, String msgId, String userId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues(2);
        values.put("st", 1);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UrUris.urUri)
                .withValues(values)
                .withSelection("gno=? AND type IN (?,?) AND st=? AND (e1=? OR msgId=?) AND userId=? AND (mType != 27 OR mType is null)", new String[]{groupId, "1", "2", String.valueOf(0), msgId, msgId, userId})
                .build());

        values.clear();
        values.put("ls", -11);
        values.put("d'n", true);
        operations.add(ContentProviderOperation.newUpdate(getGroupUri(groupId))
                .withValues(values)
                .withSelection("gNo=? AND ls=? AND (pMsgId=? OR msgId=?) AND userId=? AND (mType != 27 OR mType is null)", new String[]{groupId, String.valueOf(-10), msgId, msgId, userId})
                .build());

        boolean result = false;
        try {
            ContentResolver cr = context.getContentResolver();

            ContentProviderResult[] res = cr.applyBatch("cn.soldalix.classtree", operations);
            if (res != null && res.length == operations.size() && MGProvider.isBatchSuccessful(res)) {
                if (res[0].count > 0) {
                    result = true;
                }
            } else {
                FileLogger.warn("MessageManager", "updateNotifyListToReaded failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MessageManager", "updateNotifyListToReaded error", e);
        } finally {
            operations.clear();
        }
        return result;
    }

    /**
     * Passes null as the last argument of the full overload, and holds the same instance monitor
     * as togglePraise.
     */
    public synchronized MutableFlag saveMessages(List<Message> messages, String groupId, Uri uri, Uri singleUri, Uri replyUri, Uri attachUri, Uri locationUri, boolean readAppend, boolean isReadReply, boolean saveNotifyRecord, boolean isTransform, Uri publishUserTypeUri) {
        return saveMessages(messages, groupId, uri, singleUri, replyUri, attachUri, locationUri,
                readAppend, isReadReply, saveNotifyRecord, isTransform, publishUserTypeUri, null) ;
    }

    /**
     * Returns true only when the insert gives back a uri whose id is above zero.
     */
    public static boolean insertNotifyRecord(Context context, String groupId, String msgId, String userId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(3);
        values.put("gNo", groupId);
        values.put("msgId", msgId);
        values.put("userId", userId);
        Uri result = cr.insert(ClassTreeContract.DmiUris.contentUri, values);
        values.clear();
        return result != null && ContentUris.parseId(result) > 0;
    }

    /**
     * Returns the same fixed uri whatever id is passed; getMessageListUri and getContactUri do the
     * same.
     */
    public static Uri getMessageUri(String msgId) {
        return ClassTreeContract.MmUris.prUri;
    }

    public static Uri getMessageListUri(String groupId) {
        return ClassTreeContract.MmUris.mmUri;
    }

    public static Uri getContactUri(String groupId) {
        return ClassTreeContract.RUris.rUri;
    }

    /**
     * groupId is appended as a path segment, so each group gets its own uri.
     */
    public static Uri getGroupUri(String groupId) {
        return Uri.withAppendedPath(ClassTreeContract.ntfUris.ntfGnoUri, groupId);
    }

    /**
     * Exact match on "1017" or "1066"; null gives false.
     */
    public static boolean isSpecialNotifyType(String type) {
        return "1017".equals(type) || "1066".equals(type);
    }

    /**
     * Same rule as buildNotifyTag with the prefix "Praise": "12345" gives "Praise45".
     */
    public static String buildPraiseTag(String userId) {
        if (userId != null) {
            userId = userId.trim();
            if (userId.length() >= 1) {
                if (userId.length() < 2) {
                    return String.format("%1$s%2$s", "Praise", userId);
                }
                userId = userId.substring(userId.length() - 2);
                return String.format("%1$s%2$s", "Praise", userId);
            }
        }
        return null;
    }

    /**
     * Same rule as buildNotifyTag with the prefix "Reply": "12345" gives "Reply45".
     */
    public static String buildReplyTag(String userId) {
        if (userId != null) {
            userId = userId.trim();
            if (userId.length() >= 1) {
                if (userId.length() < 2) {
                    return String.format("%1$s%2$s", "Reply", userId);
                }
                userId = userId.substring(userId.length() - 2);
                return String.format("%1$s%2$s", "Reply", userId);
            }
        }
        return null;
    }

    public class AttachmentInfo {
        private String groupId;
        private String msgId;
        private int count;
        private Uri uri;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setSummary(String summary) {
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        /**
         * The title is kept in the groupId field and the file name in msgId. Each getter reads the
         * field its setter wrote.
         */
        public void setTitle(String title) {
            this.groupId = title;
        }

        public String getTitle() {
            return groupId;
        }

        public Uri getUri() {
            return uri;
        }

        public void setFileName(String filename) {
            this.msgId = filename;
        }

        public String getFileName() {
            return msgId;
        }

        public void setTags(String[] tags) {
        }
    }

    public class MessageFields {
        private String bizId;
        private String categoryId;
        private String content;
        private String courseId;

        /**
         * Subject maps to categoryId, extra to content, label to bizId and key to courseId.
         */
        public String getSubject() {
            return categoryId;
        }

        public void setSubject(String subject) {
            this.categoryId = subject;
        }

        public String getExtra() {
            return content;
        }

        public void setExtra(String extra) {
            this.content = extra;
        }

        public String getLabel() {
            return bizId;
        }

        public void setLabel(String label) {
            this.bizId = label;
        }

        public String getKey() {
            return courseId;
        }

        public void setKey(String key) {
            this.courseId = key;
        }
    }

}
