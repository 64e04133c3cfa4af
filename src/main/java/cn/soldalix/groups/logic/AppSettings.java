package cn.soldalix.groups.logic;

import android.content.Context;

/**
 * The settings an edition of the app runs with; DefaultAppConfig holds the defaults.
 */
public interface AppSettings {

    String getLabel(String appName);

    boolean isEnabled();

    boolean isAllowed(Context context, Object appType);

    boolean isHidden(Context context, String appCode);

    boolean isShowSplash();

    boolean isShowGuide();

    boolean isShowAd();

    boolean isOpenAppEnabled();

    boolean isRefreshEnabled();

    boolean isSupportChat();

    boolean isSupportLive();

    boolean isAutoUpdate();

    boolean isTestMode();

    String getAppKey();

    boolean isPrivacyEnabled();

    boolean isDownloadEnabled();

    boolean isSearchEnabled();

    boolean isCacheEnabled();
}
