package cn.soldalix.groups.logic.transport.http.base;

/**
 * 请求结果. data holds the parsed reply body (null when the call failed), requestInfo the
 * {@link Request} the call was made with.
 * <p>
 * code tells how the call ended: for a reply from the server it is the HTTP status; for a call
 * that got no usable reply it is one of the NETWORK_* / ACTION_FAILED values below, which
 * UIAction.showResponseMessage turns into text. businessCode is 0 until a manager has handled the
 * reply and sets it (1 means the reply was applied).
 */
public class Response {

    /** No connection to the server (unknown host, refused). */
    public static final int NO_NETWORK = 0;
    /** The reply could not be read or parsed. */
    public static final int NETWORK_EXCEPTION = 1;
    /** The connection broke during the call. */
    public static final int NETWORK_BROKEN = 2;
    /** The call timed out. */
    public static final int NETWORK_TIMEOUT = 3;
    /** The server answered with an error status. */
    public static final int ACTION_FAILED = 4;

    private Request requestInfo;

    private Object data;

    private int code;

    private int businessCode;

    private String message;

    public Request getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(Request requestInfo) {
        this.requestInfo = requestInfo;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(int businessCode) {
        this.businessCode = businessCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 请求结果回调接口
     */
    public interface ResponseListener {
        void onResponse(Response response);
    }
}
