/*
 * Asks the print service for the printers a user can use, passing this manager and the caller's
 * listener to the engine with request id 81921.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.PrintServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class PrinterManager extends BaseLogic {

    private PrintServer printServer;

    public PrinterManager(Context context) {
        super(context);

        printServer = createServer(PrintServer.class);
    }

    /**
     * 获取所有可用打印机
     * @param userId
     * @param l
     */
    public void getAblePrinterList(String userId, Response.ResponseListener l) {

        Request request = new Request();
        request.setRequestId(81921);

        engine.enqueue(printServer.getAblePrinterList(userId), getContext(), request, this, l);
    }
}
