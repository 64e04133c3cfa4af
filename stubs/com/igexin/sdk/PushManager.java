// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk), which no registry serves.
// No Getui push service is here: feedback cannot be sent and is reported as not sent.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return false;
    }
}
