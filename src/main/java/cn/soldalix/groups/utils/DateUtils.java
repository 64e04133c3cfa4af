package cn.soldalix.groups.utils;

import android.content.Context;

import java.util.Date;

/**
 * Chat times.
 */
public class DateUtils {

    public static final long DAY_IN_MILLIS = 24L * 60L * 60L * 1000L;

    /** "HH:mm" style text for today, "MM-dd HH:mm" this year, else the full date. */
    public static String formatChatTime(Context context, long millis) {
        return TimeFormatUtil.formatSmartDateTime(context, millis);
    }

    public static Date parseDate(Context context, String time) {
        return TimeFormatUtil.parseGmtTime(context, time);
    }
}
