/*
 * Uploads a message's media one at a time, starting at a given position, and starts as soon as it
 * is constructed. Each upload's reply reaches onResponse and is posted through a Handler, so
 * handleResponse runs on the thread that built this object. A successful reply writes the remote
 * id and remark into the current Media, moves to the next item, reports progress and starts the
 * next upload. Media of kind "d", and items whose file path does not exist locally, are skipped.
 * When the end of the list is reached the position resets and onUploadComplete fires; release()
 * drops queued replies and the callback.
 */
package cn.soldalix.groups.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;

import java.io.File;
import java.util.List;

/**
 * 媒体上传工具，按顺序上传消息中的媒体文件，并通过回调报告进度和结果
 */
public class MediaUploader implements Response.ResponseListener, Handler.Callback {

    private Context context;
    private Message message;
    private Handler handler;
    /**
     * Position of the media being handled. It is advanced after each success or skip and reset to
     * 0 once every item is done.
     */
    private int index = 0;
    private UploadCallback callback;

    private FileTransferManager transport;

    /**
     * @param index   开始上传的序列
     * @param callback 上传回调
     */
    public MediaUploader(Context context, Message message, int index, UploadCallback callback) {
        this.context = context;
        this.message = message;
        this.index = index;
        this.callback = callback;
        // The handler uses the constructing thread's Looper, so this object must be built on a
        // Looper thread; it must exist before uploadNext, because replies are posted through it.
        handler = new Handler(this);
        uploadNext();
    }

    /**
     * Marks the current media as uploaded and moves on. For example, with 4 medias and index 0
     * finished, index becomes 1 and onProgress receives 25.
     */
    private void applyUploadResult(String remoteId, String remark) {
        List<Media> mediaList = message.getMedias();
        if (null == mediaList || mediaList.isEmpty()) {
            return;
        }
        final Media media = mediaList.get(index);
        if (null == media) {
            return;
        }

        media.setRemark(remark);
        media.setFileId(remoteId);
        ++index;

        if (callback != null) {
            float percent = (float) index / mediaList.size();
            //界面已关闭时停止上传
            if (context instanceof Activity && ((Activity)context).isFinishing()){
                return;
            }
            callback.onProgress((int) (percent * 100));
        }

        uploadNext();
    }

    private FileTransferManager getTransport() {
        if (transport == null) {
            transport = FileTransferManager.getInstance(context.getApplicationContext());
        }
        return transport;
    }

    /**
     * Either starts one upload and waits for its reply, or skips the current item and recurses
     * straight to the next one. A null message reports failure with a null message argument.
     */
    private void uploadNext() {
        if (message == null) {
            if (callback != null) {
                callback.onUploadFailed(message, index);
            }
            return;
        }
        List<Media> medias = message.getMedias();
        if (index == medias.size()) {
            // Because index is reset first, onUploadComplete always receives 0.
            index = 0;
            if (callback != null) {
                callback.onUploadComplete(message, index);
            }
            return;
        }
        final Media media = medias.get(index);
        // Items of kind "d" are never uploaded; the recursion just moves past them.
        if ("d".equals(media.getMediaKind())) {
            ++index;
            uploadNext();
            return;
        }

        /**
         * 首先判断本地文件状况
         */
        File f = new File(media.getFileId());
        // Before upload, getFileId holds a local path, which applyUploadResult later replaces with
        // the remote id; only an existing local file starts a network upload, and every other
        // branch skips the item.
        if (f.exists()) {
            getTransport().upload(media.getFileId(), null, null, null,
                    new WeakRefResponseListener(this));
        }
        /**
         *  这种情况不网络上传
         */
        else if ("url".equals(media.getType()) && "video".equals(media.getExtension())) {
            ++index;
            uploadNext();
        }
        else if (!"d".equals(media.getMediaKind()) && !StringUtil.isUrl(media.getFileId()) && new File(media.getFileId()).exists()) {
            ++index;
            uploadNext();
        } else {
            // 其余情况跳过当前媒体
            ++index;
            uploadNext();
        }
    }

    /**
     * After this, onResponse finds no handler and late replies are dropped, and applyUploadResult
     * no longer reports progress.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (callback != null) {
            callback = null;
        }
    }

    @SuppressWarnings("unchecked")
    public void handleResponse(Response response) {
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            // Only replies with request id 768 are handled; others are ignored. Anything other
            // than code 1 with a non-empty file id counts as failure and ends the chain at the
            // current index.
            case 768: {
                FileResp r = (FileResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    FileResp.FileInfo fileInfo = r.getFile();
                    if (fileInfo != null && !StringUtil.isEmpty(fileInfo.getId())) {
                        applyUploadResult(fileInfo.getId(), fileInfo.getRemark());
                        return;
                    }
                }

                if (callback != null) {
                    callback.onUploadFailed(message, index);
                }
                break;
            }
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        handleResponse((Response) msg.obj);
        return true;
    }

    @Override
    public void onResponse(Response response) {
        // Posting to the handler moves the reply onto the handler's thread and lets release()
        // discard it.
        if (handler != null) {
            handler.obtainMessage(0, response).sendToTarget();
        }
    }


    /**
     * Receives completion, failure and whole-number progress from 0 to 100.
     */
    public interface UploadCallback {
        void onUploadComplete(Message message, int index);

        void onUploadFailed(Message message, int index);

        void onProgress(int percent);
    }
}
