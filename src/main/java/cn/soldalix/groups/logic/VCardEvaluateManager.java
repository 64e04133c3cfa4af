/*
 * Sends a punch evaluation for a group to the VCard service with engine.execute. The result comes
 * back as the return value rather than through a listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.VCardServer;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp2;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class VCardEvaluateManager extends BaseLogic implements Response.ResponseListener{

    private VCardServer vcardServer;
    public VCardEvaluateManager(Context context){
        super(context);
        vcardServer = createServer(VCardServer.class);
    }

    /**
     * Returns the GroupRelationResp2 from engine.execute directly; the server call receives only
     * groupId.
     */
    public GroupRelationResp2 evaluate(String groupId,String evaluate,Response.ResponseListener listener){
        final Request request = new Request();
        request.setRequestId(5889);
        request.setData(evaluate);
        return engine.execute(vcardServer.punchVcardEvaluate(groupId));
    }

    @Override
    public void onResponse(Response response) {

    }
}
