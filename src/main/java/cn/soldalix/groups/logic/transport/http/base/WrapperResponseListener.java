package cn.soldalix.groups.logic.transport.http.base;

/**
 * Hands one reply to two listeners in turn: first the wrapping manager, then the caller's
 * listener. Either may be null.
 */
public class WrapperResponseListener implements Response.ResponseListener {

    private final Response.ResponseListener first;

    private final Response.ResponseListener second;

    public WrapperResponseListener(Response.ResponseListener first, Response.ResponseListener second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void onResponse(Response response) {
        if (first != null) {
            first.onResponse(response);
        }
        if (second != null) {
            second.onResponse(response);
        }
    }
}
