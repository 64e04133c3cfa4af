package cn.soldalix.groups;

import cn.soldalix.groups.logic.AppEnvironment;
import cn.soldalix.groups.logic.AppSettings;
import cn.soldalix.groups.logic.DefaultAppConfig;

/**
 * The app's configuration: which settings (edition) it runs with and its optional features.
 */
public class AppConfig {

    /** The settings this build runs with: the default ones. */
    public static final AppSettings settings = new DefaultAppConfig();
    public static final AppSettings appSettings = settings;
    public static final AppSettings config = settings;
    public static final AppSettings current = settings;

    /** The analytics environment; none is set up in this build. */
    public static AppEnvironment environment;

    /** Immersive (translucent) status bar. */
    public static final boolean IMMERSIVE_ENABLED = AppConfig2.TRANSLUCENT_STATUS;
    public static final boolean immersiveStatusBar = IMMERSIVE_ENABLED;

    public static class FeatureFlags extends cn.soldalix.groups.FeatureFlags {
    }

    /** What chats offer besides text. */
    public static class Features {
        public static boolean isLocationEnabled() {
            return true;
        }

        public static boolean isFileEnabled() {
            return true;
        }

        /** Video calls need the video engine, which only runs on devices. */
        public static boolean isVideoChatEnabled() {
            return true;
        }
    }

    public static class Options {
        /** The default theme; no custom title colors or watermark. */
        public static boolean isCustomTheme() {
            return cn.soldalix.groups.FeatureFlags.isThemeEnabled();
        }
    }
}
