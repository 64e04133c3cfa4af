/*
 * Uploads each value of a key-to-path map one at a time and gathers the returned file info under
 * the same keys. dispatch starts an upload for one remaining entry. Each reply is posted through a
 * Handler to handleResponse, which removes the finished key from params, stores the FileInfo in
 * resultCache and calls dispatch again. Once params is empty, onResultsLoaded receives the
 * collected map, and any failed reply calls onFailed and stops. The caller's params map is emptied
 * as uploads succeed.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RelationLoader implements Handler.Callback, Response.ResponseListener {
    private Context context;
    private ResultCallback callback;
    private HashMap<String,String> params;
    private HashMap<String, FileResp.FileInfo> resultCache;
    private BaseFragment fragment;

    /**
     * Created at construction, so replies run on the constructing thread's Looper.
     */
    private Handler handler = new Handler(this);

    private FileTransferManager transport;

    public interface  ResultCallback{
        void onResultsLoaded(HashMap<String, FileResp.FileInfo> results);
        void onFailed();
    }

    public RelationLoader(Context context, BaseFragment fragment, HashMap<String,String> params,ResultCallback callback) {
        this.context = context;
        this.params = params;
        this.callback = callback;
        // dispatch runs before fragment is assigned. With a null or empty params map,
        // onResultsLoaded(null) is called from inside the constructor.
        dispatch();
        this.fragment = fragment;
    }

    private FileTransferManager getTransport() {
        if (transport == null) {
            transport = FileTransferManager.getInstance(context.getApplicationContext());
        }
        return transport;
    }

    /**
     * 逐个上传剩余的条目，全部完成后回调结果
     */
    private void dispatch() {
        // Only one upload is in flight at a time. Which entry goes next follows HashMap iteration
        // order, so upload order is not the insertion order.
        if (params != null && !params.isEmpty()) {
            Iterator<Map.Entry<String,String>> iterator = params.entrySet().iterator();
            Map.Entry<String,String> entry = iterator.next();
            getTransport().upload(entry.getValue(), null, null, null, new WeakRefResponseListener(this));
        } else if(callback != null) {
            callback.onResultsLoaded(resultCache);
        }
    }

    @SuppressWarnings("unchecked")
    public void handleResponse(Response response) {
        // While the fragment is detached, replies are dropped without any callback, and the chain
        // stops.
        if (null == fragment || !fragment.isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 768: {
                FileResp r = (FileResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    FileResp.FileInfo fileInfo = r.getFile();
                    if (fileInfo != null && !StringUtil.isEmpty(fileInfo.getId())) {
                        // The key comes back from the request's form data, not from params, so
                        // only a key still present is removed.
                        FileTransferManager.UploadFormData fileInfo1 = (FileTransferManager.UploadFormData) request.getData();
                        String key = fileInfo1.getKey();
                        if (params.containsKey(key)) {
                            params.remove(key);
                        }
                        // Created lazily, so the result stays null if no upload ever succeeds.
                        if (resultCache == null) {
                            resultCache = new HashMap<String, FileResp.FileInfo>();
                        }
                        resultCache.put(key, fileInfo);
                        dispatch();
                        return;
                    }
                }
                if(callback != null) {
                    callback.onFailed();
                }
                break;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        handleResponse((Response) msg.obj);
        return true;
    }

    @Override
    public void onResponse(Response response) {
        // Posting through the handler moves the reply onto the handler's thread before it is
        // processed.
        if (handler != null) {
            handler.obtainMessage(0, response).sendToTarget();
        }
    }



}
