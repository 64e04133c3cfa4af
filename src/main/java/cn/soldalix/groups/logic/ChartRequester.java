/*
 * Queues a chart-data request through the shared engine. ClockServer builds the call from an app
 * type and a chart type, and the caller's listener is handed to the engine with it.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.ClockServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class ChartRequester extends BaseLogic {
    private ClockServer clockServer = createServer(ClockServer.class);

    public ChartRequester(Context context) {
        super(context);
    }
    public void loadChartData(String appType, String type, Response.ResponseListener l) {
        Request request = new Request();
        // Id 32769 tags this request so its response can be told apart from others.
        request.setRequestId(32769);
        engine.enqueue(clockServer.getChartData(appType, type), getContext(), request, this, l);
    }

}
