package cn.soldalix.groups.utils;

import android.content.Context;

import cn.soldalix.groups.logic.AppSettings;
import cn.soldalix.groups.AppConfig;

/**
 * Start-up features of the main screen, from the app's settings.
 */
public class Features {

    /** The online version check runs when the settings allow updating. */
    public static boolean isVersionCheckEnabled(Context context) {
        AppSettings settings = AppConfig.settings;
        return settings.isAutoUpdate() && settings.isDownloadEnabled();
    }

    /** Without the online check, an update may still be offered from a downloaded package. */
    public static boolean isOfflineUpdateEnabled(Context context) {
        return AppConfig.settings.isDownloadEnabled();
    }

    /** Data is loaded ahead when caching is on. */
    public static boolean isPreloadEnabled(Context context) {
        return AppConfig.settings.isCacheEnabled();
    }
}
