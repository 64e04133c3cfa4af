/*
 * Parses a JSON object with Gson and exposes its "en" value. parse returns null when Gson throws
 * or yields no object.
 */
package cn.soldalix.groups.logic.model;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 本地化的文字
 */
public class LocalizedText {

    /**
     * 字段名即 JSON 中的键名
     */
    private String en;

    public static LocalizedText parse(String s) {
        try {
            return GsonUtil.getGson().fromJson(s, LocalizedText.class);
        } catch (Exception e) {
        }
        return null;
    }

    public  String getEnglishName() {
        return en;
    }
}
