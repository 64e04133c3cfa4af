/*
 * Removes, for one user, group messages and attachment files older than a cutoff, and measures how
 * much space that would free. clearCache and getCacheSizeText walk the same path. They list the
 * user's groups and skip any group whose short message table is missing or that holds 20 or fewer
 * messages. From the rest they collect message ids created up to the end of the day 30 days ago,
 * then either delete those rows and files or sum the file sizes. Both then handle old attachments
 * from a second attachment URI. ClearThread and SizeThread run these off the calling thread and
 * report to a ClearListener.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.content.MainDatabaseHelper;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 清理过期的消息及其附件缓存。
 */
public class ClearManager extends BaseLogic {

    /**
     * Reads the group number column in queryUserGroups.
     */
    private static String[] NUMBER_PROJECTION = new String[]{"number"};

    public ClearManager(Context context) {
        super(context);
    }

    /**
     * 获取群消息缓存
     *
     * @param context  上下文对象
     * @param userId   用户编号
     * @param msgIds   消息编号
     * @return 缓存的大小（单位：字节）
     */
    private long getCacheSize(Context context, String userId, String[] msgIds) {
        ArrayList<String> remoteUris = new ArrayList<String>();
        ArrayList<String> localUris = new ArrayList<String>();

        collectFilePaths(context, msgIds, userId, localUris, remoteUris);
        long size = 0;

        if (!localUris.isEmpty()) {
            File file;
            for (String path : localUris) {
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                file = new File(path);
                if (file.exists()) {
                    size += file.length();
                }
            }
        }

        if (!remoteUris.isEmpty()) {
            com.nostra13.universalimageloader.cache.disc.DiskCache config = ImageLoaderUtils.getImageLoader().getDiskCache();
            File file;
            for (String path : remoteUris) {
                // A remote path maps to two cached images, thumbnail and full size, and each is
                // counted on its own.
                file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(ApiUrls.getThumbUrl(path), config);
                if (file != null && file.exists()) {
                    size += file.length();
                }
                file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(ApiUrls.getFullUrl(path), config);
                if (file != null && file.exists()) {
                    size += file.length();
                }
            }
        }

        return size;
    }

    /**
     * 查询消息
     *
     * @param context  上下文对象
     * @param uri      消息对应的URI
     * @param groupId  群编号
     * @param userId   用户编号
     * @param time     只查询创建时间不晚于该时间的消息
     */
    private ArrayList<String> queryMsgIds(Context context, Uri uri, String groupId, String userId, long time) {
        ArrayList<String> msgIds = null;
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            cursor = contentResolver.query(uri, new String[]{ "msgId" }, "gNo=? AND userId=? AND cTime<=?", new String[]{ groupId, userId, String.valueOf(time) }, null);
            if (cursor != null && cursor.getCount() > 0) {
                msgIds = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    msgIds.add(cursor.getString(0));
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return msgIds;
    }

    /**
     * Queries iattaUri, not attaUri, for the user's attachments with cTime strictly before the
     * cutoff in any group. It removes their cached images and local files; the attachment rows
     * themselves are left in place.
     */
    private void deleteExpiredData(Context context, String userId, long time) {
        SystemClock.uptimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        ArrayList<String> remoteUris = new ArrayList<String>();
        ArrayList<String> localUris = new ArrayList<String>();
        try {
            cursor = contentResolver.query(ClassTreeContract.AttaUris.iattaUri,
                    new String[]{ "lUri", "rUri" },
                    "userId=? AND cTime<?", new String[]{ userId, String.valueOf(time) }, null);

            String lUri;
            String rUri;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    lUri = cursor.getString(0);
                    rUri = cursor.getString(1);
                    if (!StringUtils.isEmpty(lUri)) {
                        localUris.add(lUri);
                    }
                    if (!StringUtils.isEmpty(rUri)) {
                        remoteUris.add(rUri);
                    }
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }

        com.nostra13.universalimageloader.cache.disc.DiskCache config = ImageLoaderUtils.getImageLoader().getDiskCache();
        if (!remoteUris.isEmpty()) {
            for (String path : remoteUris) {
                com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(ApiUrls.getThumbUrl(path), config);
                com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(ApiUrls.getFullUrl(path), config);
            }
        }

        if (!localUris.isEmpty()) {
            File file;
            for (String path : localUris) {
                file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除消息及其附件。
     */
    private void deleteMessages(Context context, ArrayList<String> msgIds, String groupId, String userId) {
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }
        SystemClock.uptimeMillis();
        final String[] array = msgIds.toArray(new String[msgIds.size()]);

        final ArrayList<String> localUris = new ArrayList<String>();
        final ArrayList<String> remoteUris = new ArrayList<String>();

        collectFilePaths(context, array, userId, localUris, remoteUris);

        boolean operateResult = false;
        ArrayList<ContentProviderOperation> op = new ArrayList<ContentProviderOperation>();
        // Adds ten delete operations per message, across the message, group, contact, ur,
        // attachment, message list, mp and mti URIs, plus the smsg URI. Three messages give 30
        // operations.
        for (String msgId : array) {
            op.add(ContentProviderOperation.newDelete(MessageManager.buildMessageUri(groupId))
                    .withSelection("gNo=? AND userId=? AND msgId=?", new String[]{groupId, userId, msgId}).build());
            op.add(ContentProviderOperation.newDelete(MessageManager.getGroupUri(groupId))
                    .withSelection("msgId=? AND userId=? AND gNo=?", new String[]{msgId, userId, groupId}).build());
            op.add(ContentProviderOperation.newDelete(MessageManager.getContactUri(groupId))
                    .withSelection("mId=? AND userId=?", new String[]{msgId, userId}).build());
            op.add(ContentProviderOperation.newDelete(ClassTreeContract.UrUris.urUri)
                    .withSelection("msgId=? AND userId=? AND gno=?", new String[]{msgId, userId, groupId}).build());
            op.add(ContentProviderOperation.newDelete(ClassTreeContract.AttaUris.attaUri)
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
            op.add(ContentProviderOperation.newDelete(MessageManager.getMessageUri(groupId))
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
            op.add(ContentProviderOperation.newDelete(MessageManager.getMessageListUri(groupId))
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
            op.add(ContentProviderOperation.newDelete(ClassTreeContract.MpUris.contentUri)
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
            op.add(ContentProviderOperation.newDelete(ClassTreeContract.MtiUris.contentUri)
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());

            // The start of the current day, recomputed for each message.
            final Date now = TimeFormatUtil.getStartOfDay(new Date());
            // This delete does not depend on msgId: it removes the user's smsg rows whose eTime is
            // at or before the start of today, and it is added once per message with the same
            // selection.
            op.add(ContentProviderOperation.newDelete(ClassTreeContract.SmsgUris.contentUri)
                    .withSelection("userId=? AND eTime<=?", new String[]{userId, String.valueOf(now.getTime())}).build());
        }

        try {
            SystemClock.uptimeMillis();
            // Sends every operation in one applyBatch call to the "cn.soldalix.classtree"
            // authority.
            ContentProviderResult[] result = getContext().getContentResolver().applyBatch("cn.soldalix.classtree", op);
            // A result of the wrong length, or one MGProvider does not report as successful, is
            // only logged. operateResult is still set, so the files below are removed; only an
            // exception skips them.
            if (result == null || result.length != op.size() || !MGProvider.isBatchSuccessful(result)) {
                FileLogger.warn("ClearManager", "processDelMessage failed.");
            }
            operateResult = true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("ClearManager", "processDelMessage error", e);
        } finally {
            op.clear();
        }

        if (!operateResult) {
            return;
        }

        if (localUris.isEmpty() && remoteUris.isEmpty()) {
            return;
        }

        if (!localUris.isEmpty()) {
            File file;
            for (String path : localUris) {
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        if (!remoteUris.isEmpty()) {
            com.nostra13.universalimageloader.cache.disc.DiskCache config = ImageLoaderUtils.getImageLoader().getDiskCache();
            for (String path : remoteUris) {
                com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(ApiUrls.getThumbUrl(path), config);
                com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(ApiUrls.getFullUrl(path), config);
            }
        }
    }

    /**
     * Builds a selection matching any of the ids plus the user through
     * ContentQueries.buildSelection, then appends the non-empty lUri and rUri values to the
     * caller's lists without clearing them first.
     */
    private void collectFilePaths(Context context, String[] ids, String userId,
                                  ArrayList<String> localUris, ArrayList<String> remoteUris) {
        StringBuilder sb = new StringBuilder();
        String[] selectionArgs = ContentQueries.buildSelection(sb,
                "msgId", ids,
                new String[] {"userId"},
                new String[] { userId });

        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            cursor = contentResolver.query(ClassTreeContract.AttaUris.attaUri,
                    new String[] { "lUri", "rUri" },
                    sb.toString(), selectionArgs, null);

            String lUri;
            String rUri;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    lUri = cursor.getString(0);
                    rUri = cursor.getString(1);
                    if (!StringUtils.isEmpty(lUri)) {
                        localUris.add(lUri);
                    }
                    if (!StringUtils.isEmpty(rUri)) {
                        remoteUris.add(rUri);
                    }
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
    }

    /**
     * Measures what deleteExpiredData would remove: the same iattaUri query with the same strict
     * cutoff, summing cached thumbnail and full images and local files.
     */
    private long getExpiredCacheSize(Context context, String userId, long time) {
        SystemClock.uptimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        ArrayList<String> remoteUris = new ArrayList<String>();
        ArrayList<String> localUris = new ArrayList<String>();
        try {
            cursor = contentResolver.query(ClassTreeContract.AttaUris.iattaUri,
                    new String[]{ "lUri", "rUri" },
                    "userId=? AND cTime<?", new String[]{ userId, String.valueOf(time) }, null);

            String lUri;
            String rUri;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    lUri = cursor.getString(0);
                    rUri = cursor.getString(1);
                    if (!StringUtils.isEmpty(lUri)) {
                        localUris.add(lUri);
                    }
                    if (!StringUtils.isEmpty(rUri)) {
                        remoteUris.add(rUri);
                    }
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }

        com.nostra13.universalimageloader.cache.disc.DiskCache config = ImageLoaderUtils.getImageLoader().getDiskCache();

        long size = 0;
        if (!remoteUris.isEmpty()) {
            File file;
            for (String path : remoteUris) {
                file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(ApiUrls.getThumbUrl(path), config);
                if (file != null && file.exists()) {
                    size += file.length();
                }
                file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(ApiUrls.getFullUrl(path), config);
                if (file != null && file.exists()) {
                    size += file.length();
                }
            }
        }

        if (!localUris.isEmpty()) {
            File file;
            for (String path : localUris) {
                file = new File(path);
                if (file.exists()) {
                    size += file.length();
                }
            }
        }

        return size;
    }

    /**
     * Counts every message of the group for the user, whatever its age; returns 0 when the cursor
     * is null or empty.
     */
    public int countMessages(Context context, Uri uri, String gid, String userId) {
        Cursor cursor = null;
        int count = 0;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            cursor = contentResolver.query(uri, new String[]{"COUNT(1)"}, "gNo=? AND userId=?", new String[]{gid, userId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return count;
    }

    /**
     * 判断表是否存在
     *
     * @param context    上下文对象
     * @param table      表名称
     */
    public boolean tableExists(Context context, String table) {
        SQLiteDatabase db = MainDatabaseHelper.getInstance(context).getReadableDatabase();
        if (db == null) {
            return false;
        }
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name=?",
                    new String[] { table});
            exists = (cursor != null && cursor.getCount() > 0);
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return exists;
    }

    /**
     * 清除以前的缓存。
     *
     * @param context    上下文对象
     * @param userId            用户编号
     * @return true 成功. false 失败
     */
    public synchronized boolean clearCache(Context context, String userId) {
        final ArrayList<String> groupIds = queryUserGroups(context, userId);
        if (groupIds == null || groupIds.isEmpty()) return true;

        SystemClock.uptimeMillis();

        // 三十天前当天结束的时间
        Calendar calendar = Calendar.getInstance();
        // Example: at 10:00 on 15 March in a non-leap year, the cutoff is 13 February 23:59:59.999
        // in local time.
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        final long time = calendar.getTimeInMillis();

        for (String groupId : groupIds) {
            String title =  MessageManager.shortMessageTitle(groupId);
            if (StringUtils.isEmpty(title) || !tableExists(context, title)) {
                continue;
            }

            int count1 = countMessages(context, MessageManager.buildMessageUri(groupId), groupId, userId);
            // The threshold counts every message in the group, not only old ones. A group of 21
            // messages all older than the cutoff loses all 21; a group of 20 keeps them all.
            if (count1 <= 20) {
                continue;
            }

            ArrayList<String> msgIds = queryMsgIds(getContext(), MessageManager.buildMessageUri(groupId), groupId, userId, time);
            if (msgIds == null || msgIds.isEmpty()) {
                continue;
            }

            deleteMessages(context, msgIds, groupId, userId);
        }

        // 删除过期附件文件
        deleteExpiredData(context, userId, time);

        return true;
    }

    /**
     * 获取缓存大小
     *
     * @param context    上下文对象
     * @param userId     用户编号
     * @return 缓存大小
     */
    public synchronized String getCacheSizeText(Context context, String userId) {
        final ArrayList<String> groupIds = queryUserGroups(context, userId);
        if (groupIds == null || groupIds.isEmpty()) return null;

        SystemClock.uptimeMillis();

        // 三十天前当天结束的时间
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        final long time = calendar.getTimeInMillis();

        long size = 0;
        for (String groupId : groupIds) {
            String title =  MessageManager.shortMessageTitle(groupId);
            if (StringUtils.isEmpty(title) || !tableExists(context, title)) {
                continue;
            }

            int count1 = countMessages(context, MessageManager.buildMessageUri(groupId), groupId, userId);
            if (count1 <= 20) {
                continue;
            }

            ArrayList<String> msgIds = queryMsgIds(getContext(), MessageManager.buildMessageUri(groupId), groupId, userId, time);
            if (msgIds == null || msgIds.isEmpty()) {
                continue;
            }

            size += getCacheSize(context, userId, msgIds.toArray(new String[msgIds.size()]));
        }

        // 过期附件文件的大小
        size += getExpiredCacheSize(context, userId, time);

        return size > 0 ? Utility.bytesToSize(size) : null;
    }

    /**
     * 查询用户的群
     *
     * @param context 上下文对象
     * @param userId  用户编号
     *
     * @return 群编号列表
     */
    public ArrayList<String> queryUserGroups(Context context, String userId) {
        ArrayList<String> groupIds = null;
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            cursor = contentResolver.query(ClassTreeContract.GUris.gUri, NUMBER_PROJECTION,
                    "userId=?", new String[]{ userId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                groupIds = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    groupIds.add(cursor.getString(0));
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return groupIds;
    }

    /**
     * Builds its own ClearManager and runs clearCache on this thread. Any exception is logged, and
     * the listener is told on this worker thread, whether or not the clear succeeded.
     */
    public static class ClearThread extends Thread {

        private final ClearListener listener;

        private Context context;

        private String userId;

        public ClearThread(Context context, String userId, ClearListener listener) {
            this.listener = listener;
            this.context = context;
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                ClearManager manager = new ClearManager(context);
                manager.clearCache(context, userId);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("ClearManager", "clear data error.", e);
            }

            if (listener != null) {
                listener.onClearFinished();
            }
        }
    }

    /**
     * Computes the size text on this thread. The listener gets null when there are no groups, when
     * the total is zero or when an exception was logged.
     */
    public static class SizeThread extends Thread {

        private final ClearListener listener;

        private Context context;

        private String userId;

        public SizeThread(Context context, String userId, ClearListener listener) {
            this.listener = listener;
            this.context = context;
            this.userId = userId;
        }

        @Override
        public void run() {
            String size = null;
            try {
                ClearManager manager = new ClearManager(context);
                size = manager.getCacheSizeText(context, userId);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("ClearManager", "clear data error.", e);
            }

            if (listener != null) {
                listener.onSizeComputed(size);
            }
        }
    }

    /**
     * Both callbacks are invoked from the worker thread's run method, not from the thread that
     * started it.
     */
    public interface ClearListener {

        void onClearFinished();

        void onSizeComputed(String text);

    }
}
