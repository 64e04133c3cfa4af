package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.ExpenditureServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

import java.util.Map;

/**
 * Expenditure (wiped pool) requests: the summary of a period (request 8961) and whether the user
 * may approve (request 8962).
 */
public class ExpenditureManager extends BaseManager implements Response.ResponseListener {

    private ExpenditureServer server;

    public ExpenditureManager(Context context) {
        super(context);
        server = createServer(ExpenditureServer.class);
    }

    public void requestExpenditureSummary(Map<String, String> query, Response.ResponseListener listener) {
        engine.enqueue(server.getExpenditureSummary(query), getContext(), new Request(8961), this, listener);
    }

    public void requestApprovalAuth(Map<String, String> query, Response.ResponseListener listener) {
        engine.enqueue(server.getIsApprolAuth(query), getContext(), new Request(8962), this, listener);
    }
}
