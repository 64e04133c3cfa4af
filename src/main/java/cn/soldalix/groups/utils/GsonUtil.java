package cn.soldalix.groups.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

/**
 * GlobalGson
 * <ul>
 * <li>排除的属性修饰符: {@link java.lang.reflect.Modifier#STATIC}和
 *        {@link java.lang.reflect.Modifier#TRANSIENT}</li>
 * <li>关闭{@code Html.escapeHtml}</li>
 * </ul>
 *
 */
public final class GsonUtil {

    private static final Gson GSON = new GsonBuilder()
            /**
             * Excludes object fields that have the modifiers
             * {@link java.lang.reflect.Modifier#STATIC} and
             * {@link java.lang.reflect.Modifier#TRANSIENT}
             */
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
            .disableHtmlEscaping() // 关闭全局{@code Html.escapeHtml}转换
            .create();

    /**
     * 获取 Gson 对象
     *
     * @return Gson 对象.
     */
    public static Gson getGson() {
        return GSON;
    }
}
