/*
 * Deletes locally stored data linked to a batch of notification messages for one user.
 * saveNotifyMessages turns each usable message into ContentProvider delete operations, choosing
 * tables and columns by whether the message is its own parent, then applies the whole list in one
 * applyBatch call. getInstance hands out one lazily created shared object, and the save method is
 * synchronized on the instance, so concurrent saves through that object run one after another.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.content.MainDatabaseHelper;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.DBUtil;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SysMessageManager2 extends BaseLogic {

    /**
     * volatile so a thread that sees a non-null value in the unlocked first check also sees a
     * fully constructed object.
     */
    private static volatile SysMessageManager2 instance;

    public SysMessageManager2(Context context) {
        super(context);
    }

    /**
     * Double-checked lazy creation: the second null check inside the lock stops two racing threads
     * from both constructing. The context from the first call is the one kept; contexts passed
     * later are ignored.
     */
    public static SysMessageManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (SysMessageManager.class) {
                if (instance == null) {
                    instance = new SysMessageManager2(context);
                }
            }
        }

        return instance;
    }

    /**
     * Returns true for null or empty input, when nothing was queued, and when the batch ran even
     * if its result check failed; it returns false only when applyBatch throws. The lock is this
     * instance, so objects made with the public constructor do not share it.
     */
    public synchronized boolean saveNotifyMessages(final List<Message> list, String userId) {
        if (list == null || list.isEmpty()) {
            return true;
        }
        SystemClock.uptimeMillis();

        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        ArrayList<String> pMsgIds = new ArrayList<String>();
        ArrayList<String> sMsgIds = new ArrayList<String>();
        String gno;
        String type;
        Long msgId;
        Long pMsgId;
        for (Message m : list) {
            msgId = m.getId();
            pMsgId = m.getParentMsgId();
            gno = m.getGroupNumber();
            type = m.getType();

            // Every delete below is keyed on the group number and the ids, so a message missing
            // any of them is skipped.
            if (StringUtils.isBlank(gno) || msgId == null || pMsgId == null) {
                continue;
            }
            // Example: a message with id 10 and parent 10 takes this branch and deletes by pMsgId
            // 10; one with id 11 and parent 10 takes the else branch and deletes by smId and rId
            // 10.
            if (msgId.equals(pMsgId)) {
                SQLiteDatabase db = MainDatabaseHelper.getInstance(getContext()).getWritableDatabase();
                if (db != null) {
                    // The selection's subquery reads the per-group table named by
                    // buildNotifyTag(gno), so the delete is queued only when that table exists;
                    // SQLite rejects a statement naming a missing table, which would make the
                    // whole batch throw.
                    if (DBUtil.tableExists(db, MessageManager.buildNotifyTag(gno))) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("userId=? AND gno=? AND msgId IN ")
                                .append("(SELECT msgId FROM ").append(MessageManager.buildNotifyTag(gno))
                                .append(" WHERE userId=? AND pMsgId=?)");
                        opList.add(ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri).withSelection(sb.toString(),
                                        new String[]{userId, gno, userId, String.valueOf(pMsgId)}).
                                        build());
                    }
                }
                opList.add(ContentProviderOperation.newDelete(MessageManager.getGroupUri(gno)).withSelection("userId=? AND pMsgId=?",
                        new String[]{userId, String.valueOf(pMsgId)}).build());
                // Messages of type "3" also clear rows in eight more places keyed on the message;
                // here msgId and pMsgId are equal, so either value selects the same rows.
                if ("3".equals(type)) {
                    opList.add(ContentProviderOperation.newDelete(MessageManager.getContactUri(gno)).withSelection("userId=? AND mId=?",
                            new String[]{userId, String.valueOf(msgId)}).build());
                    opList.add(ContentProviderOperation.newDelete(ClassTreeContract.AttaUris.attaUri).withSelection("userId=? AND msgId=?",
                            new String[]{userId, String.valueOf(pMsgId)}).build());
                    opList.add(ContentProviderOperation.newDelete(MessageManager.getMessageUri(gno)).withSelection("userId=? AND msgId=?",
                            new String[]{userId, String.valueOf(pMsgId)}).build());
                    opList.add(ContentProviderOperation.newDelete(MessageManager.getMessageListUri(gno)).withSelection("userId=? AND msgId=?",
                            new String[]{userId, String.valueOf(pMsgId)}).build());
                    opList.add(ContentProviderOperation.newDelete(ClassTreeContract.MpUris.contentUri).withSelection("userId=? AND msgId=?",
                            new String[]{userId, String.valueOf(pMsgId)}).build());
                    opList.add(ContentProviderOperation.newDelete(ClassTreeContract.MtiUris.contentUri).withSelection("userId=? AND msgId=?",
                            new String[]{userId, String.valueOf(pMsgId)}).build());
                    // Two deletes on the same URI: the first removes rows whose pMsgId is this
                    // message, the second the row whose own msgId is it.
                    opList.add(ContentProviderOperation.newDelete(MessageManager.buildMessageUri(gno)).withSelection("userId =? AND gNo=? AND pMsgId=?",
                            new String[]{userId, gno, String.valueOf(msgId)}).build());
                    opList.add(ContentProviderOperation.newDelete(MessageManager.buildMessageUri(gno)).withSelection("userId =? AND gNo=? AND msgId=?",
                            new String[]{userId, gno, String.valueOf(msgId)}).build());
                }
                pMsgIds.add(String.valueOf(msgId));
            } else {
                SQLiteDatabase db = MainDatabaseHelper.getInstance(getContext()).getWritableDatabase();
                // Same existence check as the parent branch, but the subquery matches notify rows
                // by smId instead of pMsgId.
                if (db != null && DBUtil.tableExists(db, MessageManager.buildNotifyTag(gno))) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("userId=? AND gno=? AND msgId IN ")
                            .append("(SELECT msgId FROM ").append(MessageManager.buildNotifyTag(gno))
                            .append(" WHERE userId=? AND smId=?)");
                    opList.add(ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri).withSelection(sb.toString(),
                            new String[]{userId, gno, userId, String.valueOf(pMsgId)}).build());
                }
                opList.add(ContentProviderOperation.newDelete(MessageManager.getGroupUri(gno)).withSelection("userId=? AND smId=?",
                        new String[]{userId, String.valueOf(pMsgId)}).build());
                opList.add(ContentProviderOperation.newDelete(MessageManager.getContactUri(gno)).withSelection("userId=? AND rId=?",
                        new String[]{userId, String.valueOf(pMsgId)}).build());
                sMsgIds.add(String.valueOf(pMsgId));
            }
        }

        if (!opList.isEmpty()) {
            pMsgIds.clear();
            sMsgIds.clear();

            try {
                SystemClock.uptimeMillis();
                // applyBatch sends every queued operation, in list order, to the provider for
                // authority "cn.soldalix.classtree", so every URI queued above must belong to it.
                ContentProviderResult[] result = getContext().getContentResolver().applyBatch(
                        "cn.soldalix.classtree", opList);
                // A missing result, a count differing from the queued operations, or a failure
                // reported by MGProvider.isBatchSuccessful is only logged; the method still
                // returns true.
                if (result == null || result.length != opList.size() || !MGProvider.isBatchSuccessful(result)) {
                    FileLogger.warn("SysMessageManager", "saveNotifyMessage failed.");
                }
            } catch (Exception e) {
                FileLogger.errorWithThrowable("SysMessageManager", "saveNotifyMessage error", e);
                return false;
            } finally {
                // Runs on success and on exception alike, emptying the operation list before the
                // method returns.
                opList.clear();
            }
        }
        return true;
    }
}
