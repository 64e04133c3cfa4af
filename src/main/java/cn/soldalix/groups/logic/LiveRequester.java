/*
 * Sends live-session requests (join, leave and fetch chat messages) through the shared engine,
 * tagging each with its own id. The class also passes itself to the engine as a listener. Its
 * onResponse acts only on chat-message replies: a successful reply that carries messages is stored
 * through IMManager under the group id that travelled with the request.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.LiveServer;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

import java.util.List;
import java.util.Map;

public class LiveRequester extends BaseLogic implements Response .ResponseListener {
    private LiveServer liveServer = createServer(LiveServer.class);

    public LiveRequester(Context context) {
        super(context);
    }

    public void joinLive(String video_id, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(5376);
        engine.enqueue(liveServer.joinLive(video_id), getContext(), request, this, l);
    }
    public void getLiveChatMessages(Map<String, String> options, String groupId, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(5378);
        // The group id rides in the request data so onResponse can recover it, since the
        // message-list call itself receives only the options.
        request.setData(groupId);
        engine.enqueue(liveServer.getLiveChatMessageList(options), getContext(), request, this, l);
    }
    public void leaveLive(String video_id, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(5377);
        engine.enqueue(liveServer.leaveLive(video_id), getContext(), request, this, l);
    }

    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        // Replies to join (5376) and leave (5377) are not handled here.
        if (requestInfo.getRequestId() == 5378) {
            MessageResp data = (MessageResp) response.getData();
            // Only code 1 counts as success; a null body or any other code stores nothing.
            if (data != null && data.getCode() == 1) {
                List<Message> msgList = data.getMessages();
                if (msgList != null && (!msgList.isEmpty())) {
                    // This matches the String that getLiveChatMessages put in the request data.
                    String gid = (String) requestInfo.getData();
                    IMManager.getInstance(getContext()).saveMessages(msgList, gid, null, null);
                }
            }
        }
    }
}
