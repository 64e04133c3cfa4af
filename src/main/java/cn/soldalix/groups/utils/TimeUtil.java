package cn.soldalix.groups.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times for showing and for the server.
 */
public class TimeUtil {

    /** "yyyy-MM-dd HH:mm". */
    public static String formatDisplayTime(Context context, long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** The server's text of the date. */
    public static String formatDate(Context context, Date date) {
        return date == null ? null : TimeFormatUtil.formatGmtDateTime(context, date);
    }
}
