package cn.soldalix.groups.logic.transport.http.base;

import java.lang.ref.WeakReference;

/**
 * Holds its listener weakly, so a pending call does not keep a closed screen alive. A reply that
 * arrives after the listener was collected is dropped.
 */
public class WeakRefResponseListener<T extends Response.ResponseListener> implements Response.ResponseListener {

    private final WeakReference<T> listenerRef;

    @SuppressWarnings("unchecked")
    public WeakRefResponseListener(T listener) {
        // A listener that is itself weak is held through its own reference: the wrapper in between, held by nothing
        // else, would be collected before the reply came.
        listenerRef = listener instanceof WeakRefResponseListener
                ? ((WeakRefResponseListener<T>) listener).listenerRef : new WeakReference<T>(listener);
    }

    public T get() {
        return listenerRef.get();
    }

    @Override
    public void onResponse(Response response) {
        T listener = listenerRef.get();
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
