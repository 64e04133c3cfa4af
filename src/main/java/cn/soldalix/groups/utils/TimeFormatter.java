package cn.soldalix.groups.utils;

import android.content.Context;

/**
 * Message times for showing.
 */
public class TimeFormatter {

    /** The server's time text shown as "MM-dd HH:mm" this year, else with the year. */
    public static String format(Context context, String time) {
        java.util.Date date = TimeFormatUtil.parseGmtTime(context, time);
        return date == null ? StringUtils.nullToEmpty(time) : TimeFormatUtil.formatSmartDateTime(context, date.getTime());
    }
}
