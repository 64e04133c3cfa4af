/*
 * Posts three deposit actions, each with an AllotData body: help-open, back-room and
 * confirm-back-room, under request ids 12288, 12289 and 12290. Each call goes to engine.enqueue
 * with this manager and the caller's listener. Because onResponse here does nothing, only the
 * caller's listener acts on the results.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.DepositServer;
import cn.soldalix.groups.logic.transport.data.AllotData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * 代存管理
 */
public class DepositManager extends BaseLogic implements Response.ResponseListener {

    private DepositServer server;

    public DepositManager(Context context) {
        super(context);
        server = createServer(DepositServer.class);
    }

    public void requestHelpOpen(AllotData data, Response.ResponseListener request) {
        // The Request carries only the id and no data, since this class never reads the replies.
        Request helpAppy = new Request();
        helpAppy.setRequestId(12288);
        engine.enqueue(server.helpOpen(data), getContext(), helpAppy, this, request);
    }

    public void requestBackRoom(AllotData data, Response.ResponseListener request) {
        Request helpAppy = new Request();
        helpAppy.setRequestId(12289);
        engine.enqueue(server.backRoom(data), getContext(), helpAppy, this, request);
    }

    public void requestConfirmBackRoom(AllotData data, Response.ResponseListener request) {
        Request helpAppy = new Request();
        helpAppy.setRequestId(12290);
        engine.enqueue(server.confirmBackRoom(data), getContext(), helpAppy, this, request);
    }

    @Override
    public void onResponse(Response response) {
        // do nothing
    }
}
