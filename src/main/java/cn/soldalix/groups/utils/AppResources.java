/*
 * Static holder for the Application, its Resources and a resource package name, with shortcuts
 * that read strings, colors, dimensions, drawables and arrays from them. init must run first,
 * because every getter dereferences a field it sets and getColorByName builds its class name from
 * the stored package. Some getters call application.getResources() on each call, while the
 * dimension getters and getResources use the Resources cached at init.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import java.lang.reflect.Field;

/**
 * 资源工具类, 提供像{@link Resources#getString(int)}的一系列获取资源的方法, <br>
 * 在使用前需要先执行{@link #init(Application, String)}, 
 * 否则会报空指针异常, 又因为使用了{@link SuppressLint}禁止lint检查持有应用上下文<br/>
 *
 */
public final class AppResources {

    private static String resPackage;
    @SuppressLint("StaticFieldLeak") private static Application application;
    private static Resources resources;

    /**
     * 获取资源文件{@link R.color}的id值, 如果有的话
     *
     * @param colorIdName 文件中对应的字段名
     * @return 文件中有则返回{@link R.color#id}的值否则返回-1
     * @see Resources#getIdentifier(String, String, String)
     */
    public static int getColorByName(String colorIdName) {
        try {
            // Loads the generated color class by reflection, e.g. package "a.b" gives
            // "a.b.R$color"; its fields are static, so the object passed to getInt is ignored.
            Class clazz = Class.forName(resPackage + ".R$color");
            Field field = clazz.getField(colorIdName);
            return field.getInt(clazz);
        } catch (Exception e) {
            // Any failure, such as an unknown field name or a class that cannot be found
            // (including before init, when the package is null), collapses to -1.
            return -1;
        }
    }

    /**@see Resources#getColor(int)  */
    public static int getColor(@ColorRes int id) {
        return application.getResources().getColor(id);
    }

    /** 依次拼接多个字符串资源, 参见{@link #getString(int)} */
    public static String getStringsConcat(@StringRes int... stringIds) {
        // Ids are resolved and appended in the given order; an empty argument list yields an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (int stringId : stringIds) {
            sb.append(getString(stringId));
        }
        return sb.toString();
    }

    /** 类似于{@link String#format(String, Object...)} */
    public static String getFormattedString(@StringRes int resId, Object... formatArgs) {
        // The resource string is the format pattern, so a placeholder without a matching argument
        // makes String.format throw.
        return String.format(application.getResources().getString(resId), formatArgs);
    }

    /**
     * 初始化
     *
     * @param app 应用上下文(main process)
     * @param pkg 文件的包名
     */
    public static void init(@NonNull Application app, String pkg) {
        // Each call overwrites all three fields, so a later init replaces the earlier context and
        // package.
        application = app;
        resources = app.getResources();
        resPackage = pkg;
    }

    public static Resources getResources() {
        return resources;
    }

    /** @see Resources#getDimension(int) */
    public static float getDimension(@DimenRes int id) {
        return resources.getDimension(id);
    }

    /** @see Resources#getDimensionPixelOffset(int) */
    public static int getDimensionPixelOffset(@DimenRes int value) {
        return resources.getDimensionPixelOffset(value);
    }

    /** @see Resources#getDrawable(int) */
    public static Drawable getDrawable(@DrawableRes int id) {
        return application.getResources().getDrawable(id);
    }

    /** @see Resources#getString(int) */
    public static String getString(@StringRes int stringId) {
        return application.getResources().getString(stringId);
    }

    /** @see Resources#getStringArray(int) */
    public static String[] getStringArray(@ArrayRes int id) {
        return application.getResources().getStringArray(id);
    }
}
