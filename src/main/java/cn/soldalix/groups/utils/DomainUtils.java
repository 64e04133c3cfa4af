package cn.soldalix.groups.utils;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Host names and domains.
 */
public class DomainUtils {

    private static final Pattern IP = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
    private static final Pattern URL_IN_TEXT = Pattern.compile("(https?://|www\\.)\\S+", Pattern.CASE_INSENSITIVE);

    /** The host of a web address, or the text itself when it is a host already. */
    public static String getDomainHost(String hostOrUrl) {
        if (StringUtils.isEmpty(hostOrUrl)) {
            return hostOrUrl;
        }
        if (hostOrUrl.contains("://")) {
            String host = Uri.parse(hostOrUrl).getHost();
            return host == null ? hostOrUrl : host;
        }
        int slash = hostOrUrl.indexOf('/');
        String host = slash >= 0 ? hostOrUrl.substring(0, slash) : hostOrUrl;
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    /** The last two labels of the host ("a.b.example.com" gives "example.com"); an IP stays whole. */
    public static String getRootDomain(String host) {
        host = getDomainHost(host);
        if (StringUtils.isEmpty(host) || IP.matcher(host).matches()) {
            return host;
        }
        String[] labels = host.split("\\.");
        if (labels.length <= 2) {
            return host.toLowerCase();
        }
        return (labels[labels.length - 2] + "." + labels[labels.length - 1]).toLowerCase();
    }

    public static String getMainDomain(String host) {
        return getRootDomain(host);
    }

    public static String getTopDomain(String host) {
        return getRootDomain(host);
    }

    /** Whether both (hosts or web addresses) lie in the same root domain. */
    public static boolean isSameDomain(String a, String b) {
        String ra = getRootDomain(a);
        String rb = getRootDomain(b);
        return !StringUtils.isEmpty(ra) && ra.equalsIgnoreCase(rb);
    }

    public static boolean containsUrl(String text) {
        return text != null && URL_IN_TEXT.matcher(text).find();
    }
}
