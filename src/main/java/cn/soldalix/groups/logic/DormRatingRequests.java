/*
 * Sends the five dormitory-rating server calls asynchronously. The server interface is built once
 * in the constructor; each public method then creates a Request holding only its request id, asks
 * that interface for the matching call and hands call, context, request, owner and listener to the
 * inherited engine, so results reach the caller only through the listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.DormRatingServer;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * Dormitory rating calls. Each goes straight through the engine with this object as owner,
 * tagged with a request id from 69633 to 69637.
 */
public class DormRatingRequests extends BaseLogic{
    /**
     * Created once by createServer in the constructor and used by every request method; being
     * final, it never changes after construction.
     */
    private final DormRatingServer dormRatingServer;

    public DormRatingRequests(Context context) {
        super(context);
        dormRatingServer = createServer(DormRatingServer.class);
    }

    /**
     * The rating object goes into the server call itself; the Request carries nothing beyond its
     * id.
     */
    public void saveRating(DormRatingData data, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(69637);
        engine.enqueue(dormRatingServer.saveRating(data), getContext(), info, this, listener);
    }

    public void getItemsFromPlace(String uid, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(69636);
        engine.enqueue(dormRatingServer.getItemsFromPlace(uid), getContext(), info, this, listener);
    }

    public void getPlacesFromItem(String uid, Long id, String category, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(69635);
        engine.enqueue(dormRatingServer.getPlacesFromItem(uid, id), getContext(), info, this, listener);
    }

    public void getRatingItems(String uid, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(69633);
        engine.enqueue(dormRatingServer.getRatingItems(uid), getContext(), info, this, listener);
    }
    public void getRatingPlaces(String uid, Response.ResponseListener listener) {
        Request info = new Request();
        info.setRequestId(69634);
        engine.enqueue(dormRatingServer.getRatingPlaces(uid), getContext(), info, this, listener);
    }
}
