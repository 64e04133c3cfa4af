/*
 * Runs as a bound Android service that owns the push connection and message sending for the
 * logged-in user. onCreate builds a callback invoker, a message dispatcher, the session manager
 * and the MQTT manager, in that order. It wires the invoker into the dispatcher and session
 * manager, registers a local logout receiver and a connectivity receiver, and creates a
 * single-thread executor. onStartCommand decides on each start whether to rebuild or reconnect and
 * queues connection work on that executor. Clients call in through the binder, which forwards each
 * call to the matching service method, and onDestroy tears the setup down.
 */
package cn.soldalix.groups.logic.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.ServiceCallback;
import cn.soldalix.groups.logic.MessageDispatcher;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ThreadPoolHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Also receives MQTT events, since getMqttManager passes this service to the MqttManager
 * constructor.
 */
public class CoreService extends Service implements MqttManager.MqttEventListener {

    /**
     * Created once by getLogicManager and handed to the MQTT manager's constructor, so it must
     * exist before getMqttManager runs.
     */
    private MessageDispatcher logicManager;

    /**
     * Shared instance from SendMessageProcess.getInstance; sendEvent, notifyState, updateTransfer,
     * getTransferStatus and kickOut all delegate to it.
     */
    private SendMessageProcess sessionManager;

    private MqttManager mqttManager;

    /**
     * The one invoker that relays results and intents to the bound client's callback; other code
     * reaches it through the static getCallbackInvoker.
     */
    private CallbackInvoker callbackInvoker;

    /**
     * One-thread pool, so the reconnect and handleStart tasks queued by onStartCommand run one
     * after another, never in parallel.
     */
    private ExecutorService executor;

    /**
     * Used only by logout, which holds the lock while waiting on the condition with a 300 ms
     * timeout.
     */
    private Lock lock;

    private Condition condition;
    /**
     * Created with the service, so onBind returns the same binder to every client.
     */
    private final CoreBinder binder = new CoreBinder(this);

    /**
     * 退出登录时收到广播
     */
    private LogoutReceiver logoutReceiver;

    /**
     * 网络状态监听器
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Writes to the file log under the CoreServiceEvent tag.
     */
    private void logEvent(String event) {
        FileLogger.debug("CoreServiceEvent", event);
    }

    /**
     * Releases the session when the local logout broadcast arrives; a null intent yields a null
     * action and is ignored.
     */
    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if ("cn.soldalix.classtree.action.MQTT_READY_TO_LOGOUT".equals(action)) {
                releaseSession();
            }
        }
    }

    /**
     * Registered in onCreate for connectivity changes; each broadcast is passed to
     * onNetworkChanged.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged();
        }
    }

    private void onNetworkChanged() {
    }

    /**
     * On Android O and later, creates a channel with no importance, enters the foreground with an
     * empty notification, then leaves the foreground and removes it. Runs from both onCreate and
     * every onStartCommand.
     */
    @SuppressLint({"WrongConstant", "NewApi"})
    private void showForegroundNotification() {
        if (CommCheck.isOreoOrLater()) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "CoreService";
            NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), id).build();
            startForeground(1, notification);
            stopForeground(true);
        }
    }

    /**
     * Binder stub given to clients; each method forwards to the service through a weak reference,
     * so the binder does not keep the service alive, and getService returns null once the service
     * has been collected.
     */
    private static class CoreBinder extends CoreServiceInterface.Stub {

        private WeakReference<CoreService> serviceRef;

        public CoreBinder(CoreService service) {
            serviceRef = new WeakReference<>(service);
        }

        protected CoreService getService() {
            return serviceRef.get();
        }

        @Override
        public void kickOut(String msg) {
            getService().kickOut(msg);
        }

        @Override
        public void registerCallback2(ServiceCallback callback) {
            getService().registerCallback2(callback);
        }

        @Override
        public void notifyState(String itemKey, String appData, String groupNumber, String metaGroupId) {
            getService().notifyState(itemKey, appData, groupNumber, metaGroupId);
        }

        @Override
        public boolean logout(boolean needClear) {
            return getService().logout(needClear);
        }

        @Override
        public void sendEvent(String contentType, String appData, String groupNumber) {
            getService().sendEvent(contentType, appData, groupNumber);
        }

        @Override
        public void setConnectionEnabled(boolean enable) {
            getService().setConnectionEnabled(enable);
        }

        @Override
        public void resetMqtt() {
            getService().resetMqtt();
        }

        @Override
        public void unregisterCallback2(ServiceCallback callback) {
            getService().unregisterCallback2(callback);
        }

        @Override
        public void notifyComponentChanged(ComponentName name) {
            getService().notifyComponentChanged(name);
        }

        @Override
        public void updateTransfer(long id, String itemKey, String serverId, String groupNumber, String metaGroupId, String p2P, boolean notifyProgress) {
            getService().updateTransfer(id, itemKey, serverId, groupNumber, metaGroupId, p2P, notifyProgress);
        }

        @Override
        public long getTransferStatus(long id) {
            return getService().getTransferStatus(id);
        }

        @Override
        public int publish(String serverURI, String clientId, String name, String password, String phone, boolean needAsync,String userId) {
            return getService().publish(serverURI, clientId, name, password, phone, needAsync,userId);
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so an
     * older instance's teardown cannot clear a newer one.
     */
    private static CoreService instance;

    /**
     * Returns null whenever no service instance is live.
     */
    public static CallbackInvoker getCallbackInvoker() {
        if(instance != null) {
            return instance.callbackInvoker;
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileLogger.initLogFile();
        FileLogger.logMemoryInfo();
        FileLogger.logVersionInfo();
        logEvent("onCreate()");
        // The invoker is built first because the dispatcher, session manager and MQTT manager all
        // receive it.
        callbackInvoker = createCallbackInvoker();
        logicManager = getLogicManager();
        sessionManager = getSessionManager();
        // Built after the dispatcher because the MQTT manager's constructor takes the current
        // dispatcher and invoker.
        mqttManager = getMqttManager();
        logicManager.setListener(callbackInvoker);
        NotificationHelper.getInstance(getApplicationContext()).registerDeleteReceiver();
        sessionManager.setMqttManager(mqttManager);
        sessionManager.setCoreListener(callbackInvoker);

        // Created here so that logout, reached only through a bound client, finds them ready.
        lock = new ReentrantLock();
        condition = lock.newCondition();

        // 通知服务收到注销消息
        logoutReceiver = new LogoutReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(logoutReceiver, new IntentFilter("cn.soldalix.classtree.action.MQTT_READY_TO_LOGOUT"));

        // 网络状态监听器
        connectivityReceiver = new ConnectivityReceiver();
        // Registered on the service context, so onDestroy unregisters it with the same context.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        logEvent("onCreate() finished.");
        // onStartCommand submits work to this executor, so it relies on onCreate having reached
        // this point.
        executor = ThreadPoolHelper.getInstance().createThreadPool(1);
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // Nulling the field after release means a later getMqttManager call would build a new
        // manager.
        if (mqttManager != null) {
            mqttManager.release();
            mqttManager = null;
        }
        if (logoutReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }
        if (executor != null) {
            ThreadPoolHelper.shutdownAndAwait(executor, 9);
        }
        NotificationHelper.getInstance(getApplicationContext()).unregisterDeleteReceiver();
    }

    /**
     * Every path returns START_STICKY, so the system restarts the service after killing it. For a
     * real user (name set and not "sys") it rebuilds the managers when the MQTT manager is
     * missing, or queues a reconnect when it is neither connected nor connecting. Then, unless the
     * intent carries do_nothing=true or MQTT is connected, it queues handleStart.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        showForegroundNotification();
        logEvent("onStartCommand");
        UserInfo userInfo = UserInfo.getInstance();
        if (!StringUtils.isEmpty(userInfo.getUserName())
                && !"sys".equals(userInfo.getUserName())) { //用户名不是"sys"
            // Rebuilds in the same order as onCreate: dispatcher first, because the MQTT manager's
            // constructor takes it.
            if (mqttManager == null) {
                logEvent("mMqttMgr is null");
                logicManager = getLogicManager();
                logicManager.setListener(callbackInvoker);
                mqttManager = getMqttManager();

                sessionManager = getSessionManager();
                sessionManager.setMqttManager(mqttManager);
                sessionManager.setCoreListener(callbackInvoker);
            } else {
                if (!mqttManager.isConnected3() && !mqttManager.isConnecting()) {
                    logEvent("mMqttMgr un connected");
                    executor.execute(new Runnable() {
                        public void run() {
                            establishPushConnection2();
                        }
                    });
                }
            }
        }

        // A null intent, as delivered on a sticky restart, skips this early return.
        if (intent != null
                && intent.getBooleanExtra("do_nothing", false)) {
            logEvent("onStartCommand return cause has intent extra do nothing");
            return START_STICKY;
        }
        // 当前登录用户已经成功连接，直接使用当前登录状态
        if (mqttManager != null && mqttManager.isConnected3()) {
            logEvent("onstartcommand return cause mqtt is connected");
            return START_STICKY;
        }
        // Queued behind any reconnect submitted above, since the executor has one thread.
        executor.execute(new Runnable() {
            public void run() {
                handleStart(intent, startId);
            }
        });
        return START_STICKY;
    }

    /**
     * Creates the dispatcher once under the class-wide lock and returns the same one on later
     * calls.
     */
    protected MessageDispatcher getLogicManager() {
        if (logicManager == null) {
            synchronized (CoreService.class) {
                if (logicManager == null) {
                    logicManager = new MessageDispatcher(getApplicationContext());
                }
            }
        }
        return logicManager;
    }

    protected SendMessageProcess getSessionManager() {
        return SendMessageProcess.getInstance(getApplicationContext());
    }

    /**
     * Passes this service as event listener together with the current dispatcher and invoker, so
     * both fields must be set first, as onCreate does.
     */
    protected MqttManager getMqttManager() {
        if (mqttManager == null) {
            synchronized (CoreService.class) {
                if (mqttManager == null) {
                    mqttManager = new MqttManager(getApplicationContext(), this, logicManager, callbackInvoker);
                    logEvent("MqttManager Create:" + mqttManager.toString());
                }
            }
        }
        return mqttManager;
    }

    /**
     * 建立mqtt连接
     */
    private synchronized void establishPushConnection2() {
        logEvent("establishPushConnection()");
        UserManager.loadLoginInfo(getApplicationContext());
        UserInfo userInfo = UserInfo.getInstance();
        String userName = userInfo.getUserId();
        String mqttServerURI = userInfo.getEmail();
        if (StringUtils.isEmpty(mqttServerURI)) {
            logEvent("establishPushConnection but mqttServerURI is NULL.");
            return;
        }

        String server = userInfo.getUserName();
        // When resolveUrl returns null, the raw user name is used as the server.
        String url = AppConfig2.featureFlags.resolveUrl(server);
        String realServerURI = url != null ? url : server;
        String alias = userInfo.getAlias();
        String phone = userInfo.getPhone();

        mqttManager.connect3(mqttServerURI, alias, realServerURI, phone, userName);
    }

    /**
     * Creates the invoker once under the class-wide lock; onCreate calls this before anything that
     * needs the invoker.
     */
    protected CallbackInvoker createCallbackInvoker() {
        if (callbackInvoker == null) {
            synchronized (CoreService.class) {
                if (callbackInvoker == null) {
                    callbackInvoker = new CallbackInvoker(getApplicationContext(), this);
                }
            }
        }
        return callbackInvoker;
    }

    /**
     * Replaces any earlier callback, so only the most recently registered client receives events.
     */
    protected void registerCallback2(ServiceCallback callback) {
        FileLogger.debug("CoreServiceEvent", "registerCallback()");
        this.callbackInvoker.setCallback(callback);
    }

    protected void unregisterCallback2(ServiceCallback callback) {
        FileLogger.debug("CoreServiceEvent", "unregisterCallback()");
        this.callbackInvoker.clearCallback(callback);
    }

    /**
     * Synchronized on the service like establishPushConnection2. Proceeds only when the cached
     * user name is null or "sys", the opposite of onStartCommand's rebuild and reconnect branch,
     * and then tries the saved login.
     */
    protected synchronized void handleStart(Intent intent, int startId) {
        if (UserInfo.getInstance().getUserName() == null || "sys".equals(UserInfo.getInstance().getUserName())) {
            if (handleStartIfLoggedIn()) {
                logEvent("onstartcommand handleStart finished");
            }
        }
    }
    /**
     * When the saved login loads and is not pending, logs the user, calls disableConnect(false) on
     * the MQTT manager and connects; returns whether it did so.
     */
    protected boolean handleStartIfLoggedIn() {
        if (UserManager.loadLoginInfo(this) && !UserInfo.getInstance().pending) {
            FileLogger.logUserInfo();
            setConnectionEnabled(false);
            establishPushConnection2();
            return true;
        }
        return false;
    }

    /**
     * Passes the flag straight to disableConnect, so the MQTT manager must already exist.
     */
    public void setConnectionEnabled(boolean enable) {
        mqttManager.disableConnect(enable);
    }

    /**
     * Relays service events to the single registered ServiceCallback and catches the remote
     * exceptions each call can raise, so a dead or failing client does not throw into the service.
     */
    public static final class CallbackInvoker {

        private Context context;

        private ServiceCallback callback;

        private CallbackInvoker(Context context, CoreService coreService) {
            this.context = context;
        }

        /**
         * Throws if the intent has no action. Returns true when no callback is set, when delivery
         * succeeds, or on a dead client or other remote error; it returns false only for a
         * TransactionTooLargeException on API 15 and later.
         */
        public synchronized boolean dispatchIntent(Intent intent) {
            if (intent.getAction() == null) {
                throw new RuntimeException(
                        "ServiceCallbackInvoker.callback but action is null.");
            }
            if (callback == null) {
                return true;
            }
            try {
                callback.dispatch(intent);
                return true;
            } catch (DeadObjectException ignored) {
                // Do nothing.
            } catch (RemoteException e) {
                FileLogger.warnWithThrowable(
                        "ServiceCallbackInvoker", "Callback error.", e);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && e instanceof TransactionTooLargeException) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Skips silently when no callback is set; a dead client is ignored and any other remote
         * error is logged.
         */
        public void notifyProgress(String itemKey, long current, long total, long speed) {
            if (callback == null) {
                return;
            }

            try {
                callback.onProgress(itemKey, current, total, speed);
            } catch (DeadObjectException ignored) {
                // Do nothing.
            } catch (RemoteException e) {
                FileLogger.warnWithThrowable(
                        "ServiceCallbackInvoker", "notifyProgressChanged error.", e);
            }
        }

        protected synchronized void setCallback(ServiceCallback callback) {
            this.callback = callback;
        }

        protected synchronized void clearCallback(ServiceCallback callback) {
        }

        /**
         * Reads the callback once into a local, so a concurrent change cannot null it between the
         * check and the call. With no callback, or when the remote call fails, the result goes to
         * GetDataReceiver.sendRequest only if needStore is true; returns true only when the client
         * received it.
         */
        public boolean notifyResult(String itemKey, int state, Bundle responseData, boolean needStore) {
            ServiceCallback current = callback;
            if (current == null) {
                if (needStore) {
                    GetDataReceiver.sendRequest(context, itemKey,
                            state, responseData);
                }
                return false;
            }
            try {
                current.onResult(itemKey, state, responseData);
                return true;
            } catch (RemoteException e) {
                if (needStore) {
                    GetDataReceiver.sendRequest(context, itemKey,
                            state, responseData);
                }
            }
            return false;
        }

        /**
         * Returns 0 both when no callback is set and when the remote call fails, so 0 cannot be
         * told apart from a client state of 0.
         */
        public int getCallbackState() {
            if(callback == null) {
                return 0;
            }
            try {
                return callback.getState();
            } catch (RemoteException ignored) {
            }
            return 0;
        }

        private void notifyComponentChanged(ComponentName fgName) {
        }

        /**
         * Builds a KICK_OUT intent, adding the message extra only when it is non-null, and sends
         * it through dispatchIntent, dropping the boolean result.
         */
        public void kickOutNotify(String message) {
            Intent intent = new Intent("cn.soldalix.classtree.action.KICK_OUT");
            if (message != null) {
                intent.putExtra("message", message);
            }
            dispatchIntent(intent);
        }
    }

    /**
     * Does nothing when the session manager has not been set.
     */
    public void releaseSession() {
        if (sessionManager != null) {
            sessionManager.release();
        }
    }

    /**
     * Always returns true. With preFlag set it holds the lock and waits up to 300 ms before
     * clearing the cached login, then calls disableConnect(false) on the MQTT manager if one
     * exists; an interrupt ends the wait early and is ignored.
     */
    public boolean logout(boolean preFlag) {
        FileLogger.debug("CoreServiceEvent", "logout " + preFlag);
        releaseSession();
        if (preFlag) {
            try {
                lock.lock();
                FileLogger.debug("CoreServiceEvent", "sendUserLogout lock");
                condition.await(300, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            } finally {
                lock.unlock();
                FileLogger.debug("CoreServiceEvent", "sendUserLogout unlock");
            }
        }

        UserManager.clearCachedLogin();
        // Read once into a local so the null check and the call use the same manager even if
        // onDestroy nulls the field meanwhile.
        MqttManager mqtt = mqttManager;
        if (preFlag && mqtt != null) {
            mqtt.disableConnect(false);
        }
        return true;
    }

    public void sendEvent(String contentType, String appData, String groupNumber) {
        sessionManager.sendReplyAsync(contentType, appData, groupNumber);
    }

    public void notifyState(String itemKey, String appData, String groupNumber, String metaGroupId) {
        sessionManager.sendMessageOrNotify(itemKey, appData, groupNumber, metaGroupId);
    }

    public void resetMqtt() {
        MqttManager mqtt = mqttManager;
        if (mqtt != null) {
            mqtt.triggerReconnectCheck();
        }
    }

    public void notifyComponentChanged(ComponentName fgName) {
        callbackInvoker.notifyComponentChanged(fgName);
    }

    /**
     * Passes its seven arguments, in order, to the session manager's enqueueIMMessage.
     */
    public void updateTransfer(long localMessageId, String itemKey, String appData,
                               String content, String mediaType, String serverId, boolean isEdu) {
        sessionManager.enqueueIMMessage(localMessageId, itemKey, appData, content, mediaType, serverId, isEdu);
    }
    /**
     * Looks up the server id for a local message id through the session manager.
     */
    public long getTransferStatus(long localMessageId) {
        return sessionManager.getServerId(localMessageId);
    }

    /**
     * With needAsync it connects on a new thread and returns 1 at once, discarding connect3's
     * result; otherwise it returns connect3's result directly.
     */
    public int publish(final String serverURI, final String clientId, final String name, final String password, final String phone, boolean needAsync,String userId) {
        if (needAsync) {
            new Thread() {
                public void run() {
                    mqttManager.connect3(serverURI, clientId, name, password, userId);
                }
            }.start();
            return 1;
        } else {
            return mqttManager.connect3(serverURI, clientId, name, password, userId);
        }
    }

    /**
     * Passes the message to the session manager's sendReadReceiptsAsync.
     */
    public void kickOut(String msg) {
        sessionManager.sendReadReceiptsAsync(msg);
    }

}
