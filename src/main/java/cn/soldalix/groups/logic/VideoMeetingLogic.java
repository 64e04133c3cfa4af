/*
 * Holds one shared client for video-meeting HTTP calls. getInstance creates it lazily, and release
 * drops it so the next getInstance builds a fresh one with the context then given. Each request
 * method tags a Request with its own id and enqueues the server call on the engine, with this
 * object and the caller's listener attached.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.VideoMeetingServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.StringUtil;

import retrofit2.Call;

public class VideoMeetingLogic extends BaseLogic{

    static VideoMeetingLogic instance;

    /**
     * Field initializers run after super(context) returns, so the server is created once the base
     * constructor has finished.
     */
    private final VideoMeetingServer videoMeetingServer  = createServer(VideoMeetingServer.class);

    private VideoMeetingLogic(Context context) {
        super(context);
    }

    private void sendCall(Call<? extends BaseResp> call, Request request, Response.ResponseListener callerListener) {
        Context context = getContext();
        engine.enqueue(call, context, request, this, callerListener);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * context argument.
     */
    public synchronized static VideoMeetingLogic getInstance(Context context) {
        if (instance == null) {
            instance = new VideoMeetingLogic(context);
        }
        return instance;
    }

    public static String getUserTag() {
        // Prefixes the current user id with "a", so user id 1001 gives "a1001"; requestTrtcToken
        // sends this tag together with the raw id.
        return "a" + UserInfo.getInstance().getUserId();
    }

    public static void release() {
        instance = null;
    }

    public void requestOnlineMembers( String roomId,long offset,final WeakRefResponseListener callerListener){
        Request request = new Request(73732);
        // The offset is kept as request data as well as being sent in the call.
        request.setData(offset);
        Call<? extends BaseResp> call = videoMeetingServer.getOnlineMembers( roomId,offset);
        engine.enqueue(call,getContext(),request,this,callerListener);
    }

    public void requestTrtcToken( String  teleLivingId, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(73729);
        UserInfo userInfo = UserInfo.getInstance();
        sendCall(videoMeetingServer.getTrtcToken(teleLivingId, userInfo.getUserId(), getUserTag()), request, callerListener);
    }

    public void requestReplyList(String roomId,String lastId , final WeakRefResponseListener callerListener){
        Request request = new Request(73731);
        // Asks for replies in the "backward" direction, starting from lastId.
        Call<? extends BaseResp> call = videoMeetingServer.getReplyList(roomId,"backward",lastId);
        engine.enqueue(call,getContext(),request,this,callerListener);
    }


    public void requestLiveAble(String teleLivingId,String instanceId,String liveTime, Response.ResponseListener callerListener){
        // With an empty id the method returns without enqueuing anything, so the caller's listener
        // is never called.
        if(StringUtil.isEmpty(teleLivingId)){
            return;
        }
        Request request = new Request(73733);
        Call<? extends BaseResp> call =videoMeetingServer.getLiveAlbe(teleLivingId,instanceId,liveTime);
        engine.enqueue(call,getContext(),request,this,callerListener);
    }

    public void requestSubmitLiveTime(String teleLivingId,String instanceId,String liveTime, Response.ResponseListener callerListener){
        // Same early return as in requestLiveAble.
        if(StringUtil.isEmpty(teleLivingId)){
            return;
        }
        Request request = new Request(73734);
        Call<? extends BaseResp> call = videoMeetingServer.submitLiveTime(teleLivingId,instanceId,liveTime);
        engine.enqueue(call,getContext(),request,this,callerListener);
    }

}
