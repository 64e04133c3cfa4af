package cn.soldalix.groups.utils;

import android.content.Context;

import java.util.Date;

/**
 * The server's time text to a date.
 */
public class DateTimeUtil {

    public static Date parseDate(Context context, String time) {
        return TimeFormatUtil.parseGmtTime(context, time);
    }
}
