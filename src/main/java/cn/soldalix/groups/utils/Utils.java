package cn.soldalix.groups.utils;

/**
 * The string helpers under the name some screens use; all of them are in {@link StringUtils}.
 */
public class Utils extends StringUtils {
}
