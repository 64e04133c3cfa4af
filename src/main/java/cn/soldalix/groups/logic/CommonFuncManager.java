/*
 * Runs shared background jobs and server checks: it zips and uploads a log file, uploads a
 * device-information text file, asks the server for app updates and new welcome-page covers, and
 * reacts to their responses. Requests are queued on the inherited engine with fixed request ids,
 * and onResponse uses those ids to save version info, stamp check times, cache and download
 * covers, or delete an uploaded local file. ApkDownloadManager is a process-wide singleton that
 * runs one tracked APK download, throttles progress to a DownloadNotification and weakly held
 * listeners, and opens the installer when the download succeeds. VersionUpdateNotifier posts the
 * update prompt as notification 4098, and download progress uses notification 4099.
 */
package cn.soldalix.groups.logic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.api.CommonFuncServer;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.data.CoverListData;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.VersionUpdate;
import cn.soldalix.groups.utils.CrashLogHandler;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.SystemIntents;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 公共功能接口
 */
public class CommonFuncManager extends BaseLogic implements Response.ResponseListener {

    private static final String LOG_TAG = "CommonFuncManager";

    public CommonFuncManager(Context context) {
        super(context);
    }

    /**
     * 上传日志
     */
    public void uploadLogFile(int logType) {
        // Compressing and uploading run on a new thread so they stay off the caller's thread;
        // logType picks which file FileLogger.logFile returns.
        new Thread(new LogUploadTask(logType)).start();
    }

    /**
     * 日志上传任务
     */
    class LogUploadTask implements Runnable {
        private int type;

        public LogUploadTask(int logType) {
            type = logType;
        }

        @Override
        public void run() {
            // SD 不可用, 直接返回
            if (!FileUtil.isExternalStorageMounted()) {
                return;
            }

            File logFile = FileLogger.logFile(type);
            // A missing or zero-length log has nothing to send, so no archive is built.
            if (!logFile.exists() || logFile.length() < 1) {
                return;
            }
            // The archive always has the same name, so each run replaces the previous archive.
            File destFile = new File(MGApp.getSdCardClassTreeDir(), "logUpload");
            if (!destFile.exists()) {
                try {
                    destFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileInputStream in = null;
            ZipOutputStream out = null;
            try {
                in = new FileInputStream(logFile);
                out = new ZipOutputStream(new FileOutputStream(destFile));
                out.setLevel(Deflater.BEST_COMPRESSION);
                // The single entry takes the log's name, with the name's ISO-8859-1 bytes read
                // again as GB2312.
                out.putNextEntry(new ZipEntry(new String(logFile.getName().getBytes("8859_1"), "GB2312")));

                int bytesReadCount;
                byte[] buffer = new byte[16384];
                // Copies in 16 KB chunks until read returns -1 at end of file.
                while ((bytesReadCount = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, bytesReadCount);
                }
                in.close();
                out.flush();
            } catch (Exception e) {
                FileLogger.errorWithThrowable(LOG_TAG, "uploadLogFile error", e);
                // Any failure ends the task before the upload, so a partly written archive is
                // never sent.
                return;
            } finally {
                FileUtil.closeQuietly(in);
                // The entry is closed before the stream so the zip is finished; a failure there is
                // only printed, and the stream is still closed.
                if (out != null) {
                    try {
                        out.closeEntry();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                FileUtil.closeQuietly(out);
            }
            UserInfo userInfo = UserInfo.getInstance();
            // The server-side name is alias_userId.log.zip, e.g. alias "a" and id "42" give
            // "a_42.log.zip".
            FileTransferManager.getInstance(getContext()).upload(destFile.getPath(), String.format("%s_%s.log.zip", userInfo.getAlias(), userInfo.getUserId()), null, null, null);
        }
    }

    /** 上传设备信息 */
    public void uploadClientInfo() {
        // The manager's context is handed to the task, which reads device, storage, locale and
        // package info from it.
        new Thread(new ClientInfoUploadTask(getContext())).start();
    }

    class ClientInfoUploadTask implements Runnable {

        private Context context;

        public ClientInfoUploadTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Context ctx = context;
            FileOutputStream output = null;
            try {
                StringBuilder deviceInfo = new StringBuilder();
                // Device, phone and storage sections are appended in that order and separated by
                // newlines.
                CrashLogHandler.appendDeviceInfo(ctx, deviceInfo, "\n");
                deviceInfo.append("\n");
                CrashLogHandler.appendPhoneInfo(ctx, deviceInfo, "\n");
                deviceInfo.append("\n");
                CrashLogHandler.appendStorageInfo(ctx, deviceInfo, "\n");

                // The locale lookup has its own guard, so a failure there drops only the language
                // line.
                try {
                    // 语言
                    Locale locale = Locale.getDefault();
                    if (null != locale) {
                        deviceInfo.append("\n");
                        deviceInfo.append("Lang: ").append(locale.getLanguage());
                    }
                } catch (Exception ignored) {
                }
                // 应用版本信息
                try {
                    // A missing package entry leaves out only the version line, which reads like
                    // "AppVersion=1.0_7" (name, then code).
                    PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    deviceInfo.append("\n").append("AppVersion=").append(info.versionName).append("_").append(info.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore
                }
                // MODE_PRIVATE replaces any earlier "clientinfo" content with this report.
                output = ctx.openFileOutput("clientinfo", Context.MODE_PRIVATE);
                byte[] writeBytes = deviceInfo.toString().getBytes("UTF-8");
                output.write(writeBytes, 0, writeBytes.length);
                File logFile = new File(ctx.getFilesDir(), "clientinfo");

                if (!logFile.exists() || logFile.length() < 1) {
                    return;
                }
                // The upload is named userId_clientinfo_alias.log, which puts id and alias in the
                // reverse order of the log upload name.
                FileTransferManager.getInstance(getContext()).upload(logFile.getPath(), String.format("%s_clientinfo_%s.log", UserInfo.getInstance().getUserId(), UserInfo.getInstance().getAlias()), null, null, null);

            } catch (Exception e) {
                // Any failure is logged and nothing is uploaded.
                FileLogger.errorWithThrowable(LOG_TAG, "uploadClientInfo error", e);
            } finally {
                FileUtil.closeQuietly(output);
            }
        }
    }
    

    /**
     * 检测更新
     * @param listener 响应监听
     */
    public void checkVersionUpdate2(Response.ResponseListener listener) {

        Request info = new Request();
        // Id 512 is the key onResponse uses to treat the result as an update check.
        info.setRequestId(512);

        // Both this manager and the caller's listener are given to the engine, so the result is
        // saved here and also reported to the caller.
        engine.enqueue(createUpdateServer().checkVersionUpdate(), getContext(), info, this, listener);
    }

    /**
     * 获取通用功能请求服务端实例
     *
     * @return 服务端实例
     */
    private CommonFuncServer createUpdateServer() {
        // Without an engine there is no server instance, and null is returned.
        if (engine == null) {
            return null;
        }
        // Update checks go to the host URL, while createWelcomeServer targets the base URL.
        return engine.createHttpServer(ApiUrls.getHostUrl(), MGApp.buildCommonHeaders(getContext()), CommonFuncServer.class);
    }

    /**
     * 获取通用功能请求服务端实例
     *
     * @return 服务端实例
     */
    private CommonFuncServer createWelcomeServer() {
        if (engine == null) {
            return null;
        }
        return engine.createHttpServer(ApiUrls.getBaseUrl(), MGApp.buildCommonHeaders(getContext()), CommonFuncServer.class);
    }

    /**
     * 检查欢迎页是否有更新
     * @param listener 响应监听
     */
    public void checkWelcomeCover2(long lastVersion, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(515);
        // Id 515 sends the response to the welcome-cover branch of onResponse; lastVersion tells
        // the server which cover set is already held.
        engine.enqueue(createWelcomeServer().checkWelcomeCover(lastVersion), getContext(), info, this, listener);
    }

    /**
     * 获取应用apk下载文件
     *
     * @param versionName 版本名
     * @param versionCode 版本号
     */
    public static File getApkFile(String versionName, int versionCode) {
        // Builds apk/<name>_<code>_version.apk under the SD-card directory, e.g. code 35 gives
        // "apk/<name part>_35_version.apk", where the name part is versionName passed through
        // StringUtil.toFileNamePart.
        return new File(MGApp.getSdCardClassTreeDir(), String.format("apk/%1$s_%2$s_version.apk", StringUtil.toFileNamePart(versionName), String.valueOf(versionCode)));
    }

    /**
     * 欢迎页封面的缓存文件名
     */
    public static String getWelcomeCoverFileName() {
        // The same string is used as both cache arguments when the cover list is saved, so readers
        // of that cache must use this name.
        return "welcomeCoverFile";
    }

    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        final int requestId = request.getRequestId();
        if (512 == requestId) { // 检测更新
            CheckVersionUpdateResp data = (CheckVersionUpdateResp) response.getData();
            // Code 1 marks a successful reply; other codes change no stored state.
            if (data != null && data.getCode() == 1) {
                final CheckVersionUpdateResp.VersionInfo info = data.getVersion();
                // Only a version with a non-empty download URI counts as an update. It is saved,
                // and business code 1 tells the listener that an update exists.
                if (info != null && !StringUtil.isEmpty(info.getDownloadUri())) {
                    AppPrefs.saveVersionInfo(getContext(), info);
                    response.setBusinessCode(1);
                } else {
                    // When there is no update, only the check time is recorded.
                    AppPrefs.setVersionLastCheckTime(getContext(), new Date());
                }
            }
        } else if (513 == requestId) { // 文件上传
            final FileResp data = (FileResp) response.getData();
            if (data != null && data.getCode() == 1) {
                try {
                    // For id 513, the request data is the upload form, and its key holds the local
                    // path of the uploaded file. The file is deleted once the server accepts it,
                    // with deletion at exit as a fallback. A failed cast is only printed.
                    FileTransferManager.UploadFormData uploadFormData = (FileTransferManager.UploadFormData) request.getData();
                    File file = new File(uploadFormData.getKey());
                    if (file.exists()) {
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (515 == requestId) { // 欢迎页图片
            final CoverListData data = (CoverListData) response.getData();
            if (data != null && data.getCode() == 1) {

                // The check time is stamped on every successful reply, even when no covers come
                // back.
                AppPrefs.setWelcomeCoverLastTime(getContext(), new Date());

                List<CoverListData.CoverItem> items = data.getCovers();
                // 如果有新的, 去下载
                if (items != null && !items.isEmpty()) {
                    // The whole response is cached before the downloads start, so the cover list
                    // exists even if an image download fails.
                    Utility.saveContentToCache(getContext(), getWelcomeCoverFileName(), getWelcomeCoverFileName(), data);
                    // 图片下载
                    for (CoverListData.CoverItem welcomeCover : items) {
                        FileTransferManager.DownloadParams params = new FileTransferManager.DownloadParams();
                        params.setUrl(ApiUrls.getFullUrl(welcomeCover.getFileId()));
                        // Each image goes to a cache file named after its file id, e.g. id "abc"
                        // gives "abc.png".
                        params.setTargetPath(AppFiles.cacheFile(String.format("%s.png", welcomeCover.getFileId())).getPath());
                        FileTransferManager.getInstance(getContext()).download(params, null, null, null);
                    }
                }
            }
        } else if (516 == requestId) {
            final BaseResp data = (BaseResp) response.getData();
            if (data != null) {
                // Any non-null reply to id 516 counts as a completed rating check and stamps the
                // time.
                AppPrefs.setRatingLastCheckTime(getContext(), new Date());
            }
        }

    }

    /**
     * Runs APK downloads with request id 514. Only the download started last is acted on, and
     * progress reaches an optional notification and the registered listeners.
     */
    public static class ApkDownloadManager extends BaseLogic implements Response.ResponseListener, FileTransferManager.ProgressCallback {

        private static final String LOG_TAG = "ApkDownloadManager";

        /**
         * Created lazily by getInstance, with double-checked locking on the class.
         */
        private static ApkDownloadManager instance;

        /**
         * Incremented for each download and sent as its priority; onResponse compares the two to
         * find the latest download.
         */
        private int requestSeq; // 请求序列

        private int lastProgress; // 上次的更新进度

        private long lastUpdateTime; // 上次的更新时间

        /**
         * Listeners are held weakly so the manager does not keep a registered screen alive; a
         * collected listener is just skipped.
         */
        private WeakReference<FileTransferManager.ProgressCallback> progressListener;

        private WeakReference<Response.ResponseListener> responseListener;

        /**
         * Set by startDownload and cleared by cancel2 or by the latest 514 response; progress is
         * ignored while false.
         */
        private boolean downloading;

        private DownloadNotification notification;

        private Cancellable downloadTask;

        private ApkDownloadManager(Context context) {
            super(context);
        }

        public static ApkDownloadManager getInstance(Context context) {
            if (instance == null) {
                synchronized (ApkDownloadManager.class) {
                    if (instance == null) {
                        // The context from the first call is kept for the singleton's whole life,
                        // and contexts passed later are ignored.
                        instance = new ApkDownloadManager(context);
                    }
                }
            }
            return instance;
        }

        public void setResponseListener(Response.ResponseListener responseListener) {
            this.responseListener = new WeakReference<Response.ResponseListener>(responseListener);
        }

        public void setProgressListener(FileTransferManager.ProgressCallback progressListener) {
            this.progressListener = new WeakReference<FileTransferManager.ProgressCallback>(progressListener);
        }

        @Override
        public void onProgress(Object tag, long bytesLoaded, int percent, long fileSize) {

            if (!downloading) {
                return;
            }

            final long now = SystemClock.uptimeMillis();
            // Updates are sent at most once every 2000 ms, measured on the uptime clock.
            if (now - lastUpdateTime < 2000) { // 2秒一更新
                return;
            }

            // The percentage is recomputed from bytes, e.g. 3,000,000 of 10,000,000 gives 30. With
            // a last value of 10, 14 is skipped and 15 is shown.
            int percent2 = (int)((100L * bytesLoaded) / fileSize);
            if (percent2 - lastProgress < 5) { // 进度增加不足5%时不更新
                return;
            }

            lastProgress = percent2;
            lastUpdateTime = now;

            DownloadNotification notification = this.notification;
            if (notification != null) {
                // The notification recomputes its own percentage from bytesLoaded, and the raw
                // percent is passed on unchanged.
                notification.onProgress(tag, bytesLoaded, percent, fileSize);
            }

            WeakReference<FileTransferManager.ProgressCallback> progressListener = this.progressListener;
            if (progressListener != null) {
                FileTransferManager.ProgressCallback callback = progressListener.get();
                if (callback != null) {
                    callback.onProgress(tag, bytesLoaded, percent, fileSize);
                }
            }
        }

        /**
         * Starts a download to destFile, or to getApkFile(version, buildCount) when destFile is
         * null, resets throttling, and optionally shows the progress notification. It always
         * returns true.
         */
        public synchronized boolean startDownload(String versionUrl, long fileSize, String version,
                                                  int buildCount, boolean showNotification, String destFile) {
            FileLogger.info(LOG_TAG, "download " + versionUrl);
            FileTransferManager.DownloadParams params = new FileTransferManager.DownloadParams();
            params.setUrl(versionUrl);
            params.setTargetPath(destFile != null ? destFile : CommonFuncManager.getApkFile(version, buildCount).getPath());
            params.setSize(fileSize);
            // Each call raises the sequence, so responses from downloads started earlier fail the
            // check in onResponse.
            params.setPriority(++requestSeq); // 添加优先级
            // This manager is both the response listener for id 514 and the progress callback.
            downloadTask = FileTransferManager.getInstance(getContext()).download(params, 514, this, null, false, false, null, this);

            lastProgress = 0;
            // The throttle clock starts now, so the first progress update waits at least 2
            // seconds.
            lastUpdateTime = SystemClock.uptimeMillis();
            downloading = true;

            Context context = getContext();
            if (showNotification) {
                notification = new DownloadNotification(context);
            } else {
                notification = null;
            }

            if (notification != null) {

                if (showNotification) {
                    notification.show(context.getString(R.string.version_update_notification_ticker_text),
                        context.getString(R.string.version_update_notification_content, version));
                }
            }
            return true;
        }

        /**
         * Cancels the tracked task, removes notification 4099 and stops progress handling; the
         * listeners stay registered.
         */
        public void cancel2() {
            FileLogger.info(LOG_TAG, "cancel");
            Cancellable downloadTask = this.downloadTask;
            if (downloadTask != null) {
                downloadTask.cancel();
            }

            DownloadNotification notification = this.notification;
            if (notification != null) {
                notification.cancel3();
            }

            downloading = false;
        }

        public boolean isDownloading() {
            return downloading;
        }

        /**
         * Drops both weak references, so later progress and responses reach no outside listener.
         */
        public void clearListeners() {
            progressListener = null;
            responseListener = null;
        }

        @Override
        public void onResponse(Response response) {
            Request request = response.getRequestInfo();
            if (514 != request.getRequestId()) {
                return;
            }

            FileTransferManager.DownloadParams params = (FileTransferManager.DownloadParams) request.getData();
            int priority = params.getPriority();
            // A response whose priority differs from the current sequence belongs to an earlier
            // download and is dropped, e.g. with two starts, the first (1) is ignored once the
            // sequence is 2.
            if (requestSeq != priority) { // 只处理最新的
                return;
            }

            FileTransferManager.DownloadResponse downloadResponse = (FileTransferManager.DownloadResponse) response;
            // Code 2 marks a finished download: the installer is opened at once, then the file
            // size is checked.
            if (2 == downloadResponse.getCode()) {
                Intent installIntent = SystemIntents.getInstallIntent(params.getTargetPath());
                // NEW_TASK is needed to start an activity from a non-activity context.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(installIntent);
                File file = new File(params.getTargetPath());
                CheckVersionUpdateResp.VersionInfo info = AppPrefs.getVersionInfo(getContext());
                // With no stored info there is nothing to compare the file against.
                long expectedSize = info != null ? info.getFileSize() : file.length();
                // A size that differs from the stored version info is only logged; the installer
                // has already been launched.
                if (file.exists() && file.length() != expectedSize) {
                    long realSize = file.exists() ? file.length() : 0;
                    FileLogger.warn(LOG_TAG, String.format("download update size mismatch. info: %d, actual: %d, versionCode: %s",
                        expectedSize, realSize, info.getBuildCount()));
                }
            }

            // Any latest 514 response, successful or not, ends the download and removes the
            // progress notification before listeners are told.
            downloading = false;
            DownloadNotification notification = this.notification;
            if (notification != null) {
                notification.cancel3();
            }

            WeakReference<Response.ResponseListener> responseListener = this.responseListener;
            if (responseListener != null) {
                Response.ResponseListener listener = responseListener.get();
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }
    }

    /** 版本更新通知 */
    public static class VersionUpdateNotifier {

        /**
         * Does nothing without a download URI. The title includes the version when one exists, and
         * the text falls back to a default description. Tapping the notification opens
         * VersionUpdate for this info and dismisses it.
         */
        @SuppressWarnings("deprecation")
        public static void showUpdateNotification(Context context, CheckVersionUpdateResp.VersionInfo info) {

            String downloadUri = info.getDownloadUri();
            if (StringUtil.isEmpty(downloadUri)) {
                return;
            }

            String version = info.getCurrentVersion();
            String title;
            if (!StringUtil.isEmpty(version)) {
                title = context.getString(R.string.version_update_title_fmt, version);
            } else {
                title = context.getString(R.string.version_update_title);
            }

            final String versionDesc = info.getVersionDesc();
            final String text =
                    StringUtil.isEmpty(versionDesc) ? context.getString(R.string.version_update_desc_default) : versionDesc;

            Context appContext = context.getApplicationContext();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

            builder.setContentTitle(title);
            builder.setContentText(text);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so the newest
            // info is opened.
            builder.setContentIntent(PendingIntent.getActivity(appContext, 0, VersionUpdate.newIntent(appContext, info),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setSmallIcon(R.drawable.ic_notify);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            Notification n = builder.build();

            // Fixed id 4098 makes a new prompt replace the old one, and cancelNotification removes
            // it by the same id.
            NotificationManagerCompat.from(context).notify(4098, n);
        }

        public static void cancelNotification(Context context) {
            NotificationManagerCompat.from(context).cancel(4098);
        }
    }

    /**
     * Shows download progress in a custom-layout notification with fixed id 4099, rebuilt on each
     * update.
     */
    public static class DownloadNotification implements FileTransferManager.ProgressCallback {
        private Context context;
        private NotificationManagerCompat manager;
        private CharSequence content;
        private CharSequence text;

        public DownloadNotification(Context context) {
            // The application context is kept rather than the caller's context.
            this.context = context.getApplicationContext();
            manager = NotificationManagerCompat.from(context);
        }

        @Override
        public void onProgress(Object tag, long bytesLoaded, int percent, long fileSize) {
            // The percentage comes from bytes and file size, not from the percent argument.
            int percent2 = (int)((100L * bytesLoaded) / fileSize);

            showProgress(percent2);
        }

        private void showProgress(int progress) {
            // The notification is built on the "channel_vxiao_download" channel.
            NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, "channel_vxiao_download");

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.download_notification);
            views.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
            views.setTextViewText(R.id.text, text);

            views.setTextColor(R.id.text, context.getResources().getColor(R.color.first_text_color));
            views.setProgressBar(android.R.id.progress, 100, progress, false);

            builder.setContent(views);
            Notification n = builder.build();
            // NO_CLEAR and ONGOING_EVENT stop the user from swiping the progress away; only
            // cancel3 removes it.
            n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            n.icon = R.drawable.ic_notify;
            // content becomes the ticker and text fills the layout's text view.
            n.tickerText = content;
            n.when = System.currentTimeMillis();

            manager.notify(4099, n);
        }

        public void cancel3() {
            manager.cancel(4099);
        }

        /**
         * Must come before progress updates, because showProgress reads content and text; it draws
         * the bar at 0.
         */
        public void show(CharSequence content, CharSequence text) {
            this.content = content;
            this.text = text;
            showProgress(0);
        }
    }
}
