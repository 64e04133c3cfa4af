/*
 * Detects MIUI from a system property read through BuildPropReader and changes the MIUI status bar
 * through reflection. isMiui accepts only three exact version names, and setStatusBarTextColor
 * reports whether the reflective calls ran without error.
 */
package cn.soldalix.groups.utils;

import android.app.Activity;
import android.view.Window;

import java.io.IOException;
import java.lang.reflect.Method;

public final class MiuiUtil {
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * Returns null when the property is absent or reading it throws an IOException.
     */
    public static String getMiuiVersionName() {

        String s = null;
        try {
            s = BuildPropReader.getInstance().getProperty(KEY_MIUI_VERSION_NAME, null);
        } catch (IOException e) {
        }

        return s;
    }

    /**
     * 通过反射设置MIUI状态栏的额外标志。
     * <p/>
     * flag 可选值：</br>
     *     0:  透明状态栏</br>
     *     1: 透明状态栏，并使用深色字体和图标</br>
     *     其他: 清除深色模式标志</br>
     * </p>
     * @return 设置成功返回true
     * */
    public static boolean setStatusBarTextColor(Activity activity, int flag) {
        // The flag constants and setExtraFlags are looked up at runtime. On devices without these
        // classes or methods the lookup throws, and the method returns false.
        Window window = activity.getWindow();
        Class<?> clazz = window.getClass();
        boolean isSupportStatusBarLightMode = false;
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // Reading through a Class object works only if these are static fields; anything else
            // throws and is caught below.
            int tra = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT").getInt(layoutParams);
            int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
            Method extraFlagMethod = clazz.getMethod("setExtraFlags", int.class, int.class);
            if (flag == 0) {
                //设置状态栏透明
                extraFlagMethod.invoke(window, tra, tra);
            } else if (flag == 1) {
                //设置状态栏透明，并使用深色字体和图标
                extraFlagMethod.invoke(window, tra | darkModeFlag, tra | darkModeFlag);
            } else {
                //清除深色模式标志
                extraFlagMethod.invoke(window, 0, darkModeFlag);
            }
            isSupportStatusBarLightMode = true;//当执行到此处时，没有发生异常，说明设置成功，即设备支持此功能，值为true
        } catch (Exception e) {
            // Any reflection failure is logged, not rethrown, and leaves the result false.
            FileLogger.errorWithThrowable("MiUIUtil", "setStatusBarTextColor error", e);//当执行到此处时，发生异常，说明设置失败，即设备不支持此功能，值为false
        }
        return isSupportStatusBarLightMode;
    }

    public static boolean isMiuiVersion(String miuiVersion) {
        // Only exact matches count: "V9", "v6" or null all return false.
        return "V6".equals(miuiVersion) || "V7".equals(miuiVersion) || "V8".equals(miuiVersion);
    }

    /**
     * 通过读取系统属性中的MIUI版本名确定是否为支持的MIUI版本
     * @return 是否miui
     */
    public static boolean isMiui() {
        try {
            // The empty default makes a missing property return false instead of failing.
            String value = BuildPropReader.getInstance().getProperty(KEY_MIUI_VERSION_NAME, "");
            return isMiuiVersion(value);
        } catch (IOException e) {
        }
        return false;
    }
}
