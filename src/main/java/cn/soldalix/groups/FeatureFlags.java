package cn.soldalix.groups;

import android.content.Context;

/**
 * The features this build of the app has. Analytics, debugging and plain-http switches are off;
 * the ordinary features are on. Pay is offered only where a pay service is set up (none here).
 */
public class FeatureFlags {

    /** The app's name in the user agent. */
    public static String getAppName() {
        return "Groups";
    }

    /** Language switching and the other optional settings. */
    public static boolean isEnabled() {
        return true;
    }

    /** Whether an app (given by code) outside the built-in list is supported: not in this build. */
    public static boolean isEnabled(Context context, String appCode) {
        return false;
    }

    /** Whether the card top-up (pay) entry is shown. */
    public static boolean isEnabled(Context context, Object host) {
        return isPayAvailable(context, host);
    }

    /** No pay service is set up in this build, so paying is not offered. */
    public static boolean isPayAvailable(Context context, Object host) {
        return false;
    }

    public static boolean isFeatureEnabled() {
        return true;
    }

    public static boolean isAnalyticsEnabled() {
        return false;
    }

    public static boolean isBleEnabled() {
        return true;
    }

    public static boolean isBrowserOpenEnabled() {
        return true;
    }

    public static boolean isShareEnabled() {
        return true;
    }

    public static boolean isCloudEnabled() {
        return false;
    }

    public static boolean isThemeEnabled() {
        return false;
    }

    public static boolean isHttpDebug() {
        return false;
    }

    public static boolean isHttpMode() {
        return false;
    }

    public static boolean isHttpDowngradeEnabled() {
        return false;
    }

    public static boolean isClearCacheEnabled() {
        return false;
    }

    public static boolean shouldClearWebCache() {
        return isClearCacheEnabled();
    }

    /** A user name stands for itself: there is no alias table in this build (null: use the name). */
    public static String resolveAlias(String userName) {
        return null;
    }

    /** See {@link #resolveAlias}. */
    public static String decode(String userName) {
        return resolveAlias(userName);
    }

    /** A server name stands for itself (null: use the name as the address). */
    public String resolveUrl(String server) {
        return null;
    }
}
