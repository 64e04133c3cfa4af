/*
 * Looks up display labels in two static tables filled once when the class loads. labelForCode
 * returns null for unknown codes. labelForKey falls back to the key itself, so it never returns
 * null for a non-null key.
 */
package cn.soldalix.groups.utils;

import java.util.HashMap;

public class TypeLabels {
    private static HashMap<Integer, String> codeLabels = new HashMap<Integer, String>();
    private static HashMap<String, String> keyLabels = new HashMap<String, String>();
    static {
        codeLabels.put(0, "正常");
        codeLabels.put(16, "漏读");
        codeLabels.put(32, "增读");
        codeLabels.put(64, "回读");
        codeLabels.put(128, "替换");

        keyLabels.put("sil", "静音");
        keyLabels.put("silv", "静音");
        keyLabels.put("fil", "噪音");
    }
    public static String labelForCode(int code){
        return codeLabels.get(code);
    }
    public static String labelForKey(String key) {
        String tmp = keyLabels.get(key);
        return tmp != null ? tmp : key;
    }
}
