/*
 * Sends venue reservation and patrol queries through PlaceReserveServer in two styles.
 * getPlaceType, getVBoxPlaces and getPatrolItems build a Request with an id and enqueue the Call
 * with this manager as the response handler. The list, setting and time queries hand their Call to
 * enqueue2 with a null cache key. onResponse only forwards to BaseLogic, so this class does no
 * caching of its own.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.PlaceReserveServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

import java.util.Map;

import retrofit2.Call;

public class PlaceReserveManager extends BaseLogic implements Response.ResponseListener {

    private PlaceReserveServer placeReserveServer;

    /**
     * 构造方法
     *
     * @param context
     */
    public PlaceReserveManager(Context context) {
        super(context);
        this.placeReserveServer = createServer(PlaceReserveServer.class);
    }

    public void getPlaceType(Response.ResponseListener listener) {
        Call  call = null;
        Request requestInfo = new Request();
        requestInfo.setRequestId(11521);
        call = placeReserveServer.getPlaceType();
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }

    public void getVBoxPlaces(String groupId, Response.ResponseListener listener) {
        Call  call = null;
        Request requestInfo = new Request();
        requestInfo.setRequestId(10760);
        call = placeReserveServer.getVBoxPlaces(groupId);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }

    public void getPatrolItems(String cellId, String userId, String optType,Response.ResponseListener listener) {
        Call  call = null;
        Request requestInfo = new Request();
        requestInfo.setRequestId(11523);
        // All three strings, including optType, go to the server unchanged. None is checked for
        // null or empty here.
        call = placeReserveServer.getPatrolItems(cellId, userId, optType);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
    }

    /**
     * The query map goes to the server as given. getTimeList uses the same map-based style.
     */
    public void getPlaceListInTimeRange(Map<String, String> queries, Response.ResponseListener listener) {
        Call call = placeReserveServer.getPlaceListInTimeRange(queries);
        enqueue2(call, 10766, null, listener);
    }

    /**
     * groupNumber is the only parameter, sent under id 10767.
     */
    public void querySubscribeSetting(String groupNumber, Response.ResponseListener listener) {
        Call call = placeReserveServer.queryPlacesubscribeSetting(groupNumber);
        enqueue2(call, 10767, null, listener);
    }

    public void getTimeList(Map<String, String> queries, Response.ResponseListener listener) {
        Call call = placeReserveServer.getTimeList(queries);
        enqueue2(call, 10765, null, listener);
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
    }
}
