package cn.soldalix.groups.logic.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.FileLogger;

/**
 * Routes a UI data request through a broadcast so that MGApp performs the HTTP call.
 */
public class GetDataReceiver extends BroadcastReceiver {

    public static void sendRequest(Context context, String userId, int requestId, Bundle extra) {
        Intent intent = new Intent("cn.soldalix.classtree.action.UI_GET_DATA");
        // Restricting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        if (extra != null) {
            intent.putExtras(extra);
        }
        // These are put after the extras, so they override keys with the same names in extra.
        intent.putExtra("user_id", userId);
        intent.putExtra("callback_id", requestId);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String userId = intent.getStringExtra("user_id");
        // A missing callback id reads as 0.
        final int requestId = intent.getIntExtra("callback_id", 0);
        // Failures are logged and not rethrown, so a failing request cannot crash the receiver.
        try {
            MGApp.getInstance().executeHttpRequest(userId, requestId, intent.getExtras());
        } catch (Exception e) {
            FileLogger.errorWithThrowable("GetDataReceiver", "callHttpRequestFromService error", e);
        }
    }
}
