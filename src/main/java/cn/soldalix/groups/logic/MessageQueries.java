/*
 * Loads the login user's message data from content providers and builds MessageDetail objects from
 * it. queryMessageDetail reads one message row, queryEarliestCTime finds a paging boundary, and
 * queryReplies returns one message's replies. Each fill method takes a batch of message ids and
 * the target list, queries a child table, groups the rows in a HashMap keyed by message id, and
 * then gives each target its list. Every query passes the login user id as a userId filter, most
 * fill methods split the ids into chunks of 960, and optional pools supply recycled row objects.
 * fillAttachments only picks up reply attachments when it runs after fillRecentReplies, because it
 * reads the replies already set on the targets.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageDetail.ApprovalItem;
import cn.soldalix.groups.logic.model.MessageDetail.MessageLog;
import cn.soldalix.groups.logic.model.MessageDetail.Reply2;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MessageQueries {
    /**
     * Projection for attachment rows; queryAttachmentIndex reads the cursor by position, so index
     * 0 must stay msgId, 1 type and 13 status, and every other getter index follows this order.
     */
    private static final String[] messageColumns = new String[] { "msgId", "type", "lUri", "rUri", "name", "size", "ls", "rm", "aId", "ex", "dr", "wTime", "_id", "status", "desc", "dlc", "ex_tp" };
    /**
     * Projection for praise rows read by buildReceiverIndex: index 0 groups rows by message, 1 is
     * compared with the login user, and 3 is tested against "-1" to find the user's own entry.
     */
    private static final String[] receiverColumns = new String[] { "msgId", "muId", "name", "mId" };
    /**
     * Projection for reply rows shared by queryReplies and fillRecentReplies, which both read it
     * by position, so any reorder must change both readers.
     */
    private static final String[] replyColumns = new String[] { "rId", "fuId", "fun", "content", "ls", "tuId", "tuName", "cTime" };
    /**
     * Projection for system replies in fillSysReplies; the last column, mId, is the key that rows
     * are grouped under.
     */
    private static final String[] replySummaryColumns = new String[] { "rId", "fuId", "fun", "content", "ls", "mId" };
    /**
     * Projection shared by fillInteractions, fillVotes and fillNoticeComments; index 6, pMsgId, is
     * the parent message id that each log is filed under.
     */
    private static final String[] extraColumns = new String[] { "msgId", "type", "title", "content", "et", "ls", "pMsgId" };
    /**
     * Projection for schedule rows; index 3, mId, is the message key used in fillSchedules.
     */
    private static final String[] scheduleColumns = new String[] { "sT", "eT", "address", "mId" };
    /**
     * Projection for time entries; index 3, msgId, is the grouping key in fillTimestamps.
     */
    private static final String[] timeColumns = new String[] { "type", "time", "timestamp", "msgId" };
    /**
     * Projection for approval rows in fillApprovals; index 0 is the grouping key and indices 1 to
     * 9 map one to one onto ApprovalItem setters.
     */
    private static final String[] receiverInfoColumns = new String[] { "msgId", "muId", "name", "type", "avatar", "value", "status", "uType", "gN", "mId" };
    /**
     * Projection for location rows in fillLocations, keyed by index 0.
     */
    private static final String[] locationColumns = new String[] { "msgId", "name", "lat", "lon", "cTime", "range" };
    /**
     * Projection for fillReadStatus, which reads only index 0, the message id, and index 1, the
     * member id.
     */
    private static final String[] statusColumns = new String[] { "msgId", "muId", "status" };
    /**
     * Projection for queryMessageDetail, which reads all 32 positions in order; adding or moving a
     * column means shifting every getter index after it.
     */
    private static final String[] detailColumns = new String[] { "msgId", "fuId", "fun", "fua", "content", "cTime", "ls", "type", "title", "et", "ex", "tName", "readed", "rc", "lc", "gName", "gNo", "cId", "cName", "revC", "nScore", "bh", "fcId", "smName", "mType", "mJson", "status", "isP", "iss", "rcm", "isTop", "re" };

    /**
     * Finds the cTime at which the next older page of messages should end. It fetches up to 20
     * rows older than latestPagingTime, newest first, and returns the oldest of them, or -1 when
     * no row matches. For example, if 25 messages are older, it returns the cTime of the 20th
     * newest.
     */
    public static long queryEarliestCTime(Context context, Uri messageUri, String groupNumber, String fromUserId,
            long latestPagingTime, String loginUserId, String[] types, String[] excludeTypes) {
        String selection;
        String[] selectionArgs;
        // With no sender or type filter, a fixed selection is used. Any sender or type filter
        // moves to the builder branch, which also leaves out status 'h'.
        if (fromUserId == null && (types == null || types.length < 1) && (excludeTypes == null || excludeTypes.length < 1)) {
            StringBuilder builder = new StringBuilder();
            if (!StringUtils.isEmpty(groupNumber)) {
                builder.append("gNo").append("=? AND ");
            }
            // Only deleted rows ('d') are left out here, while the filtered branch also drops 'h'.
            // For example, groupNumber "g1", latestPagingTime 1000 and user "u" give "gNo=? AND
            // cTime<? AND status NOT IN ('d') AND userId=?" with args g1, "1000", u.
            builder.append("cTime").append("<?")
                    .append(" AND ").append("status").append(" NOT IN ('d')")
                    .append(" AND ").append("userId").append("=?");
            selection = builder.toString();

            // The argument order must match the placeholder order built above: the group number
            // first, only when it was added, then the time, then the user.
            if (!StringUtils.isEmpty(groupNumber)) {
                selectionArgs = new String[] { groupNumber, String.valueOf(latestPagingTime), loginUserId };
            } else {
                selectionArgs = new String[] { String.valueOf(latestPagingTime), loginUserId };
            }
        } else {
            StringBuilder builder = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            if (!StringUtils.isEmpty(groupNumber)) {
                builder.append("gNo");
                builder.append("=?");
                builder.append(" AND ");
                args.add(groupNumber);
            }

            builder.append("cTime");
            builder.append("<?");
            args.add(String.valueOf(latestPagingTime));

            if (fromUserId != null) {
                builder.append(" AND ");
                builder.append("fuId");
                builder.append("=?");
                args.add(fromUserId);
            }
            // A non-empty types array takes precedence, and excludeTypes is then ignored even if
            // given.
            if (types != null && types.length > 0) {
                builder.append(" AND ");
                builder.append("type");
                ContentQueries.appendInClause(types.length, builder);
                Collections.addAll(args, types);
            } else if (excludeTypes != null && excludeTypes.length > 0) {
                // Rows whose type is NULL would fail both != and NOT IN under SQL three-valued
                // logic, so the OR term and the parentheses keep them while the exclusion still
                // applies to the other rows.
                builder.append(" AND (");
                //这里补充没有type的情况
                builder.append("type");
                // A single excluded type uses a plain inequality; two or more get NOT followed by
                // the placeholder list that appendInClause writes for that many values.
                if (excludeTypes.length == 1) {
                    builder.append("!=?");
                } else {
                    builder.append(" NOT");
                    ContentQueries.appendInClause(excludeTypes.length, builder);
                }
                builder.append(" OR ").append("type").append(" IS NULL");
                builder.append(")");
                Collections.addAll(args, excludeTypes);
            }

            // In this branch both deleted ('d') and 'h' rows are left out of the paging count.
            builder.append(" AND ");
            builder.append("status");
            builder.append(" NOT IN ('d','h')");

            builder.append(" AND ");
            builder.append("userId");
            builder.append("=?");
            args.add(loginUserId);

            selection = builder.toString();

            // args was filled in the same order as the placeholders were appended, and that order
            // is the binding order.
            selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);
            args.clear();
        }

        Cursor cursor = null;
        try {
            // The row cap is carried inside the sort-order argument ("cTime DESC LIMIT 20"), so
            // one page is at most 20 rows.
            cursor = context.getContentResolver().query(messageUri,
                    new String[] { "cTime" }, selection,
                    selectionArgs, "cTime DESC LIMIT 20");

            // Because rows come newest first, the last row holds the smallest cTime in the page,
            // which marks the page's lower edge.
            if (cursor != null && cursor.moveToLast()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // -1 covers both a null cursor and an empty result, so callers must treat it as "no older
        // page".
        return -1;
    }

    /**
     * Loads one message by id within one group for the login user, or returns null when no row
     * that is not deleted matches. When messageUri is null, the group number picks the URI.
     */
    public static MessageDetail queryMessageDetail(Context context, Uri messageUri, String messageId,
            String groupNumber, String loginUserId) {

        final Uri uri;
        // The fallback URI comes from MessageManager.buildMessageUri for the group, so a caller
        // may pass just the group number.
        if (messageUri == null) {
            uri = MessageManager.buildMessageUri(groupNumber);
        } else {
            uri = messageUri;
        }

        MessageDetail message = null;

        // gNo is always part of the filter, so a message id queried under the wrong group returns
        // null even when the row exists.
        final String selection = "msgId=? AND gNo=? AND status NOT IN ('d') AND userId=?";

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri,
                            detailColumns,
                            selection,
                            new String[] { messageId, groupNumber, loginUserId },
                            null);

            // Only the first matching row is read; any further duplicates are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                message = new MessageDetail();

                // Each getter index is the position of a name in detailColumns, for example 5 is
                // cTime and 31 is re.
                message.setMsgId(cursor.getString(0));
                message.setFromUserId(cursor.getString(1));
                message.setFromUserName(cursor.getString(2));
                message.setFromUserAvatar(cursor.getString(3));
                message.setContent(cursor.getString(4));
                message.setCreateTime(cursor.getLong(5));
                message.setLocalStatus(cursor.getInt(6));
                message.setType(cursor.getString(7));
                message.setTitle(cursor.getString(8));
                message.setExtensionType(cursor.getString(9));
                message.setExtension(cursor.getString(10));
                message.setBusinessName(cursor.getString(11));

                message.setReaded(cursor.getInt(12));
                message.setReadCount(cursor.getInt(13));
                message.setLikeCount(cursor.getInt(14));

                message.setGroupName(cursor.getString(15));
                message.setGroupNumber(cursor.getString(16));

                message.setCategoryId(cursor.getString(17));
                message.setCategoryName(cursor.getString(18));
                message.setReviewCount(cursor.getInt(19));
                message.setScore(cursor.getString(20));

                message.setBehavior(cursor.getString(21));
                message.setFromClientId(cursor.getString(22));

                message.setSourceMsgId(cursor.getString(23));
                message.setMsgType(cursor.getString(24));
                message.setMsgJson(cursor.getString(25));
                message.setStatus(cursor.getString(26));

                message.setIsPrivate(cursor.getString(27));
                message.setIsScore(cursor.getInt(28));
                message.setRecommend(cursor.getString(29));
                message.setIsTop(cursor.getInt(30));
                message.setRemark(cursor.getString(31));
            }
        } finally {
            // ContentQueries.closeQuietly receives the cursor even when it is null, in the same
            // way that fillApprovals uses it.
            ContentQueries.closeQuietly(cursor);
        }

        return message;
    }

    /**
     * Groups attachment rows for the given message ids into an AttachmentIndex by kind: photos,
     * photos whose status is not "h", audio, and everything else, each map keyed by message id.
     * Passing the index back in lets fillAttachments merge several id chunks into one index.
     * Returns the incoming index, which may be null, when no rows match.
     */
    public static AttachmentIndex queryAttachmentIndex(Context context, Uri attachmentUri,
            String[] messageIds, String loginUserId, AttachmentPool pool, AttachmentIndex index) {
        StringBuilder builder = new StringBuilder();
        // buildSelection writes the msgId condition for the ids plus the userId filter into
        // builder and returns the matching arguments; the deleted-status clause is then appended
        // after them.
        String[] args = ContentQueries
                .buildSelection(builder,
                        "msgId",
                        messageIds,
                        new String[] { "userId" },
                        new String[] { loginUserId });
        builder.append(" AND status NOT IN ('d')");
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        try {
            // Ordering by msgId, then by aId cast to an integer, then by row id puts each
            // message's attachments in numeric attachment-id order, so "10" sorts after "9".
            c = resolver.query(attachmentUri, messageColumns, builder.toString(), args,
                    "msgId ASC,CAST(aId AS INTEGER) ASC,_id ASC");
            if (c != null && c.getCount() > 0) {
                HashMap<String, ArrayList<Attachment>> allImages = null;
                HashMap<String, ArrayList<Attachment>> showingImages = null;
                HashMap<String, ArrayList<Attachment>> audios = null;
                HashMap<String, ArrayList<Attachment>> attachments = null;

                // Reusing the maps from an earlier chunk makes rows for the same message id land
                // in one list across chunks.
                if (index != null) {
                    attachments = index.getOtherItems();
                    allImages = index.getPhotoItems();
                    showingImages = index.getFilteredPhotoItems();
                    audios = index.getAudioItems();
                } else {
                    index = new AttachmentIndex();
                }
                // The map for other attachments is created as soon as any row exists, while the
                // photo and audio maps are created only when a row of that kind appears.
                if (attachments == null) {
                    attachments = new HashMap<String, ArrayList<Attachment>>();
                    index.setOtherItems(attachments);
                }
                while (c.moveToNext()) {
                    final String msgId = c.getString(0);
                    final String type = c.getString(1);
                    ArrayList<Attachment> list = null;
                    ArrayList<Attachment> sList = null;
                    if ("photo".equals(type)) {
                        if (allImages == null) {
                            allImages = new HashMap<String, ArrayList<Attachment>>();
                            index.setPhotoItems(allImages);
                        } else {
                            // A lookup only makes sense in an existing map; a map that was just
                            // created has no lists yet, so list stays null and a new one is made
                            // below.
                            list = allImages.get(msgId);
                        }
                        if (list == null) {
                            list = new ArrayList<Attachment>();
                            allImages.put(msgId, list);
                        }

                        // A photo whose status is not "h" also goes into the filtered map, so the
                        // same Attachment object sits in both the full photo list and the showing
                        // list.
                        if (!"h".equals(c.getString(13))) {
                            if (showingImages == null) {
                                showingImages = new HashMap<String, ArrayList<Attachment>>();
                                index.setFilteredPhotoItems(showingImages);
                            } else {
                                sList = showingImages.get(msgId);
                            }
                            if (sList == null) {
                                sList = new ArrayList<Attachment>();
                                showingImages.put(msgId, sList);
                            }
                        }
                    } else if ("audio".equals(type)) {
                        if (audios == null) {
                            audios = new HashMap<String, ArrayList<Attachment>>();
                            index.setAudioItems(audios);
                        } else {
                            list = audios.get(msgId);
                        }
                        if (list == null) {
                            list = new ArrayList<Attachment>();
                            audios.put(msgId, list);
                        }
                    } else {
                        list = attachments.get(msgId);
                        if (list == null) {
                            list = new ArrayList<Attachment>();
                            attachments.put(msgId, list);
                        }
                    }

                    // A pool may hand back null, and a new Attachment is then made. A recycled
                    // item has every field below overwritten except the payload, which is cleared
                    // here so that stale thumbnails do not survive.
                    Attachment item = null;
                    if (pool != null) {
                        item = pool.acquire();
                        if (item != null) {
                            // The payload is later set only for messages with exactly one photo in
                            // fillAttachments, so any other recycled item must start with none.
                            item.setPayload(null);
                        }
                    }
                    if (item == null) {
                        item = new Attachment();
                    }
                    // Getter indices follow messageColumns, for example 8 is aId and 12 is the row
                    // _id.
                    item.setType(type);
                    item.setLocalUri(c.getString(2));
                    item.setRemoteUri(c.getString(3));
                    item.setName(c.getString(4));
                    item.setSize(c.getString(5));
                    item.setLocalStatus(c.getInt(6));
                    item.setRemark(c.getString(7));
                    item.setAttachId(c.getString(8));
                    item.setExtra(c.getString(9));
                    item.setDownloadRate(c.getLong(10));
                    item.setWriteTime(c.getLong(11));
                    item.setRowId(c.getLong(12));
                    item.setStatus(c.getString(13));
                    item.setDescription(c.getString(14));
                    item.setDownloadCount(c.getInt(15));
                    item.setExtraType(c.getString(16));

                    // For a photo that is not hidden, sList is non-null, so the item is appended
                    // to both lists in the same order.
                    list.add(item);
                    if (sList != null) {
                        sList.add(item);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The same index object is returned so that the caller can feed it into the next chunk.
        return index;
    }

    /**
     * Collects praise rows (pr='1') for a chunk of message ids, grouped by message, and records
     * separately the entry of the login user whose mId is "-1" for each message. With
     * loadPublisher, only the login user's own rows are read. The index is created on the first
     * non-empty chunk and reused afterwards. loginUserId must be non-null because equals is called
     * on it.
     */
    private static ReceiverIndex buildReceiverIndex(Context context, Uri msgUri, String[] messageIds,
            String loginUserId, boolean loadPublisher, ReceiverPool pool, ReceiverIndex index) {
        StringBuilder builder = new StringBuilder();
        builder.append("msgId");
        ContentQueries.appendInClause(messageIds.length, builder);
        builder.append(" AND ").append("userId").append("=?");
        String[] args = null;
        // Argument layout: the ids, then loginUserId for userId, then with loadPublisher
        // loginUserId again for muId. For example, two ids with loadPublisher give [id1, id2,
        // login, login].
        if (loadPublisher) {
            builder.append(" AND ").append("muId").append("=?");
            args = new String[messageIds.length + 2];
            args[args.length - 1] = loginUserId;
        } else {
            args = new String[messageIds.length + 1];
        }
        // The ids fill the leading slots that match the IN placeholders, and the slot right after
        // them is always the userId value.
        System.arraycopy(messageIds, 0, args, 0, messageIds.length);
        args[messageIds.length] = loginUserId;
        // Only praise rows (pr='1') that are not deleted are read.
        builder.append(" AND status NOT IN ('d')")
                .append(" AND pr='1'");
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Rows are ordered by the numeric value of mId, so each message's praise list keeps
            // that order.
            cursor = resolver.query(msgUri, receiverColumns, builder.toString(), args,
                    "CAST(mId AS INTEGER) ASC");
            if (cursor != null && cursor.getCount() > 0) {
                HashMap<String, ArrayList<MessageDetail.Praise>> praises = null;
                HashMap<String, MessageDetail.Praise> authorPraises = null;
                // Maps already in an earlier chunk's index are extended in place rather than
                // replaced.
                if (index != null) {
                    praises = index.getReceiversByMessage();
                    authorPraises = index.getSelfReceivers();
                } else {
                    index = new ReceiverIndex();
                }
                if (praises == null) {
                    praises = new HashMap<String, ArrayList<MessageDetail.Praise>>();
                    index.setReceiversByMessage(praises);
                }
                while (cursor.moveToNext()) {
                    final String msgId = cursor.getString(0);
                    final String userId = cursor.getString(1);

                    // A pooled Praise may be null or reused; its id and name are always
                    // overwritten below.
                    MessageDetail.Praise item = null;
                    if (pool != null) {
                        item = pool.acquire();
                    }
                    if (item == null) {
                        item = new MessageDetail.Praise();
                    }
                    item.setPersonId(userId);
                    item.setPersonName(cursor.getString(2));

                    // The login user's row whose mId is "-1" is stored as that message's own
                    // entry. The same object also goes into the full list, which fillPraises later
                    // relies on to move it to the end.
                    if (loginUserId.equals(userId) && "-1".equals(cursor.getString(3))) {
                        if (authorPraises == null) {
                            authorPraises = new HashMap<String, MessageDetail.Praise>();
                            index.setSelfReceivers(authorPraises);
                        }
                        authorPraises.put(msgId, item);
                    }

                    // Every row, the self entry included, is appended to its message's list in
                    // query order.
                    ArrayList<MessageDetail.Praise> list = praises.get(msgId);
                    if (list == null) {
                        list = new ArrayList<MessageDetail.Praise>();
                        praises.put(msgId, list);
                    }
                    list.add(item);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return index;
    }

    /**
     * Returns the non-system replies of one message, newest or oldest first, as transport Reply
     * objects, or null rather than an empty list when there are none.
     */
    public static ArrayList<Reply> queryReplies(Context context, Uri replyUri, String messageId,
            String loginUserId, boolean orderByAsc) {
        ContentResolver resolver = context.getContentResolver();

        String order = orderByAsc ? "cTime ASC" : "cTime DESC";
        Cursor cursor = null;
        ArrayList<Reply> replies = null;
        // System replies are left out here because fillSysReplies loads them apart; the IS NULL
        // term keeps replies with no fcId, which != alone would drop.
        final String selection = "mId=? AND userId=? AND status NOT IN ('d')"
                + " AND (fcId!='system' OR fcId IS NULL)";
        try {
            cursor = resolver.query(replyUri, replyColumns, selection, new String[] { messageId, loginUserId }, order);
            if (cursor != null && cursor.getCount() > 0) {
                // The list is created only when rows exist, so callers must check for null.
                replies = new ArrayList<Reply>();
                while (cursor.moveToNext()) {
                    Reply reply = new Reply();
                    replies.add(reply);
                    // messageId, rId and fuId are parsed with Long.valueOf, which throws
                    // NumberFormatException for any non-numeric value.
                    reply.setParentId(Long.valueOf(messageId));
                    reply.setId(Long.valueOf(cursor.getString(0)));
                    reply.setFromUserId(Long.valueOf(cursor.getString(1)));
                    reply.setFromUserName(cursor.getString(2));
                    reply.setContent(cursor.getString(3));
                    // The target user id is optional: it is set only when StringUtils.isNumeric
                    // accepts it, so a blank or non-numeric tuId leaves the reply's user id unset
                    // instead of throwing.
                    String userId = cursor.getString(5);
                    if (StringUtils.isNumeric(userId)) {
                        reply.setUserId(Long.valueOf(userId));
                    }
                    reply.setUserName(cursor.getString(6));
                    reply.setCreateTime(cursor.getString(7));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return replies;
    }

    /**
     * Attaches schedule rows (status '1') to each target by message id. The ids are queried in
     * chunks of 960, with one more argument for the user id.
     */
    public static void fillSchedules(Context context, Uri msgUri, String[] messageIds, String loginUserId,
            ArrayList<MessageDetail> targets) {
        ContentResolver resolver = context.getContentResolver();
        int rawCount = messageIds.length;
        // The chunk count is rounded up: 2000 ids give ceil(2.083) = 3 queries, and 0 ids give
        // none. Each query binds at most 961 arguments, below the 999 host-parameter limit of
        // older SQLite builds.
        int cycleCount = (int) Math.ceil(rawCount / 960f);
        String[] messageArgs = null;
        String selection;
        HashMap<String, ArrayList<MessageDetail.AddressDate>> schedules = null;
        Cursor cursor = null;
        for (int i = 0; i < cycleCount; i++) {
            int count;
            // The last chunk takes the remainder: with 2000 ids it gets 2000 - 2 × 960 = 80 ids
            // and an 81-slot array. With exactly 960 ids, the single chunk is also the last and
            // holds all 960.
            if (i == cycleCount - 1) {
                count = rawCount - i * 960;
                messageArgs = new String[count + 1];
            } else if (messageArgs == null) {
                count = 960;
                messageArgs = new String[count + 1];
            }
            StringBuilder builder = new StringBuilder();
            builder.append("mId");
            // The placeholder count is the array length minus the user-id slot, so the IN list
            // always matches the ids copied into this chunk.
            ContentQueries.appendInClause(messageArgs.length - 1, builder);
            builder.append(" AND userId=?");
            builder.append(" AND status='1'");
            selection = builder.toString();
            // The ids are copied starting at chunk offset i × 960, and the trailing slot is then
            // set to the user id.
            System.arraycopy(messageIds, i * 960, messageArgs, 0, messageArgs.length - 1);
            messageArgs[messageArgs.length - 1] = loginUserId;

            try {
                cursor = resolver.query(msgUri, scheduleColumns, selection, messageArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (schedules == null) {
                        schedules = new HashMap<String, ArrayList<MessageDetail.AddressDate>>();
                    }
                    while (cursor.moveToNext()) {
                        // Rows are keyed by mId, the message they belong to.
                        String key = cursor.getString(3);

                        ArrayList<MessageDetail.AddressDate> list = schedules.get(key);
                        if (list == null) {
                            list = new ArrayList<MessageDetail.AddressDate>();
                            schedules.put(key, list);
                        }

                        MessageDetail.AddressDate schedule = new MessageDetail.AddressDate();
                        schedule.setStartTime(cursor.getString(0));
                        schedule.setEndTime(cursor.getString(1));
                        schedule.setAddress(cursor.getString(2));
                        schedule.setMsgId(key);

                        list.add(schedule);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // When any schedule was found, every target is assigned, and targets with no rows get
        // null. When none was found at all, the targets keep whatever they had before.
        if (schedules != null && !schedules.isEmpty()) {
            for (MessageDetail target : targets) {
                target.setAddressDates(schedules.get(target.getMsgId()));
            }
            schedules.clear();
        }
    }

    /**
     * Attaches system replies (fcId='system') to each target, oldest first. It uses the same
     * 960-id chunking as fillSchedules and takes Reply2 objects from the pool when one is given.
     */
    public static void fillSysReplies(Context context,
            Uri replyUri, String[] messageIds, String loginUserId, ArrayList<MessageDetail> targets, ReplyPool pool) {
        ContentResolver resolver = context.getContentResolver();
        int rawCount = messageIds.length;
        int cycleCount = (int) Math.ceil(rawCount / 960f);
        String[] args = null;
        String selection;
        HashMap<String, ArrayList<MessageDetail.Reply2>> repliesMap = null;
        Cursor cursor = null;
        for (int i = 0; i < cycleCount; i++) {
            int count;
            if (i == cycleCount - 1) {
                count = rawCount - i * 960;
                args = new String[count + 1];
            } else if (args == null) {
                count = 960;
                args = new String[count + 1];
            }
            StringBuilder builder = new StringBuilder();
            builder.append("mId");
            ContentQueries.appendInClause(args.length - 1, builder);
            builder.append(" AND userId=?");
            builder.append(" AND status NOT IN ('d')");
            // This is the complement of the reply filter in queryReplies and fillRecentReplies, so
            // each reply shows up in only one of the two lists.
            builder.append(" AND fcId='system'");
            selection = builder.toString();
            System.arraycopy(messageIds, i * 960, args, 0, args.length - 1);
            args[args.length - 1] = loginUserId;

            try {
                cursor = resolver.query(replyUri, replySummaryColumns, selection, args,
                        "cTime ASC");
                if (cursor != null && cursor.getCount() > 0) {
                    if (repliesMap == null) {
                        repliesMap = new HashMap<String, ArrayList<MessageDetail.Reply2>>();
                    }
                    while (cursor.moveToNext()) {
                        // The key is mId, the last column of replySummaryColumns, which names the
                        // message being replied to.
                        String key = cursor.getString(5);
                        ArrayList<MessageDetail.Reply2> list = repliesMap.get(key);
                        if (list == null) {
                            list = new ArrayList<MessageDetail.Reply2>();
                            repliesMap.put(key, list);
                        }
                        MessageDetail.Reply2 target = null;
                        if (pool != null) {
                            target = pool.acquire();
                        }
                        if (target == null) {
                            target = new MessageDetail.Reply2();
                        }
                        target.setReplyId(cursor.getString(0));
                        target.setFromUserId(cursor.getString(1));
                        target.setFromUserName(cursor.getString(2));
                        target.setContent(cursor.getString(3));
                        target.setLocalStatus(cursor.getInt(4));
                        list.add(target);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // As in fillSchedules, targets are overwritten with null only when some other message had
        // system replies.
        if (repliesMap != null && !repliesMap.isEmpty()) {
            for (MessageDetail target : targets) {
                target.setSysReplys(repliesMap.get(target.getMsgId()));
            }
            repliesMap.clear();
        }
    }

    /**
     * Loads the non-system replies for each target with one query per target. Without fillAll, and
     * unless the message is in the paraised list, at most 7 replies are kept, and a flag records
     * that more exist. Targets with no replies keep their earlier replies and flag.
     */
    public static void fillRecentReplies(Context context, Uri replyUri, String[] messageIds,
            String loginUserId, ArrayList<MessageDetail> targets,
            boolean fillAll, ReplyPool pool, boolean asc, ArrayList<String> paraised) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        for (MessageDetail item : targets) {
            String msgId = item.getMsgId();
            // A message id in the paraised list counts as expanded: all of its replies load, and
            // overflow is flagged with 3 instead of 1.
            final boolean recentExpanded = paraised != null && paraised.contains(msgId);
            final boolean loadAll = fillAll || recentExpanded;
            String order = null;
            // The limited query fetches 8 rows, one more than are kept, so that the 8th row can
            // reveal whether more replies exist.
            if (loadAll) {
                order = asc ? "cTime ASC" : "cTime DESC";
            } else {
                order = asc ? "cTime ASC LIMIT 8" : "cTime DESC LIMIT 8";
            }
            try {
                // Same filter as queryReplies, so system replies stay out and replies with no fcId
                // stay in.
                final String selection = "mId=? AND userId=? AND status NOT IN ('d')"
                        + " AND (fcId!='system' OR fcId IS NULL)";
                c = resolver.query(replyUri, replyColumns, selection, new String[] { msgId, loginUserId }, order);
                if (c != null && c.getCount() > 0) {
                    // Any earlier replies on the target are replaced by a new list, and the flag
                    // starts at 0, which means fewer than 8 replies.
                    ArrayList<MessageDetail.Reply2> list = new ArrayList<MessageDetail.Reply2>();
                    item.setReplies(list);
                    item.setRepliesFlag(0);
                    // Trace with 10 replies: limited, rows 1 to 7 are added and row 8 sets flag 1
                    // and breaks, leaving 7. With fillAll, all 10 are added and the flag is 1.
                    // When expanded, all 10 are added and the flag is 3.
                    int i = 0;
                    while (c.moveToNext()) {
                        i++;
                        // the 8th row marks that more replies exist
                        if (i == 8) {
                            if (recentExpanded) {
                                item.setRepliesFlag(3);
                            } else {
                                item.setRepliesFlag(1);
                            }
                            if (!loadAll) {
                                break;
                            }
                        }
                        MessageDetail.Reply2 target = null;
                        if (pool != null) {
                            target = pool.acquire();
                        }
                        if (target == null) {
                            target = new MessageDetail.Reply2();
                        }
                        // Each reply records its parent message id, which is also what
                        // fillAttachments uses to collect reply ids.
                        list.add(target);
                        target.setToMsgId(msgId);
                        target.setReplyId(c.getString(0));
                        target.setFromUserId(c.getString(1));
                        target.setFromUserName(c.getString(2));
                        target.setContent(c.getString(3));
                        target.setLocalStatus(c.getInt(4));
                        target.setToUserId(c.getString(5));
                        target.setToUserName(c.getString(6));
                        target.createTime = c.getString(7);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                    // Clearing the variable stops the next pass's finally block from closing this
                    // cursor again if that pass's query throws before assigning a new one.
                    c = null;
                }
            }
        }
    }

    /**
     * Attaches attachments, photos, showing photos and audio to each target and to each of its
     * current replies. Message ids and reply ids are looked up together through
     * queryAttachmentIndex in chunks of 960, one AttachmentIndex gathers all chunks, and its maps
     * are cleared at the end after the lists have been handed out.
     */
    public static void fillAttachments(Context context, Uri attachmentUri,
            String[] messageIds, String loginUserId, ArrayList<MessageDetail> targets, AttachmentPool pool) {
        // Reply ids are appended after the message ids so that a single lookup covers both;
        // replies must already be on the targets, from fillRecentReplies, for their attachments to
        // load.
        ArrayList<String> list = new ArrayList<String>();
        Collections.addAll(list, messageIds);
        for (MessageDetail target : targets) {
            ArrayList<Reply2> replies = target.getReplies();
            if (replies != null && !replies.isEmpty()) {
                for (Reply2 reply : replies) {
                    list.add(reply.getReplyId());
                }
            }
        }
        // The parameter is replaced by the combined array, so the chunk count below is based on
        // message ids plus reply ids.
        messageIds = new String[] {};
        messageIds = list.toArray(messageIds);
        list.clear();
        list = null;
        int rawCount = messageIds.length;
        // For example, 1000 message ids plus 50 reply ids give 1050 ids and ceil(1.09) = 2 chunks
        // of 960 and 90.
        int cycleCount = (int) Math.ceil(rawCount / 960f);
        String[] args = null;
        AttachmentIndex index = null;
        for (int i = 0; i < cycleCount; i++) {
            int count;
            if (i == cycleCount - 1) {
                count = rawCount - i * 960;
                // No extra slot is reserved because queryAttachmentIndex, through buildSelection,
                // adds the user-id argument itself.
                args = new String[count];
            } else if (args == null) {
                count = 960;
                args = new String[count];
            }
            System.arraycopy(messageIds, i * 960, args, 0, args.length);
            // The index returned by one chunk is fed into the next, so rows for the same id from
            // different chunks end up in one list.
            index = queryAttachmentIndex(context, attachmentUri, args, loginUserId, pool, index);
        }

        HashMap<String, ArrayList<Attachment>> otherItems = null;
        HashMap<String, ArrayList<Attachment>> photoItems = null;
        HashMap<String, ArrayList<Attachment>> allPhotoItems = null;
        HashMap<String, ArrayList<Attachment>> audioItems = null;
        if (index != null) {
            otherItems = index.getOtherItems();
            allPhotoItems = index.getPhotoItems();
            photoItems = index.getFilteredPhotoItems();
            audioItems = index.getAudioItems();
        }
        index = null;
        // The filtered photo map is not checked because it only ever holds photos that are also in
        // the full photo map.
        if ((otherItems == null || otherItems.isEmpty())
                && (allPhotoItems == null || allPhotoItems.isEmpty())
                && (audioItems == null || audioItems.isEmpty())) {
            return;
        }
        Comparator<Attachment> comparator = null;
        for (MessageDetail msg : targets) {
            String msgId = msg.getMsgId();
            if (otherItems != null) {
                msg.setAttachments(otherItems.get(msgId));
            }
            if (allPhotoItems != null) {
                ArrayList<Attachment> images = allPhotoItems.get(msgId);
                // Thumbnail data is parsed from the remark only when a message has exactly one
                // photo; the result is stored as that attachment's payload.
                if (images != null && images.size() == 1) {
                    Attachment image = images.get(0);
                    String remark = image.getRemark();
                    if (!StringUtils.isEmpty(remark)) {
                        FileResp.FileInfo.FileThumbnails thumbs = FileResp.FileInfo.FileThumbnails.fromString(remark);
                        image.setPayload(thumbs);
                    }
                }
                // Messages of type "1071" with several photos are re-sorted by descending numeric
                // attachment id. Only the full list is sorted; the showing list keeps query order.
                if ("1071".equals(msg.getType()) && images != null && images.size() > 1) {
                    if (comparator == null) {
                        comparator = new NumericIdComparator();
                    }
                    Collections.sort(images, comparator);
                }

                // Targets without photos get null here, because only the map's existence is
                // tested, not the entry.
                msg.setImages(images);
            }
            if (audioItems != null) {
                msg.setAudios(audioItems.get(msgId));
            }
            if (photoItems != null) {
                msg.setShowingImages(photoItems.get(msgId));
            }
            // Each reply id is looked up in the same maps as the message ids, since the reply ids
            // were queried alongside them.
            ArrayList<Reply2> replies = msg.getReplies();
            if (replies != null && !replies.isEmpty()) {
                for (Reply2 reply : replies) {
                    String replyId = reply.getReplyId();
                    // The three setAttachments calls run in sequence, and photos or audio, when
                    // present, overwrite what came before, so audio wins over photos and photos
                    // win over other files for a reply.
                    if (otherItems != null) {
                        reply.setAttachments(otherItems.get(replyId));
                    }
                    if (allPhotoItems != null) {
                        ArrayList<Attachment> images = allPhotoItems.get(replyId);
                        if (images != null && images.size() == 1) {
                            Attachment image = images.get(0);
                            String remark = image.getRemark();
                            if (!StringUtils.isEmpty(remark)) {
                                image.setPayload(FileResp.FileInfo.FileThumbnails.fromString(remark));
                            }
                        }
                        if (images != null) {
                            reply.setAttachments(images);
                        }
                    }
                    if (audioItems != null) {
                        ArrayList<Attachment> audios = audioItems.get(replyId);
                        if (audios != null) {
                            reply.setAttachments(audios);
                        }
                    }
                    // The showing-photo lists for reply ids are emptied; the photos themselves
                    // stay in the full lists that were given to the replies above.
                    if (photoItems != null) {
                        ArrayList<Attachment> photos = photoItems.get(replyId);
                        if (photos != null) {
                            photos.clear();
                        }
                    }
                }
            }
        }
        // Clearing a map only drops its entries; the lists already set on targets and replies are
        // still referenced and stay intact.
        if (otherItems != null) {
            otherItems.clear();
        }
        if (allPhotoItems != null) {
            allPhotoItems.clear();
        }
        if (photoItems != null) {
            photoItems.clear();
        }
        if (audioItems != null) {
            audioItems.clear();
        }
    }

    /**
     * Orders attachments by numeric attachId from largest to smallest, and treats as equal any
     * pair where either id is not all digits or does not parse. Collections.sort is stable, so
     * equal items keep the query's aId and row-id order.
     */
    private static class NumericIdComparator implements Comparator<Attachment> {
        @Override
        public int compare(Attachment a1, Attachment a2) {
            String id1 = a1.getAttachId();
            String id2 = a2.getAttachId();
            // Both ids must pass Utility.isAllDigits before parsing; a mixed pair always compares
            // as equal.
            if (Utility.isAllDigits(id1) && Utility.isAllDigits(id2)) {
                try {
                    long n1 = Long.parseLong(id1);
                    long n2 = Long.parseLong(id2);
                    // A larger number sorts first: comparing "12" with "3" gives 12 > 3 and
                    // returns -1, so "12" comes before "3".
                    if (n1 > n2) {
                        return -1;
                    }
                    if (n1 < n2) {
                        return 1;
                    }
                } catch (Exception ignored) {
                }
            }
            // Reached for equal numbers, non-digit ids, or a parse failure such as a value too
            // long for a long.
            return 0;
        }
    }

    /**
     * Attaches location rows (status '1') to each target, oldest first. It uses the same 960-id
     * chunking and null-overwrite rule as fillSchedules.
     */
    public static void fillLocations(Context context,
            Uri msgUri, String[] messageIds, String loginUserId, ArrayList<MessageDetail> targets) {
        ContentResolver resolver = context.getContentResolver();
        int rawCount = messageIds.length;
        int cycleCount = (int) Math.ceil(rawCount / 960f);
        String[] messageArgs = null;
        String selection;
        HashMap<String, ArrayList<MessageDetail.Position2>> locations = null;
        Cursor cursor = null;
        for (int i = 0; i < cycleCount; i++) {
            int count;
            if (i == cycleCount - 1) {
                count = rawCount - i * 960;
                messageArgs = new String[count + 1];
            } else if (messageArgs == null) {
                count = 960;
                messageArgs = new String[count + 1];
            }
            StringBuilder builder = new StringBuilder();
            builder.append("msgId");
            ContentQueries.appendInClause(messageArgs.length - 1, builder);
            builder.append(" AND userId=?");
            builder.append(" AND status='1'");
            selection = builder.toString();
            System.arraycopy(messageIds, i * 960, messageArgs, 0, messageArgs.length - 1);
            messageArgs[messageArgs.length - 1] = loginUserId;

            try {
                cursor = resolver.query(msgUri, locationColumns, selection, messageArgs, "cTime ASC");
                if (cursor != null && cursor.getCount() > 0) {
                    if (locations == null) {
                        locations = new HashMap<String, ArrayList<MessageDetail.Position2>>();
                    }
                    while (cursor.moveToNext()) {
                        // Locations are keyed by msgId at index 0, unlike schedules, which use
                        // mId.
                        String key = cursor.getString(0);

                        ArrayList<MessageDetail.Position2> list = locations.get(key);
                        if (list == null) {
                            list = new ArrayList<MessageDetail.Position2>();
                            locations.put(key, list);
                        }

                        MessageDetail.Position2 position = new MessageDetail.Position2();
                        list.add(position);
                        position.setName(cursor.getString(1));
                        position.setLatitude(cursor.getString(2));
                        position.setLongitude(cursor.getString(3));
                        position.setTime(cursor.getString(4));
                        position.setRange(cursor.getString(5));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Targets without locations get null, but only when at least one location was found.
        if (locations != null && !locations.isEmpty()) {
            for (MessageDetail target : targets) {
                target.setPositions(locations.get(target.getMsgId()));
            }
            locations.clear();
        }
    }

    /**
     * Attaches time entries to each target in 960-id chunks. Unlike the other fill methods it
     * applies no status filter, so rows of any status are returned.
     */
    public static void fillTimestamps(Context context,
            Uri msgUri, String[] messageIds, String loginUserId, ArrayList<MessageDetail> targets) {
        ContentResolver resolver = context.getContentResolver();
        int rawCount = messageIds.length;
        int cycleCount = (int) Math.ceil(rawCount / 960f);
        String[] messageArgs = null;
        String selection;
        HashMap<String, ArrayList<ContentQueries.TimeEntry>> stamps = null;
        Cursor cursor = null;
        for (int i = 0; i < cycleCount; i++) {
            int count;
            if (i == cycleCount - 1) {
                count = rawCount - i * 960;
                messageArgs = new String[count + 1];
            } else if (messageArgs == null) {
                count = 960;
                messageArgs = new String[count + 1];
            }
            StringBuilder builder = new StringBuilder();
            builder.append("msgId");
            ContentQueries.appendInClause(messageArgs.length - 1, builder);
            builder.append(" AND userId=?");
            selection = builder.toString();
            System.arraycopy(messageIds, i * 960, messageArgs, 0, messageArgs.length - 1);
            messageArgs[messageArgs.length - 1] = loginUserId;

            try {
                cursor = resolver.query(msgUri, timeColumns, selection, messageArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (stamps == null) {
                        stamps = new HashMap<String, ArrayList<ContentQueries.TimeEntry>>();
                    }
                    while (cursor.moveToNext()) {
                        // The key comes from the msgId column at index 3 of timeColumns and is
                        // also stored on each entry.
                        String key = cursor.getString(3);

                        ArrayList<ContentQueries.TimeEntry> list = stamps.get(key);
                        if (list == null) {
                            list = new ArrayList<ContentQueries.TimeEntry>();
                            stamps.put(key, list);
                        }

                        ContentQueries.TimeEntry stamp = new ContentQueries.TimeEntry();
                        stamp.setType(cursor.getString(0));
                        stamp.setTime(cursor.getString(1));
                        stamp.setTimestamp(cursor.getLong(2));
                        stamp.setMsgId(cursor.getString(3));
                        stamp.setMsgId(key);

                        list.add(stamp);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Targets with no time entries are set to null only when some entry was found.
        if (stamps != null && !stamps.isEmpty()) {
            for (MessageDetail target : targets) {
                target.setTimes(stamps.get(target.getMsgId()));
            }
            stamps.clear();
        }
    }

    /**
     * Attaches interaction logs of the listed types to each parent message in a single query
     * without chunking. Rows are grouped by pMsgId, and only targets that have logs are changed.
     * fillVotes and fillNoticeComments write the same logs field, so whichever of the three runs
     * last decides the logs of a message that has entries in more than one.
     */
    public static void fillInteractions(Context context, Uri msgUri, String[] messageIds,
            String loginUserId, ArrayList<MessageDetail> targets) {
        StringBuilder builder = new StringBuilder();
        // The condition is on pMsgId, so rows are child messages that point at the given ids, not
        // the messages themselves.
        String[] args = ContentQueries
                .buildSelection(builder,
                        "pMsgId",
                        messageIds,
                        new String[] { "userId" },
                        new String[] { loginUserId });
        builder.append(" AND status='1'");
        // The type list includes "1041", the type that fillNoticeComments loads on its own, so
        // both methods can set those rows.
        builder.append(" AND type IN('1023','1024','1025','1026','1027','8000','1041','1028')");
        ContentResolver resolver = context.getContentResolver();
        HashMap<String, ArrayList<MessageLog>> logMap = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(msgUri, extraColumns, builder.toString(), args, "cId");
            if (cursor != null && cursor.getCount() > 0) {
                logMap = new HashMap<String, ArrayList<MessageLog>>();
                while (cursor.moveToNext()) {
                    // Logs are grouped under the parent id, and each row is appended in the order
                    // given by the cId sort.
                    final String parentId = cursor.getString(6);
                    if (!logMap.containsKey(parentId)) {
                        logMap.put(parentId, new ArrayList<MessageLog>());
                    }
                    ArrayList<MessageLog> list = logMap.get(parentId);
                    MessageLog messageLog = new MessageLog();
                    messageLog.setMsgId(cursor.getString(0));
                    messageLog.setType(cursor.getString(1));
                    messageLog.setTitle(cursor.getString(2));
                    messageLog.setContent(cursor.getString(3));
                    messageLog.setMTime(cursor.getString(4));
                    messageLog.setLocalStatus(cursor.getInt(5));
                    list.add(messageLog);
                    logMap.put(parentId, list);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Unlike the chunked fill methods, a target without logs is left unchanged rather than set
        // to null.
        if (logMap != null && !logMap.isEmpty()) {
            for (MessageDetail target : targets) {
                String msgId = target.getMsgId();
                if (logMap.containsKey(msgId)) {
                    target.setLogs(logMap.get(msgId));
                }
            }
            logMap.clear();
        }
    }

    /**
     * Attaches vote logs (type "1035") to their parent messages, sorted by parent and then by et.
     * It shares the row mapping and the logs field with fillInteractions.
     */
    public static void fillVotes(Context context, Uri msgUri, String[] messageIds,
            String loginUserId, ArrayList<MessageDetail> targets) {
        StringBuilder builder = new StringBuilder();
        String[] args = ContentQueries
                .buildSelection(builder,
                        "pMsgId",
                        messageIds,
                        new String[] { "userId" },
                        new String[] { loginUserId });
        builder.append(" AND status='1'");
        builder.append(" AND type='1035'");
        ContentResolver resolver = context.getContentResolver();
        HashMap<String, ArrayList<MessageLog>> logMap = null;
        Cursor cursor = null;
        try {
            // Sorting by pMsgId and then et keeps each parent's votes in et order within its list.
            cursor = resolver.query(msgUri, extraColumns, builder.toString(), args, "pMsgId,et ASC ");
            if (cursor != null && cursor.getCount() > 0) {
                logMap = new HashMap<String, ArrayList<MessageLog>>();
                while (cursor.moveToNext()) {
                    final String parentId = cursor.getString(6);
                    if (!logMap.containsKey(parentId)) {
                        logMap.put(parentId, new ArrayList<MessageLog>());
                    }
                    ArrayList<MessageLog> list = logMap.get(parentId);
                    MessageLog messageLog = new MessageLog();
                    messageLog.setMsgId(cursor.getString(0));
                    messageLog.setType(cursor.getString(1));
                    messageLog.setTitle(cursor.getString(2));
                    messageLog.setContent(cursor.getString(3));
                    messageLog.setMTime(cursor.getString(4));
                    messageLog.setLocalStatus(cursor.getInt(5));
                    list.add(messageLog);
                    logMap.put(parentId, list);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only targets with vote rows are changed, and their logs field is replaced.
        if (logMap != null && !logMap.isEmpty()) {
            for (MessageDetail target : targets) {
                String msgId = target.getMsgId();
                if (logMap.containsKey(msgId)) {
                    target.setLogs(logMap.get(msgId));
                }
            }
            logMap.clear();
        }
    }

    /**
     * Attaches approval participants to each target in 960-id chunks, oldest first. Only certain
     * participant types, or a missing type, and certain statuses are read, and ApprovalItem
     * objects come from the pool when one is given.
     */
    public static void fillApprovals(Context context, Uri msgUri, String[] messageIds,
            String loginUserId, ArrayList<MessageDetail> targets, StatusItemPool pool) {
        ContentResolver resolver = context.getContentResolver();
        int rawCount = messageIds.length;
        int cycleCount = (int) Math.ceil(rawCount / 960f);
        String[] messageArgs = null;
        String selection;
        HashMap<String, List<MessageDetail.ApprovalItem>> approvals = null;
        Cursor cursor = null;
        for (int i = 0; i < cycleCount; i++) {
            int count;
            if (i == cycleCount - 1) {
                count = rawCount - i * 960;
                messageArgs = new String[count + 1];
            } else if (messageArgs == null) {
                count = 960;
                messageArgs = new String[count + 1];
            }
            StringBuilder builder = new StringBuilder();
            builder.append("msgId");
            ContentQueries.appendInClause(messageArgs.length - 1, builder);
            builder.append(" AND userId=?");
            // The IS NULL term keeps rows with no type, which an equality test alone would never
            // match.
            builder.append(" AND (type='to' OR type='creator' OR type='redirect' OR type='from' OR type='enroll' OR type IS NULL OR type='executor')");
            // Only rows whose status is one of the five listed values are read; every other
            // status, deleted rows included, is left out.
            builder.append(" AND status IN ('1','4','3','9','8')");
            selection = builder.toString();
            System.arraycopy(messageIds, i * 960, messageArgs, 0, messageArgs.length - 1);
            messageArgs[messageArgs.length - 1] = loginUserId;

            try {
                cursor = resolver.query(msgUri, receiverInfoColumns, selection, messageArgs,
                        "cTime ASC");
                if (cursor != null && cursor.getCount() > 0) {
                    if (approvals == null) {
                        approvals = new HashMap<String, List<MessageDetail.ApprovalItem>>();
                    }
                    while (cursor.moveToNext()) {
                        // Approvals are keyed by msgId at index 0.
                        String key = cursor.getString(0);

                        List<MessageDetail.ApprovalItem> list = approvals.get(key);
                        if (list == null) {
                            list = new ArrayList<MessageDetail.ApprovalItem>();
                            approvals.put(key, list);
                        }
                        // A pooled item may be null or reused; every one of its nine fields is
                        // overwritten below.
                        MessageDetail.ApprovalItem target = null;
                        if (pool != null) {
                            target = pool.acquire();
                        }
                        if (target == null) {
                            target = new MessageDetail.ApprovalItem();
                        }
                        target.setPersonId(cursor.getString(1));
                        target.setPersonName(cursor.getString(2));
                        target.setType(cursor.getString(3));
                        target.setPersonAvatar(cursor.getString(4));
                        target.setValue(cursor.getString(5));
                        target.setStatus(cursor.getString(6));
                        target.setPersonType(cursor.getString(7));
                        target.setGroupNumber(cursor.getString(8));
                        target.setId(cursor.getString(9));
                        list.add(target);
                    }
                }
            } finally {
                ContentQueries.closeQuietly(cursor);
            }
        }
        // Targets without approvals get null only when at least one approval was found.
        if (approvals != null && !approvals.isEmpty()) {
            for (MessageDetail target : targets) {
                target.setApproval(approvals.get(target.getMsgId()));
            }
            approvals.clear();
        }
    }

    /**
     * Attaches praise lists to each target after loading them in 960-id chunks through
     * buildReceiverIndex. Where the login user has a self entry for a message, that entry is moved
     * to the end of the list.
     */
    public static void fillPraises(Context context, Uri msgUri, String[] messageIds,
            String loginUserId, boolean loadPublisher, ArrayList<MessageDetail> targets, ReceiverPool pool) {
        int rawCount = messageIds.length;
        int cycleCount = (int) Math.ceil(rawCount / 960f);
        ReceiverIndex index = null;
        String[] args = null;
        for (int i = 0; i < cycleCount; i++) {
            int count;
            if (i == cycleCount - 1) {
                count = rawCount - i * 960;
                // No extra slot is reserved because buildReceiverIndex appends the user-id
                // arguments itself.
                args = new String[count];
            } else if (args == null) {
                count = 960;
                args = new String[count];
            }
            System.arraycopy(messageIds, i * 960, args, 0, args.length);
            // Passing the previous index back merges every chunk into one set of maps.
            index = buildReceiverIndex(context, msgUri, args, loginUserId, loadPublisher, pool, index);
        }

        HashMap<String, ArrayList<MessageDetail.Praise>> praises = null;
        HashMap<String, MessageDetail.Praise> authorPraises = null;
        if (index != null) {
            praises = index.getReceiversByMessage();
            authorPraises = index.getSelfReceivers();
        }
        index = null;
        // When no praise was found, the targets are left unchanged.
        if (praises != null && !praises.isEmpty()) {
            for (MessageDetail target : targets) {
                String msgId = target.getMsgId();
                ArrayList<MessageDetail.Praise> list = praises.get(msgId);
                MessageDetail.Praise authorPraise = null;
                // The self entry is removed and re-added at the tail: [A, self, B] becomes [A, B,
                // self]. It is found in the list because buildReceiverIndex put that same object
                // there.
                if (list != null && !list.isEmpty()) {
                    if (authorPraises != null && authorPraises.containsKey(msgId)) {
                        authorPraise = authorPraises.get(msgId);
                        list.remove(authorPraise);
                        list.add(authorPraise);
                    }
                }
                // Targets without praises get null because the list lookup returns null.
                target.setPraises(list);
            }
            if (authorPraises != null) {
                authorPraises.clear();
            }
            praises.clear();
        }
    }

    /**
     * Marks the read state of type "1040" messages from the login user's own receiver rows (status
     * '1'), queried in 960-id chunks. A message with such a row gets the DISABLED value and one
     * without gets ENABLED.
     */
    public static void fillReadStatus(Context context, Uri messageUri,
            String[] messageIds, String loginUserId, ArrayList<MessageDetail> targets) {
        HashMap<String, Boolean> readStatusMap = new HashMap<String, Boolean>();
        ContentResolver resolver = context.getContentResolver();
        int rawCount = messageIds.length;
        int cycleCount = (int) Math.ceil(rawCount / 960f);
        String[] messageArgs = null;
        String selection;
        Cursor cursor = null;
        for (int i = 0; i < cycleCount; i++) {
            int count;
            if (i == cycleCount - 1) {
                count = rawCount - i * 960;
                // Two extra slots hold the login user id, once for userId and once for muId. For
                // example, 961 ids give two chunks with 962 and 3 arguments.
                messageArgs = new String[count + 2];
            } else if (messageArgs == null) {
                count = 960;
                messageArgs = new String[count + 2];
            }
            StringBuilder builder = new StringBuilder();
            builder.append("msgId");
            ContentQueries.appendInClause(messageArgs.length - 2, builder);
            builder.append(" AND userId=?");
            builder.append(" AND status='1'");
            builder.append(" AND muId=?");
            selection = builder.toString();
            System.arraycopy(messageIds, i * 960, messageArgs, 0, messageArgs.length - 2);
            // Both trailing placeholders take the same login user id, so only the user's own
            // membership row can match.
            messageArgs[messageArgs.length - 2] = loginUserId;
            messageArgs[messageArgs.length - 1] = loginUserId;

            try {
                cursor = resolver.query(messageUri, statusColumns, selection, messageArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // The member id is checked again in code, and rows with an empty message
                        // id are skipped, so only real matches enter the map.
                        if (!StringUtils.isEqual(cursor.getString(1), loginUserId)) {
                            continue;
                        }
                        String key = cursor.getString(0);
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }
                        readStatusMap.put(key, Boolean.TRUE);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // When no row matched in any chunk, the method returns before the loop, so no target's
        // read state changes, not even for "1040" messages.
        if (readStatusMap.isEmpty()) {
            return;
        }

        for (MessageDetail target : targets) {
            String msgId = target.getMsgId();

            // Only messages of type "1040" are updated; every other target keeps its existing read
            // value.
            if (!"1040".equals(target.getType())) {
                continue;
            }

            // Presence in the map selects Constants.ToggleFlag.DISABLED and absence selects
            // ENABLED, and the flag's int value is stored.
            target.setReaded((readStatusMap.containsKey(msgId) ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED).intValue());
        }
        readStatusMap.clear();
    }

    /**
     * Attaches notice comment logs (type "1041") to their parent messages, sorted by parent and
     * then et. It uses the same mapping as fillVotes and writes the same logs field as
     * fillInteractions and fillVotes.
     */
    public static void fillNoticeComments(Context context, Uri msgUri,
            String[] messageIds, String loginUserId, ArrayList<MessageDetail> targets) {
        StringBuilder builder = new StringBuilder();
        String[] args = ContentQueries
                .buildSelection(builder,
                        "pMsgId",
                        messageIds,
                        new String[] { "userId" },
                        new String[] { loginUserId });
        builder.append(" AND status='1'");
        // Only type "1041" rows are read; fillInteractions also reads this type together with
        // others.
        builder.append(" AND type='1041'");
        ContentResolver resolver = context.getContentResolver();
        HashMap<String, ArrayList<MessageLog>> logMap = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(msgUri, extraColumns, builder.toString(), args, "pMsgId,et ASC ");
            if (cursor != null && cursor.getCount() > 0) {
                logMap = new HashMap<String, ArrayList<MessageLog>>();
                while (cursor.moveToNext()) {
                    final String parentId = cursor.getString(6);
                    if (!logMap.containsKey(parentId)) {
                        logMap.put(parentId, new ArrayList<MessageLog>());
                    }
                    ArrayList<MessageLog> list = logMap.get(parentId);
                    MessageLog messageLog = new MessageLog();
                    messageLog.setMsgId(cursor.getString(0));
                    messageLog.setType(cursor.getString(1));
                    messageLog.setTitle(cursor.getString(2));
                    messageLog.setContent(cursor.getString(3));
                    messageLog.setMTime(cursor.getString(4));
                    messageLog.setLocalStatus(cursor.getInt(5));
                    list.add(messageLog);
                    logMap.put(parentId, list);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only targets that have comment rows get their logs replaced.
        if (logMap != null && !logMap.isEmpty()) {
            for (MessageDetail target : targets) {
                String msgId = target.getMsgId();
                if (logMap.containsKey(msgId)) {
                    target.setLogs(logMap.get(msgId));
                }
            }
            logMap.clear();
        }
    }

    /**
     * Supplies reused Praise objects to buildReceiverIndex; a null return makes the caller create
     * a new one.
     */
    public interface ReceiverPool {

        MessageDetail.Praise acquire();

    }

    /**
     * Supplies reused Reply2 objects to fillSysReplies and fillRecentReplies; on null the caller
     * creates one.
     */
    public interface ReplyPool {

        Reply2 acquire();

    }

    /**
     * Supplies reused Attachment objects to queryAttachmentIndex, which clears each one's payload
     * before filling it; on null a new one is made.
     */
    public interface AttachmentPool {

        Attachment acquire();

    }

    /**
     * Supplies reused ApprovalItem objects to fillApprovals; on null a new one is made.
     */
    public interface StatusItemPool {

        ApprovalItem acquire();

    }

    /**
     * Accumulates praise rows across chunks between buildReceiverIndex and fillPraises; its maps
     * are null until the first row of that kind appears.
     */
    private static class ReceiverIndex {
        /**
         * Message id to all praise entries for that message, kept in the numeric mId order of the
         * query.
         */
        private HashMap<String, ArrayList<MessageDetail.Praise>> receiversByMessage;
        /**
         * Message id to the login user's own entry; each value is also an element of the matching
         * list above.
         */
        private HashMap<String, MessageDetail.Praise> selfReceivers;

        public HashMap<String, ArrayList<MessageDetail.Praise>> getReceiversByMessage() {
            return receiversByMessage;
        }

        public void setReceiversByMessage(HashMap<String, ArrayList<MessageDetail.Praise>> receiversByMessage) {
            this.receiversByMessage = receiversByMessage;
        }

        public HashMap<String, MessageDetail.Praise> getSelfReceivers() {
            return selfReceivers;
        }

        public void setSelfReceivers(HashMap<String, MessageDetail.Praise> selfReceivers) {
            this.selfReceivers = selfReceivers;
        }
    }

    /**
     * Holds attachments grouped by kind and keyed by message or reply id; queryAttachmentIndex
     * fills it across chunks and fillAttachments reads and then clears it. Each map stays null
     * until a row of that kind appears, except the map for other files, which exists once any row
     * exists.
     */
    public static class AttachmentIndex {

        /**
         * Attachments that are neither "photo" nor "audio".
         */
        private HashMap<String, ArrayList<Attachment>> otherItems;
        /**
         * All "photo" attachments, hidden ones included.
         */
        private HashMap<String, ArrayList<Attachment>> photoItems;
        /**
         * Only photos whose status is not "h"; its elements are the same objects as in photoItems.
         */
        private HashMap<String, ArrayList<Attachment>> filteredPhotoItems;
        /**
         * Attachments of type "audio".
         */
        private HashMap<String, ArrayList<Attachment>> audioItems;

        public HashMap<String, ArrayList<Attachment>> getAudioItems() {
            return audioItems;
        }

        public void setAudioItems(HashMap<String, ArrayList<Attachment>> audioItems) {
            this.audioItems = audioItems;
        }

        public HashMap<String, ArrayList<Attachment>> getPhotoItems() {
            return photoItems;
        }

        public void setPhotoItems(HashMap<String, ArrayList<Attachment>> photoItems) {
            this.photoItems = photoItems;
        }

        public HashMap<String, ArrayList<Attachment>> getOtherItems() {
            return otherItems;
        }

        public void setOtherItems(HashMap<String, ArrayList<Attachment>> otherItems) {
            this.otherItems = otherItems;
        }

        public HashMap<String, ArrayList<Attachment>> getFilteredPhotoItems() {
            return filteredPhotoItems;
        }

        public void setFilteredPhotoItems(HashMap<String, ArrayList<Attachment>> showingImages) {
            this.filteredPhotoItems = showingImages;
        }
    }
}
