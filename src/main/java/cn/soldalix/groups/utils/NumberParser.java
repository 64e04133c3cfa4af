/*
 * Parses decimal strings into boxed Integer and Long values, returning zero instead of null or an
 * exception.
 */
package cn.soldalix.groups.utils;

/**
 * 转换
 */
public class NumberParser {

    public static Integer parseInt(String value) {
        if (StringUtil.isEmpty(value)) {
            return 0;
        }

        try {
            // Malformed or out-of-range input, such as "12a" or "2147483648", falls through to 0
            // after printing the stack trace.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Long parseLong(String value) {
        if (StringUtil.isEmpty(value)) {
            return 0L;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0L;
    }
}
