/*
 * Declares a console contract that takes typed data to publish and raw JSON messages, and reports
 * back through two nested callbacks, one for results and one for toggles.
 */
package cn.soldalix.architecture.streaming_console;

import cn.soldalix.groups.logic.transport.data.BaseResp2;

public interface ConsoleListener<T> {

    void publish(T data);

    void onMessage(String json);

    void setResultListener(ResultListener listener);

    void setCheckListener(ToggleListener listener);

    interface ResultListener {
        void onResult(BaseResp2 result);
    }

    interface ToggleListener {
        void onToggle(boolean checked);
    }
}
