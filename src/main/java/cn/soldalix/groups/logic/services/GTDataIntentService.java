package cn.soldalix.groups.logic.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.MessageDispatcher;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.TopicInfo;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.IoUtil;
import cn.soldalix.groups.utils.StatusBarUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Receives push payloads and queues them in a per-user append-only cache file. A handler thread
 * drains that file in batches into MessageDispatcher, so slow dispatch never runs on the callback
 * thread.
 */
public class GTDataIntentService extends GTIntentService {

    private static final String TAG = "GTDataIntentService";

    /**
     * Static monitor shared by all instances. It serialises appends to the cache file with the
     * deletion and compaction done after a drain.
     */
    protected static final Object cacheLock = UUID.randomUUID();
    private String clientId;
    private String userId;
    private Context context;
    private JsonParser jsonParser;

    private MessageDispatcher cacheStore;

    private HandlerThread handlerThread;
    private CacheHandler cacheHandler;

    /**
     * Maps each userId to the byte offset of its first record not yet dispatched. A missing key
     * reads as 0.
     */
    private static SharedPreferences getCachePreferences(Context context) {
        return context.getSharedPreferences("gt_mcache_index", Context.MODE_PRIVATE);
    }

    protected MessageDispatcher getCacheStore() {
        if (cacheStore == null) {
            synchronized (GTDataIntentService.class) {
                if (cacheStore == null) {
                    cacheStore = new MessageDispatcher(getApplicationContext());
                }
            }
        }
        return cacheStore;
    }

    public void log(String tag, String msg) {
        FileLogger.debug(tag, msg);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // This userId names the cache file that saveToFile appends to. Only drain requests
        // carrying the same userId are processed.
        UserInfo userInfo = UserInfo.getInstance();
        userId = userInfo.getUserId();
        cacheStore = getCacheStore();

        context = getApplicationContext();
        jsonParser = new JsonParser();

        if (handlerThread == null) {
            handlerThread = new HandlerThread("GT-Cache");
            handlerThread.start();
            cacheHandler = new CacheHandler(handlerThread.getLooper());
        }

        // Drains records left in the file by an earlier run, without waiting for a new push.
        if (cacheHandler != null) {
            cacheHandler.removeMessages(0);
            android.os.Message m = cacheHandler.obtainMessage(0, userId);
            m.sendToTarget();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is checked only between batches, so a batch already in dispatch still finishes.
        if (cacheHandler != null) {
            cacheHandler.cancel();
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e(TAG, "onReceiveClientId -> clientid = " + clientid);
        this.clientId = clientid;
        // Only a non-empty client id is saved, and it is tied to whichever user is current at that
        // moment.
        if (!StringUtils.isEmpty(clientId)) {
            UserManager userManager = new UserManager(getApplicationContext());
            userManager.saveGtClient(UserInfo.getInstance().getUserId(), clientId, null);
        }
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkgName = msg.getPkgName();
        String cid = msg.getClientId();

        // The acknowledgement goes out before the payload is inspected, so it is sent even for
        // payloads dropped below.
        boolean ret = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        Log.d(TAG, "call sendFeedbackMessage = " + (ret ? "success" : "failed"));
        Log.d(TAG, "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = "
                + pkgName + "\ncid = " + cid);

        final String userId = UserInfo.getInstance().getUserId();
        if (payload == null) {
            Log.e(TAG, "receiver payload = null");
        } else {
            String data = new String(payload);
            Log.d(TAG, "receiver payload = " + data);
            if (StringUtils.isEmpty(data)) {
                return;
            }

            TopicInfo topicInfo = TopicInfo.parse(data);
            String t = topicInfo.getTopic();

            if (!StringUtils.isEmpty(userId)) {
                if (!StringUtils.isSameString(userId, UserInfo.getInstance().getUserId())) {
                    return;
                }
            }

            // Kick-out topics are handled directly and never reach the cache file.
            if (t.contains("putoffline")) {
                handleOfflinePush(topicInfo);
                return;
            }


            // Log and client-info commands run even with no logged-in user or an empty content. A
            // topic starting with "sys/log/1" uploads type 1, any other "sys/log" topic uploads
            // type 0.
            if (t.startsWith("sys/log")) {
                int type = 0;
                if (t.startsWith("sys/log/1")) {
                    type = 1;
                }
                new CommonFuncManager(this.context).uploadLogFile(type);
                return;
            }
            if (t.startsWith("sys/clientinfo")) {

                new CommonFuncManager(this.context).uploadClientInfo();
                return;
            }

            String content = topicInfo.getContent();

            // All other topics need a logged-in user and non-empty content, otherwise they are
            // dropped.
            if (StringUtils.isEmpty(userId)) {
                Log.d(TAG, "userId is null");
                return;
            }
            if (StringUtils.isEmpty(content)) {
                Log.d(TAG, "content is null");
                return;
            }

            if (payload != null && payload.length > 0) {
                // Holding the lock keeps this append from landing in a file that a drain is
                // deleting or replacing.
                synchronized (cacheLock) {
                    // 添加到缓冲区.
                    saveToFile(t, content.getBytes());
                }
            }

            // Only one drain request stays queued. A drain already running keeps looping, so it
            // picks up this record too.
            cacheHandler.removeMessages(0);
            android.os.Message m = cacheHandler.obtainMessage(0, userId);
            m.sendToTarget();
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        UserInfo userInfo = UserInfo.getInstance();
        Log.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d(TAG, "onReceiveCommandResult -> ");
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        String pkgName = msg.getPkgName();
        String cid = msg.getClientId();

        Log.d(TAG, "onNotificationMessageArrived -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = "
                + pkgName + "\ncid = " + cid + "\ntitle = " + msg.getTitle() + "\ncontent = " + msg.getContent());
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        String pkgName = msg.getPkgName();
        String cid = msg.getClientId();

        Log.d(TAG, "onNotificationMessageClicked -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = "
                + pkgName + "\ncid = " + cid + "\ntitle = " + msg.getTitle() + "\ncontent = " + msg.getContent());
    }

    /**
     * Logs out and sends the user to the login screen when the server pushes a kick-out.
     */
    private void handleOfflinePush(TopicInfo topicInfo) {
        final UserInfo userInfo = UserInfo.getInstance();
        String phone = userInfo.getPhone();

        String userId = userInfo.getUserId();
        Log.i(TAG, "userId is :" + userId);
        // Returns without logging out when there is no phone number or the user id is "-100".
        if (StringUtils.isEmpty(phone) || "-100".equals(userId)) {
            return;
        }

        String content = topicInfo == null ? null : topicInfo.getContent();
        if (content != null) {
            if (!StringUtils.isEmpty(content)) {
                Message message = Message.fromJsonString(content);

                if (message != null) {
                    String createDate = message.getCreateTime();
                    String login = AppPrefs.getUserLastLoginTime(context);

                    // If either timestamp is missing, the age check is skipped and the logout goes
                    // ahead.
                    if (StringUtils.isEmpty(createDate) || StringUtils.isEmpty(login)) {

                    } else {
                        Date d1 = TimeFormatUtil.parseGmtTime(context, createDate);
                        Date d2 = TimeFormatUtil.parseGmtTime(context, login);

                        // A kick-out created before the latest login belongs to an earlier session
                        // and is ignored.
                        if (d2.after(d1)) {
                            Log.i(TAG, "current login time is crate date after");
                            return;
                        }
                    }

                }
                // When the payload parses as a Message, the text shown is its inner content, not
                // the raw JSON.
                content = message == null ? content : message.getContent();
            }
        }

        UserManager.clearLogin(context);

        Utility.resetAllIllegalStates(context);

        StatusBarUtil.setStatusBarMode(context, false);
        // The synchronous send means every receiver has handled the logout before the login screen
        // is started below.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(new Intent("cn.soldalix.classtree.action.MQTT_READY_TO_LOGOUT"));

        String lastContent = AppPrefs.getKickOutMessage(context);


        if (!StringUtils.isEmpty(content)) {
            //跳转到登陆页
            AppPrefs.setKickOutMessage(context, StringUtils.normalize(content));
            // Only the first kick-out opens Login and shows the notification. Later ones just
            // overwrite the stored message.
            if (StringUtils.isEmpty(lastContent)) {
                Intent loginIntent = Login.createIntent(context.getApplicationContext());
                startActivity(loginIntent);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent
                        ("cn.soldalix.classtree.action.FINISH_ACTIVITIES"));

                NotificationHelper.getInstance(context).showKickOutNotification(content);
            }
        } else {
            //跳转至登录页
            if (StringUtils.isEmpty(lastContent)) {
                startActivity(MGApp.getInstance().getLoginIntent(context, true));
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent
                        ("cn.soldalix.classtree.action.FINISH_ACTIVITIES"));
            }
        }

    }

    /**
     * Drains one batch at a time until cancelled, until the requested user differs from the
     * service's user, or until restoreFromFile reports nothing dispatched.
     */
    private class CacheHandler extends Handler {

        private boolean cancelled;

        public CacheHandler(Looper looper) {
            super(looper);
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            String userId = (String) msg.obj;
            try {
                for (; ; ) {
                    if (cancelled) {
                        break;
                    }
                    if (StringUtils.equalsString(userId, GTDataIntentService.this.userId)) {
                        if (!restoreFromFile(userId)) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

            } catch (Exception e) {
                // ignored
            }
        }
    }


    /**
     * Appends one record: int topic UTF-8 byte count, writeUTF topic (2-byte length + bytes), int
     * payload length, payload. An IOException is logged and reported as false.
     */
    private boolean saveToFile(String topic, byte[] data) {
        FileOutputStream out = null;
        try {
            long s = SystemClock.uptimeMillis();
            final String fileName = getCacheFileName(userId);

            File file = new File(context.getFilesDir(), fileName);
            long oldLength = 0;
            if (file.exists()) {
                oldLength = file.length();
            }

            out = context.openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);

            DataOutputStream dos = new DataOutputStream(out);

            // This count is what restoreFromInputStream adds to the record size, so the offset
            // bookkeeping depends on it.
            int len = topic.getBytes("UTF-8").length;
            dos.writeInt(len);
            dos.writeUTF(topic);

            len = data.length;
            dos.writeInt(len);
            dos.write(data, 0, len);
            dos.flush();

            FileLogger.debug(TAG,
                    String.format("saveToFile cost %dms, old:%d, topic:%s, len:%d",
                            (SystemClock.uptimeMillis() - s),
                            oldLength, topic, len));

        } catch (IOException e) {
            FileLogger.errorWithThrowable(TAG, String.format("saveToFile IOException. topic:%s", topic), e);
            return false;
        } finally {
            IoUtil.closeQuietly(out);
        }
        return true;
    }


    /**
     * Dispatches the next batch after the stored offset and advances the offset. Returns true only
     * if a batch was dispatched. A missing file means nothing is queued.
     */
    private boolean restoreFromFile(String userId) {
        FileInputStream in = null;
        try {
            long s = SystemClock.uptimeMillis();
            final String fileName = getCacheFileName(userId);
            in = context.openFileInput(fileName);
            DataInputStream ds = new DataInputStream(in);

            SharedPreferences preferences = getCachePreferences(context);
            int offset = preferences.getInt(userId, 0);
            int skip = 0;
            if (offset > 0) {
                // The skipped count is passed on only for logging.
                skip = ds.skipBytes(offset);
            }

            MqttManager.CacheBatch batch = restoreFromInputStream(ds, offset, skip, userId);
            if (batch != null) {
                ArrayList<MqttManager.CacheEntry> entries = batch.getEntries();
                if (entries != null && !entries.isEmpty()) {

                    // The stream is closed before dispatch, so the file is not held open while
                    // messages are handled.
                    IoUtil.closeQuietly(in);

                    long x = SystemClock.uptimeMillis();
                    cacheStore.handleMessages(entries, userId);

                    String tpc = null;
                    for (MqttManager.CacheEntry entry : entries) {
                        offset += entry.getLength();
                    }

                    // The offset is committed right after dispatch, so a later drain never hands
                    // these records to the dispatcher again.
                    preferences.edit().putInt(userId, offset).commit();

                    if (entries.size() == 1) {
                        tpc = entries.get(0).getTopic();
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (MqttManager.CacheEntry entry : entries) {
                            builder.append(entry.getTopic()).append(';');
                        }
                        builder.deleteCharAt(builder.length() - 1);
                        tpc = builder.toString();
                    }
                    FileLogger.debug(TAG,
                            String.format("restoreFromFile toIndex: %d, cost %dms, handle cost: %dms, topics:%s",
                                    offset,
                                    (SystemClock.uptimeMillis() - s), (SystemClock.uptimeMillis() - x),
                                    tpc));

                    // Past 5,120,000 bytes the file is deleted only when every byte has been
                    // consumed. If a record was appended in the meantime, the file is kept.
                    if (offset >= 5120000) {
                        synchronized (cacheLock) {
                            IoUtil.closeQuietly(in);
                            File file = new File(context.getFilesDir(), fileName);
                            if (file.exists() && (file.length() == offset)) {
                                FileLogger.info(TAG, String.format("restoreFromFile deleteFile, size: %d", offset));
                                context.deleteFile(fileName);
                                preferences.edit().putInt(userId, 0).commit();
                            }
                        }
                    } else if (offset > 80 * 1024) { // 重置.
                        // Between 81,920 and 5,120,000 bytes the consumed prefix is dropped. The
                        // lock stops appends during the copy and rename.
                        synchronized (cacheLock) {
                            IoUtil.closeQuietly(in);
                            // When compaction fails, the advanced offset is written back. This
                            // undoes the reset to 0 that resetCacheFile may already have
                            // committed.
                            if (!resetCacheFile(context, offset, fileName, preferences, userId)) {
                                // 仅保存偏移量.
                                preferences.edit().putInt(userId, offset).commit();
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            FileLogger.errorWithThrowable(TAG, String.format("restoreFromFile IOException. userId:%s", userId), e);
            return false;
        } finally {
            IoUtil.closeQuietly(in);
        }
    }

    /**
     * Copies the bytes after the offset into "<category>_cache_tmp" and swaps that in as the cache
     * file. Example: offset 90,000 in a 95,000-byte file leaves a 5,000-byte file with offset 0.
     */
    private boolean resetCacheFile(Context context, int offset,
                                   final String fileName, SharedPreferences preferences,
                                   final String category) {

        long s = SystemClock.uptimeMillis();

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = this.context.openFileInput(fileName);
            in.skip(offset);
        } catch (IOException e) {
            FileLogger.errorWithThrowable(TAG, "resetCacheFile reset error", e);
            IoUtil.closeQuietly(in);
            return false;
        }

        // The offset is reset before copying because the new file starts at the first undispatched
        // record.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(category, 0);
        editor.commit();

        String tmpName = String.format("%s_cache_tmp", category);
        long x = SystemClock.uptimeMillis();

        byte[] buffer = new byte[8192];
        int c;
        try {
            out = context.openFileOutput(tmpName, Context.MODE_PRIVATE);

            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            out.flush();
        } catch (IOException e) {
            FileLogger.errorWithThrowable(TAG, "resetCacheFile error", e);
            return false;
        } finally {
            IoUtil.closeQuietly(in);
            IoUtil.closeQuietly(out);
        }

        long y = SystemClock.uptimeMillis() - x;

        final File filesDir = context.getFilesDir();
        File file = new File(filesDir, tmpName);

        try {
            if (file.exists()) {
                // 删除并重命名
                File cacheFile = new File(filesDir, getCacheFileName(category));
                // The old file must be deleted before the rename. A false from either step makes
                // the caller keep the old offset.
                if (cacheFile.delete() && file.renameTo(cacheFile)) {
                    FileLogger.debug(TAG,
                            String.format("resetCacheFile cost %dms, copyTime %dms", (SystemClock.uptimeMillis() - s), y));
                    return true;
                }
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable(TAG, "resetCacheFile renameFile error", e);
        }

        return false;
    }

    /**
     * Reads whole records from the stream until about 20 KB of payload is collected or the file
     * ends. Returns null when not even one record header is present.
     */
    private MqttManager.CacheBatch restoreFromInputStream(DataInputStream ds, int from, int skip, String userId) {
        InputStreamReader reader = null;
        MqttManager.CacheBatch batch = null;
        try {
            byte[] buffer = null;
            int count;
            int readed = 0;
            int temp;
            ArrayList<MqttManager.CacheEntry> entries = null;
            for (; ; ) {
                try {
                    // A clean EOF here means the data ran out at a record boundary, and the
                    // records read so far are returned.
                    count = ds.readInt();
                } catch (EOFException e) {
                    // 空, 或者读到文件尾部(完成)
                    log(TAG, "restoreFromInputStream empty data");
                    return batch;
                }

                // An EOF inside a header is caught as IOException below. That record is left out
                // of the batch, so the offset stops before it.
                String topic = ds.readUTF();
                int payload = ds.readInt();

                log(TAG, String.format("restoreFromInputStream skip: %d-%d, " +
                        "topicNameLength: %d, topicName: %s, payloadLength: %d", from, skip, count, topic, payload));

                ByteArrayOutputStream out = new ByteArrayOutputStream(payload);

                if (buffer == null) {
                    buffer = new byte[2048];
                }

                int len = payload;
                for (; ; ) {
                    if (len > buffer.length) {
                        temp = buffer.length;
                    } else {
                        temp = len;
                    }

                    int c = ds.read(buffer, 0, temp);
                    if (c == -1) {
                        temp = 0;
                        break;
                    } else {
                        out.write(buffer, 0, c);
                        len -= c;
                        if (len < 1) {
                            temp = 0;
                            break;
                        }
                    }
                }
                if (len > 0) {
                    break;
                }

                byte[] bytes = out.toByteArray();
                IoUtil.closeQuietly(out);

                // When parsing fails the element stays null, but the entry is still added and its
                // bytes still advance the offset.
                JsonElement element = null;
                if (temp == 0) {
                    try {
                        reader = new InputStreamReader(new ByteArrayInputStream(bytes));
                        element = jsonParser.parse(reader);
                    } catch (Exception e) {
                        FileLogger.errorWithThrowable(TAG, "restoreFromInputStream parse error", e);
                    } finally {
                        IoUtil.closeQuietly(reader);
                    }
                }

                // 完整读取
                int lenSize = 6/*相当于len和topicNameLength*/ + count + 4 + payload;
                readed += payload; // 计数, 大概20k?
                // Example: topic "a/b" (3 bytes) with a 100-byte payload gives 4 + 2 + 3 + 4 + 100
                // = 113 bytes on disk.
                from += lenSize; // 完整的字节数
                if (batch == null) {
                    batch = new MqttManager.CacheBatch();
                }
                if (entries == null) {
                    entries = new ArrayList<>();
                    batch.setEntries(entries);
                }

                MqttManager.CacheEntry entry = new MqttManager.CacheEntry(topic, bytes, lenSize);
                entry.setElement(element);
                entries.add(entry);

                // The budget is checked after each record. With 8 KB payloads, the third record
                // brings the total to 24,576 bytes and ends the batch.
                if (readed > 20480) {
                    break;
                }
            }
        } catch (IOException e) {
            FileLogger.errorWithThrowable(TAG, String.format("restoreFromInputStream IOException. userId:%s", userId), e);
        }
        return batch;
    }

    /**
     * One cache file per user, in the app's private files directory.
     */
    public static String getCacheFileName(String userId) {
        return String.format("gt_push_%s_cache", userId);
    }
}
