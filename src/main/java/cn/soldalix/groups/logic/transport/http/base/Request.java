package cn.soldalix.groups.logic.transport.http.base;

/**
 * 请求信息 (T: the type of its data): the id a caller picks for one server call and whatever data it wants back with the
 * reply. The same object reaches the listener through {@link Response#getRequestInfo()}.
 */
public class Request<T> {

    private int requestId;

    private T data;

    /** The page a list call asked for, read back with the reply. */
    private int page;

    public Request() {
    }

    public Request(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
