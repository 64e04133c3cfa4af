/*
 * Forwards content changes to a handler as one message, optionally delayed.
 */
package cn.soldalix.groups.utils;

import android.database.ContentObserver;
import android.os.Handler;

public class HandlerContentObserver extends ContentObserver {

    private Handler handler;
    private int message;
    private int delayMillis;

    public HandlerContentObserver(Handler handler, int message) {
        // With a null handler, onChange runs on the notifying thread and only posts a message.
        super(null);
        this.handler = handler;
        this.message = message;
    }

    public HandlerContentObserver(Handler handler, int message, int delayMillis) {
        this(handler, message);
        this.delayMillis = delayMillis;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Dropping the queued message first debounces: with a 500 ms delay, three changes 100 ms
        // apart give one message 500 ms after the last.
        handler.removeMessages(message);
        if (delayMillis > 0) {
            handler.sendEmptyMessageDelayed(message, delayMillis);
        } else {
            handler.sendEmptyMessage(message);
        }
    }
}
