package cn.soldalix.groups.utils;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers used all over the app. Empty means null or zero length; the equality helpers
 * but isEqual are null-safe (two nulls are equal).
 */
public class StringUtils {

    private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$");
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    // ---- emptiness ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** A missing number counts as empty. */
    public static boolean isEmpty(Long value) {
        return value == null;
    }

    public static boolean isEmptyText(String s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isEmptyString(String s) {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean allNotEmpty(String... values) {
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean areAllNotEmpty(String... values) {
        return allNotEmpty(values);
    }

    // ---- null to "" ----

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String nullToEmpty(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static String emptyIfNull(String s) {
        return nullToEmpty(s);
    }

    public static String nonNull(String s) {
        return nullToEmpty(s);
    }

    public static String orEmpty(String s) {
        return nullToEmpty(s);
    }

    public static <T> List<T> orEmpty(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    public static String textOrEmpty(String s) {
        return nullToEmpty(s);
    }

    public static String safeText(String s) {
        return nullToEmpty(s);
    }

    public static String valueOrEmpty(String s) {
        return nullToEmpty(s);
    }

    public static String safeString(String s) {
        return nullToEmpty(s);
    }

    public static String toSafeString(String s) {
        return nullToEmpty(s);
    }

    public static String toText(String s) {
        return nullToEmpty(s);
    }

    public static String toText(Integer value) {
        return value == null ? "" : String.valueOf(value);
    }

    public static String displayText(String s) {
        return nullToEmpty(s);
    }

    public static String toDisplayText(String s) {
        return nullToEmpty(s);
    }

    public static String toDisplay(String s) {
        return nullToEmpty(s);
    }

    public static String ensureText(String s) {
        return nullToEmpty(s);
    }

    public static String asString(String s) {
        return nullToEmpty(s);
    }

    public static String defaultString(String s) {
        return nullToEmpty(s);
    }

    public static String format(String s) {
        return nullToEmpty(s);
    }

    public static String formatText(String s) {
        return nullToEmpty(s);
    }

    public static String formatValue(String s) {
        return nullToEmpty(s);
    }

    public static String toLogText(String s) {
        return s == null ? "null" : s;
    }

    /** Trimmed text, "" for null. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String normalizeText(String s) {
        return normalize(s);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String getOrDefault(String s, String defaultValue) {
        return defaultIfEmpty(s, defaultValue);
    }

    /** An empty query value is sent as null, so the parameter is left out. */
    public static String toQueryValue(String s) {
        return isEmpty(s) ? null : s;
    }

    // ---- equality ----

    /** A null matches nothing, so a missing id, path or url never marks an item as the current one. */
    public static boolean isEqual(String a, String b) {
        return a != null && a.equals(b);
    }

    public static boolean equalsOrBothNull(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSame(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isEquals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameUser(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameValue(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameId(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isEqualString(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean equalsNullable(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameNullable(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean areEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameText(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameString(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean equalsString(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean equalsText(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSameCode(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean matchesId(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean matches(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isMatch(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean matchesPath(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean containsFlag(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isManagerOf(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isParentMatch(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isPairMatch(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equalsIgnoreCase(b);
    }

    public static boolean isEqualIgnoreCase(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    // ---- joining ----

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static String joinStrings(String... parts) {
        return concat(parts);
    }

    public static String join(String... parts) {
        return concat(parts);
    }

    public static String join(String[] parts, String separator) {
        if (parts == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    /** The non-empty parts, joined by a space. */
    public static String joinNonEmpty(String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (!isEmpty(part)) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(part);
                }
            }
        }
        return sb.toString();
    }

    /** text + prefix + extra + suffix; without extra the text stays as it is. */
    public static String wrapWith(String text, String prefix, String extra, String suffix) {
        if (isEmpty(extra)) {
            return nullToEmpty(text);
        }
        return concat(text, prefix, extra, suffix);
    }

    // ---- formats and checks ----

    public static Spanned fromHtml(String s) {
        return Html.fromHtml(nullToEmpty(s));
    }

    /** URL-encodes in UTF-8; null gives "". */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Characters outside ASCII become \\uXXXX escapes (safe for HTTP headers). */
    public static String escapeNonAscii(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 0x1f || c >= 0x7f) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isDigits(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNumeric(String s) {
        return isDigits(s);
    }

    public static boolean isNumber(String s) {
        return s != null && NUMBER_PATTERN.matcher(s).matches();
    }

    public static boolean isUrl(String s) {
        if (isEmpty(s)) {
            return false;
        }
        String lower = s.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isValidUrl(String s) {
        return isUrl(s) && android.util.Patterns.WEB_URL.matcher(s.trim()).matches();
    }

    /** A path that is not a network address (a file path or a file/content uri). */
    public static boolean isLocalPath(String path) {
        return !isEmpty(path) && !isUrl(path);
    }

    public static boolean isMacAddress(String s) {
        return s != null && MAC_PATTERN.matcher(s).matches();
    }

    public static boolean isValidIp(String s) {
        return s != null && IP_PATTERN.matcher(s.trim()).matches();
    }

    /** Keeps the digits, '+' and the ';' / ',' separators of a phone number list. */
    public static String formatPhone(String phone) {
        if (phone == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (Character.isDigit(c) || c == '+' || c == ';' || c == ',') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The name, or the user id when there is no name. */
    public static String displayName(String name, String userId) {
        return isEmpty(name) ? nullToEmpty(userId) : name;
    }

    /** Equal and not null. */
    public static boolean equalsNonNull(String a, String b) {
        return a != null && a.equals(b);
    }

    /** Text safe to use in a file name: path separators and reserved characters become '_'. */
    public static String toFileNamePart(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    public static boolean equals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isSelf(String userId, String currentUserId) {
        return TextUtils.equals(userId, currentUserId);
    }

    public static boolean isMatchingValue(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static String toNonNull(String s) {
        return nullToEmpty(s);
    }

    /** The plain text of (HTML) message content, trimmed; "" for none. */
    public static String getParsedText(String content) {
        if (isEmpty(content)) {
            return "";
        }
        return Html.fromHtml(content).toString().trim();
    }

    /** The full address of an image on the file server (a web address stays as it is). */
    public static String toImageUrl(String fileIdOrUrl) {
        return cn.soldalix.groups.logic.endpoint.ApiUrls.getFullUrl(fileIdOrUrl);
    }
}
