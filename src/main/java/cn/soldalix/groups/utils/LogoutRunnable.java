/*
 * Performs a logout described by a LogoutTask. It resets app state and the stored login, then
 * either opens a login screen or clears notifications. It then resets the status bar, optionally
 * finishes activities, and clears the menu, IM and login status. The task's callback runs last.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.ui.base.MGBaseActivity;

class LogoutRunnable implements Runnable {

    final LogoutTask task;

    LogoutRunnable(LogoutTask task) {
        this.task = task;

    }

    @Override
    public void run() {
        Context context = task.context;
        Utility.resetAllIllegalStates(context);
        UserManager.clearLogin(context);

        if (task.goToLogin) {
            Intent intent = task.intent;
            // Without a supplied intent, the app's login intent for the task's activity is used;
            // NEW_TASK is added in both cases.
            if (intent == null) {
                intent = MGApp.getInstance().getLoginIntent(task.activity, true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            task.activity.startActivity(intent);
        } else {
            NotificationHelper.clearNotifications(task.activity);
        }

        StatusBarUtil.setStatusBarMode(task.activity, false);

        if (task.finishActivities) {
            MGBaseActivity.finishActivities(task.activity);
        }

        ToolsMenuNavigator.getInstance(context).clear();
        IMManager.getInstance(context).reset();
        MGApp.getInstance().resetLoginStatus();
        // The callback is optional and runs only after every reset step has finished.
        if (task.callback != null) {
            task.callback.onLogoutFinished();
        }
    }

}
