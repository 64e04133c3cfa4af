/*
 * Holds the logout options chosen on the UI side. When the background logout reports completion,
 * it posts a LogoutRunnable that finishes the work on the handler's thread.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.soldalix.groups.utils.Utility;

class LogoutUiCallback implements Utility.LogoutCallback {
    final Handler handler;
    final Context appContext;
    final boolean finishActivities;
    final Context context;
    final Utility.LogoutCallback listener;
    final boolean restart;
    final Intent intent;

    LogoutUiCallback(SettingsFragment fragment, Handler handler, Context appContext, boolean finishActivities, Context context,
            Utility.LogoutCallback listener, boolean restart, Intent intent) {
        this.handler = handler;
        this.appContext = appContext;
        this.finishActivities = finishActivities;
        this.context = context;
        this.listener = listener;
        this.restart = restart;
        this.intent = intent;
    }

    @Override
    public void onLogoutFinished() {
        // postAtFrontOfQueue makes the cleanup run ahead of other pending messages. The handler
        // was created on the thread that called SettingsFragment.logout.
        handler.postAtFrontOfQueue(new LogoutRunnable(this));
    }
}
