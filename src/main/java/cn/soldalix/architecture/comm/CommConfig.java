package cn.soldalix.architecture.comm;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppSettings;

/**
 * Which edition of the app this is, and what its settings hide.
 */
public final class CommConfig {

    /** The key of the course edition. */
    private static final String COURSE_APP_KEY = "Vcourse";

    private CommConfig() {
    }

    // 始终关闭: this build is not the portal edition.
    public static boolean isPortalApp() {
        AppSettings settings = AppConfig.settings;
        return false;
    }

    public static boolean isCourseApp() {
        return COURSE_APP_KEY.equals(AppConfig.settings.getAppKey());
    }

    /** Whether the settings hide the messages of this type. */
    public static boolean isHiddenType(String type) {
        return AppConfig.settings.isHidden(MGApp.getInstance(), type);
    }
}
