/*
 * Finishes logout on the handler's thread, using the options held by a LogoutUiCallback. It resets
 * illegal states and clears the stored login, and it can finish open activities. It then calls the
 * caller's listener and either starts a restart intent in a new task or clears notifications.
 * Last, it resets the status bar, the tools menu, IM and the app's login status.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.utils.StatusBarUtil;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.groups.utils.Utility;

class LogoutRunnable implements Runnable {
    final LogoutUiCallback callback;

    LogoutRunnable(LogoutUiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        Utility.resetAllIllegalStates(callback.appContext);

        UserManager.clearLogin(callback.appContext);

        if (callback.finishActivities) {
            MGBaseActivity.finishActivities(callback.context);
        }

        // The listener runs after the login is cleared and activities are finished, but before any
        // restart intent is started.
        Utility.LogoutCallback listener = callback.listener;
        if (listener != null) {
            listener.onLogoutFinished();
        }

        if (callback.restart) {
            Intent mainIntent = callback.intent;
            // A null intent falls back to the app's login intent, so a restart always has a
            // target.
            if (mainIntent == null) {
                mainIntent = MGApp.getInstance().getLoginIntent(callback.context, true);
            }
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callback.context.startActivity(mainIntent);
        } else {
            NotificationHelper.clearNotifications(callback.context);
        }


        StatusBarUtil.setStatusBarMode(callback.context, false);
        ToolsMenuNavigator.getInstance(callback.appContext).clear();

        IMManager.getInstance(callback.appContext).reset();
        MGApp.getInstance().resetLoginStatus();
    }
}
