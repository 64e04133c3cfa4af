/*
 * Forwards IoT device, place and style calls to the VIot service through enqueue2, each with its
 * own request id. Calls that change data pass a null key. Query calls first need a logged-in user
 * id and pass a key built from that id, the request id and the call's arguments, so the key
 * differs per user and per argument.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.VIotServer;
import cn.soldalix.groups.logic.transport.data.VIotRequestBody;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtil;

public class VIotManager extends BaseLogic{

    private VIotServer vIotServer;

    public VIotManager(Context context){
        super(context);
        vIotServer =  createServer(VIotServer.class);
    }

    /**
     * Changes data, so no key is built.
     */
    public void addVIotDevice(VIotRequestBody body,Response.ResponseListener l){
        enqueue2(vIotServer.addVIotDevice(body), 17668, null, l);
    }

    public void closeStyle(Long id, Long userId,Response.ResponseListener l){
        enqueue2(vIotServer.closeStyle(id,userId), 17672, null, l);
    }

    /**
     * With no logged-in user id it returns at once, and l is never called.
     */
    public void getBindPlaces(String userId,Response.ResponseListener l){
        String currentUserId = UserInfo.getInstance().getUserId();
        if(StringUtil.isEmpty(currentUserId))
            return;
        enqueue2(vIotServer.getBindPlaces(userId), 17666, buildCacheKey(currentUserId, Integer.toString(17666),userId), l);
    }
    public void getVIotsStatus(String userId,String id,Response.ResponseListener l){
        String currentUserId = UserInfo.getInstance().getUserId();
        if(StringUtil.isEmpty(currentUserId))
            return;
        // Example: user "u1" querying id "5" for userId "u2" builds the key from "u1", "17669",
        // "u2" and "5".
        enqueue2(vIotServer.getVIotsStatus(id, userId), 17669, buildCacheKey(currentUserId, Integer.toString(17669),userId, id), l);
    }

    public void selectStyle(Long id, Long userId,Response.ResponseListener l){
        enqueue2(vIotServer.selectStyle(id,userId), 17671, null, l);
    }

    public void getPlaceId(String id, Response.ResponseListener l){
        enqueue2(vIotServer.getPlaceId(id), 17676, null, l);
    }


    public void addVIotStyle(VIotRequestBody body, Response.ResponseListener l){
        enqueue2(vIotServer.addVIotStyle(body), 17675, null, l);
    }


    public void getPlaces(String userId, Response.ResponseListener l){
        String currentUserId = UserInfo.getInstance().getUserId();
        if(StringUtil.isEmpty(currentUserId))
            return;
        enqueue2(vIotServer.getPlaces(userId), 17665, buildCacheKey(currentUserId, Integer.toString(17665),userId), l);
    }

    public void modifyStatus(VIotRequestBody body, Response.ResponseListener l){
        enqueue2(vIotServer.modifyStatus(body), 17670, null, l);
    }

    public void getStyleById(String id, Response.ResponseListener l){
        String currentUserId = UserInfo.getInstance().getUserId();
        if(StringUtil.isEmpty(currentUserId))
            return;
        // Keyed by the style id alone beside the current user and request id, since this call
        // takes no userId.
        enqueue2(vIotServer.getStyleById(id), 17674, buildCacheKey(currentUserId, Integer.toString(17674),id), l);
    }
    public void getVIotDevices(String id, Response.ResponseListener l){
        String currentUserId = UserInfo.getInstance().getUserId();
        if(StringUtil.isEmpty(currentUserId))
            return;
        enqueue2(vIotServer.getVIotDevcies(id), 17667, buildCacheKey(currentUserId, Integer.toString(17667),id), l);
    }

    public void getStyles(String id, Response.ResponseListener l){
        String currentUserId = UserInfo.getInstance().getUserId();
        if(StringUtil.isEmpty(currentUserId))
            return;
        enqueue2(vIotServer.getStyles(id), 17673, buildCacheKey(currentUserId, Integer.toString(17673),id), l);
    }
}
