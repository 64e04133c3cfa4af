package cn.soldalix.groups.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates to and from the server's time text ("yyyy-MM-dd HH:mm:ss.SSS Z", see {@link TimeFormatUtil}).
 */
public class DateUtil {

    /** The server's text of a time in milliseconds. */
    public static String format(Context context, long millis) {
        return TimeFormatUtil.formatGmtMillis(context, millis);
    }

    public static Date parse(Context context, String time) {
        return TimeFormatUtil.parseGmtTime(context, time);
    }

    public static String formatDate(Context context, Date date) {
        return date == null ? null : TimeFormatUtil.formatGmtDateTime(context, date);
    }

    /** "yyyy-MM-dd", for showing. */
    public static String formatDisplayDate(Context context, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    /** "yyyy年MM月", for month headers. */
    public static String formatMonth(Context context, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(date);
    }
}
