package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.architecture.comm.RecentApps;
import cn.soldalix.groups.logic.content.ContentQueries;

/** How the user uses the apps of the groups: the apps opened lately and the apps entry style. */
public final class AppUsage {

    private AppUsage() {
    }

    /** Puts the app (of that type in that group) first among the group's recent apps. */
    public static void recordAppClick(Context context, String userId, String groupNumber, String appType) {
        if (groupNumber == null || appType == null) {
            return;
        }
        ContentQueries.GroupApp app = ContentQueries.GroupApp.find(context, groupNumber, appType, userId);
        if (app != null) {
            RecentApps.getInstance().add(groupNumber, app);
        }
    }

    /**
     * The current user's style of the apps entry (AppPrefs.getAppShowStyle); 1 when not set or
     * not a number.
     */
    public static int getLayoutStyle() {
        String style = AppPrefs.getAppShowStyle(UserInfo.getInstance().getUserId());
        try {
            return Integer.parseInt(style);
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
