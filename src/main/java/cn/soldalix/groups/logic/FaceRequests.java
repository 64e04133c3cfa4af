/*
 * Issues face-detection server calls asynchronously through the inherited engine. The constructor
 * builds the server interface that every method uses. The modify and list methods also return the
 * same Call object they handed to the engine, while the search method goes through the inherited
 * enqueue2 helper without building a Request.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.FaceDetectServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.FaceDetectResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

import retrofit2.Call;

public class FaceRequests  extends BaseLogic {
    private FaceDetectServer faceDetectServer;

    @SuppressWarnings("unchecked")
    public FaceRequests(Context context) {
        super(context);
        faceDetectServer = createServer(FaceDetectServer.class);
    }
    /**
     * Always passes this object as owner and the current context, so callers only supply the call,
     * its Request and the listener.
     */
    private void enqueueCall(Call<? extends BaseResp> call, Request request, Response.ResponseListener listener) {
        engine.enqueue(call, getContext(), request, this, listener);
    }

    /**
     * 同步更新用户的捕捉的人脸数据
     */
    public Call<FaceDetectResp> modifyFace2(FaceDetectResp data, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(15362);
        // The face data is both the server call's argument and the request's data, so it stays
        // reachable from the request after the call is enqueued.
        request.setData(data);
        Call<FaceDetectResp> call = getFaceDetectServer().modifyFace(data);
        enqueueCall(call, request, listener);
        return  call;
    }

    /**
     * 同步列出已捕捉到的用户人脸数据
     */
    public Call<FaceDetectResp> listUserFaces2(Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(15361);
        Call<FaceDetectResp> call = getFaceDetectServer().listUserFaces();
        enqueueCall(call, request, listener);
        return call;
    }
    public FaceDetectServer getFaceDetectServer() {
        return faceDetectServer;
    }
    // 通过人脸图片搜索人脸数据
    public void searchUserByFaceData(FaceDetectResp data, Response.ResponseListener listener) {
        // No Request object is built here; enqueue2 gets request id 15363 and a null third
        // argument.
        enqueue2(faceDetectServer.searchUserByFaceData(data),
                15363, null, listener);
    }

}
