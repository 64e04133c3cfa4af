/*
 * Null-to-default converters for boxed numbers and booleans, so callers can unbox the results
 * without a null check.
 */
package cn.soldalix.groups.utils;

public class NullSafe {

    public static Boolean nullToFalse(Boolean bool) {
        return bool == null ? false : bool;
    }

    public static Double nullToZero(Double number) {
        return number == null ? 0d : number;
    }

    public static  Double doubleOrDefault(Double d, double defaultValue) {
        return d == null ? defaultValue : d;
    }

    public static  Float floatOrDefault(Float f, float defaultValue) {
        return f == null ? defaultValue : f;
    }
    /**
     * Routes through intOrZero and then intOrDefault, so it gives the same result as intOrZero.
     */
    public static Integer nullToZero(Integer number) {
        return intOrZero(number);
    }

    public static Long nullToZero(Long number) {
        return longOrZero(number);
    }

    public static Integer intOrZero(Integer i) {
        return intOrDefault(i, 0);
    }

    /**
     * The default is returned as is, so a null default gives back null.
     */
    public static Integer intOrDefault(Integer i, Integer defaultValue) {
        return i == null ? defaultValue : i;
    }

    public static Long longOrZero(Long i) {
        return i == null ? 0L : i;
    }
}
