/*
 * Issues virtual-screen requests through VScreenServer and caches one kind of reply. Each method
 * tags its call with a fixed request id and hands it to the engine; the count request also stores
 * its school id and group number in the Request. onResponse uses those two values to file a
 * successful count reply in the content cache under a key from vscreenCountKey.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.VScreenServer;
import cn.soldalix.groups.logic.transport.data.GroupScreenResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

public class VScreenManager extends BaseLogic implements Response.ResponseListener {

    private VScreenServer server;

	public VScreenManager(Context context) {
		super(context);
		server = createServer(VScreenServer.class);
	}

    /**
     * For school id "42" the key is "vscreen_count_g_42".
     */
    public static String vscreenCountKey(String schoolId) {
        return String.format("vscreen_count_g_%s", schoolId);
    }

	public void getVScreenListBySchoolId(String schoolId,Response.ResponseListener l) {
		Request r = new Request();
        r.setRequestId(5632);
		engine.enqueue(server.getVScreenListBySchoolId(schoolId), getContext(), r, this,l);
	}

    public void inspectVScreen(String groupNumber,String callId,long screenId,String action, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(5633);
        GroupScreenResp rg = new GroupScreenResp();
        // GroupScreen is an inner class, so creating it needs the enclosing GroupScreenResp
        // instance rg; the server call itself is given only the list gsl.
        GroupScreenResp.GroupScreen gs = rg.new GroupScreen();
        gs.setGroupId(groupNumber);
        gs.setCallId(callId);
        gs.setScreenId(screenId);
        gs.setType(action);
        ArrayList<GroupScreenResp.GroupScreen> gsl = new ArrayList<GroupScreenResp.GroupScreen>();
        gsl.add(gs);
        rg.setGroupScreens(gsl);
        engine.enqueue(server.inspecte(gsl),getContext(),r,this,l);

    }

    public void checkAuth(String schoolId,String msgNumber,Response.ResponseListener l) {
        enqueue2(server.checkAuth(schoolId,msgNumber), 5635,null,l);

    }

    public void getVScreenCountBySchoolGroupNumber(String xxId, String groupNumber, Response.ResponseListener listener) {
        Request r = new Request();
        // Index 0 holds the school id and index 1 the group number; case 5634 reads them in that
        // order, while the server call receives only xxId.
        r.setData(new String[]{xxId,groupNumber});
        r.setRequestId(5634);
        engine.enqueue(server.getVScreenCountBySchoolGroupNumber(xxId), getContext(), r, this,listener);
    }

	@Override
	public void onResponse(Response response) {
        Request r = response.getRequestInfo();
        switch (r.getRequestId()){
            case 5634:{
                GroupScreenResp resp = (GroupScreenResp) response.getData();
                if(resp != null && resp.getCode() == 1){
                    String[] params = (String[]) r.getData();
                    String schoolId = params[0];
                    String groupNumber = params[1];
                    // Stored in the group number's cache namespace under the school-based key, and
                    // only for a non-null reply with code 1.
                    Utility.saveContentToCache(getContext(), groupNumber, vscreenCountKey(schoolId), resp);
                }

            }break;
        }

	}
}
