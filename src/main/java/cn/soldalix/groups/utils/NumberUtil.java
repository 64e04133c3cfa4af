package cn.soldalix.groups.utils;

/**
 * Number helpers.
 */
public class NumberUtil {

    public static Integer orZero(Integer value) {
        return value == null ? Integer.valueOf(0) : value;
    }
}
