/*
 * Uploads a reply's media one after another, then reports the outcome to UploadListener. The
 * constructor starts at the given index. uploadNext skips items of type "d" or with a blank file
 * id and hands each remaining item to FileTransferManager. Each response is posted through the
 * Handler, so handleUploadResponse runs on the Looper of the thread that built the uploader. A
 * good response stores the returned id on the current media, advances index and continues.
 * Reaching the list end resets index to 0 and calls onAllUploaded, while a bad response calls
 * onUploadFailed with the current index and stops.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;

import java.util.List;

public class MediaUploader2 implements Response.ResponseListener, Handler.Callback {
	private FileTransferManager transportManager;
	private Reply reply;
	/**
	 * Position in reply.getMedias() of the item being uploaded. uploadNext and onMediaUploaded
	 * both read and advance it.
	 */
	private int index = 0;
	private Context context;
	private Handler handler;
	private UploadListener listener;

	public interface UploadListener {
		void onAllUploaded(Reply reply, int index);
		void onUploadFailed(Reply reply, int index);
	}

	public MediaUploader2(Context context, Reply reply, int index, UploadListener listener) {
		this.context = context;
		this.reply = reply;
		this.index = index;
		this.listener = listener;
		// The handler is created before uploadNext runs, because responses are posted through it.
		handler = new Handler(this);

		uploadNext();
	}

	private FileTransferManager getTransportManager() {
		if (transportManager == null) {
			transportManager = FileTransferManager.getInstance(context);
		}

		return transportManager;
	}



	private void onMediaUploaded(String fileId) {
		List<Media> list = reply.getMedias();
		if(list == null || list.isEmpty()) {
			return;
		}
		// index still points at the item just uploaded. It advances only after that item's id is
		// set.
		Media media = list.get(this.index);
		if (media == null) {
			return;
		}
		media.setFileId(fileId);

		this.index++;
		uploadNext();
	}

	/**
	 * 上传下一个附件
	 */
	private void uploadNext() {
		if (reply == null) {
			if (listener != null) {
				listener.onUploadFailed(reply, index);
			}
			return;
		}
		List<Media> list = reply.getMedias();
		if (index == list.size()) {
			// index is reset before the listener call, so onAllUploaded always receives 0.
			this.index = 0;
			if (listener != null) {
				listener.onAllUploaded(reply, this.index);
			}
			return;
		}
		Media media = list.get(this.index);
		// Skipped items recurse straight into uploadNext, adding one stack frame per consecutive
		// skipped item.
		if ("d".equals(media.getMediaType()) || StringUtils.isBlank(media.getFileId())) {
			this.index++;
			uploadNext();
		} else {
			getTransportManager().upload(media.getFileId(), null, null, null, new WeakRefResponseListener(this));
		}
	}

    public void handleUploadResponse(Response response) {
        // 768：文件上传请求
        if (response.getRequestInfo().getRequestId() == 768) {
            FileResp data = (FileResp) response.getData();
            // A missing body or any code other than 1 counts as a failure.
            if (data == null || data.getCode() != 1) {
                if (listener != null) {
                    listener.onUploadFailed(reply, index);
                }
                return;
            }

            FileResp.FileInfo file = data.getFile();
            if (file == null || StringUtils.isEmpty(file.getId())) {
                if (listener != null) {
                    listener.onUploadFailed(reply, index);
                }
                return;
            }

            onMediaUploaded(file.getId());
        }
	}

	/**
	 * 在主线程处理响应结果
	 * @param msg 响应结果
	 */
	@Override
	public boolean handleMessage(Message msg) {
		handleUploadResponse((Response) msg.obj);
		return true;
	}

	@Override
	public void onResponse(Response response) {
        if (handler != null) {
            // The Response travels as the message's obj, and handleMessage casts it back.
            Message msg = handler.obtainMessage(0, response);
	        msg.sendToTarget();
        }
    }
}
