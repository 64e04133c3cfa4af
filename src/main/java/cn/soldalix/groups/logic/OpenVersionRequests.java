/*
 * Fetches a user's group list from the server and also acts as a response listener that hands a
 * successful group-list reply to a GroupManager. requestGroupList tags its request with id 6400
 * and the uid as data, and onResponse reacts only to that id.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.OpenVersionServer;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class OpenVersionRequests extends BaseLogic implements Response.ResponseListener {
    private OpenVersionServer openVersionServer;

    @SuppressWarnings("unchecked")
    public OpenVersionRequests(Context context) {
        super(context);
        openVersionServer = createServer(OpenVersionServer.class);
    }

    /**
     *  获取人员所在的群组和机构的列表
     */
    public void requestGroupList(String uid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(6400);
        request.setData(uid);
        engine.enqueue(openVersionServer.getGroupList(), getContext(), request, this, listener);
    }

    @Override
    public void onResponse(Response response) {
        // Reads the id from the request attached to the response; any id other than 6400 falls
        // through the switch and is ignored, as is a null reply or a code other than 1.
        Request req = response.getRequestInfo();
        int reqType = req.getRequestId();
        switch (reqType) {
            case 6400:
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    GroupManager groupManager = new GroupManager(getContext());
                    // hand the response to the group manager under its own request id
                    req.setRequestId(291);
                    groupManager.onResponse(response);
                    // Puts 6400 back on the shared request, so anything reading the same response
                    // afterwards sees the original id.
                    req.setRequestId(reqType);
                }
                break;
        }
    }


}
