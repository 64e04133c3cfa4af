/*
 * Sets up process-wide services for the app and gives other code shared state through static
 * accessors on a singleton. onCreate initializes modules, logging and the job service, then stops
 * in the :remote, :fix and :update processes. In other processes it binds CoreService, registers a
 * media-mount receiver and, in the main process, starts BLE, registers a locale receiver and loads
 * language and login info. Once CoreService connects, it calls back through
 * ServiceCallbackAdapter: forwarded intents fan out to listeners registered per action, progress
 * reports hop to a dedicated HandlerThread before reaching TransferProgressListeners, and HTTP
 * requests run here for the signed-in user. Static helpers build the cached client id, user agent
 * and request headers and resolve per-type media directories.
 */
package cn.soldalix.groups;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.IntentListener;
import cn.soldalix.groups.ServiceCallback;
import cn.soldalix.groups.rtc.AppBridge;
import cn.soldalix.groups.rtc.agora.AgoraRtcController;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.http.concrete.RetrofitEngineProxy;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.DefaultAppConfig;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.services.CoreServiceInterface;
import cn.soldalix.groups.logic.services.MGJobServer;
import cn.soldalix.groups.logic.services.MGTokenRefreshJobServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.FileServerDownloadUtil;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.Main;
import cn.soldalix.groups.ui.VideoChat;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.view.DrawViewWrapper;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TransferProgressListener;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.CrashLogHandler;
import cn.soldalix.groups.utils.LocaleHelper;
import cn.soldalix.groups.utils.task.BackgroundTask;
import cn.soldalix.groups.utils.task.ModuleInitializer;
import cn.soldalix.groups.utils.task.TaskExecutor;
import cn.soldalix.oem.acvtivity.CMCCNewStyleActivity;
import cn.soldalix.oem.acvtivity.MainActivity;

import com.baidu.mapapi.SDKInitializer;
import com.bumptech.glide.Glide;
import com.iflytek.cloud.SpeechUtility;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Implements Handler.Callback to receive progressHandler's messages, and ResponseListener to
 * receive the reply to the login check started by refreshLoginStatus.
 */
public class MGApp extends Application implements Handler.Callback, Response.ResponseListener {

    static {
        // Glide keeps its request under its own tag id: list rows put their own tags on the views it loads into
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);
    }

    /**
     * Assigned in the constructor, which the framework runs before attachBaseContext and onCreate.
     * Every static helper below dereferences it, so those helpers only work once the Application
     * object exists.
     */
    private static MGApp instance;
    /**
     * Built once by getClientId and kept for the life of the process; null until first requested.
     */
    private static String clientId;
    /**
     * Cached by getUserAgent. It stays null if the package lookup fails, so the next call tries
     * again.
     */
    private static String userAgent;
    /**
     * Created lazily by getRetrofitEngine through the overridable createRetrofitEngine.
     */
    private static IRetrofitEngineProxy retrofitEngine;
    /**
     * Held weakly so a finished activity can still be collected; setCurrentActivity replaces it
     * when a different activity resumes.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Stored by setTimeOffset and returned by getTimeOffset; nothing in this class applies it to a
     * time itself.
     */
    private static long timeOffset;

    /**
     * Resolved lazily by getAppFilesDir with a double check under the class lock.
     */
    private static File appFilesDir;
    /**
     * Resolved lazily by getClassTreeDir. It stays null while external storage is unmounted, so a
     * later call can retry.
     */
    private static File classTreeDir;

    /**
     * App version headers from Utility.getAppVersionInfo, fetched on the first buildHeaders call
     * and merged into every header map after that.
     */
    private Map<String, String> commonHeaders;

    /**
     * Proxy to the bound CoreService. It is null until onServiceConnected, and null again after a
     * disconnect or binder death, which is what makes ensureCoreService bind again.
     */
    private CoreServiceInterface coreService;
    /**
     * Set only after bindService returns true, so a failed bind is retried on the next
     * startAndBindCoreService. onTerminate clears it.
     */
    private CoreServiceConnection serviceConnection;
    /**
     * Created on the first connection and reused on every reconnect, so the service always
     * receives the same callback object.
     */
    private ServiceCallback serviceCallback;
    /**
     * Guards against repeated connected or disconnected callbacks, so each real state change is
     * broadcast once.
     */
    private boolean serviceBound;
    /**
     * Kept so binderDied can unlink the same recipient that was linked at connection time.
     */
    private ServiceDeathRecipient deathRecipient;
    /**
     * Result of isMainProcess, cached in onCreate; false in any other process and before onCreate.
     * Several methods return early while it is false.
     */
    private boolean mainProcess;

    // 监听sd卡挂载卸载的广播
    private MediaMountReceiver mediaReceiver;

    // <key, List[listener]>
    private static final Object dataLock = UUID.randomUUID();
    /**
     * listenerLock guards progressListeners, while dataLock above guards the intent-listener maps.
     * The random UUIDs serve only as two distinct monitor objects, so intent dispatch and progress
     * delivery never block each other.
     */
    private static final Object listenerLock = UUID.randomUUID();
    /**
     * Created by the first registerIntentListener call; until then dispatchIntent and
     * unregisterIntentListener return at once.
     */
    private HashMap<String, List<IntentListener>> intentListenersByAction;
    /**
     * Reverse index, so unregisterIntentListener can find every action a listener was added under
     * without scanning all actions.
     */
    private HashMap<IntentListener, List<String>> actionsByListener;
    /**
     * Filled by a background task in onCreate, and only when analytics is enabled; null until that
     * task finishes.
     */
    private String deviceInfo;

    /**
     * Created by the first main-process startAndBindCoreService. notifyProgress posts to
     * progressHandler, so it needs that call to have run first.
     */
    private HandlerThread progressThread;
    private Handler progressHandler;
    /**
     * Guarded by listenerLock; addProgressListener keeps it free of duplicates.
     */
    private ArrayList<TransferProgressListener> progressListeners;

    private AppBridge dataStore;

    /**
     * Language code taken from the saved preference, set by updateLanguage and checkLocaleChanged.
     */
    private String language;
    private String region;

    /**
     * Either "en" or "zh-hant", chosen by updateLanguage and sent as the lang header; null until
     * updateLanguage has run.
     */
    private String languageTag;

    private int loginStatus;// 0 默认值，未登录或其他。1 正在登陆。2 已登陆。
    /**
     * Created in onCreate on the main thread, but only outside the sub-processes; runOnMainThread
     * posts through it.
     */
    private Handler mainHandler;

    /**
     * Set by initBleServices. bleService below is filled when this connection receives the BLE
     * binder.
     */
    public BleServiceConnection bleConnection;
    public BLEServices bleService;

    private LocaleChangeReceiver localeReceiver;

    /**
     * Starts true so the first updateLanguage reads the preference. checkLocaleChanged and the
     * locale receiver set it again to force another read.
     */
    private boolean localeNeedsUpdate = true;

    public DrawViewWrapper loadingDialog = null;

    public MGApp() {
        instance = this;
    }

    /**
     * Builds <external storage>/Android/data/<package>/files by hand; only the pre-FROYO branch of
     * createFilesDir uses it. The result of mkdirs is not checked, so the returned directory may
     * not exist.
     */
    private static File getAppFilesDir() {
        if (appFilesDir == null) {
            synchronized (MGApp.class) {
                if (appFilesDir == null) {
                    File sdcard = Environment.getExternalStorageDirectory();
                    File androidDir = new File(sdcard, "Android/data");
                    File packDir = new File(androidDir, instance.getPackageName());
                    File dir = new File(packDir, "files");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    appFilesDir = dir;
                }
            }
        }
        return appFilesDir;
    }

    /**
     * Returns null if external storage is unmounted on the first call, and leaves the cache empty
     * so a call made after mounting succeeds.
     */
    private static File getClassTreeDir() {
        if (classTreeDir == null) {
            synchronized (MGApp.class) {
                if (classTreeDir == null) {
                    if (FileUtil.isExternalStorageMounted()) {
                        File sdcard = Environment.getExternalStorageDirectory();
                        File dir = new File(sdcard, "cn.soldalix.classtree");
                        dir.mkdirs();
                        classTreeDir = dir;
                    }
                }
            }
        }
        return classTreeDir;
    }

    /**
     * Starts a bind if no proxy is held. Binding completes asynchronously in onServiceConnected,
     * so this can return null and callers must handle that.
     */
    public static CoreServiceInterface getCoreService() {
        return instance.ensureCoreService();
    }

    /**
     * Each per-type directory getter goes through createFilesDir, which returns null when external
     * storage is unavailable.
     */
    public static File getAudioDir() {
        return createFilesDir("audio");
    }

    public static File getFileDir() {
        return createFilesDir("file");
    }

    public static File getImageDir() {
        return createFilesDir("image");
    }

    public static File getShareDir() {
        return createFilesDir("share");
    }

    public static File getVideoDir() {
        return createFilesDir("video");
    }

    public static File getWelcomeCoverDir() {
        return createFilesDir("welcomeCover");
    }

    /**
     * Returns a state code for the tracked activity. 0 means no activity is tracked, it was
     * collected, or it is not one of the two base classes; 1 means not started; 2 means in the
     * foreground; 3 means started but not in the foreground. ServiceCallbackAdapter reports this
     * code to CoreService.
     */
    public static int getActivityState() {
        // Reads the static field once into a local, so a concurrent setCurrentActivity cannot swap
        // it between the null check and get().
        WeakReference<Activity> activityReference = currentActivity;
        if (activityReference == null) {
            return 0;
        }

        Activity activity = activityReference.get();
        if (activity == null) {
            return 0;
        }

        if (activity instanceof MGBaseActivity) {
            if (!((MGBaseActivity) activity).isStarted()) {
                return 1;
            } else if (((MGBaseActivity) activity).isForeground()) {
                return 2;
            } else {
                return 3;
            }
        } else if (activity instanceof MGBaseFragmentActivity) {
            if (!((MGBaseFragmentActivity) activity).isStarted()) {
                return 1;
            } else if (((MGBaseFragmentActivity) activity).isForeground()) {
                return 2;
            } else {
                return 3;
            }
        }

        return 0;
    }

    public static synchronized MGApp getInstance() {
        return instance;
    }

    /**
     * Returns Build.MODEL, escaped when it contains non-ASCII characters, so it can go into the
     * User-Agent header.
     */
    protected static String getDeviceModel() {
        String model = Build.MODEL;
        if (model != null && model.length() > 0) {
            int len = model.length();
            int count = model.getBytes().length;
            // A length mismatch means some characters take more than one byte in the default
            // charset. For example, a 4-character name that encodes to 8 bytes is escaped; a pure
            // ASCII name passes unchanged.
            if (len != count) {
                model = StringUtils.escapeNonAscii(model);
            }
        }

        return model;
    }

    /**
     * Synchronized on this, the same monitor CoreServiceConnection and ServiceDeathRecipient use,
     * so the null check and the bind cannot interleave with a connection change.
     */
    private synchronized CoreServiceInterface ensureCoreService() {
        if (coreService == null) {
            bindCoreService();
        }
        return coreService;
    }

    public static File getSdCardClassTreeDir() {
        return getClassTreeDir();
    }

    /**
     * Null when the class-tree directory is unavailable; otherwise a subfolder under it, created
     * if missing.
     */
    public static File getImagesDir() {
        File dir = getSdCardClassTreeDir();
        if (dir == null) {
            return null;
        } else {
            dir = new File(dir, "Xiaolaba-Images");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }
    }

    public static long getTimeOffset() {
        return timeOffset;
    }

    /**
     * Same lookup as getActivityState, reduced to a boolean. An untracked, collected or non-base
     * activity gives false.
     */
    public static boolean isCurrentActivityForeground() {
        WeakReference<Activity> activityReference = currentActivity;
        if (activityReference == null) {
            return false;
        }

        Activity activity = activityReference.get();
        if (activity == null) {
            return false;
        }

        if (activity instanceof MGBaseActivity) {
            return ((MGBaseActivity) activity).isForeground();
        } else if (activity instanceof MGBaseFragmentActivity) {
            return ((MGBaseFragmentActivity) activity).isForeground();
        }

        return false;
    }

    /**
     * Runs first in onCreate, so TaskExecutor is ready before onCreate queues background work.
     * AppResources is keyed to the package of the generated R class.
     */
    private void initModules() {
        TaskExecutor.init(this);
        ModuleInitializer.init(this);
        AppResources.init(this, R.class.getPackage().getName());
    }

    private void logSystemInfo() {
        Log.i("SystemInfo", buildSystemInfo(this));
    }

    /**
     * Starts from the common headers and replaces tokenId with the given token. A null or empty
     * token leaves the tokenId that buildHeaders already set from the user's phone.
     */
    public static Map<String, String> buildTokenHeaders(Context context, String token) {
        Map<String, String> headers = MGApp.buildCommonHeaders(context);
        if (!StringUtils.isEmpty(token)) {
            headers.put("tokenId", token);
        }

        return headers;
    }

    /**
     * Adds both values without null checks; HashMap accepts nulls, so a null argument ends up as a
     * null-valued entry.
     */
    public static Map<String, String> buildAccountHeaders(Context context, String account, String accessToken) {
        Map<String, String> headers = MGApp.buildCommonHeaders(context);
        headers.put("accessToken", accessToken);
        headers.put("account", account);
        return headers;
    }

    /**
     * Starts from the common headers, then overrides Authorization when one is given, adds Date
     * and MFDate together, and pairs openId with requestType. When authorization is null, the
     * phone-based Authorization from the common headers stays in place.
     */
    public static Map<String, String> buildRequestHeaders(Context context, final String date, String authorization, String openId, String accessToken, String appId) {
        Map<String, String> headers = MGApp.buildCommonHeaders(context);
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }

        if (date != null) {
            headers.put("Date", date);
            headers.put("MFDate", date);
        }

        if (StringUtils.isNotEmpty(openId)) {
            headers.put("openId", openId);
            headers.put("requestType", "mobileApp");
        }

        if (StringUtils.isNotEmpty(accessToken)) {
            headers.put("AccessToken", accessToken);
        }

        if (StringUtils.isNotEmpty(appId)) {
            headers.put("appId", appId);
        }

        // tokenId is removed after all additions, so these request headers never carry it, even
        // when the common headers set one.
        if (headers.containsKey("tokenId")) {
            headers.remove("tokenId");
        }

        return headers;
    }

    public static void setTimeOffset(long offset) {
        timeOffset = offset;
    }

    /**
     * Removes the listener's reverse entry first, then removes one occurrence from each action
     * list per recorded registration. Action lists that become empty stay in the map;
     * dispatchIntent treats them as having no listeners.
     */
    public static void unregisterIntentListener(IntentListener listener) {
        synchronized (dataLock) {
            Map<IntentListener, List<String>> listenerListMap = instance.actionsByListener;
            if (listenerListMap == null) {
                return;
            }

            List<String> list = listenerListMap.get(listener);
            listenerListMap.remove(listener);
            if (list == null || list.isEmpty()) {
                return;
            }

            Map<String, List<IntentListener>> listMap = instance.intentListenersByAction;
            if (listMap != null) {
                for (String s : list) {
                    List<IntentListener> listeners = listMap.get(s);
                    if (listeners != null) {
                        listeners.remove(listener);
                    }
                }
            }
        }
    }

    /**
     * Holds only dataLock, not the class lock. The two maps mirror each other: each registration
     * adds one entry to each side. Registering the same listener twice for one action delivers
     * each intent twice. unregisterIntentListener then removes both, since the action list holds
     * one entry per registration.
     */
    public static void registerIntentListener(IntentListener listener, String action) {
        synchronized (dataLock) {
            Map<String, List<IntentListener>> listMap = instance.intentListenersByAction;
            if (listMap == null) {
                // Both maps are created lazily while dataLock is held, so two concurrent first
                // registrations cannot each create their own map.
                listMap = instance.intentListenersByAction = new HashMap<String, List<IntentListener>>();
            }

            Map<IntentListener, List<String>> listenerListMap = instance.actionsByListener;
            if (listenerListMap == null) {
                listenerListMap = instance.actionsByListener = new HashMap<IntentListener, List<String>>();
            }

            List<IntentListener> listeners = listMap.get(action);
            if (listeners == null) {
                listeners = new ArrayList<IntentListener>();
                listMap.put(action, listeners);
            }
            listeners.add(listener);

            List<String> list = listenerListMap.get(listener);
            if (list == null) {
                list = new ArrayList<String>();
                listenerListMap.put(listener, list);
            }
            list.add(action);
        }
    }

    /**
     * The contains check makes adding the same listener again a no-op, unlike intent listeners, so
     * each listener gets each progress update once.
     */
    public static void addProgressListener(TransferProgressListener listener) {
        synchronized (listenerLock) {
            ArrayList<TransferProgressListener> list = instance.progressListeners;
            if (list == null) {
                list = instance.progressListeners = new ArrayList<>();
            }

            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /**
     * Works only after onCreate has run in a process that is not a sub-process, since mainHandler
     * is created there.
     */
    public static void runOnMainThread(Runnable r) {
        instance.mainHandler.post(r);
    }

    /**
     * The unlocked check is only a fast exit. The lookup and every listener call run under
     * dataLock, so registration from another thread waits until all listeners for this intent have
     * returned.
     */
    private void dispatchIntent(Intent intent) {
        Map<String, List<IntentListener>> listMap = intentListenersByAction;
        if (listMap == null || listMap.isEmpty()) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        synchronized (dataLock) {
            List<IntentListener> list = intentListenersByAction.get(action);
            if (list == null || list.isEmpty()) {
                return;
            }

            for (IntentListener listener : list) {
                listener.onIntent(intent);
            }
        }
    }

    public static void removeProgressListener(TransferProgressListener listener) {
        synchronized (listenerLock) {
            ArrayList<TransferProgressListener> list = instance.progressListeners;
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    /**
     * From FROYO on, this uses the platform's app-specific external files directory, which is null
     * when storage is unavailable. Earlier versions get the same kind of path built by hand. In
     * both cases the directory is created if missing and passed to FileUtil.createNoMediaFile.
     */
    private static File createFilesDir(String dirName) {
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dir = instance.getExternalFilesDir(dirName);
            if (dir == null) {
                return null;
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileUtil.createNoMediaFile(dir);
            return dir;
        } else {
            dir = getAppFilesDir();
            if (dir == null) {
                FileLogger.warn("MGApp", "external files dir is Null.");
                return null;
            }

            File newDir = new File(dir, dirName);
            if (!newDir.exists()) {
                newDir.mkdirs();
            }

            FileUtil.createNoMediaFile(newDir);

            return newDir;
        }
    }

    /**
     * Matches a string made of a single repeated letter or digit, such as "000000000000000" or
     * "aaaa"; the backreference \\1 forces every later character to equal the first.
     */
    public static boolean isUniformString(String deviceId) {
        // 检查"aaaaaaaaaaaaaa" 类型的字符串
        return Pattern.matches("([a-zA-z0-9])(\\1)*", deviceId);
    }

    /**
     * Does nothing when the same activity resumes again; a new WeakReference is created only for a
     * different activity.
     */
    public static void setCurrentActivity(Activity current) {
        WeakReference<Activity> activityReference = currentActivity;
        if (activityReference != null && activityReference.get() == current) {
            return;
        }
        currentActivity = new WeakReference<Activity>(current);
    }

    /**
     * Before Oreo this returns true without checking. From Oreo on it returns true only if the
     * process named after the package reports IMPORTANCE_FOREGROUND, and false if the process list
     * is null. Callers check it before startService, which Oreo and later refuse for background
     * apps.
     */
    public static boolean isProcessForeground(Context context) {

        if (CommCheck.isOreoOrLater()) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> task = am.getRunningAppProcesses();
            if (task == null) {
                return false;
            }
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo aTask : task) {
                if (aTask.processName.equals(packageName)) {
                    if (aTask.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }
    /**
     * Prefers the telephony device id. An id longer than 2 characters made of one repeated
     * character, such as "000000000000000", is discarded, and ANDROID_ID is used when the id is
     * null or empty. The result is still null if both lookups fail.
     */
    public static String findClientId(final Context context) {
        String deviceId = getDeviceId(context);
        FileLogger.debug("MGApp", "findClientId DeviceId: " + deviceId);
        if (deviceId != null) {
            if (deviceId.length() > 2) {
                // 如果字符串只由一个字符值构成，那么看作真值无效。
                if (isUniformString(deviceId)) {
                    deviceId = null;
                }
            }
        }

        if (StringUtils.isEmpty(deviceId)) {
            deviceId = getAndroidId(context);
        }

        FileLogger.debug("MGApp", "ClientId: " + deviceId);
        return deviceId;
    }

    /**
     * Any exception is logged and turned into null, so findClientId still returns.
     */
    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MGApp", "getAndroidId error", e);
            return null;
        }
    }

    /**
     * The signed-in user's id as UserInfo holds it; null before login.
     */
    public static String getUserId(Context context) {
        return UserInfo.getInstance().getUserId();
    }

    /**
     * Computed once per process through the overridable buildClientId; later calls return the
     * cached string.
     */
    public static synchronized String getClientId(Context context) {
        if (clientId == null) {
            clientId = instance.buildClientId();
        }
        return clientId;
    }

    /**
     * Any failure, such as a SecurityException without the phone-state permission, is logged and
     * returns null. The call sits inside the try, so a null TelephonyManager is caught too.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MGApp", "getDeviceId error", e);
            return null;
        }
    }

    /**
     * Static entry to the overridable buildHeaders, which returns a new map on each call, so
     * callers can add or remove keys freely.
     */
    public static Map<String, String> buildCommonHeaders(Context context) {
        return instance.buildHeaders(context);
    }

    /**
     * Produces one line for the startup log, such as "SDK=28, Release=9, Density=2.75, Width=1080,
     * Height=2160, ..." followed by the other display metrics.
     */
    private static String buildSystemInfo(Context context) {
        final int SDK_INT = Build.VERSION.SDK_INT;
        String release = Build.VERSION.RELEASE;
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        StringBuilder builder = new StringBuilder();
        builder.append("SDK=").append(SDK_INT)
                .append(", Release=").append(release)
                .append(", Density=").append(dm.density)
                .append(", Width=").append(dm.widthPixels)
                .append(", Height=").append(dm.heightPixels)
                .append(", ScaledDensity=").append(dm.scaledDensity)
                .append(", xdpi=").append(dm.xdpi)
                .append(", ydpi=").append(dm.ydpi)
                .append(", DensityDpi=").append(dm.densityDpi);

        return builder.toString();
    }

    /**
     * Created once through createRetrofitEngine. Debug off and log-file writing on are applied
     * again on every call, so any change a caller makes is reset the next time anyone fetches the
     * engine.
     */
    public static synchronized IRetrofitEngineProxy getRetrofitEngine(Context context) {
        if (retrofitEngine == null) {
            retrofitEngine = instance.createRetrofitEngine(context);
        }

        if (retrofitEngine != null) {
            retrofitEngine.setDebug(false);
            retrofitEngine.writeLogFileEnable(true);
        }

        return retrofitEngine;
    }

    /**
     * Style 3 from the cached user preferences, together with a special account, selects the
     * new-style home activity; every other case opens MainActivity.
     */
    private Intent getHomeIntent(Context context) {
        boolean needNewHome = CommCheck.isSpecialAccount() && 3 == UserPrefsCache.loadStyle();
        if (needNewHome) {
            return new Intent().setClass(context, cn.soldalix.oem.acvtivity.CMCCNewStyleActivity.class);
        } else {
            return new Intent(context, MainActivity.class);
        }
    }

    /**
     * Built once. NameNotFoundException leaves it null, so the User-Agent header is null for that
     * request and the next call tries again.
     */
    public static synchronized String getUserAgent(Context context) {
        if (userAgent == null) {
            try {
                userAgent = instance.buildUserAgent(context);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return userAgent;
    }

    /**
     * Passes the application context so the map SDK does not hold on to an activity.
     */
    public static void initMapSdk(Context context) {
        SDKInitializer.initialize(context.getApplicationContext());
    }

    /**
     * Stopping and then starting forces the job service to restart even if it is running. Nothing
     * happens when no login account is stored.
     */
    public static void restartJobService(Context context) {
        if (ContentQueries.LoginAccount.hasAccount(context)) {
            context.stopService(new Intent(context, MGJobServer.class));
            context.startService(new Intent(context, MGJobServer.class));
        }
    }

    /**
     * Unlike restartJobService, this restarts whether or not an account is stored.
     */
    public static void restartTokenRefreshService(Context context) {
        context.stopService(new Intent(context, MGTokenRefreshJobServer.class));
        context.startService(new Intent(context, MGTokenRefreshJobServer.class));
    }

    /**
     * NEW_TASK lets a non-activity context start VideoChat; SINGLE_TOP reuses a VideoChat already
     * on top instead of stacking another one.
     */
    public Intent getVideoChatIntent(Context context, Message message) {
        Intent intent = VideoChat.newIntent(context, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public Intent getChatIntent(Context context, String catalog, String fromGroupNumber, String toGroupNumber) {
        Intent intent = Chat.newIntent(context, "0", "1",  catalog, fromGroupNumber, null, toGroupNumber, true);
        Chat.putExtraFlag(intent, true);
        return intent;
    }

    public Intent getLoginIntent(Context context, boolean checkCache) {
        return Login.createIntent(context);
    }

    /**
     * Hook for subclasses; the base version returns the resources unchanged.
     */
    public Resources adjustResources(Resources resources) {
        return resources;
    }

    /**
     * Builds a new map on each call. User-Agent and MFUser-Agent carry the same cached string, and
     * tokenId and Authorization both carry the user's phone when it is known. clientId and lang
     * follow, and the cached version headers are merged last, so they win on any key they share
     * with the entries above.
     */
    protected Map<String, String> buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();

        String userAgent = getUserAgent(context);
        headers.put("User-Agent", userAgent);
        headers.put("MFUser-Agent", userAgent);

        headers.put("Content-type", "application/json;charset=UTF-8");

        String tokenId = UserInfo.getInstance().getPhone();
        if (tokenId != null) {
            headers.put("tokenId", tokenId);
            headers.put("Authorization", tokenId);
        }
        headers.put("clientId", getClientId(context));

        String languageTag = getInstance().getLanguageTag();
        if (languageTag != null) {
            headers.put("lang", languageTag);
        }

        if (commonHeaders == null) {
            commonHeaders = Utility.getAppVersionInfo(context);
        }

        headers.putAll(commonHeaders);

        StringUtils.isNotEmpty(deviceInfo);
        return headers;
    }

    /**
     * Subclass hook. onCreate calls it right after initModules, in every process, before
     * FileLogger gets its context.
     */
    protected void onInit() {

    }

    public void onActivityCreated(Activity activity) {

    }

    /**
     * Starting and binding are separate steps. startService runs in whichever process calls this,
     * when allowed and foreground, and keeps the service alive after unbinding. The binding and
     * the progress thread are set up only in the main process.
     */
    public synchronized void startAndBindCoreService(Intent intent) {
        if (intent == null) {
            intent = getCoreServiceIntent();
        }
        if (shouldStartService() && isProcessForeground(getApplicationContext())) {
            startService(intent);
        }

        if (!mainProcess) {
            return;
        }

        // A connection is kept only if bindService succeeds. While one is held no second bind is
        // made; reconnection after a service crash relies on BIND_AUTO_CREATE.
        if (serviceConnection == null) {
            CoreServiceConnection conn = new CoreServiceConnection();
            if (bindService(intent, conn, BIND_AUTO_CREATE)) {
                serviceConnection = conn;
            }
        }

        if (mainProcess) {
            // Created once; its Looper processes progress messages one at a time, in the order
            // notifyProgress sends them.
            if (progressHandler == null) {
                progressThread = new HandlerThread("ProgressHandlerThread");
                progressThread.start();
                progressHandler = new Handler(progressThread.getLooper(), this);
            }
        }
    }

    /**
     * The result of bindService is not checked; bleService stays null until the connection
     * receives the binder.
     */
    public void bindBleService(BleServiceConnection bleConn) {
        bindService(new Intent(this, BLEServices.class), bleConn, BIND_AUTO_CREATE);
    }

    /**
     * Runs requests that CoreService asks the app process to perform. Id 259 calls getGroupList
     * with no callback, and 1034 calls getMessageById2 with group_number and parent_id from
     * params. Other ids do nothing, and params is read only for 1034.
     */
    public void executeHttpRequest(String requestUserId, int requestId, Bundle params) {
        switch (requestId) {
            case 259: {
                GroupManager groupManager = new GroupManager(MGApp.this);
                groupManager.getGroupList(requestUserId, (Long) null, (Response.ResponseListener) null);
                break;
            }
            case 1034: {
                String groupNumber = params.getString("group_number");
                String groupId = params.getString("parent_id");
                MessageManager.getInstance((Context) MGApp.this).getMessageById2(groupId, groupNumber, requestUserId, null);
                break;
            }
        }
    }

    /**
     * Packs the four values into an Object[] under message what 0, so handleMessage can unpack
     * them in the same order on the progress thread. The caller returns without waiting for any
     * listener.
     */
    public void notifyProgress(String sourceId, long id, long total, long currentSpeed) {
        Object[] results = new Object[4];
        results[0] = sourceId;
        results[1] = id;
        results[2] = total;
        results[3] = currentSpeed;
        progressHandler.obtainMessage(0, results).sendToTarget();
    }

    public boolean isLanguageDifferent(String language) {
        return !StringUtils.isEqual(language, this.language);
    }

    /**
     * MultiDex is installed here, before onCreate runs, so classes in secondary dex files can be
     * loaded by the code that follows.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Any AppConfig other than the default opens Main. The default config chooses between the home
     * activities and adds CLEAR_TOP after login, so activities above the home one are removed.
     */
    public Intent getMainIntent(Context context, boolean login) {
        if (!(AppConfig.config instanceof DefaultAppConfig)) {
            return Main.newIntent(context, login);
        }

        Intent homeIntent = getHomeIntent(context);
        if (login) {
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return homeIntent;
    }

    /**
     * versionName is cut at its first space, e.g. "3.2.1 beta" becomes "3.2.1", and escaped if it
     * has non-ASCII characters. Example output:
     * version=[App(3.2.1_45)/Android(9)];screen=[w:1080,h:2160];info=[identify:cn.soldalix.groups];model=[Pixel].
     */
    protected String buildUserAgent(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        String versionName = pi.versionName;
        int pos = versionName.indexOf((int) ' ');
        if (pos > -1) {
            versionName = versionName.substring(0, pos);
        }

        String name;
        if (versionName.length() != versionName.getBytes().length) {
            name = StringUtils.escapeNonAscii(versionName);
        } else {
            name = versionName;
        }

        // A null model is sent as an empty string; passing null to %s would print the text "null".
        String deviceModel = getDeviceModel();
        if (deviceModel == null) {
            deviceModel = "";
        }
        return String.format("version=[%s(%s_%d)/Android(%s)];screen=[w:%d,h:%d];info=[identify:%s];model=[%s]", AppConfig2.FeatureFlags.getAppName(),
                name, pi.versionCode, Build.VERSION.RELEASE, dm.widthPixels, dm.heightPixels, pi.packageName, deviceModel);
    }

    /**
     * Same check as ensureCoreService, for callers that only need the bind to be started and do
     * not use the proxy.
     */
    public synchronized void ensureCoreServiceBound() {
        if (coreService == null) {
            bindCoreService();
        }
    }

    public void onActivityStarted(Activity activity) {

    }

    /**
     * Finds this process by pid in the running-process list and compares its name; returns false
     * if the pid is not listed.
     */
    protected boolean isProcessNamed(String which) {
        String targetName = which;
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == pid && StringUtils.isEqual(appProcess.processName, targetName)) {
                return true;
            }
        }

        return false;
    }

    public Intent getLoginActivityIntent(Context context) {
        return Login.createNewTaskIntent(context);
    }

    /**
     * Prefixes the device-derived id with "A-", as in "A-1a2b3c4d5e6f7a8b". If no id is found,
     * String.format turns null into the literal "A-null".
     */
    protected String buildClientId() {
        String packageName = getPackageName();
        packageName.substring(packageName.indexOf((int) '.') + 1);

        return String.format("A-%s", findClientId(this));
    }

    /**
     * Passes the paused activity to NotificationHelper.
     */
    public void onActivityPaused(Activity activity) {
        NotificationHelper.onPause(activity);
    }

    public Intent getCoreServiceIntent() {
        return new Intent(this, CoreService.class);
    }

    /**
     * Factory hook that getRetrofitEngine calls once; subclasses can return a different engine.
     */
    protected IRetrofitEngineProxy createRetrofitEngine(Context context) {
        return new RetrofitEngineProxy();
    }

    /**
     * Records the resumed activity and tells CoreService which component is on top. The notice is
     * skipped while unbound, and remote failures are only printed.
     */
    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);

        // Notify coreservice
        CoreServiceInterface coreService = instance.coreService;
        if (coreService != null) {
            try {
                coreService.notifyComponentChanged(activity.getComponentName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created on first use and reused after that.
     */
    public AppBridge getDataStore() {
        if (dataStore == null) {
            dataStore = new AgoraRtcController();
        }
        return dataStore;
    }

    public void onActivityStopped(Activity activity) {

    }

    public void onSessionStart(Context context) {
    }

    /**
     * Starts a login check only from status 0 with a known user name and id. Moving to 1 first
     * stops repeated calls from sending duplicate requests; onResponse settles the status when the
     * reply with request id 302 arrives.
     */
    public void refreshLoginStatus() {
        if (loginStatus != 0 || UserInfo.getInstance().getUserName() == null) {
            return;
        }
        String userId = UserInfo.getInstance().getUserId();
        if (userId == null) {
            return;
        }
        loginStatus = 1;
        GroupManager groupManager = new GroupManager(getApplicationContext());
        groupManager.getForbidImData(userId, this);
    }

    public void onActivityDestroyed(Activity activity) {

    }

    public void onSessionEnd(Context context) {
    }

    /**
     * The memory cache is one eighth of the per-app memory class in MB, with a floor of 4: a 256
     * MB class gives 32 MB, and a 24 MB class gives 3, raised to 4. The disk cache lives in the
     * image directory, capped at 512*1000*1024 = 524,288,000 bytes.
     */
    public com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder buildImageLoaderConfig() {
        int maxMemoryClassSize = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        int cacheSize = Math.max(4, maxMemoryClassSize / 8);
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(this);
        builder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(cacheSize * 1024 * 1024));
        builder.threadPoolSize(4);
        builder.threadPriority(3);
        builder.imageDownloader(new FileServerDownloadUtil.FileServerImageDownloader(this, getUserAgent(this), 12000, 30000));
        builder.defaultDisplayImageOptions(ImageLoaderUtils.transparentOptions);
        File imageDir = MGApp.getImageDir();
        if (imageDir != null) {
            // If the disk cache cannot be opened, the error is logged and the builder is returned
            // with no disk cache set.
            try { builder.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache(imageDir, new FileServerDownloadUtil.FileServerImageNameGenerator(), 512 * 1000 * 1024)); } catch (java.io.IOException e) { FileLogger.errorWithThrowable("MGApp", "image disk cache not opened", e); }
        }
        return builder;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Runs on the progress HandlerThread. It unboxes the array in the order notifyProgress packed
     * it and calls listeners under listenerLock, so add and remove calls wait until delivery ends.
     * It returns true for every message.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        if (msg.what == 0) {
            Object[] results = (Object[]) msg.obj;
            String sourceId = (String) results[0];
            long id = (Long) results[1];
            long total = (Long) results[2];
            long currentSpeed = (Long) results[3];

            synchronized (listenerLock) {
                ArrayList<TransferProgressListener> list = progressListeners;
                if (list != null && !list.isEmpty()) {
                    for (TransferProgressListener listener : list) {
                        listener.onProgress(sourceId, id, total, currentSpeed);
                    }
                }
            }
        }

        return true;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    /**
     * Fixed values for subclasses to override; 5 * 1024 * 1024 is 5,242,880 bytes.
     */
    public float getCacheRatio() {
        return 0.625f;
    }

    public long getCacheSize() {
        return 5 * 1024 * 1024;
    }

    public String getRegion() {
        return region;
    }

    /**
     * True only for this package's :remote, :fix and :update processes. Any other process,
     * including one whose pid is not found, is not a sub-process.
     */
    protected boolean isSubProcess() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        String packageName = getPackageName();
        String remoteName = packageName + ":remote";
        String fixName = packageName + ":fix";
        String updateName = packageName + ":update";
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == pid) {
                String processName = appProcess.processName;
                if (StringUtils.isEqual(processName, remoteName) || StringUtils.isEqual(processName, fixName)
                        || StringUtils.isEqual(processName, updateName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hook that lets a subclass stop startAndBindCoreService from calling startService; binding
     * still happens.
     */
    protected boolean shouldStartService() {
        return true;
    }

    /**
     * The main process is the one whose name equals the package name, i.e. the default process
     * with no ":" suffix.
     */
    public final boolean isMainProcess() {
        return isProcessNamed(getPackageName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initModules();

        onInit();

        // This runs before the isSubProcess return, so the job service restart happens from
        // Lollipop on in any process that is in the foreground.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(isProcessForeground(getApplicationContext())) {
                restartJobService(getApplicationContext());
            }
        }

        // Logging is set up before the sub-process return, so it happens in every process.
        FileLogger.setContext(this);
        FileLogger.initLogFile();
        FileLogger.debug("MGAppEvent", "onCreate()");

        // Sub-processes stop here, with no main handler, service binding, crash handler or
        // receivers.
        if (isSubProcess()) {
            return;
        }

        // Created on the main thread, where onCreate runs, so it posts to the main looper.
        mainHandler = new Handler();

        SystemClock.uptimeMillis();
        // mainProcess must be set before initBleServices and onStartServices, which return early
        // or skip binding while it is false.
        mainProcess = isMainProcess();
        if (AppConfig2.FeatureFlags.isBleEnabled()) {
            initBleServices();
        }

        // Start bind core service
        onStartServices();

        // 全局异常捕捉
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this, "cn.soldalix.classtree"));

        // Registered in every process that is not a sub-process; its onReceive reopens the log
        // file when storage becomes available.
        mediaReceiver = new MediaMountReceiver();
        mediaReceiver.register(this);
        boolean isMain = mainProcess;
        if (isMain) {
            // The first updateLanguage reads the saved language because localeNeedsUpdate starts
            // true. It also sets languageTag, which the request headers use.
            updateLanguage();
            UserManager.loadLoginInfo((Context) this);
            logSystemInfo();

            PackageManager pm = getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                FileLogger.debug("VersionInfo", String.format("%1$s %2$d", pi.versionName, pi.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                // Nothing
            }

        }
        // 增加多语言监听去更新
        if (isMain) {
            // Registered only in the main process; onTerminate unregisters it.
            localeReceiver = new LocaleChangeReceiver();
            registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED), null, null);

            // Device info is collected off the main thread and written to deviceInfo when the task
            // finishes.
            if (AppConfig2.FeatureFlags.isAnalyticsEnabled()) {
                UMConfigure.init(getApplicationContext(), 1, "");
                TaskExecutor.getInstance().execute(new BackgroundTask() {
                    @Override
                    protected void doWork() {
                        StringBuilder sb = new StringBuilder();
                        CrashLogHandler.appendDeviceInfo(MGApp.getInstance(), sb, "\n");
                        deviceInfo = sb.toString();
                    }
                });
            }
            SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
        } else {
            // A process that is neither the main process nor a sub-process runs
            // Utility.resetAllIllegalStates in the background instead.
            TaskExecutor.getInstance().execute(new BackgroundTask() {
                @Override
                protected void doWork() {
                    Utility.resetAllIllegalStates(instance);
                }
            });
        }
    }

    /**
     * Returns the status to 0 so the next refreshLoginStatus can query again.
     */
    public void resetLoginStatus() {
        loginStatus = 0;
    }

    /**
     * Overridable. The base version binds CoreService at startup and may also start it.
     */
    protected void onStartServices() {
        bindCoreService();
    }

    /**
     * Starts BLEServices first and then binds it, so the service survives unbinding. Nothing
     * happens outside the main process.
     */
    public void initBleServices() {
        if (!mainProcess) {
            return;
        }
        startBleServices();
        bleConnection = new BleServiceConnection();
        bindBleService(bleConnection);
    }

    /**
     * Drops Glide's memory cache when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    /**
     * Handles only request 302. Code 1 in the body sets the status to 2; anything else, including
     * a null body, resets it to 0 so a later refreshLoginStatus tries again.
     */
    @Override
    public void onResponse(Response response) {
        if (response.getRequestInfo().getRequestId() != 302) {
            return;
        }
        BaseResp resp = (BaseResp) response.getData();
        loginStatus = (resp != null && resp.getCode() == 1) ? 2 : 0;
    }

    /**
     * The platform calls onTerminate only in emulated process environments, not on production
     * devices, so this cleanup is not a dependable release path.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        if (localeReceiver != null) {
            unregisterReceiver(localeReceiver);
            localeReceiver = null;
        }
    }

    /**
     * Synchronized on this like startAndBindCoreService, which it calls with the default
     * CoreService intent.
     */
    public synchronized void bindCoreService() {
        startAndBindCoreService((Intent) null);
    }

    /**
     * From Oreo on, the service must be started as a foreground service and must call
     * startForeground soon after, or the system stops it.
     */
    public void startBleServices() {
        Intent bleIntent = new Intent(this, BLEServices.class);
        if (CommCheck.isOreoOrLater()) {
            startForegroundService(bleIntent);
        } else {
            startService(bleIntent);
        }
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN clears Glide's memory cache outright; every level, that one included,
     * is then passed to Glide's trimMemory.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory();
        }
        Glide.get(this).trimMemory(level);
    }

    /**
     * Compares the saved preference's language code with the cached one. On a change it stores the
     * new code and flags updateLanguage to read again; languageTag is refreshed only when
     * updateLanguage runs.
     */
    public boolean checkLocaleChanged() {
        Locale locale = LocaleHelper.toLocale(AppPrefs.getLanguage(this));
        if (!StringUtils.isEqual(locale.getLanguage(), language)) {
            localeNeedsUpdate = true;
            language = locale.getLanguage();
            return true;
        }

        return false;
    }

    /**
     * Fixed feature switches in the base class; subclasses override them.
     */
    public boolean isDevMode() {
        return false;
    }

    public boolean isMockEnabled() {
        return false;
    }

    public boolean isFeatureEnabled() {
        return true;
    }

    public boolean isHelpHidden() {
        return false;
    }

    /**
     * Returns the cached code when nothing has changed. Otherwise every language except en maps to
     * the zh-hant tag, so a zh preference gives zh-hant. Before Nougat the base context's
     * resources are updated in place; from Nougat on the configuration is left alone here.
     */
    public String updateLanguage() {
        if (!localeNeedsUpdate) {
            return language;
        }

        localeNeedsUpdate = false;
        Locale dstL = LocaleHelper.toLocale(AppPrefs.getLanguage(this));
        language = dstL.getLanguage();
        if ("en".equals(language)) {
            languageTag = "en";
        } else {
            languageTag = "zh-hant";
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.locale = dstL;
            getBaseContext().getResources().updateConfiguration(config,
                    resources.getDisplayMetrics());
        }

        return language;
    }

    /**
     * Binder stub that CoreService calls back into; each method forwards into this Application's
     * state.
     */
    private class ServiceCallbackAdapter extends ServiceCallback.ServiceCallbackStub {
        @Override
        public void sendIntent(Intent intent) {
            // A kick-out intent clears the cached login and the status before any listener runs,
            // so listeners see the logged-out state.
            if ("cn.soldalix.classtree.action.KICK_OUT".equals(intent.getAction())) {
                UserManager.clearCachedLogin();
                loginStatus = 0;
            }
            dispatchIntent(intent);
        }

        @Override
        public void callHttpRequest(String uid, int code, Bundle messageData) {
            // Requests tagged with a user id other than the signed-in one are ignored. Exceptions
            // are logged so a failing request does not propagate into the service's call.
            if (!StringUtils.isEqual(uid, UserInfo.getInstance().getUserId())) {
                return;
            }

            try {
                instance.executeHttpRequest(uid, code, messageData);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("MGApp", "callHttpRequestFromService error", e);
            }
        }

        @Override
        public void onProgress(String sourceId, long id, long total, long currentSpeed) {
            // Handed to the progress thread instead of running listeners on the caller's thread.
            notifyProgress(sourceId, id, total, currentSpeed);
        }

        @Override
        public boolean isForeground() {
            return isCurrentActivityForeground();
        }

        @Override
        public int getActivityState() {
            return MGApp.getActivityState();
        }
    }

    private class MediaMountReceiver extends BroadcastReceiver {
        MediaMountReceiver() {
        }

        public void register(Context context) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);

            // The platform sends these media broadcasts with a file: data URI, so without this
            // scheme the filter would match none of them.
            filter.addDataScheme("file");
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only mount and scanner events reopen the log file; removal and unmount events are
            // received but ignored.
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)
                    || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                FileLogger.initLogFile();
                if (!mainProcess) {
                    FileLogger.closeLogWriter();
                    FileLogger.initLogFile();
                }
            }
        }
    }

    private class CoreServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FileLogger.debug("MGAppEvent", "onServiceConnected()");
            // Locks the Application, the same monitor that ensureCoreService and binderDied use,
            // so the proxy and serviceBound change together.
            synchronized (MGApp.this) {
                if (serviceBound) {
                    return;
                }

                try {
                    // The death link is made before the proxy is published. If linking fails, the
                    // service is still used, just without death notification.
                    deathRecipient = new ServiceDeathRecipient();
                    service.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                serviceBound = true;
                coreService = CoreServiceInterface.Stub.asInterface(service);
                if (serviceCallback == null) {
                    serviceCallback = new ServiceCallbackAdapter();
                }

                try {
                    coreService.registerCallback2(serviceCallback);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("MGAppEvent", "setServiceCallback error.", e);
                }

                // A local broadcast tells in-process code that the bind state changed; receivers
                // query getCoreService for the new state.
                sendBindChangedBroadcast();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FileLogger.debug("MGAppEvent", "onServiceDisconnected()");
            synchronized (MGApp.this) {
                if (!serviceBound) {
                    return;
                }
                serviceBound = false;
                // serviceCallback is kept, so the same object is registered again on reconnect.
                coreService = null;
                sendBindChangedBroadcast();
            }
        }

        private void sendBindChangedBroadcast() {
            Intent intent = new Intent("cn.soldalix.classtree.action.SERVICE_BIND_CHANGED");
            LocalBroadcastManager.getInstance(MGApp.this).sendBroadcast(intent);
        }
    }

    /**
     * Drops the dead proxy; the existing BIND_AUTO_CREATE binding reconnects when the service is
     * recreated. The null check makes a death reported after onServiceDisconnected do nothing.
     */
    private class ServiceDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            synchronized (MGApp.this) {
                if (coreService == null) {
                    return;
                }

                coreService.asBinder().unlinkToDeath(deathRecipient, 0);
                coreService = null;
            }
        }
    }

    public class BleServiceConnection implements ServiceConnection {
        /**
         * The private constructor keeps creation inside MGApp, through initBleServices.
         */
        private BleServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The instanceof check succeeds only when the service runs in this process and hands
            // back its own binder object; otherwise bleService is cleared.
            if (service instanceof BLEServices.BLEBinder) {
                bleService = ((BLEServices.BLEBinder) service).getService();
                bleService.initBle(getApplicationContext());
            } else {
                bleService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * After a system locale change, updateLanguage is forced to read again only when the saved
     * preference is neither zh nor en. An explicit zh or en choice is left as it is.
     */
    private class LocaleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String language = AppPrefs.getLanguage(context);
            if (!"zh".equals(language) && !"en".equals(language)) {
                localeNeedsUpdate = true;
            }
        }
    }
}
