/*
 * Handler that forwards messages to a weakly held callback and drops them once that callback has
 * been garbage collected.
 */
package cn.soldalix.groups.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 对象引用类 处理耗时的有泄露风险的操作
 */

public class WeakCallbackHandler extends Handler {
    private WeakReference<Handler.Callback> callback;
    /**
     * The caller must keep its own strong reference to the callback, or messages may be silently
     * dropped.
     */
    public WeakCallbackHandler(Handler.Callback callback) {
        this.callback = new WeakReference<>(callback);
    }
    @Override
    public void handleMessage(Message msg) {
        Handler.Callback target = callback == null ? null : callback.get();
        if (target == null) {
            return;
        }
        target.handleMessage(msg);
    }
}
