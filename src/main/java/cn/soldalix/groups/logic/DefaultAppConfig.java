/*
 * Fixed AppSettings answers that ignore every argument. Most switches report true, while
 * hidden-app checks, live support, test mode and privacy report false.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

public class DefaultAppConfig implements AppSettings {

    @Override
    public String getLabel(String appName) {
        // Null means no custom label for any app name, so callers must cope with a missing label.
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isAllowed(Context context, Object appType) {
        // Every app type is allowed in every context, so no filtering happens under this
        // configuration.
        return true;
    }

    @Override
    public boolean isHidden(Context context, String appCode) {
        return false;
    }

    @Override
    public boolean isShowSplash() {
        return true;
    }

    @Override
    public boolean isShowGuide() {
        return true;
    }

    @Override
    public boolean isShowAd() {
        return true;
    }

    @Override
    public boolean isOpenAppEnabled() {
        return true;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean isSupportChat() {
        return true;
    }

    @Override
    public boolean isSupportLive() {
        // Live support is off here even though chat support is on.
        return false;
    }

    @Override
    public boolean isAutoUpdate() {
        return true;
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public String getAppKey() {
        // The same constant key is returned on every call.
        return "Vcourse";
    }

    @Override
    public boolean isPrivacyEnabled() {
        return false;
    }

    @Override
    public boolean isDownloadEnabled() {
        return true;
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }
}
