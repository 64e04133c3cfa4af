package cn.soldalix.groups.utils;

import android.content.Context;

import java.util.Date;

/**
 * Dates of the server's time text, and day counts.
 */
public class DateHelper {

    public static Date parseDate(Context context, String time) {
        return TimeFormatUtil.parseGmtTime(context, time);
    }

    /** Whole days from start to end. */
    public static int daysBetween(Context context, Date start, Date end) {
        return TimeFormatUtil.getDayDiffOfDates(context, start, end);
    }
}
