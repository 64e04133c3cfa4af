package cn.soldalix.groups.utils;

/**
 * Small helpers used with stored preferences.
 */
public class PreferenceUtils {

    public static class ObjectHelper {
        /** Null-safe equals: two nulls are equal. */
        public static boolean safeEquals(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
