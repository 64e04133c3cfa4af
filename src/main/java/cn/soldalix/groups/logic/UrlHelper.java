package cn.soldalix.groups.logic;

/**
 * The server addresses, as {@link cn.soldalix.groups.logic.endpoint.ApiUrls} hands them out:
 * UrlHelper.getFullUrl(...) and UrlHelper.ApiUrls.getFullUrl(...) are that class's methods.
 */
public class UrlHelper extends cn.soldalix.groups.logic.endpoint.ApiUrls {

    public static class ApiUrls extends cn.soldalix.groups.logic.endpoint.ApiUrls {

        /** {@link #formatUrl(String, Object...)} under the name some callers use. */
        public static String format(String path, Object... args) {
            return formatUrl(path, args);
        }

        /** {@link #getFullUrl(String)} under the name some callers use. */
        public static String toFullUrl(String url) {
            return getFullUrl(url);
        }
    }
}
