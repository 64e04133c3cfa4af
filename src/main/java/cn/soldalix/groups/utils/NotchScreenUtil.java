/*
 * Reports whether the screen has a notch or cutout. From API 28 it asks the window insets for a
 * display cutout. Below that it picks one vendor check by Build.MANUFACTURER. Each check reads a
 * vendor API or system flag through reflection or the package manager, and returns false if the
 * call fails.
 */
package cn.soldalix.groups.utils;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class NotchScreenUtil {

    /**
     * 判断vivo是否有刘海
     */
    private static boolean isVivoNotch() {
        boolean ret = false;

        try {
            // Any exception, such as the class being absent on the device, leaves ret false.
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) method.invoke(FtFeature, 0x00000020);//0x00000020是否有刘海
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * android 9.0之前，判断华为是否有刘海
     */
    private static boolean isHuaweiNotch(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // hasNotchInScreen is static, so the class object passed as receiver is ignored.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * 判断小米是否有刘海
     */
    private static boolean isXiaomiNotch() {
        boolean ret = false;

        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);
            // Reads the integer system property with default 0, so only a value of exactly 1
            // counts as a notch.
            ret = (int) get.invoke(SystemProperties, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 系统版本小于9.0时判断oppo是否是齐刘海
     */
    private static boolean isOppoNotch(Activity activity) {
        try {
            return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断是否有刘海
     */
    public static boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Needs the decor view attached to a window, since getRootWindowInsets is null before
            // that. A null cutout means no notch.
            return activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null;
        }
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            return isHuaweiNotch(activity);
        } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
            return isXiaomiNotch();
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            return isOppoNotch(activity);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            return isVivoNotch();
        } else {
            return false;
        }
    }
}
