// Stand-in for the iFlytek speech SDK's SpeechEvaluator (com.iflytek.cloud), which no registry
// serves. No speech engine is here: an evaluation never starts; the listener gets
// SpeechError.ENGINE_NOT_AVAILABLE on the main thread and the same code is returned.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();

    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startEvaluating(String text, String params, final EvaluatorListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(new SpeechError(SpeechError.ENGINE_NOT_AVAILABLE, "speech engine not available"));
                }
            }
        });
        return SpeechError.ENGINE_NOT_AVAILABLE;
    }

    public void stopEvaluating() {
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        handler.removeCallbacksAndMessages(null);
        return true;
    }
}
