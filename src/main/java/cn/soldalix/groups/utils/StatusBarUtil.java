/*
 * Offers a static status bar mode setter that takes a light-mode flag.
 */
package cn.soldalix.groups.utils;

import android.content.Context;

public class StatusBarUtil {
    public static void setStatusBarMode(Context activity, boolean isLightMode) {
    }
}
