package cn.soldalix.groups.utils;

import android.support.v4.content.ContextCompat;

import cn.soldalix.groups.MGApp;

/**
 * Resources of the application.
 */
public class ResUtil {

    public static int getColor2(int colorRes) {
        return ContextCompat.getColor(MGApp.getInstance(), colorRes);
    }

    public static String getString(int resId) {
        return MGApp.getInstance().getString(resId);
    }
}
