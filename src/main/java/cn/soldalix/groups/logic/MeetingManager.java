/*
 * Queues meeting requests for a group's meeting users (id 4097) and for meeting rooms between a
 * begin and end time (id 4096), using one server instance created in the constructor. Both results
 * reach the caller's listener, and this class's own onResponse takes no action on them.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.MettingServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class MeetingManager extends BaseLogic implements Response.ResponseListener {

    private MettingServer meetingServer;
    public MeetingManager(Context context) {
        super(context);
        // The server interface is created once and reused for every request.
        meetingServer = createServer(MettingServer.class);
    }

    /**
     * 获取会议用户列表
     */
    public void getMeetingUsers(String groupID, Response.ResponseListener l) {
        Request reqInfo = new Request();
        reqInfo.setRequestId(4097);
        engine.enqueue(meetingServer.getMeetingUserList(groupID), getContext(), reqInfo, this, l);
    }

    /**
     * 获取会议室列表
     */
    public void getMeetingRooms(String begin, String end, String id, Response.ResponseListener l) {
        Request reqInfo = new Request();
        reqInfo.setRequestId(4096);
        engine.enqueue(meetingServer.getMeetingRoomList(begin, end, id), getContext(), reqInfo, this, l);
    }

    @Override
    public void onResponse(Response response) {

    }
}
