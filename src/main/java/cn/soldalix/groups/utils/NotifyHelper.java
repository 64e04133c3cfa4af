package cn.soldalix.groups.utils;

import android.app.NotificationManager;
import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;

/**
 * The app's notifications.
 */
public class NotifyHelper {

    /** Removes the notifications shown for the user (those of the user now signed in). */
    public static void clear(String userId) {
        if (!StringUtils.isEqual(userId, UserInfo.getInstance().getUserId())) {
            return;
        }
        NotificationManager nm = (NotificationManager) MGApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }
}
