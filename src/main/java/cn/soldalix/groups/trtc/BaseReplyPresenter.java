/*
 * Base for presenters that load and publish replies for a video meeting room. requestData asks the
 * shared VideoMeetingLogic for a reply list and has it answered in onResponse. onResponse then
 * reports either a failure or the list to the ConnectionConfig listener. dispatchReply saves one
 * reply locally for the current user before handing it to the same listener. After clearListener,
 * dispatching and response handling reach no one.
 */
package cn.soldalix.groups.trtc;

import android.content.Context;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.trtc.listener.ConnectionConfig;
import cn.soldalix.groups.trtc_live.util.MemberManager;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseReplyPresenter implements Response.ResponseListener {

    protected final Context context;
    protected final VideoMeetingLogic dataManager;
    protected final MemberManager liveHelper;
    public ConnectionConfig listener;

    public BaseReplyPresenter( Context context, ConnectionConfig listener) {
        // Only the application context is kept, and it is also what the singletons below receive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        dataManager = VideoMeetingLogic.getInstance(this.context);
        liveHelper  = MemberManager.getInstance(getContext(), this.listener);
    }

    public Context getContext() {
        return context;
    }

    public abstract void onRequestError(int requestId, String message);

    public abstract void onRequestResult(int requestId, String groupId, String courseId);

    public void dispatchReply(Reply reply){
        // With no listener the reply is not saved either, not just left undelivered.
        if(listener == null || reply == null)
            return;

        List<Reply> replyList = new ArrayList<>(1);
        replyList.add(reply);
        // Saved under the current user id before the listener is told.
        MessageManager.saveReplies(context, replyList, getUserId(), ClassTreeContract.RUris.vmrUri, false);
        listener.onReply(reply);
    }

    public void dispatchTextReply(String reply){
        Reply length = Reply.fromJson(reply);
        dispatchReply(length);
    }

    public void requestData(String groupId, String courseId){
        dataManager.requestReplyList(groupId, courseId, new WeakRefResponseListener(this));
    }

    public ConnectionConfig getListener() {
        return listener;
    }

    public String getUserId(){
        return UserInfo.getInstance().getUserId();
    }

    public boolean isActive(){
        return true;
    }

    public void clearListener(){
        listener = null;
    }

    @Override
    public void onResponse(Response response) {

        if(response == null)
            return;

        Request request = response.getRequestInfo();
        Object r = response.getData();
        if(r == null)
            return;

        BaseResp resp = (BaseResp)r;
        // Any code other than 1 counts as a failure. The data must be a BaseResp, or the cast
        // throws.
        if(resp.getCode() != 1)
        {
            final ConnectionConfig l = getListener();
            if(l != null)
                l.onFailure();
            return;
        }

        // Only request id 73731 is treated as a reply list, and other successful responses are
        // ignored.
        if(request.getRequestId() == 73731) {
            LiveRoomResp result = (LiveRoomResp)resp;
            List<Reply> list    = result.getReplies();
            // More may exist when at least 10 replies came back: 10 gives true, while 9, an empty
            // list or null gives false.
            final boolean more  = Utility.isNotEmpty((Collection) list) && list.size() >= 10;
            final ConnectionConfig l = getListener();
            if(l != null)
                l.onReplyList(list, more, result.replyCount);
        }
    }
}
