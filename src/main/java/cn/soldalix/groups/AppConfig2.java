package cn.soldalix.groups;

/**
 * Build-time settings of the app: its edition and the window style.
 */
public class AppConfig2 {

    /** The edition of this build. */
    public static final Versions VERSION = Versions.DEFAULT;
    public static final Versions version = VERSION;
    public static final Versions appVersion = VERSION;
    public static final Versions currentVersion = VERSION;
    public static final Versions mode = VERSION;

    /** Translucent (immersive) status bar from KitKat on. */
    public static final boolean TRANSLUCENT_STATUS = true;
    public static final boolean TRANSLUCENT_STATUS_ENABLED = TRANSLUCENT_STATUS;
    public static final boolean translucentStatus = TRANSLUCENT_STATUS;
    public static final boolean translucentStatusBar = TRANSLUCENT_STATUS;
    public static final boolean translucentStatusEnabled = TRANSLUCENT_STATUS;
    public static final boolean immersiveStatusBar = TRANSLUCENT_STATUS;
    public static final boolean statusBarTranslucent = TRANSLUCENT_STATUS;

    /** Screens close with a swipe from the left edge. */
    public static final boolean swipeBackEnabled = true;

    /** Developer settings (choosing the server domain) are hidden. */
    public static final boolean devMode = false;
    public static final boolean domainConfigEnabled = devMode;

    /** The manager entry of schools and subscriptions. */
    public static final boolean MANAGER_ENABLED = true;
    public static final boolean managerEntryEnabled = MANAGER_ENABLED;
    public static final boolean managerEntryHidden = !MANAGER_ENABLED;

    /** Network restriction checks are on. */
    public static final boolean checkEnabled = true;

    public static final FeatureFlags featureFlags = new FeatureFlags();

    public static final Analytics analytics = new Analytics();

    public static class FeatureFlags extends cn.soldalix.groups.FeatureFlags {
    }

    /** Usage statistics; this build sends none. */
    public static class Analytics {
        public boolean isEnabled() {
            return cn.soldalix.groups.FeatureFlags.isAnalyticsEnabled();
        }
    }
}
