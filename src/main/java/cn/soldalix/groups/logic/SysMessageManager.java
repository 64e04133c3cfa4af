/*
 * Stores server notices for one user in the content provider and can delete single entries.
 * saveSysMessages makes two passes over the notices. The first collects ids and group numbers of
 * live notices, which are then looked up to learn which rows already exist in the system-message
 * table and in each group or notification table. The second pass builds inserts, updates and
 * deletes, filling rows through fillMessageRecord and fillMessageValues, and everything is applied
 * in one applyBatch whose outcome is the boolean result.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.transport.data.NoticeInfo;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SysMessageManager extends BaseLogic {

    private static SysMessageManager sInstance;

    public SysMessageManager(Context context) {
        super(context);
    }

    /**
     * Fills a group-table row from a notice: msgId and refId are both the notice id, msgType is
     * fixed at "9000" (the same type used for unread-count deletes in saveSysMessages), status is
     * "1" and priority is -10.
     */
    private void fillMessageValues(Context context, NoticeInfo info, ContentQueries.WaitMessageStatusUpdater update, String userId, boolean isSecretary) {
        update.setMsgId(String.valueOf(info.getId()));
        update.setRefId(String.valueOf(info.getId()));
        update.setGno(info.getGroupId());
        update.setType(info.msgType);
        update.setMsgType("9000");
        update.setStatus("1");

        String title = context.getResources().getString(R.string.sys_message_title);

        // The avatar comes from the member record found for userId with "0"; with no record or a
        // blank avatar, no avatar is set.
        ContentQueries.MemberRecord group = ContentQueries.MemberRecord.findMember(context, userId, "0");
        if (group != null && !StringUtils.isBlank(group.getAvatar())) {
            update.setAvatar(group.getAvatar());
        }
        update.setTitle(title);
        update.setContent(info.getContent());
        // A blank notice title falls back to the resource title as the name.
        if (!StringUtils.isBlank(info.getTitle())) {
            update.setName(info.getTitle());
        } else {
            update.setName(title);
        }

        Date date;
        String time = info.getCreateTime();
        // A null create time, or one TimeFormatUtil cannot parse, leaves -888L as the creation
        // time; here only null counts as missing, while fillMessageRecord also treats blank
        // strings that way.
        if (time != null) {
            date = TimeFormatUtil.parseGmtTime(context, time);
            if (date != null) {
                update.setCTime(date.getTime());
            } else {
                update.setCTime(-888L);
            }
        } else {
            update.setCTime(-888L);
        }
        update.setExtra(info.toJson());
        update.setPriority(-10);
    }

    /**
     * Copies a notice into the MessageEntry the caller reuses across notices; every field set here
     * is overwritten on each call, so nothing carries over from the previous notice, but the user
     * id is left for the caller to set.
     */
    private void fillMessageRecord(Context context, NoticeInfo info, ContentQueries.MessageEntry entry) {

        Date date;
        String time;

        entry.setMsgId(String.valueOf(info.getId()));
        entry.setContent(info.getContent());
        entry.setTitle(info.getTitle());
        entry.setEx(info.getExtension());
        entry.setGNO(info.getGroupId());
        entry.setIAction(info.getInternalAction());
        entry.setStatus(info.getStatus());
        entry.mt = info.msgType;
        entry.type = info.type;
        entry.fu = info.fromUserId;

        // All four timestamps follow one rule: a blank or unparseable GMT string becomes -888L,
        // otherwise the parsed epoch milliseconds.
        time = info.getStartTime();
        if (!StringUtils.isBlank(time)) {
            date = TimeFormatUtil.parseGmtTime(context, time);
            if (date != null) {
                entry.setSTime(date.getTime());
            } else {
                entry.setSTime(-888L);
            }
        } else {
            entry.setSTime(-888L);
        }

        time = info.getExpireTime();
        if (!StringUtils.isBlank(time)) {
            date = TimeFormatUtil.parseGmtTime(context, time);
            if (date != null) {
                entry.setETime(date.getTime());
            } else {
                entry.setETime(-888L);
            }
        } else {
            entry.setETime(-888L);
        }

        time = info.getCreateTime();
        if (!StringUtils.isBlank(time)) {
            date = TimeFormatUtil.parseGmtTime(context, time);
            if (date != null) {
                entry.setCTime(date.getTime());
            } else {
                entry.setCTime(-888L);
            }
        } else {
            entry.setCTime(-888L);
        }

        time = info.getModifyTime();
        if (!StringUtils.isBlank(time)) {
            date = TimeFormatUtil.parseGmtTime(context, time);
            if (date != null) {
                entry.setModifyTime(date.getTime());
            } else {
                entry.setModifyTime(-888L);
            }
        } else {
            entry.setModifyTime(-888L);
        }
    }

    /**
     * Deletes the system-message row matching msgId, userId and gNO. It returns false only when
     * applyBatch throws; when the results are missing or not all successful, a warning is logged
     * and true is still returned.
     */
    public static boolean deleteSysMessageByMsgId(Context context, String msgId, String gNo, String userId) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.SmsgUris.contentUri).withSelection("msgId =? AND userId=? AND gNO=?", new String[]{msgId, userId, gNo}).build());
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("SysMessageManager", "deleteSysMessageByMsgId failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("SysMessageManager", "deleteSysMessageByMsgId error", e);
            return false;
        } finally {
            operations.clear();
        }
        return true;
    }

    /**
     * Double-checked lazy creation; the instance keeps the context from the first call, and
     * contexts passed later are ignored.
     */
    public static SysMessageManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SysMessageManager.class) {
                if (sInstance == null) {
                    sInstance = new SysMessageManager(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Synchronized so calls on the shared instance run one at a time, keeping each set of
     * existence lookups together with the batch built from them. A null or empty list returns true
     * without touching the provider.
     */
    public synchronized boolean saveSysMessages(ArrayList<NoticeInfo> infoList, String userId) {
        if (infoList == null || infoList.isEmpty()) {
            return true;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        SystemClock.uptimeMillis();

        Context context = getContext();
        ArrayList<String> msgList = new ArrayList<String>();
        HashMap<String, ArrayList<String>> gNoMsgList = null;
        HashMap<String, Uri> gNoUriList = null;
        String gNo;
        String msgId;

        // First pass: null notices, ids that are null or below 1, and status "d" are skipped;
        // deletions are handled only in the second pass.
        for (NoticeInfo info : infoList) {
            if (info == null) {
                continue;
            }

            Long id = info.getId();

            if (id == null || id < 1) {
                continue;
            }

            gNo = info.getGroupId();
            // A null group number becomes "" so it can serve as a map key; a blank key later
            // selects the notification table instead of a group table.
            if (gNo == null) {
                gNo = "";
            }

            if ("d".equals(info.getStatus())) {
                continue;
            }

            msgId = String.valueOf(id);

            // msgList holds each id once, while the per-group lists below receive every
            // occurrence.
            if (!msgList.contains(msgId)) {
                msgList.add(msgId);
            }

            if (gNoUriList == null) {
                gNoUriList = new HashMap<String, Uri>();
            }

            if (!gNoUriList.containsKey(gNo)) {
                gNoUriList.put(gNo, MessageManager.getGroupUri(gNo));
            }

            if (gNoMsgList == null) {
                gNoMsgList = new HashMap<String, ArrayList<String>>();
            }
            if (!gNoMsgList.containsKey(gNo)) {
                gNoMsgList.put(gNo, new ArrayList<String>());
            }

            ArrayList<String> gList = gNoMsgList.get(gNo);
            gList.add(msgId);
        }

        ArrayList<String> msgIds = null;
        if (!msgList.isEmpty()) {
            // msgIds becomes the ids that already have a system-message row for this user; it
            // stays null when no live notice was collected.
            msgIds = ContentQueries.MessageEntry.queryMsgIds(context,
                    msgList.toArray(new String[msgList.size()]), userId);
            msgList.clear();
        }

        ArrayList<String> ids = null;
        if (gNoMsgList != null && !gNoMsgList.isEmpty()) {
            for (Map.Entry<String, ArrayList<String>> item : gNoMsgList.entrySet()) {
                gNo = item.getKey();
                ArrayList<String> list = item.getValue();

                // Blank group numbers are checked against the notification table and others
                // against their own group table; ids gathers every id found in any of them.
                Uri uri = StringUtils.isBlank(gNo) ? ClassTreeContract.NtfUris.ntfUri : gNoUriList.get(gNo);

                ArrayList<String> groupIds = ContentQueries.ContentRecord.queryIds(context, uri, list.toArray(new String[list.size()]), userId);
                if (groupIds != null && !groupIds.isEmpty()) {
                    if (ids == null) {
                        ids = new ArrayList<String>();
                    }
                    ids.addAll(groupIds);
                    groupIds.clear();
                }

                list.clear();
            }
            gNoMsgList.clear();
        }

        ContentQueries.MessageEntry recordUpdate = new ContentQueries.MessageEntry();
        ContentValues values = null;

        // Set once, because fillMessageRecord never changes the user id.
        recordUpdate.setUserId(userId);

        for (NoticeInfo info : infoList) {

            if (info == null) {
                continue;
            }

            Long id = info.getId();

            if (id == null || id < 1) {
                continue;
            }

            gNo = info.getGroupId();
            msgId = String.valueOf(id);
            // 删除通知
            if ("d".equals(info.getStatus())) {
                // Status "d" deletes the user's system-message row for that id in any group. It
                // also deletes the group row when the id is in ids and the notice has a group, and
                // it adds the id's unread-count entries through UnreadCountManager.
                operations.add(ContentProviderOperation.newDelete(ClassTreeContract.SmsgUris.contentUri)
                        .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());

                // 删除消息
                if (msgIds != null) {
                    msgIds.remove(msgId);
                }

                if (ids != null && ids.contains(msgId) && !StringUtils.isBlank(gNo)) {
                    operations.add(ContentProviderOperation.newDelete(MessageManager.getGroupUri(gNo))
                            .withSelection("userId=? AND msgId=? AND gNo=?",
                                    new String[]{userId, msgId, gNo}).build());
                }
                UnreadCountManager.addDeleteByMsgId(getContext(), "9000", msgId, operations, userId);

                if (ids != null) {
                    ids.remove(msgId);
                }
                continue;
            }

            // found picks update or insert. If the list holds the same new id twice, the first
            // copy inserts and adds the id to msgIds, so the second copy becomes an update rather
            // than a second insert.
            boolean found = msgIds != null && msgIds.contains(msgId);
            fillMessageRecord(context, info, recordUpdate);

            if (values == null) {
                values = new ContentValues();
            } else {
                // Cleared before each reuse so columns from the previous notice do not leak into
                // this row.
                values.clear();
            }

            if (found) {
                recordUpdate.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.SmsgUris.contentUri).withValues(values)
                        .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
            } else {
                // A new row whose notice has no status is stored with status "1".
                if (info.getStatus() == null) {
                    recordUpdate.setStatus("1");
                }
                recordUpdate.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(ClassTreeContract.SmsgUris.contentUri).withValues(values).build());

                if (msgIds == null) {
                    msgIds = new ArrayList<String>();
                }
                msgIds.add(msgId);
            }

            // 写通知/消息表
            boolean found1 = ids != null && ids.contains(msgId);
            ContentQueries.WaitMessageStatusUpdater status = new ContentQueries.WaitMessageStatusUpdater();

            // found1 means the id already has a row in its group or notification table. Existing
            // rows are updated only when the notice has a group number. New ones are inserted into
            // the group table with unread-count operations from UnreadCountManager, again only for
            // a non-blank group number.
            if (found1) {
                if (!StringUtils.isBlank(gNo)) {
                    fillMessageValues(getContext(), info, status, userId, true);

                    if (values == null) {
                        values = new ContentValues();
                    } else {
                        values.clear();
                    }
                    status.fillValues(values);
                    operations.add(ContentProviderOperation.newUpdate(MessageManager.getGroupUri(gNo)).withValues(values).
                            withSelection("userId=? AND msgId=? AND gNo=?",
                                    new String[]{userId, msgId, gNo}).build());
                }
            } else {
                fillMessageValues(getContext(), info, status, userId, true);

                if (!StringUtils.isBlank(gNo)) {
                    fillMessageValues(getContext(), info, status, userId, true);

                    // The user id is set only on inserts; updates select the row by user id
                    // instead.
                    status.setUserId(userId);
                    if (values == null) {
                        values = new ContentValues();
                    } else {
                        values.clear();
                    }
                    status.fillValues(values);
                    operations.add(ContentProviderOperation.newInsert(MessageManager.getGroupUri(gNo)).withValues(values).build());

                    ContentQueries.MessageRecordUpdate update = new ContentQueries.MessageRecordUpdate();

                    UnreadCountManager.fillMessageValues(getContext(), info, update, operations, userId, values);
                }
            }

            // 移除
            if (ids != null) {
                ids.remove(msgId);
            }
        }

        if (msgIds != null) {
            msgIds.clear();
        }
        if (ids != null) {
            ids.clear();
        }

        try {
            SystemClock.uptimeMillis();

            // A result count that differs from the number of operations counts as failure, as does
            // any unsuccessful result according to MGProvider.isBatchSuccessful.
            ContentProviderResult[] results = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);

            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                FileLogger.warn("SysMessageManager", "saveSysMessage failed.");
                return false;
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("SysMessageManager", "saveSysMessage error.", e);
            return false;
        } finally {
            operations.clear();
        }

        return true;
    }

}
