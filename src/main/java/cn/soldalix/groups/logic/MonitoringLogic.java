/*
 * Wraps four monitoring server calls: adding and reading a place's timetable, listing cameras and
 * resolving a watch URL. The constructor builds the MonitoringServer proxy once, and each method
 * tags a new Request with its own fixed id (5376 to 5379). It then hands the server call, context,
 * request, this object and the caller's listener to the shared engine.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.MonitoringServer;
import cn.soldalix.groups.logic.transport.data.PlaceResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class MonitoringLogic extends BaseLogic {

    private MonitoringServer monitoringServer = null;

    public MonitoringLogic(Context context) {
        super(context);
        monitoringServer = createServer(MonitoringServer.class);
    }

    public void addTimeTable(PlaceResp placeResp, Response.ResponseListener listener) {
        Request request = new Request(5377);
        // The PlaceResp object is passed whole to addTimeTable.
        engine.enqueue(monitoringServer.addTimeTable(placeResp), getContext(), request, this, listener);
    }

    public void getTimeTable(String groupId, Response.ResponseListener listener){
        Request request = new Request(5376);
        engine.enqueue(monitoringServer.getTimeTable(groupId), getContext(), request, this, listener);
    }

    public void getCameraList(String groupId,String placeId, Response.ResponseListener listener){
        Request request = new Request(5378);
        // Both groupId and placeId go to getCamaraList in the same order they arrive.
        engine.enqueue(monitoringServer.getCamaraList(groupId,placeId), getContext(), request, this, listener);
    }

    public void getWatchUrl(String cameraUrl, Response.ResponseListener listener){
        Request request = new Request(5379);
        engine.enqueue(monitoringServer.getWatchUrl(cameraUrl), getContext(), request, this, listener);
    }
}
