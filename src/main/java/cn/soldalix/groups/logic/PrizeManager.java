/*
 * Sends the prize list HTTP call. The constructor builds a PrizeServer through the base class, and
 * requestPrizeList hands that call to the shared engine. It passes request code 24577, this
 * manager as one listener and the caller's listener as another.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.PrizeServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class PrizeManager extends BaseManager implements Response.ResponseListener {

    private PrizeServer prizeServer;

    public PrizeManager(Context context) {
        super(context);
        prizeServer = createServer(PrizeServer.class);
    }


    public void requestPrizeList(String groupNumber, String schoolId, String studentId, Response.ResponseListener responseListener) {
        // A new Request carrying the fixed code 24577 is created for each call.
        Request request = new Request(24577);
        engine.enqueue(prizeServer.getPrizeList(groupNumber, schoolId, studentId), getContext(), request, this, responseListener);
    }


}
