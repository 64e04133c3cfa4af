/*
 * Keeps one Paho MQTT client connected for a user, reconnects it after loss, and spools ordinary
 * incoming messages to a per-user file that a background thread drains in batches into the
 * MessageDispatcher. connect3 builds the client and options, registers network and screen
 * receivers, starts the cache thread and connects. Every connect attempt goes through
 * connectAndNotify, which first submits a 45-second watchdog that waits on a lock condition.
 * Connection loss, network broadcasts and checkReConnect call reConnect, while screen broadcasts
 * and failed attempts schedule a later retry through AlarmScheduler. The read offset into each
 * user's cache file is kept in SharedPreferences, so draining resumes at the last record handed to
 * the dispatcher.
 */
package cn.soldalix.groups.logic.transport.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.AlarmScheduler;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.MessageDispatcher;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.trtc_live.util.MqttMsgHandler;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StatusBarUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ThreadPoolHelper;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Paho calls connectionLost, messageArrived and deliveryComplete on its own thread while the
 * public methods run on callers' threads. For that reason the cross-thread flags are
 * AtomicBooleans, and methods that test mqttClient and then use it copy it into a local first.
 */
public class MqttManager implements Handler.Callback, MqttCallback {
    private JsonParser jsonParser;
    private Context context;
    /**
     * sendConnect stores connectToken in the calling thread's slot before connecting, so
     * currentToken() returns it only on a thread that has run sendConnect and null on any other
     * thread.
     */
    protected static final ThreadLocal<ConnectToken> threadToken = new ThreadLocal<ConnectToken>();
    /**
     * Serializes checkReConnect with the connect inside reConnect. Because it is reentrant,
     * reConnect can take it again when checkReConnect already holds it on the same thread.
     */
    private ReentrantLock lock = new ReentrantLock();
    private ReentrantLock connectWaitLock = new ReentrantLock();
    /**
     * The watchdog in reconnectTimeoutTask waits here for up to 45 seconds. signalConnectWaiter
     * wakes it after a connect succeeds or fails.
     */
    private Condition connectedCondition = connectWaitLock.newCondition();
    /**
     * Decides whether connection loss and network events may start a reconnect. connect3 and
     * scheduleReConnect set it true; stopAutoConnect, disableConnect and release clear it.
     */
    private AtomicBoolean autoConnect = new AtomicBoolean(false);
    /**
     * True while a connect attempt is running. getConnectStatus reports it as 1, reConnect refuses
     * to start a second attempt while it is set, and the watchdog treats it still being set after
     * 45 seconds as a hung attempt.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private MqttClient mqttClient;
    private MqttConnectOptions connectOptions;
    private NetworkReceiver networkReceiver;
    private ScreenReceiver screenReceiver;
    private HandlerThread cacheThread;
    private CacheHandler cacheHandler;
    private HandlerThread pingThread;
    private Handler pingHandler;
    /**
     * Created lazily in publish and cleared on a user change and on a full disconnect.
     */
    private SparseArray<PublishRecord> cacheRecords;
    private ExecutorService executor;
    private int versionCode;
    /**
     * Written only by setState and read only by getState2; no other logic in the class consults
     * it.
     */
    private int state = 0;

    private AlarmScheduler reconnectTimer;

    private MessageInterceptor interceptor;

    private PingSender pingSender;

    /**
     * While true, connect3 sends the user name with a ":first" suffix. sendConnect clears it after
     * the first successful connect and rewrites the stored options to the plain name. Nothing in
     * the class sets it back, so only the first successful connect of this instance carries the
     * suffix; a failed attempt leaves it set.
     */
    private boolean userNamePending = true;
    private String userName;
    private String userId;
    private ConnectToken connectToken;

    /**
     * Receives each restored batch through handleMessages before the read offset is advanced.
     */
    private MessageDispatcher cacheStore;

    private CoreService.CallbackInvoker kickOutHandler;

    /**
     * Its only role is as a monitor. It keeps saveToFile appends from interleaving with the delete
     * and compaction steps in restoreFromFile.
     */
    protected static final Object cacheLock = UUID.randomUUID();

    /**
     * Holds the token string given to connect3. connect3 creates a fresh instance on every call.
     */
    public class ConnectToken {
        private String token;

        public void onTokenBound(String token) {

        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

    }


    /**
     * Delegates with the default ping action string.
     */
    public MqttManager(@NonNull Context context, MqttEventListener listener,
                       @NonNull MessageDispatcher cacheStore, CoreService.CallbackInvoker kickOutHandler) {
        this(context, listener, cacheStore, kickOutHandler, "cn.soldalix.classtree.action.MQTT_PING");
    }

    /**
     * versionCode stays 0 if the package lookup fails and only appears in the connect log.
     * PingSender is registered here at once, so release must run to unregister it. The executor
     * obtained from ThreadPoolHelper runs the connect watchdogs, network-triggered reconnects and
     * background disconnects.
     */
    public MqttManager(@NonNull Context context, MqttEventListener listener,
                       @NonNull MessageDispatcher cacheStore, CoreService.CallbackInvoker kickOutHandler, String pingSenderAction) {
        this.context = context;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            this.versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        pingSender = new PingSender();
        context.registerReceiver(pingSender, new IntentFilter(pingSenderAction), null, null);
        this.cacheStore = cacheStore;
        jsonParser = new JsonParser();
        this.kickOutHandler = kickOutHandler;
        executor = ThreadPoolHelper.getInstance().createThreadPool(2);
    }

    /**
     * On screen-on or user-present, the compound test is true exactly when the network is online
     * and the client is not connected; foreground state only feeds the log. In that case it
     * cancels any pending alarm, sets the shared retry delay to 30 and schedules a retry without a
     * network check.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean appRunningForeground = Utility.isAppInForeground(MGApp.getInstance().getApplicationContext());
            logDebug("MqttEvent", "ScreenOnReceiver" + intent.getAction());
            logDebug("MqttEvent", "appRunningForeground+" + appRunningForeground + "; isConnected()" + isConnected3() + ";isOnline()" + isNetworkOnline());
            if ((appRunningForeground && !isConnected3() && isNetworkOnline())
                    || (isNetworkOnline() && !isConnected3())) {
                cancelReConnect();
                // reconnectDelay is a static field shared with every caller, so it must be set
                // before scheduleReConnect queues the next alarm.
                AlarmScheduler.reconnectDelay = 30;
                scheduleReConnect(false);
            }

        }
    }

    private class NetworkReceiver extends BroadcastReceiver {
        /**
         * Starts a reconnect only when online, a client exists and it is disconnected. When online
         * with a null client it does nothing. When offline or already connected it just broadcasts
         * the status.
         */
        private void handleNetworkChange(boolean online, final boolean wifi) {
            if (online && (mqttClient == null || !mqttClient.isConnected())) {
                if (mqttClient != null && !mqttClient.isConnected()) {
                    if (autoConnect.get()) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // For a Wi-Fi event the intent already reported CONNECTED, so
                                // after a 200 ms pause reConnect(false) skips its own network
                                // check. Other events pass true and are checked again.
                                if (wifi) {
                                    SystemClock.sleep(200);
                                }
                                reConnect(!wifi);
                            }
                        });
                    } else {
                        logDebug("MqttEvent", "AutoConnect disabled.");
                    }
                }
            } else {
                sendStatusBroadcast("cn.soldalix.classtree.action.MQTT_CONNECT_STATUS_CHANGED");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The partial wake lock covers only this method and is released in finally. A
            // reconnect that handleNetworkChange hands to the executor therefore runs after the
            // lock is gone.
            PowerManager.WakeLock wl = ((PowerManager) MqttManager.this.context.getSystemService(
                    Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");

            try {
                logInfo("MqttEvent", "network state changed.");
                wl.acquire();
                boolean causeByWifi = false;
                String action = intent.getAction();
                // Only a Wi-Fi event in state CONNECTED takes the short path. A Wi-Fi disconnect
                // falls through to the generic online check, where causeByWifi just goes to the
                // log.
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    causeByWifi = true;
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    boolean connected = false;
                    if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                        connected = true;
                    }
                    if (connected) {
                        logDebug("MqttEvent", String.format("wifi connected. mMqttClient == null ? %s;mMqttClient.isConnected() == %s; mAutoConnect == %s;", mqttClient != null, mqttClient != null && mqttClient.isConnected(), autoConnect));
                        handleNetworkChange(true, true);
                        return;
                    }
                }

                logDebug("MqttEvent", "network state changed.");
                boolean isOnline = isNetworkOnline();
                logDebug("MqttEvent", "network state changed. isOnline:" + isOnline);
                logDebug("MqttEvent", String.format("network changed. isOnline == %s; mMqttClient == null ? %s; mMqttClient.isConnected() == %s; mAutoConnect == %s;  causeByWifi == %s",
                        isOnline, mqttClient != null, mqttClient != null && mqttClient.isConnected(), autoConnect, causeByWifi));

                handleNetworkChange(isOnline, false);
            } finally {
                wl.release();
            }
        }
    }

    /**
     * Registered in the constructor for the ping action. Each broadcast calls sendPing.
     */
    public class PingSender extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            sendPing();
        }
    }

    /**
     * Holds the manager explicitly and runs checkReConnect on the executor; triggerReconnectCheck
     * submits it.
     */
    private static class ReconnectTask implements Runnable {
        private MqttManager manager;

        public ReconnectTask(MqttManager m) {
            manager = m;
        }

        @Override
        public void run() {
            manager.checkReConnect();
        }
    }

    /**
     * Returns the token for the calling thread only; see threadToken.
     */
    public static ConnectToken currentToken() {
        return threadToken.get();
    }

    /**
     * Online means the active network exists, is available and is connected; a missing active
     * network counts as offline.
     */
    private boolean isNetworkOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }

    /**
     * connect3 calls this only when the connect failure was caused by an EOFException, already
     * holding this monitor, which Java lets it enter again. If autoConnect is set it makes one
     * more attempt: 100 on success, -3 on failure after onConnectFailed schedules a retry. When
     * autoConnect is clear it returns -3 without trying.
     */
    private synchronized int handleConnectError(MqttException e) {
        int code = -3;
        String msg = String.format("Connect error cause connection lost. Retry by autoConnect: %s", autoConnect.get());
        logError("MqttEvent", msg, e);
        logDebug("MqttEvent", String.format("Connect error cause connection lost. Retry by autoConnect: %s", autoConnect.get()));
        if (autoConnect.get()) {
            try {
                connectAndNotify();
                code = 100;
            } catch (MqttException me) {
                me.getMessage();
                logError("MqttEvent", "Connect error.", me);
                onConnectFailed(false, me);
            } catch (RuntimeException re) {
                logError("MqttEvent", "Connect error.", re);
                onConnectFailed(false, re);
            }
        }
        return code;
    }

    private void logoutUser(){
        // Passing true runs the network disconnect on the executor, so clearing the login and UI
        // state does not wait for it. The disconnect also stops the cache thread and clears
        // userId.
        disableConnect(true);
        cn.soldalix.groups.logic.UserManager.clearLogin(context);
        Utility.resetAllIllegalStates(context);
        StatusBarUtil.setStatusBarMode(context, false);
    }

    /**
     * Clearing connecting and then signalling lets the watchdog wake early and, seeing no attempt
     * in progress, return. A retry is scheduled only when a client exists. Passing true means the
     * retry is skipped while the network is offline.
     */
    private void onConnectFailed(boolean reconnect, Exception e) {
        logError("MqttEvent", String.format("%s error. network:%s", reconnect ? "ReConnect" : "Connect",
                currentNetworkInfo(context)), e);
        connecting.set(false);
        signalConnectWaiter();

        sendStatusBroadcast("cn.soldalix.classtree.action.MQTT_CONNECT_STATUS_CHANGED");

        if ((mqttClient == null)) {
            logDebug("MqttEvent", "ConnectException mMqttClient is null");
        } else {
            scheduleReConnect(true);
        }
    }

    /**
     * Ignored unless the user this manager connected for equals the current UserInfo user. The
     * logout broadcast is synchronous, so local receivers handle it before logoutUser tears down
     * the connection. If the payload fails to parse, content stays null: it is stored as an empty
     * string but passed as null to the notification and kickOutHandler.
     */
    private void onKickOut(byte[] dataBuffer) {
        String text = "onKickOut received but current userId invalid.";
        if (!StringUtils.isEqual(userId, UserInfo.getInstance().getUserId())) {
            logDebug("MqttEvent", text);
            return;
        }
        logDebug("MqttEvent", "onKickOut");
        // 被踢通知
        sendLogoutBroadcast();
        logoutUser();
        InputStreamReader isr = null;
        Message msg = null;
        try {
            isr = new InputStreamReader(new ByteArrayInputStream(dataBuffer));
            msg = GsonUtil.getGson().fromJson(isr, Message.class);
        } catch (Exception e) {
            logError("MqttEvent", "onKickOut fromJson error", e);
        } finally {
            FileUtil.closeQuietly(isr);
        }

        String content = null;
        if (msg != null) {
            content = msg.getContent();
        }
        AppPrefs.setKickOutMessage(context, StringUtils.nullToEmpty(content));
        //弹出通知框
        NotificationHelper.getInstance(context).showKickOutNotification(content);
        kickOutHandler.kickOutNotify(content);
        text = "onKickOut finished";
        logDebug("MqttEvent", text);
    }

    /**
     * Compacts the cache file by copying the bytes from startPosition onward into a temporary file
     * and renaming that over the cache file. For example, with startPosition 90,000 and a
     * 100,000-byte file, the new file holds 10,000 bytes and the stored offset becomes 0. The
     * caller holds cacheLock, so no append lands between the copy and the rename.
     */
    private boolean resetCacheFile(Context context, int startPosition, String fileName, SharedPreferences sp, String userId) {
        long startTick = SystemClock.uptimeMillis();
        long copyTime;
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = this.context.openFileInput(fileName);
            is.skip(startPosition);
        } catch (IOException e) {
            logError("MqttEvent", "resetCacheFile reset error", e);
            FileUtil.closeQuietly(is);
            return false;
        }

        // The offset is zeroed before copying because the new file begins at the old
        // startPosition. On any false return, restoreFromFile writes the old offset back.
        sp.edit().putInt(userId, 0).commit();
        String cacheTmpFile = String.format("%s_cache_tmp", userId);
        long startCopyTick = SystemClock.uptimeMillis();
        try {
            os = context.openFileOutput(cacheTmpFile, Context.MODE_PRIVATE);
            byte[] data = new byte[8192];
            while (true) {
                int n = is.read(data);
                if (n == -1) {
                    break;
                }
                os.write(data, 0, n);
            }
            os.flush();
        } catch (IOException e) {
            logError("MqttEvent", "resetCacheFile error", e);
            return false;
        } finally {
            FileUtil.closeQuietly(is);
            FileUtil.closeQuietly(os);
            copyTime = SystemClock.uptimeMillis() - startCopyTick;
        }

        boolean done = false;
        File cacheFile;
        File filesDir = context.getFilesDir();
        File tmpFile = new File(filesDir, cacheTmpFile);
        try {
            if (tmpFile.exists()) {
                cacheFile = new File(filesDir, getCacheFileName(userId));
                // The rename is attempted only after the old cache file is deleted. If the delete
                // fails, the temporary file is left and the method returns false.
                if (cacheFile.delete()) {
                    done = tmpFile.renameTo(cacheFile);
                }
            }
        } catch (Exception e) {
            logError("MqttEvent", "resetCacheFile renameFile error", e);
        }

        if (done) {
            long endTick = SystemClock.uptimeMillis();
            logDebug("MqttEvent", String.format("resetCacheFile cost %dms, copyTime %dms", endTick - startTick, copyTime));
        }

        return done;
    }

    /**
     * Per-user name inside the app's files directory; it is public static so code outside the
     * manager can locate the same file.
     */
    public static String getCacheFileName(String userId) {
        return String.format("push_%s_cache", userId);
    }

    /**
     * Appends one record: an int with the topic's UTF-8 byte count, writeUTF of the topic (2-byte
     * length plus bytes), an int payload length, then the payload. For a 3-byte topic and a
     * 10-byte payload that is 4+2+3+4+10 = 23 bytes, the length restoreFromStream computes. The
     * leading int is never used for decoding, only for that arithmetic.
     */
    private boolean saveToFile(String topicName, byte[] payload) {
        FileOutputStream os = null;
        try {
            long startTick = SystemClock.uptimeMillis();
            String cacheFile = getCacheFileName(userId);
            long oldSize = 0;
            File f = new File(context.getFilesDir(), cacheFile);
            if (f.exists()) {
                oldSize = f.length();
            }

            // The stream is opened in append mode and closed in finally on every call, so each
            // record is flushed before the caller releases cacheLock.
            os = context.openFileOutput(cacheFile, Context.MODE_PRIVATE | Context.MODE_APPEND);
            DataOutputStream out = new DataOutputStream(os);
            byte[] topicNameBytes = topicName.getBytes("UTF-8");
            out.writeInt(topicNameBytes.length);
            out.writeUTF(topicName);
            int payloadLength = payload.length;
            out.writeInt(payloadLength);
            out.write(payload, 0, payloadLength);
            out.flush();
            long endTick = SystemClock.uptimeMillis();
            logDebug("MqttEvent", String.format("saveToFile cost %dms, old:%d, topic:%s, len:%d", endTick - startTick, oldSize, topicName, payloadLength));
        } catch (IOException e) {
            logError("MqttEvent", String.format("saveToFile IOException. topic:%s", topicName), e);
            return false;
        } finally {
            FileUtil.closeQuietly(os);
        }
        return true;
    }

    /**
     * Returned by restoreFromStream; it exists only once at least one complete record was read.
     */
    public static class CacheBatch {
        private ArrayList<CacheEntry> entries;

        public ArrayList<CacheEntry> getEntries() {
            return entries;
        }

        public void setEntries(ArrayList<CacheEntry> entries) {
            this.entries = entries;
        }
    }

    /**
     * length is the record's on-disk size, which restoreFromFile sums to advance the offset.
     * element is null when the payload was not valid JSON.
     */
    public static class CacheEntry {
        private String topic;
        private int length;
        private JsonElement element;

        public CacheEntry(String topic, byte[] data, int length) {
            this.topic = topic;
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        public void setElement(JsonElement e) {
            this.element = e;
        }

        public JsonElement getElement() {
            return element;
        }

        public String getTopic() {
            return topic;
        }
    }

    /**
     * Reads records until one of these happens: EOF at a record boundary, a payload shorter than
     * its declared length, an IOException, or more than 20 KiB of payload. A header cut off
     * mid-record raises EOFException from readUTF or readInt, which the outer IOException catch
     * absorbs while keeping the records already read. Returns null when no complete record was
     * read. fromIndex and skipLength only feed the log here.
     */
    private CacheBatch restoreFromStream(DataInputStream dis, int fromIndex, int skipLength, String userId) {
        CacheBatch result = null;
        ArrayList<CacheEntry> entries = null;

        int topicNameLength;
        String topicName;
        InputStreamReader reader = null;
        int payloadLength;
        ByteArrayOutputStream os = null;
        byte[] dataBuffer = null;
        int payloadSize = 0; // 保存payload的总大小
        int chunkSize;

        JsonElement jsonElement = null;
        int remaining;
        try {
            while (true) {
                try {
                    topicNameLength = dis.readInt();
                    // 当写入多条数据再刷到文件,则读取会出现文件结束异常,我们捕获该异常并且设置为没有更多数据
                } catch (EOFException e) {
                    //因为是合批一次性读取，最后一次一般会抛出EOFException
                    logDebug("MqttEvent", "restoreFromInputStream empty data");
                    break;
                }

                topicName = dis.readUTF();
                payloadLength = dis.readInt();
                logDebug("MqttEvent", "restoreFromInputStream skip: " + fromIndex + "-" + skipLength +
                        ", topicNameLength: " + topicNameLength +
                        ", topicName: " + topicName +
                        ", payloadLength: " + payloadLength);

                // One output stream per record; the 2048-byte read buffer is allocated once and
                // reused for every record.
                os = new ByteArrayOutputStream(payloadLength);
                int n;
                if (dataBuffer == null) {
                    dataBuffer = new byte[2048];
                }

                remaining = payloadLength;
                do {
                    // Never asks for more than the bytes still owed, so the next record's header
                    // is not consumed. A 5000-byte payload is read as 2048, 2048 and 904.
                    chunkSize = remaining > dataBuffer.length ? dataBuffer.length : remaining;
                    n = dis.read(dataBuffer, 0, chunkSize);
                    if (n == -1) {
                        break;
                    }
                    os.write(dataBuffer, 0, n);
                    remaining -= n;
                } while (remaining >= 1);
                if (remaining > 0) {
                    // A short payload is not added to the batch, so the offset stays at the start
                    // of that record and the next pass reads it again once it is complete.
                    break;
                }

                byte[] payload = os.toByteArray();
                FileUtil.closeQuietly(os);
                jsonElement = null;
                try {
                    reader = new InputStreamReader(new ByteArrayInputStream(payload));
                    // A parse failure leaves the element null, but the entry is still added so the
                    // offset moves past it.
                    jsonElement = jsonParser.parse(reader);
                } catch (Exception e) {
                    logError("MqttEvent", "restoreFromInputStream parse error", e);
                } finally {
                    FileUtil.closeQuietly(reader);
                }

                // Mirrors the layout saveToFile writes: 4-byte topic length, 2-byte writeUTF
                // prefix, topic bytes, 4-byte payload length, payload.
                int entryLength = 4 + topicNameLength + 2 + 4 + payloadLength;
                payloadSize += payloadLength;
                fromIndex += entryLength;

                if (result == null) {
                    result = new CacheBatch();
                }

                if (entries == null) {
                    entries = new ArrayList<>();
                    result.setEntries(entries);
                }

                CacheEntry entry = new CacheEntry(topicName, payload, entryLength);
                entry.setElement(jsonElement);

                entries.add(entry);

                // 最多一次读取20K数据解析
                if (payloadSize > 20 * 1024) {
                    // Only payload bytes count, and the test runs after adding, so a batch can
                    // exceed 20 KiB by one record. With two 15 KiB payloads, the sum after the
                    // second is 30,720 > 20,480 and the batch holds two entries.
                    break;
                }
            }
        } catch (IOException e) {
            logError("MqttEvent", String.format("restoreFromInputStream IOException. userId:%s", userId), e);
        }

        return result;
    }

    /**
     * Returns true only when a non-empty batch was handed to cacheStore; CacheHandler loops while
     * it gets true, so the file is drained batch by batch. A missing file returns false at once.
     * The starting offset comes from preferences under the user id.
     */
    private boolean restoreFromFile(String userId) {
        boolean result = false;
        FileInputStream is = null;
        try {
            long startTick = SystemClock.uptimeMillis();
            String cacheFile = getCacheFileName(userId);
            is = context.openFileInput(cacheFile);
            DataInputStream bis = new DataInputStream(is);

            SharedPreferences sp = getCachePreferences(context);
            int fromIndex = sp.getInt(userId, 0);
            int skipLength = 0;
            if (fromIndex > 0) {
                skipLength = bis.skipBytes(fromIndex);
            }

            CacheBatch batch = restoreFromStream(bis, fromIndex, skipLength, userId);
            if (batch != null) {
                ArrayList<CacheEntry> entries = batch.getEntries();
                if (entries != null && !entries.isEmpty()) {
                    // The input is closed before dispatch so the file is not held open while
                    // messages are handled. The finally block closes it again.
                    FileUtil.closeQuietly(is);
                    long handleTick = SystemClock.uptimeMillis();
                    // Dispatch happens before the offset is saved. If handleMessages throws, the
                    // offset is unchanged and CacheHandler swallows the exception, so that batch
                    // is read again on the next drain request.
                    cacheStore.handleMessages(entries, userId);
                    for (CacheEntry entry : entries) {
                        fromIndex += entry.getLength();
                    }

                    sp.edit().putInt(userId, fromIndex).commit();
                    String logTopic;
                    if (entries.size() == 1) {
                        logTopic = entries.get(0).getTopic();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (CacheEntry entry : entries) {
                            sb.append(entry.getTopic()).append(';');
                        }
                        // Drops the trailing separator, so topics a and b log as "a;b".
                        sb.deleteCharAt(sb.length() - 1);
                        logTopic = sb.toString();
                    }
                    long endTick = SystemClock.uptimeMillis();
                    logDebug("MqttEvent", String.format("restoreFromFile toIndex: %d, cost %dms, handle cost: %dms, topics:%s", fromIndex, endTick - startTick, endTick - handleTick, logTopic));
                    result = true;
                    // At an offset of at least 5,120,000 bytes, the file is deleted and the offset
                    // reset only if every byte has been consumed; otherwise nothing is done yet.
                    // Below that, an offset above 81,920 triggers compaction. Both run under
                    // cacheLock so no append slips in between the length check and the delete or
                    // copy. Example: offset 100,000 in a 120,000-byte file compacts to 20,000
                    // bytes with offset 0.
                    if (fromIndex >= 5 * 1024 * 1000) {
                        synchronized (cacheLock) {
                            FileUtil.closeQuietly(is);
                            File f = new File(context.getFilesDir(), cacheFile);
                            if (f.exists() && f.length() == fromIndex) {
                                FileLogger.info("MqttEvent", String.format("restoreFromFile deleteFile, size: %d", fromIndex));
                                context.deleteFile(cacheFile);
                                sp.edit().putInt(userId, 0).commit();
                            }
                        }
                    } else {
                        if (fromIndex > 80 * 1024) {
                            synchronized (cacheLock) {
                                FileUtil.closeQuietly(is);
                                boolean reset = resetCacheFile(context, fromIndex, cacheFile, sp, userId);
                                if (!reset) {
                                    // resetCacheFile zeroed the offset before copying, so a failed
                                    // compaction needs the real offset restored.
                                    sp.edit().putInt(userId, fromIndex).commit();
                                }
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            logError("MqttEvent", String.format("restoreFromFile IOException. userId:%s", userId), e);
        } finally {
            FileUtil.closeQuietly(is);
        }
        return result;
    }

    public void stopAutoConnect() {
        // Cancels the pending alarm and stops automatic retries; an open connection is left as it
        // is.
        cancelReConnect();
        this.autoConnect.set(false);
    }

    public synchronized int connect3(String url, String clientId, String tokenKey, String token,
                        String userId) {
        // Synchronized on the instance. Returns -1 when the client cannot be created (the client
        // is reset to null), -2 when offline, -3 on a connect failure (a retry is already
        // scheduled), 100 on success, or handleConnectError's result when the failure was caused
        // by EOF. An existing client is reused, so url and clientId take effect only when
        // mqttClient is null.
        logDebug("MqttEvent", " start connect");
        logDebug("MqttEvent", String.format(" start connect[%s]", url));

        // Switching users cancels the old drain loop and quits its thread. cacheThread becomes
        // null, so a fresh thread and handler are created below.
        if (!StringUtils.isEqual(userId, this.userId)) {
            if (cacheHandler != null) {
                cacheHandler.cancel();
            }

            if (cacheThread != null) {
                cacheThread.quit();
                cacheThread = null;
            }
        }

        if (cacheRecords != null) {
            cacheRecords.clear();
        }
        this.userId = userId;

        String msg;
        connectToken = new ConnectToken();
        connectToken.onTokenBound(tokenKey);
        connectToken.setToken(token);

        // Both registrations return early if the receiver already exists, so repeated connect3
        // calls register each only once.
        registerConnReceiver();
        registerScreenReceiver();
        logDebug("MqttEvent", "connect user" + userId);

        try {
            if (mqttClient == null) {
                // 4000 is Paho's time-to-wait in milliseconds for blocking client actions. With
                // MemoryPersistence, in-flight QoS state lives only in memory.
                mqttClient = new TimedMqttClient(url,
                        clientId, new MemoryPersistence());
                mqttClient.setTimeToWait(4000);
                msg = "createMqttClient success. " + mqttClient.toString();
                logDebug("MqttEvent", msg);
            }
            // Clean session makes the broker discard any earlier session state for this client id.
            // Version 3 is Paho's constant for MQTT 3.1.
            connectOptions = new MqttConnectOptions();
            connectOptions.setCleanSession(true);
            connectOptions.setMqttVersion(3);
            // 用户名加 :first 后缀表示第一次连接
            this.userName = userId;
            // Applies the ":first" suffix only while userNamePending is set; see that field.
            connectOptions.setUserName(userNamePending ? userName + ":first" : userName);
            connectOptions.setPassword(token.toCharArray());
            // Paho reads both values in seconds.
            connectOptions.setConnectionTimeout(40);
            connectOptions.setKeepAliveInterval(40);
            mqttClient.setCallback(this);
        } catch (MqttException e) {
            e.printStackTrace();
            String error = "createMqttClient error.";
            logError("MqttEvent", error, e);
            logError("MqttEvent", error, e);
            mqttClient = null;
            return -1;
        }
        // 创建缓存消息处理线程
        if (cacheThread == null) {
            cacheThread = new HandlerThread("MQTT-Cache");
            cacheThread.start();
            cacheHandler = new CacheHandler(cacheThread.getLooper());
        }

        // Removing pending what-0 messages first leaves at most one drain request queued. The user
        // id in obj lets a queued drain stop once userId changes.
        cacheHandler.removeMessages(0);
        cacheHandler.obtainMessage(0, this.userId).sendToTarget();

        // Set before the online check, so the offline return still leaves automatic retries armed.
        // The client already exists at this point, so NetworkReceiver can reconnect once the
        // network returns.
        autoConnect.set(true);
        if (!isNetworkOnline()) {
            msg = "connect returned. Cause network is unavailable.";
            logDebug("MqttEvent", msg);
            logDebug("MqttEvent", msg);
            sendStatusBroadcast("cn.soldalix.classtree.action.MQTT_CONNECT_STATUS_CHANGED");
            return -2;
        } else {
            // Setting connecting before broadcasting lets listeners see getConnectStatus return 1
            // during the attempt.
            connecting.set(true);
            sendStatusBroadcast("cn.soldalix.classtree.action.MQTT_CONNECT_STATUS_CHANGED");
            try {
                connectAndNotify();
            } catch (MqttException e) {
                if (e.getCause() instanceof EOFException) {
                    return handleConnectError(e);
                } else {
                    logError("MqttEvent", "Connect error.", e);
                    logError("MqttEvent", "Connect error.", e);
                    onConnectFailed(false, e);
                    return -3;
                }
            } catch (RuntimeException e) {
                logError("MqttEvent", "Connect error.", e);
                logError("MqttEvent", "Connect error.", e);
                onConnectFailed(false, e);
                return -3;
            } finally {
                // Runs on every exit from the try, including the success path and after
                // handleConnectError returns.
                connecting.set(false);
                logDebug("MqttEvent", "connect return.");
                logDebug("MqttEvent", "connect return.");
            }
        }
        return 100;
    }

    public static class PublishRecord {

        public void setTopic(String topic) {

        }

        public void setExtra(Object extra) {

        }

        public void setCallback(DeliveryCallback cb) {

        }
    }

    public boolean publish(String topicName, byte[] payload, String logTopicName, Object extra, DeliveryCallback callback) {
        // Defaults to QoS 1, not retained.
        return publish(topicName, payload, logTopicName, 1, false, extra, callback);
    }

    public synchronized boolean publish(String topicName, byte[] payload, String logTopicName,
                                        int qos, boolean retained, Object extra,
                                        DeliveryCallback callback) {
        // Reads the field once so the null check and the publish use the same instance even if
        // disconnectClient clears the field meanwhile. Returns false when not connected or when
        // publish throws. Paho's synchronous MqttClient.publish waits for completion up to the
        // time-to-wait before returning.
        MqttClient client = mqttClient;
        if (client == null || !client.isConnected()) {
            String msg = String.format("publish returned. Cause it's not connected. topicName: %s", topicName);
            FileLogger.debug("MqttEvent", msg);
            return false;
        }

        if (logTopicName == null) {
            logTopicName = "";
        }

        FileLogger.debug("MqttEvent", String.format("publish %s [%s]", topicName, logTopicName));

        boolean result;

        try {
            client.publish(topicName, payload, qos, retained);
            if (cacheRecords == null) {
                cacheRecords = new SparseArray<>();
            }
            PublishRecord pr = new PublishRecord();
            pr.setTopic(topicName);
            pr.setExtra(extra);
            pr.setCallback(callback);
            result = true;
        } catch (Exception e) {
            String msg = String.format("publish error, topicName: %s", topicName);
            FileLogger.errorWithThrowable("MqttEvent", msg, e);
            result = false;
        }

        return result;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Holds a partial wake lock for the whole handler and releases it in finally. Offline: it
        // passes false to updateReconnectInterval, giving the longer delay on API 24 and above,
        // then broadcasts the status. Online: it reconnects immediately, checking the network
        // again, if autoConnect allows.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
        wl.acquire();
        try {
            logDebug("MqttEvent", "Mqtt connection lost.");
            NetworkInfo info = getActiveNetwork();

            boolean isOnline = info != null && info.isAvailable() && info.isConnected();

            String msg = String.format("connectionLost. network:%s", describeNetwork(MqttManager.this.context, info));
            logWarn("MqttEvent", msg);

            if (!isOnline) {
                updateReconnectInterval(isOnline);
                sendStatusBroadcast("cn.soldalix.classtree.action.MQTT_CONNECT_STATUS_CHANGED");
            } else {
                if (autoConnect.get()) {
                    reConnect(true);
                } else {
                    msg = "AutoConnect disabled.";
                    logDebug("MqttEvent", msg);
                }
            }
        } finally {
            wl.release();
        }
    }

    private void updateReconnectInterval(boolean useMin) {
        // Does nothing below API 24, so there is no alarm there. Above it, the branch depends only
        // on useMin: false gives 240, true gives 30. The alarm is then rescheduled without a
        // network check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean appRunningForeground = Utility.isAppInForeground(MGApp.getInstance().getApplicationContext());
            if ((appRunningForeground && !useMin) || (!appRunningForeground && !useMin)) {
                AlarmScheduler.reconnectDelay = 240;
            } else {
                AlarmScheduler.reconnectDelay = 30;
            }
            logDebug("MqttEvent", "appRunningForeground = " + appRunningForeground + ";  reconnect time " + AlarmScheduler.reconnectDelay);
            cancelReConnect();
            scheduleReConnect(false);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void messageArrived(String topicName, MqttMessage message) {
        // Checks run in order: empty topic, then the system prefixes, then the interceptor, then
        // the kick-out topic, then spooling. System topics are never shown to the interceptor. The
        // kick-out test uses contains rather than startsWith.
        PowerManager pm = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MQTT");
        wl.acquire();
        try {
            byte[] payload = message.getPayload();
            int qos = message.getQos();
            String temp = "";
            if (payload != null) {
                // The payload is decoded with the platform default charset, only for the log.
                temp = new String(payload);
            }
            String msg = String.format("Mqtt Message arrived(Topic:%s, Qos:%d, Message:%s)", topicName, qos, temp);
            logDebug("MqttEvent", msg);
            if (StringUtils.isEmpty(topicName)) {
                msg = "topicName is empty.";
                logWarn("MqttEvent", msg);
                return;
            } else {
                FileLogger.info("MqttEvent", String.format("msgArrived topic:%s", topicName));
                if (topicName.startsWith("sys/log")) {
                    // 请求上传日志
                    boolean all = topicName.startsWith("sys/log/1");
                    int fileType = all ? 1 : 0;
                    new CommonFuncManager(context).uploadLogFile(fileType);
                    return;
                }

                if (topicName.startsWith("sys/clientinfo")) {
                    new CommonFuncManager(context).uploadClientInfo();
                    return;
                }
                if (topicName.startsWith("sys/query")) {
                    return;
                }
                if (topicName.startsWith("sys/painter")) {
                    PainterManager.getInstance(context).dispatchMessage(topicName, payload, userId);
                    return;
                }
                if (topicName.startsWith("sys/streaming")) {
                    if (payload != null && payload.length >= 1) {
                        String strText = new String(payload);
                        // getInstance may return null, in which case the streaming payload is
                        // dropped.
                        MqttMsgHandler msgHandler = MqttMsgHandler.getInstance(null, null);
                        if (null != msgHandler) {
                            msgHandler.dispatchMessage(strText);
                        }
                    }

                    return;
                }

                if (interceptor == null
                        || !interceptor.intercept(this, topicName, payload, qos, false)) {

                    if (topicName.contains("putoffline")) {
                        onKickOut(payload);
                        return;
                    }

                    // 保存数据到文件里
                    if (payload != null && payload.length > 0) {
                        // Empty payloads are not written, but a drain request is still queued
                        // below.
                        synchronized (cacheLock) {
                            saveToFile(topicName, payload);
                        }
                    }
                    // 读取文件里的第一条消息
                    cacheHandler.removeMessages(0);
                    // Replaces any queued drain request with one for the current user.
                    cacheHandler.obtainMessage(0, userId).sendToTarget();
                }

            }
        } finally {
            wl.release();
        }
    }

    public int getConnectStatus() {
        // Returns 2 when connected, 1 when an attempt is flagged, and 0 otherwise. Offline always
        // gives 0 even if the client still reports connected.
        MqttClient c = mqttClient;
        logDebug("MqttEvent", "getConnectStatus " + isNetworkOnline() + "," + (c != null && c.isConnected()) + "," + connecting.get());
        if (isNetworkOnline()) {
            if (c != null && c.isConnected()) {
                // 存在连接.
                return 2;
            } else if (connecting.get()) {
                return 1;
            }
        }
        return 0;
    }

    public boolean isConnecting() {
        return this.connecting.get();
    }

    public void checkReConnect() {
        // Under lock, reconnects only when a client exists, is disconnected, automatic retries are
        // on and no attempt is flagged. The reentrant lock lets reConnect take it again.
        lock.lock();
        try {
            MqttClient client = mqttClient;
            if (client != null) {
                logDebug("MqttEvent", "call reConnect mqttClient isConnected：" + client.isConnected() + " mAutoConnect:" + autoConnect.get() + " mConnecting:" + connecting.get());
            }
            if (client != null && !client.isConnected() && autoConnect.get() && !connecting.get()) {
                reConnect(true);
            }
        } finally {
            lock.unlock();
        }
    }

    public void triggerReconnectCheck() {
        // Runs the check on the executor so the caller does not block on a connect.
        executor.execute(new ReconnectTask(this));
    }

    public void disableConnect(boolean newThread) {
        // The token is read from the calling thread's slot only for the log. With newThread true,
        // the client is captured before switching threads so the disconnect targets the client
        // current at call time. Passing true to disconnectClient also stops the drain thread and
        // clears userId.
        logDebug("MqttEvent", "disableConnect");
        ConnectToken token = MqttManager.currentToken();
        if (null != token) {
            logDebug("MqttEvent", "tokenId+" + (token.getToken() == null ? "null" : "***"));
        }
        autoConnect.set(false);
        cancelReConnect();
        if (newThread) {
            final MqttClient client = mqttClient;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    disconnectClient(client, true);
                }
            });
        } else {
            disconnectClient(mqttClient, true);
        }
    }

    /**
     * 释放资源并断开连接
     */
    public void release() {
        // Call at most once: pingSender is not cleared, and a second call would unregister it
        // again, which Android rejects. The disconnect runs on the calling thread before the
        // executor is shut down; afterward the executor accepts no new tasks.
        PingSender sender = pingSender;
        if (sender != null) {
            context.unregisterReceiver(sender);
        }
        HandlerThread thread = pingThread;
        if (thread != null) {
            thread.quit();
        }
        disableConnect(false);
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        executor.shutdown();
    }

    /**
     * 断开链接
     */
    private void disconnectClient(MqttClient client, boolean disconnect) {
        // A null client is a no-op. Otherwise, whether or not disconnect succeeds, the finally
        // block clears mqttClient and connectOptions so the next connect3 builds a fresh client.
        // With disconnect true it also stops the drain thread and forgets the user.
        if (client != null) {
            logDebug("MqttEvent", "disConnect");
            try {
                client.disconnect();
            } catch (MqttException e) {
                logDebug("MqttEvent", "mqttclient == null:" + (mqttClient == null));
                logError("MqttEvent", "disConnect error.", e);
                logInfo("MqttEvent", "connection still alive ?" + isConnected3());
            } finally {
                logDebug("MqttEvent", "disConnect return.");
                if (disconnect) {
                    if (cacheHandler != null) {
                        cacheHandler.cancel();
                    }

                    if (cacheThread != null) {
                        cacheThread.quit();
                        cacheThread = null;
                    }
                    if (cacheRecords != null) {
                        cacheRecords.clear();
                    }
                    userId = null;
                }
                mqttClient = null;
                connectOptions = null;
            }
        }
    }

    public boolean isConnected3() {
        MqttClient c = mqttClient;
        return c != null && c.isConnected();
    }

    /**
     * 发送心跳包
     */
    private void sendPing() {
        // Removing a queued what-0 message first coalesces repeated pings into one.
        if (null == mqttClient) {
            return;
        }
        if (null != pingHandler) {
            pingHandler.removeMessages(0);
            pingHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 重连策略
     */
    private boolean reConnect(boolean checkNetwork) {
        // Returns true only when connectAndNotify completes. The guards refuse to run without a
        // client, while an attempt is flagged, when already connected, and when checkNetwork is
        // set while offline. A RuntimeException is not caught here: it propagates after finally
        // clears connecting and unlocks.
        logDebug("MqttEvent", "into reConnect");
        cancelReConnect();

        if (mqttClient == null) {
            String msg = "MqttClient is not initialized.";
            logDebug("MqttEvent", msg);
            logDebug("MqttEvent", msg);
            return false;
        }

        if (connecting.get() || mqttClient.isConnected()) {
            String msg = "reConnect returned. Cause it's connecting or connected.";
            logDebug("MqttEvent", msg);
            logDebug("MqttEvent", msg);
            return false;
        }

        if (checkNetwork && !isNetworkOnline()) {
            logDebug("MqttEvent", "reConnect returned. Cause network is unavailable.");
            logDebug("MqttEvent", "reConnect returned. Cause it's connecting or connected.");
            return false;
        }

        logDebug("MqttEvent", "reConnect");
        logDebug("MqttEvent", "reConnect");
        connecting.set(true);
        try {
            sendStatusBroadcast("cn.soldalix.classtree.action.MQTT_CONNECT_STATUS_CHANGED");
            // The lock is taken inside the try so the finally unlock always pairs with it, even
            // when connectAndNotify throws.
            lock.lock();
            connectAndNotify();
        } catch (MqttException e) {
            String error = "ReConnect error.";
            logError("MqttEvent", error, e);
            onConnectFailed(true, e);
            return false;
        } finally {
            connecting.set(false);
            logDebug("MqttEvent", "reConnect return.");
            lock.unlock();
        }
        return true;
    }

    /**
     * 定时重连任务
     */
    private void scheduleReConnect(boolean checkNet) {
        // autoConnect is set even when the offline check returns early. The scheduler is created
        // lazily with this manager, and any running schedule is stopped before the next one
        // starts, so only one retry is pending.
        autoConnect.set(true);
        logDebug("MqttEvent", "Start scheduleReConnect setting");
        if (!isNetworkOnline() && checkNet) {
            logDebug("MqttEvent", "scheduleReConnect isOnline:" + isNetworkOnline() + " isCheckNetWork:" + checkNet);
            return;
        }
        if (null == reconnectTimer) {
            reconnectTimer = new AlarmScheduler(context, this);
        } else {
            reconnectTimer.stopSchedule();
        }
        reconnectTimer.scheduleNextReConnect();
    }

    /**
     * 发送退出登陆广播
     */
    private void sendLogoutBroadcast() {
        // sendBroadcastSync delivers to local receivers before returning, which onKickOut relies
        // on.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        Intent intent = new Intent("cn.soldalix.classtree.action.MQTT_READY_TO_LOGOUT");
        manager.sendBroadcastSync(intent);
    }

    /**
     * 发送连接状态改变的广播
     */
    private void sendStatusBroadcast(String action) {
        // Every status change in the class uses the same action, so receivers must query
        // getConnectStatus for the new state.
        Intent intent = new Intent(action);
        Utility.sendBroadcast(context, intent);
    }

    /**
     * 向条件变量发信号
     */
    private void signalConnectWaiter() {
        // signal wakes one waiter; a signal sent while nobody waits is lost. If a connect finishes
        // before the watchdog starts waiting, the watchdog sleeps the full 45 seconds and then
        // returns because connecting is already false.
        connectWaitLock.lock();
        connectedCondition.signal();
        connectWaitLock.unlock();
    }

    /**
     * 取消重连任务
     */
    private void cancelReConnect() {
        // Safe to call before any schedule exists; it then does nothing.
        if (null != reconnectTimer) {
            reconnectTimer.stopSchedule();
        }
    }

    /**
     * 连接超时检查：等待45秒后仍在连接则断开并重新安排重连
     */
    @NonNull
    private Runnable reconnectTimeoutTask = new Runnable() {
        // Waits up to 45 seconds for a signal; an interrupt only ends the wait early. If an
        // attempt is still flagged afterward, it disconnects the client, clears the flag and
        // schedules a retry that is skipped while offline.
        @Override
        public void run() {
            try {
                connectWaitLock.lock();
                connectedCondition.await(45, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
            } finally {
                connectWaitLock.unlock();
            }
            if (!isConnecting())
                return;
            MqttClient client = mqttClient;
            if (client != null) {
                try {
                    client.disconnect();
                } catch (MqttException e) {
                    logError("MqttEvent", "disConnect error.", e);
                }
            }
            autoConnect.set(true);
            connecting.set(false);
            cancelReConnect();
            scheduleReConnect(true);
            logDebug("MqttEvent", "after 45s mqtt is still  connecting ,we plan to reconnect it");
        }
    };

    /**
     * 建立MQTT连接
     *
     * @throws MqttException
     */
    private void connectAndNotify() throws MqttException {
        // The watchdog is submitted before the blocking connect so it can end a hung attempt.
        // After a successful connect, the flag is cleared, the status broadcast, any pending alarm
        // cancelled and the watchdog woken. If sendConnect throws, none of these run and the
        // caller's failure path does the cleanup.
        executor.submit(reconnectTimeoutTask);
        sendConnect();
        NetworkInfo info = getActiveNetwork();
        logDebug("MqttEvent", String.format("connected[%s]. %d,%s", (userId == null ? "" : userId), versionCode, describeNetwork(context, info)));
        connecting.set(false);
        sendStatusBroadcast("cn.soldalix.classtree.action.MQTT_CONNECT_STATUS_CHANGED");
        cancelReConnect();
        signalConnectWaiter();
    }

    /**
     * 获取活动网络信息
     * @return
     */
    private NetworkInfo getActiveNetwork() {
        // Returns null when there is no active network; describeNetwork turns that into
        // "inactive".
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * 注册网络状态改变的广播接收器
     */
    private void registerConnReceiver() {
        // Returns early if already registered. It listens for both the general connectivity action
        // and the Wi-Fi network state action.
        if (networkReceiver != null) {
            return;
        }

        logDebug("MqttEvent", "registerConnReceiver");

        networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(networkReceiver, filter, null, null);
    }

    /**
     * 注册屏幕开启的广播接收器
     */
    private void registerScreenReceiver() {
        // Returns early if already registered; screen-on and user-present both trigger the retry
        // check.
        if (screenReceiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        context.registerReceiver(screenReceiver, filter, null, null);
    }

    /**
     * 发送连接请求
     */
    private void sendConnect() throws MqttException {
        // When disconnectClient has cleared connectOptions, it skips the connect and only logs.
        // The Paho connect blocks until it succeeds, fails or times out.
        logDebug("MqttEvent", "sendConnect");
        long startTime = System.currentTimeMillis();
        threadToken.set(connectToken);//set 给一个线程设置副本
        String log;
        if (connectOptions == null) {
            log = "mMqttConnectOptions == null cancel connect()";
        } else {
            mqttClient.connect(connectOptions);
            // After the first successful connect, the stored options switch to the plain user
            // name, so later reconnects with the same options omit ":first".
            if (userNamePending) {
                connectOptions.setUserName(userName);
                userNamePending = false;
            }
            log = "connected. cost time :" + (System.currentTimeMillis() - startTime);
        }
        logDebug("MqttEvent", log);
    }

    public static String describeNetwork(Context ctx, NetworkInfo info) {
        // Produces comma-separated type, type name, subtype, subtype name and extra info, with
        // empty strings in place of nulls, or "inactive" when info is null.
        String result = "inactive";
        if (info != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(info.getType()).append(',');
            sb.append(StringUtils.nullToEmpty(info.getTypeName())).append(',');
            sb.append(info.getSubtype()).append(',');
            sb.append(StringUtils.nullToEmpty(info.getSubtypeName())).append(',');
            sb.append(StringUtils.nullToEmpty(info.getExtraInfo()));
            result = sb.toString();
        }
        return result;
    }

    public static String currentNetworkInfo(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return describeNetwork(ctx, info);
    }

    private static SharedPreferences getCachePreferences(Context ctx) {
        // Holds each user's read offset into that user's cache file, keyed by user id.
        return ctx.getSharedPreferences("mcache_index", Context.MODE_PRIVATE);
    }

    // log internals
    public void logWarn(String tag, String msg) {
        FileLogger.warn(tag, msg);
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState2() {
        return this.state;
    }

    private class CacheHandler extends Handler {
        /**
         * Set from other threads by cancel, it stops the drain loop at its next check.
         */
        private boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public CacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Keeps draining while not cancelled, while the requested user is still the current
            // one, and while restoreFromFile keeps finding records. Exceptions are swallowed, so a
            // failing batch ends this drain until the next request.
            String id = (String) msg.obj;
            try {
                while (!cancelled && StringUtils.isEqual(id, userId) && restoreFromFile(id)) {
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        // As a Handler.Callback, returning true marks what 0 as handled; other codes return false
        // so the Handler falls back to its own handleMessage.
        boolean result = true;
        switch (msg.what) {
            case 0:
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public interface MqttEventListener {
    }

    public interface MessageInterceptor {
        /**
         * Return true to consume the message and stop the default kick-out and spooling steps.
         */
        boolean intercept(MqttManager client, String topic, byte[] data, int qos, boolean retained);
    }

    public interface DeliveryCallback {
    }

    public void logError(String tag, String msg, Throwable thr) {
        FileLogger.errorWithThrowable(tag, msg, thr);
    }


    public void logInfo(String tag, String msg) {
        FileLogger.error(tag, msg);
    }

    public void logDebug(String tag, String msg) {
        FileLogger.debug(tag, msg);
    }

}
