package cn.soldalix.groups.utils;

/**
 * Input checks.
 */
public class ValidateUtils {

    public static boolean isIpAddress(String text) {
        return StringUtils.isValidIp(text);
    }
}
