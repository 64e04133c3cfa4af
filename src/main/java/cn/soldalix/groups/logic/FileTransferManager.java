/*
 * Runs file downloads and uploads over HTTP on background threads and reports progress and results
 * to listeners. startDownload wraps DownloadParams in a Request, adds a Range header when a large
 * enough partial file exists, and runs a DownloadRunnable on a new thread or inline; the runnable
 * is stored in downloadTasks under its mediaId so cancelDownload can find it. DownloadRunnable
 * lets OkHttpDownloadCallback process the response, marks the content-provider record done on
 * success, tells the listener and then drops its key. startUpload builds a multipart form around
 * the file and runs an UploadRunnable on the thread pool. Progress goes to the per-call callback
 * and, when notifyGlobal is set, to every callback in the static progressCallbacks list.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.http.MGOkHttpUtil;
import cn.soldalix.groups.logic.transport.http.OkHttpDownloadCallback;
import cn.soldalix.groups.logic.transport.http.OkHttpJsonCallback;
import cn.soldalix.groups.logic.transport.http.OkHttpUtil;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.ByteCountListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.RootDetector;
import cn.soldalix.groups.utils.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FileTransferManager extends BaseLogic{

    /**
     * Maps a mediaId to its running download. startDownload adds to it and removeTask and
     * cancelDownload remove from it, all while holding this instance's lock.
     */
    private HashMap<String,Cancellable> downloadTasks = new HashMap<>();


    /**
     * Describes one download. It also holds weak references to the DownloadRunnable that runs it,
     * so keeping the params does not keep a finished runnable alive.
     */
    public static class DownloadParams {

        /**
         * Set only by startDownload when resumable is true, to targetPath with the ".mfedownload"
         * suffix added.
         */
        private String localPath;
        private String targetPath;
        private String url;
        private String accountId;
        private String userId;
        /**
         * A value above zero makes updateDownloadRecord match the row by "_id" first.
         */
        private long recordId;
        /**
         * When true, startDownload sends the download to a temporary localPath. This is separate
         * from startDownload's own resumable argument, which decides the Range header.
         */
        private boolean resumable;

        private int priority;
        private Object tag;

        /**
         * Content URI of the table that updateDownloadRecord writes to; when it is null the record
         * is not updated.
         */
        private Uri uri;
        private long size;
        private WeakReference<Cancellable> taskRef;
        private WeakReference<ByteCountListener> progressListenerRef;
        private void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public Object getTag() {
            return tag;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setTask(Cancellable task) {
            this.taskRef = new WeakReference<Cancellable>(task);
        }

        public void setProgressListener(ByteCountListener byteCountListener) {
            this.progressListenerRef = new WeakReference<ByteCountListener>(byteCountListener);
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setResumable(boolean resumable) {
            this.resumable = resumable;
        }

        /**
         * Returns null if no task was set or the runnable has been garbage collected.
         */
        public Cancellable getTask() {
            return taskRef != null ? taskRef.get() : null;
        }

        /**
         * 设置目标文件路径
         * @param targetPath
         */
        public void setTargetPath(String targetPath) {
            this.targetPath = targetPath;
        }

        public int getPriority() {
            return priority;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public String getUrl() {
            return url;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getLocalPath() {
            return localPath;
        }

        public long getSize() {
            return size;
        }

        /**
         * Returns null if no listener was set or it has been garbage collected.
         */
        public ByteCountListener getProgressListener() {
            return progressListenerRef != null ? progressListenerRef.get() : null;
        }
        public String getTargetPath() {
            return targetPath;
        }

        public String getAccountId() {
            return accountId;
        }

        public long getRecordId() {
            return recordId;
        }

        public Uri getUri() {
            return uri;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isResumable() {
            return resumable;
        }
    }

    public static class UploadFormData {
        /**
         * For uploads the key is the local file path given to startUpload and the value is the
         * caller's tag.
         */
        private String key;
        private Object value;

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 下载响应
     */
    public static class DownloadResponse extends Response {
        /**
         * The business code reached in DownloadRunnable.run; codes 2 and 3 take the success branch
         * there, and all other codes may carry an error message.
         */
        private int code;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }



    /**
     * 下载执行类
     */
    private class DownloadRunnable implements Runnable,ByteCountListener,Cancellable {

        /**
         * Weak, so a running download does not keep the caller's callback alive; it stays null
         * when no callback was given.
         */
        private WeakReference<ProgressCallback> progressCallbackRef;
        private Object tag;
        private Request request;
        private Response.ResponseListener listener;
        private String url;
        private String method;
        private boolean notifyGlobal;
        private Context context;
        /**
         * The mediaId from startDownload; when it is not null, run removes it from downloadTasks
         * once it finishes.
         */
        private String taskKey;
        private Map<String,String> headers;
        /**
         * Volatile because cancel is called from other threads while run reads the flag on the
         * download thread.
         */
        private volatile boolean cancelled;

        public DownloadRunnable(Context context, Request request,
                                Response.ResponseListener listener, String url, String method,
                                ProgressCallback progressCallback, Object tag, boolean notifyGlobal, String taskKey, Map<String, String> header) {

            this.context = context;
            this.request = request;
            this.listener = listener;
            this.url = url;
            this.method = method;
            if(progressCallback != null) {
                progressCallbackRef = new WeakReference<ProgressCallback>(progressCallback);
            }
            this.tag = tag;
            this.notifyGlobal = notifyGlobal;
            this.taskKey = taskKey;
            this.headers = header;
        }


        /**
         * Only code 2 writes anything. It sets "lUri" to the target path and "ls" to 100. It first
         * matches by "_id" when recordId is above zero, and falls back to matching "aId" and
         * "userId" when no row changed and accountId is not empty. Example: recordId 0 and
         * accountId "a1" skip the first update, so ret stays 0 and the update runs with aId=a1.
         */
        private void updateDownloadRecord(int code) {
            // 只有下载成功时才更新记录
            if (code != 2) {
                return;
            }

            DownloadParams downloadParams = (DownloadParams) request.getData();
            Uri uri = downloadParams.getUri();
            if (uri == null) {
                return;
            }

            long recordId = downloadParams.getRecordId();
            String accountId = downloadParams.getAccountId();

            if (recordId > 0 || !StringUtil.isEmpty(accountId)) {

                ContentValues values = new ContentValues(1);
                values.put("lUri", downloadParams.getTargetPath());
                values.put("ls", 100);

                int ret = 0;
                ContentResolver resolver = context.getContentResolver();
                if (recordId > 0) {
                    ret = resolver.update(uri, values, "_id=?", new String[]{String.valueOf(recordId)});
                }

                if (ret < 1 && !StringUtil.isEmpty(accountId)) {
                    resolver.update(uri, values, "aId=? AND userId=?", new String[]{accountId, downloadParams.getUserId()});
                }
            }
        }
        @Override
        public void onCountChanged(long transferredBytes, int bytesDelta, long totalBytes) {
            if (progressCallbackRef != null) {
                ProgressCallback progressCallback = progressCallbackRef.get();
                if (progressCallback != null) {
                    progressCallback.onProgress(tag, transferredBytes, bytesDelta, totalBytes);
                }
            }

            if (notifyGlobal) {
                notifyProgress(tag, transferredBytes, bytesDelta, totalBytes);
            }
        }


        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
            if (isCancelled()) {
                return;
            }
            int businessCode = 0;

            okhttp3.Response response = null;
            try {
                response = MGOkHttpUtil.execute(url,method,headers,false,null);
            } catch (Exception e) {
                if(e instanceof UnknownHostException) {
                    businessCode = -1;
                }
                FileLogger.errorWithThrowable("FileManager", "DownloadRunnable execute error", e);
            }

            if(response != null) {
                try {
                    OkHttpDownloadCallback okHttpDownloadCallback = new OkHttpDownloadCallback((DownloadParams) request.getData());
                    okHttpDownloadCallback.onResponse(null,response);
                    businessCode = okHttpDownloadCallback.getExecCode();
                } catch (Exception ee) {
                    FileLogger.errorWithThrowable("FileManager", "DownloadRunnable onResponse error", ee);
                }
            }

            if (listener == null) {
                updateDownloadRecord(businessCode);
                if (taskKey != null) {
                    removeTask(taskKey);
                }
                return;
            }

            DownloadResponse downloadResponse = new DownloadResponse();
            downloadResponse.setRequestInfo(request);
            downloadResponse.setCode(businessCode);
            // The raw OkHttp response is passed on as the data, so listeners can inspect it.
            downloadResponse.setData(response);

            String errorMsg = null;
            switch (businessCode) {
                case 2:
                case 3:
                    updateDownloadRecord(businessCode);
                    break;
                default:
                    if(response != null) {
                        response.code();
                    }
                    // Code -4 gets the timeout message. Codes -1, -2, -3 and -5 get no message. -6
                    // and every other code, including 0 from a non-DNS failure, get the generic
                    // failure message.
                    if (businessCode == -4) {
                        errorMsg = context.getString(R.string.network_timeout);
                    } else if (businessCode == -6
                            || (businessCode != -1 && businessCode != -3 && businessCode != -5 && businessCode != -2)) {
                        errorMsg = context.getString(R.string.action_failed);
                    }
                    break;
            }

            downloadResponse.setMessage(errorMsg);

            listener.onResponse(downloadResponse);
            if (taskKey != null) {
                removeTask(taskKey);
            }
        }
    }

    /**
     * 文件传输进度回调函数。
     */
    public static interface ProgressCallback {

        /**
         * 文件流量变更回调函数
         * @param tag 标识
         * @param transferredBytes 传输的数据量
         * @param bytesDelta 传输的变化量
         * @param totalBytes 文件总大小
         */
        void onProgress(Object tag, long transferredBytes, int bytesDelta, long totalBytes);
    }

    /**
     * Example: "a/b.jpg" becomes "a/b.jpg.mfedownload".
     */
    private static String buildTempFileName(String fileName) {
        return String.format("%s.mfedownload", fileName);
    }
    /**
     * Sends a prepared multipart body by POST and parses the reply as JSON into FileResp. As with
     * downloads, an UnknownHostException gives code -1 and other failures leave it at 0. The
     * listener gets the parsed data and the code; if there is no listener, the result is dropped.
     */
    private static class UploadRunnable implements Runnable {

        private final Request request;
        private Response.ResponseListener listener;
        private String url;
        private String method;
        private RequestBody body;

        public UploadRunnable(Request request,
                              Response.ResponseListener listener, String url, String method, RequestBody body) {

            this.request = request;
            this.listener = listener;
            this.url = url;
            this.method = method;
            this.body = body;
        }

        @Override
        public void run() {
            int businessCode = 0;
            okhttp3.Response response = null;
            Object data = null;
            try {
                response = MGOkHttpUtil.execute(url,method,null,false,body);
            } catch (Exception e) {
                if(e instanceof UnknownHostException) {
                    businessCode = -1;
                }
                FileLogger.errorWithThrowable("FileManager", "UploadRunnable execute error", e);
            }

            if(response != null) {
                try {
                    OkHttpJsonCallback okHttpJsonCallback = new OkHttpJsonCallback(FileResp.class);
                    okHttpJsonCallback.onResponse(null,response);
                    businessCode = okHttpJsonCallback.getExecCode();
                    data = okHttpJsonCallback.getData();
                } catch (Exception ee) {
                    FileLogger.errorWithThrowable("FileManager", "UploadRunnable onResponse error", ee);
                }
            }

            if (listener == null) {
                return;
            }
            Response r = new Response();
            r.setRequestInfo(request);
            r.setData(data);
            r.setBusinessCode(businessCode);
            listener.onResponse(r);
        }
    }

    /**
     * Holds the class lock while it iterates, so any code that changes progressCallbacks must take
     * the same lock to avoid a concurrent modification during iteration.
     */
    protected synchronized static void notifyProgress(Object tag, long transferredBytes, int bytesDelta, long totalBytes) {
        for(ProgressCallback progressCallback : progressCallbacks) {
            progressCallback.onProgress(tag, transferredBytes, bytesDelta, totalBytes);
        }
    }

    /**
     * Uses the same instance lock as startDownload, so a download that finishes quickly waits
     * until startDownload has stored its key before it removes it.
     */
    private synchronized void removeTask(String key) {
        downloadTasks.remove(key);
    }
    /**
     * Appends "." plus ext only when ext is not empty. Example: ext "png" gives md5(key) followed
     * by ".png", and a null ext gives the hash alone. The key is hashed from its default-charset
     * bytes.
     */
    public static String buildFileName(String key, String ext) {
        return String.format("%1$s%2$s", RootDetector.md5(key.getBytes()), (StringUtil.isEmpty(ext) ? "" : ("." + ext)));
    }

    /**
     * Runs uploads only; each asynchronous download gets its own thread.
     */
    private ThreadPoolExecutor executor;

    protected static final ArrayList<ProgressCallback> progressCallbacks = new ArrayList<ProgressCallback>();

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FileTransferManager instance;

    /**
     * Keeps only the application context. The pool has 2 core threads, at most 8 threads and a
     * 60-second keep-alive.
     */
    private FileTransferManager(Context context) {
        super(context.getApplicationContext());
        executor = new ThreadPoolExecutor(2,8,60, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
    }

    /**
     * The context from the first call creates the singleton, and contexts passed later are
     * ignored.
     */
    public static FileTransferManager getInstance(Context context) {
        if(instance == null) {
            synchronized (FileTransferManager.class) {
                if(instance == null) {
                    instance = new FileTransferManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Always asynchronous; a non-null mediaId lets cancelDownload reach this download later.
     */
    public Cancellable download(DownloadParams downloadParams, int downloadCode, ProgressCallback progressCallback , Object tag, boolean notifyGlobal, boolean resumable, String mediaId, Response.ResponseListener listener) {
        return startDownload(downloadParams, downloadCode,progressCallback,tag ,notifyGlobal,resumable,mediaId,listener,true);
    }

    /**
     * Uses request id 769, with no global progress, no Range header and no task key, so only the
     * returned Cancellable can cancel it.
     */
    public Cancellable download(DownloadParams downloadParams, ProgressCallback progressCallback ,Object tag, Response.ResponseListener listener) {
        return startDownload(downloadParams,769,progressCallback,tag,false,false,null,listener,true);
    }

    /**
     * Runs under the instance lock. The tag "use_request_as_progress_key" is replaced with the new
     * Request, so progress events carry that request as their tag.
     */
    public synchronized Cancellable startDownload(DownloadParams downloadParams, int downloadCode, ProgressCallback progressCallback, Object tag, boolean notifyGlobal, boolean resumable, String mediaId, Response.ResponseListener listener, boolean async) {
        Request request = new Request();
        request.setRequestId(downloadCode);
        request.setData(downloadParams);

        if ("use_request_as_progress_key".equals(tag)) {
            tag = request;
        }

        if (downloadParams.isResumable()) {
            String localPath = downloadParams.getTargetPath();
            localPath = buildTempFileName(localPath);
            downloadParams.setLocalPath(localPath);
        }
        Map<String,String> header = null;
        // The partial file is read from localPath, or from targetPath when localPath is empty.
        // Only files larger than 20 KiB resume: 30720 existing bytes give "bytes=30720-", while
        // 20480 bytes or fewer mean no header and a full download.
        if(resumable) {
            String filePath = downloadParams.getLocalPath();
            if (StringUtil.isEmpty(filePath)) {
                filePath = downloadParams.getTargetPath();
            }

            File file = new File(filePath);
            if (file.exists()) {
                long length = file.length();
                // 大于临界文件大小
                if (length > 20 * 1024) {
                    header = new HashMap<String, String>();
                    String header0 = String.format("bytes=%d-", length);
                    header.put("Range", header0);
                }
            }
        }

        DownloadRunnable downloadRunnable = new DownloadRunnable(getContext().getApplicationContext(),request,listener,
                downloadParams.getUrl(),"GET",progressCallback,tag,notifyGlobal,mediaId,header);

        //配置ProgressListener(更改下下载文件大小进度)，配置最新任务，配置查询任务，清除时使用
        downloadParams.setProgressListener(downloadRunnable);
        // Both references are weak, so the params can reach the runnable without keeping it alive.
        downloadParams.setTask(downloadRunnable);

        // The thread starts before the key is stored. That order is fine because removeTask waits
        // for this lock.
        if(async) {
            new Thread(downloadRunnable).start();
            if (mediaId != null) {
                downloadTasks.put(mediaId, downloadRunnable);
            }

        } else {
            // Runs on the calling thread while still holding the instance lock, so other starts
            // and cancels wait until it finishes, and the download is never registered under
            // mediaId.
            downloadRunnable.run();
        }
        return downloadRunnable;
    }

    /**
     * Sets the cancel flag if a task is found, and always removes the key; an unknown key changes
     * nothing.
     */
    public synchronized void cancelDownload(String key) {
        Cancellable cancellable = downloadTasks.get(key);
        if (cancellable != null) {
            cancellable.cancel();
        }
        downloadTasks.remove(key);
    }


    public void upload(String key, String fileName, Object tag, int requestId, ProgressCallback callback, Response.ResponseListener listener) {
        startUpload(key,fileName,tag,requestId,callback,listener,true,false,null);
    }

    /**
     * Same as the overload above but with request id 768.
     */
    public void upload(String key, String fileName, Object tag, ProgressCallback callback, Response.ResponseListener listener) {
        startUpload(key,fileName,tag,768,callback,listener,true,false,null);
    }

    /**
     * key must be a local file path. Extra form fields come first, then the file part named "file"
     * sent as octet-stream. isCache only matters when async is true.
     */
    public void startUpload(String key, String fileName, Object tag, int requestId, ProgressCallback callback, Response.ResponseListener listener, boolean async, boolean isCache, HashMap<String, String> extendData) {
        Request request = new Request();
        request.setRequestId(requestId);
        UploadFormData formData = new UploadFormData();
        formData.setKey(key);
        formData.setValue(tag);
        request.setData(formData);

        MultipartBody.Builder builder = new MultipartBody.Builder("AaB03x");
        builder.setType(MultipartBody.FORM);

        if (extendData != null && !extendData.isEmpty()) {
            for(Map.Entry<String,String> entry : extendData.entrySet()) {
                builder.addFormDataPart(entry.getKey(),entry.getValue());
            }
        }

        File file = new File(key);

        //形成请求体
        RequestBody requestBody =  RequestBody.create(MediaType.parse("application/octet-stream"), file);
        //进度更新
        if(callback != null) {
            // Sized from file.length(), which is 0 for a missing file.
            ByteCountListener byteCountListener = new ThrottledProgressListener(tag, file.length(), callback);
            requestBody = new OkHttpUtil.ProgressiveRequestBody(requestBody, byteCountListener);
        }
        String szFileName;
        if (fileName == null) {
            szFileName = file.getName();
        } else {
            szFileName = fileName;
        }

        Headers.Builder headersBuidler = new Headers.Builder();
        // Uri.encode percent-encodes the name, so "my photo.jpg" becomes "my%20photo.jpg" and
        // cannot break the quoted header value.
        headersBuidler.set("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", Uri.encode(szFileName)));
        headersBuidler.set("Content-Transfer-Encoding", "binary");

        Headers headers = headersBuidler.build();
        builder.addPart(headers,requestBody);
        RequestBody requestBody1 = builder.build();

        UploadRunnable uploadRunnable = new UploadRunnable(request,listener, UrlHelper.ApiUrls.getUploadUrl(),"POST",requestBody1);

        if(async) {
            // Cached uploads start on their own thread instead of the pool when the pool already
            // reports 8 or more threads.
            if (isCache && executor.getPoolSize() >= 8) {
                new Thread(uploadRunnable).start();
            } else {
                executor.submit(uploadRunnable);
            }
        } else {
            uploadRunnable.run();
        }
    }

    /**
     * Sends progress roughly every 4% of the file. The threshold is totalLength / 25, so a
     * 1,000,000-byte file reports each time the added chunk sizes reach 40,000, and then the count
     * resets. Files under 25 bytes get a threshold of 0 and report on every change.
     */
    private static class ThrottledProgressListener implements ByteCountListener {
        private Object tag;
        private long totalLength;
        private ProgressCallback callback;
        private int accumulated;
        private long threshold;

        public ThrottledProgressListener(Object tag, long totalLength, ProgressCallback callback) {
            this.tag = tag;
            this.totalLength = totalLength;
            this.callback = callback;
            this.threshold = totalLength / 25;
        }

        @Override
        public void onCountChanged(long totalBytes, int bytesDelta, long totalSize) {
            accumulated += bytesDelta;
            if (accumulated >= threshold) {
                // Reports the stored file length as the total rather than the incoming total, and
                // passes on only the last chunk's size as the delta.
                callback.onProgress(this.tag, totalBytes, bytesDelta, totalLength);
                accumulated = 0;
            }
        }
    }
}
