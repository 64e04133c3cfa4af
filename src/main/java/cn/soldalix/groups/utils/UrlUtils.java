package cn.soldalix.groups.utils;

/**
 * Web address checks.
 */
public class UrlUtils {

    public static boolean isUrl(String text) {
        return StringUtils.isUrl(text);
    }
}
