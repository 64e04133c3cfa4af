// Stand-in for ShareSDK's classic-theme PlatformPageAdapter (cn.sharesdk.onekeyshare.themes.classic),
// which no registry serves. It only remembers whether the share panel should use the night style.
package cn.sharesdk.onekeyshare.themes.classic;

public class PlatformPageAdapter {
    private static boolean nightStyle;

    public static void ssetNighStyle(boolean night) {
        nightStyle = night;
    }

    public static boolean isNightStyle() {
        return nightStyle;
    }
}
