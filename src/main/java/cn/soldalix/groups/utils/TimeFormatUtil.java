/*
 * Formats and parses dates, times and durations for display, and derives calendar spans such as a
 * day, a Monday-to-Sunday week or a month around a pivot date. Many methods share the static
 * SimpleDateFormat fields below, which work in the device's default time zone, while parseGmtTime
 * keeps one parser per thread. getDayRange, getWeekRange and getMonthRange parse a yyyy-MM-dd
 * pivot with parseDate, shift it by an offset, and fill a DutyTime with a start, an end and a
 * title built from the format helpers and string resources. The relative and smart formatters
 * compare a timestamp's year, month and day with the current clock to pick a pattern or a resource
 * string. The duration formatters turn milliseconds or seconds into clock-style text, padding
 * fields with padTwoDigits, and several of them cap at 99 hours.
 */
package cn.soldalix.groups.utils;

import android.content.Context;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.DutyTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeFormatUtil {
    /**
     * These formatters are static and shared by every caller. Each takes the default locale and
     * time zone when the class loads. formatMillisMinuteSecond is the only synchronized method.
     */
    private static final SimpleDateFormat classChatTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS z");
    private static final SimpleDateFormat gmtDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
    private static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat minuteSecondMsFormat = new SimpleDateFormat("mm:ss.SSS");

    private static final SimpleDateFormat dateTimeMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat chineseDateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
    private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
    private static final SimpleDateFormat chineseMonthDayTimeFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    private static final SimpleDateFormat chineseMonthDayFormat = new SimpleDateFormat("MM月dd日");
    private static final SimpleDateFormat chineseMonthDayWeekFormat = new SimpleDateFormat("MM月dd日 E");
    private static final SimpleDateFormat chineseDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    private static final SimpleDateFormat chineseDateWeekFormat = new SimpleDateFormat("yyyy年MM月dd日 E");
    private static final SimpleDateFormat chineseDateWeekTimeFormat = new SimpleDateFormat("MM月dd日 E HH:mm");

    private static final SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyy-MM");
    private static final SimpleDateFormat chineseYearMonthFormat = new SimpleDateFormat("yyyy年MM月");
    private static final SimpleDateFormat chineseMonthFormat = new SimpleDateFormat("MM月");

    private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat compactDateShortFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat compactYearMonthFormat = new SimpleDateFormat("yyyyMM");
    private static final SimpleDateFormat compactMinuteFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private static final SimpleDateFormat compactSecondFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final SimpleDateFormat compactTimeFormat = new SimpleDateFormat("HHmmss");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Both strings must be yyyy-MM-dd. parseDate returns null for text it cannot parse, and the
     * subtraction then throws. The division truncates, so only whole 24-hour spans count:
     * "2024-03-01" to "2024-03-04" gives 3, and an end before the start gives a negative count.
     */
    public static int getDayDiff(Context context, String startTime, String endTime) {
        Date start = parseDate(context, startTime);
        Date end = parseDate(context, endTime);

        return (int) ((end.getTime() - start.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Counts whole 24-hour spans between two instants and truncates. Times of day count, so 23:00
     * one day to 01:00 the next gives 0. The context is not used.
     */
    public static int getDayDiffOfDates(Context context, Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / (1000 * 60 * 60 * 24));
    }

    //获取两个日期之间相差的月数包含两个月不足一个月的
    public static int getMonthDiff(String startDate, String endDate) {
        // A new formatter is built on each call, so this method does not share the static
        // dateFormat. A parse failure is logged and the method returns 0.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int monthSpace = 0;
        try {
            Date minDate = dateFormat.parse(startDate);
            Date maxDate = dateFormat.parse(endDate);
            // Only the year and the month count, not the day. So "2024-01-31" to "2024-02-01"
            // gives 1.
            monthSpace = countMonthsBetween(minDate, maxDate);
        } catch (ParseException e) {
            FileLogger.errorWithThrowable("TimeFormatUtil", "getMonthDiff error", e);
        }
        return monthSpace;
    }

    /**
     * Whole minutes between the two instants, truncated, so 119 seconds gives 1.
     */
    public static int getMinuteDiff(Date start, Date end) {

        return (int) ((end.getTime() - start.getTime()) / (1000 * 60));
    }

    /**
     * Builds the DutyTime for a single day, offset days away from the pivot. The title depends on
     * the day: the day that matches today's yyyy-MM-dd gets MM-dd plus the "today" string; a day
     * in another year than yearOfCurrentDate gets the full yyyy年MM月dd日 weekday form; any other day
     * gets MM月dd日 plus the weekday.
     */
    public static DutyTime getDayRange(Context context,
                                       String pivotDate,
                                       int offset,
                                       int yearOfCurrentDate) {
        DutyTime dutyTime = new DutyTime();
        Date pivot = parseDate(context, pivotDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(pivot);
        // Adding days lets the calendar roll over month and year ends. From a pivot of 2024-12-31,
        // an offset of 1 gives 2025-01-01.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        String dateString;
        Date currentDate = new Date();
        // Today is found by comparing the yyyy-MM-dd text of both dates, so the time of day has no
        // effect.
        if (formatDate(context, calendar.getTime()).equals(formatDate(context, currentDate))) {
            dateString = String.format("%1$s %2$s", formatMonthDayDate(context, calendar.getTime()),
                    context.getString(R.string.sort_item_today));
        } else {
            if (yearOfCurrentDate != calendar.get(Calendar.YEAR)) {
                dateString = formatChineseDateWeekDate(context, calendar.getTime());
            } else {
                dateString = formatMonthDayWeek(context, calendar.getTime());
            }
        }
        // The title is set before the time fields change, so it is built from the shifted pivot
        // date alone.
        dutyTime.setTitle(dateString);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dutyTime.setStartDate(calendar.getTime());
        calendar.set(Calendar.HOUR, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        // The end is the last millisecond of the same day, 23:59:59.999.
        dutyTime.setEndDate(calendar.getTime());
        return dutyTime;
    }

    /**
     * Parses the yyyy-MM-dd pivot and hands it to getWeekRangeOfDate, which does the work.
     */
    public static DutyTime getWeekRange(Context context,
                                        String pivotDate,
                                        int offset,
                                        boolean excludeToday) {
        Date pivot = parseDate(context, pivotDate);
        return getWeekRangeOfDate(context, pivot, offset, excludeToday);
    }

    /**
     * Moves the pivot by whole weeks, then takes the Monday that starts that week and the Sunday
     * that ends it. For example, offset -1 from Wednesday 2024-03-13 gives 2024-03-04 00:00 to
     * 2024-03-10 23:59:59.999. The title comes from formatDateRange with the week_interval_fmt
     * resource.
     */
    public static DutyTime getWeekRangeOfDate(Context context,
                                              Date pivot,
                                              int offset,
                                              boolean excludeToday) {
        DutyTime dutyTime = new DutyTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(pivot);
        // Each step of offset is seven days, so offset 0 stays in the pivot's own week.
        int numDays = offset * 7;
        calendar.add(Calendar.DAY_OF_MONTH, numDays);

        Date date1 = getStartOfWeek(calendar.getTime());
        // The Sunday is computed from the Monday, not from the shifted pivot, so the two ends
        // always belong to one week.
        Date date2 = getEndOfWeek(date1);

        String dateString;
        dateString = formatDateRange(context, date1, date2, true, R.string.week_interval_fmt);

        dutyTime.setTitle(dateString);

        calendar.setTime(date1);
        dutyTime.setStartDate(calendar.getTime());
        calendar.setTime(date2);
        dutyTime.setEndDate(calendar.getTime());

        return dutyTime;
    }

    /**
     * Splits a count of seconds into minutes and the seconds left over, with ' and " as markers.
     * 75 gives 1'15", or 01'15" when padZero is set. Under a minute, only seconds are shown: 42
     * gives 42".
     */
    public static String formatMinuteSecond(int seconds, boolean padZero) {
        int m = seconds / 60;
        int s = seconds % 60;

        if (m < 1) {
            String format = padZero ? "%02d\"" : "%d\"";
            return String.format(format, s);
        }
        String format = padZero ? "%02d'%02d\"" : "%d'%d\"";
        return String.format(format, m, s);
    }

    /**
     * Synchronized so that calls take turns on the one shared formatter. The value is shifted back
     * eight hours and then formatted as an instant. Only minutes, seconds and milliseconds are
     * printed, so whole hours drop out: 61,500 ms prints as 01:01.500 in a zone whose offset is
     * whole hours, and 3,661,000 ms prints as 01:01.000.
     */
    public static synchronized String formatMillisMinuteSecond(long milliseconds) {
        return minuteSecondMsFormat.format(milliseconds - 8 * 60 * 60 * 1000);
    }

    public static String formatDurationHms(long millis, boolean padZero) {

        // Rounds up to whole seconds, so 1,500 ms counts as 2 s and 1 ms counts as 1 s.
        int timeMs = (int) Math.ceil(millis / 1000f);

        // 3,725 s gives h = 1, then m = (3725 - 3600) / 60 = 2, then s = 5, which prints as
        // "01:02:05". Under an hour, the hour field is left out, as in "02:05".
        int h = timeMs / 60 / 60;
        int m = (timeMs - h * 60 * 60) / 60;
        int s = timeMs - h * 60 * 60 - m * 60;

        String str;
        if (h > 0) {
            str = String.format("%02d:%02d:%02d", h, m, s);
        } else {
            str = String.format("%02d:%02d", m, s);
        }
        return str;
    }

    public static String formatHourMinute(Context context, Date date) {
        return hourMinuteFormat.format(date);
    }

    /**
     * Formats two dates for a range title. Dates in the current year use MM-dd. When excludeToday
     * is set and a date lies in another year, that date goes through formatDateAuto instead, which
     * gives yyyy-MM-dd. The resource formatId receives the two parts in order.
     */
    public static String formatDateRange(Context context,
                                         Date date1,
                                         Date date2,
                                         boolean excludeToday,
                                         int formatId) {
        Calendar calendar = Calendar.getInstance();
        int yearOfCurrentDate = calendar.get(Calendar.YEAR);
        String sub1 = null;
        String sub2 = null;
        boolean useDefault = false;
        calendar.setTime(date1);
        // If excludeToday is false, both ends always use MM-dd, whatever their year.
        if (!excludeToday || yearOfCurrentDate == calendar.get(Calendar.YEAR)) {
            sub1 = formatMonthDayDate(context, date1);
            useDefault = true;
        } else {
            sub1 = formatDateAuto(context, date1);
        }

        calendar.setTime(date2);
        // When the first end already carries its year, the second end falls back to MM-dd. Viewed
        // in 2025, the week 2024-12-30 to 2025-01-05 reads "2024-12-30" and "01-05". Viewed in
        // 2024, it reads "12-30" and "2025-01-05".
        if (!excludeToday || yearOfCurrentDate == calendar.get(Calendar.YEAR)
                || !useDefault) {
            sub2 = formatMonthDayDate(context, date2);
        } else {
            sub2 = formatDateAuto(context, date2);

        }

        return context.getString(formatId, sub1, sub2);
    }

    /**
     * Turns a yyyyMMdd string into MM月dd日, so "20240315" gives "03月15日". Null input returns null.
     * Text that parseCompactDate cannot parse also ends as null, because formatChineseMonthDay
     * maps a null date to null.
     */
    public static String formatDateTimeString(String dateTimeString) {
        if (dateTimeString == null) {
            return null;
        }
        return formatChineseMonthDay(parseCompactDate(dateTimeString));
    }

    /**
     * Formats the time of day as HHmmss, for example 09:05:07 as "090507".
     */
    public static String formatCompactTime(Date date) {
        return compactTimeFormat.format(date);
    }

    public static Date getCurrentYearStart() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        return getYearStart(currentYear);
    }

    /**
     * clear() resets every field, including the time and the month. Setting only the year then
     * gives January 1 of that year at 00:00:00.000 in the default zone.
     */
    public static Date getYearStart(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        return calendar.getTime();
    }

    /**
     * Gives each thread its own parser for the yyyy-MM-dd HH:mm:ss.SSS Z pattern. A parser is
     * created lazily on a thread's first call to parseGmtTime.
     */
    private static final ThreadLocal<SimpleDateFormat> gmtFormatHolder = new ThreadLocal<SimpleDateFormat>();

    /**
     * Parses text such as "2024-03-06 15:05:30.250 +0800" into an instant, using the numeric zone
     * offset in the text. Empty input returns null, as judged by StringUtil.isEmpty. Any exception
     * during parsing is logged, and null is returned.
     */
    public static Date parseGmtTime(Context context, String isoString) {
        if (StringUtil.isEmpty(isoString)) {
            return null;
        }

        try {
            SimpleDateFormat format = gmtFormatHolder.get();
            if (format == null) {
                synchronized (TimeFormatUtil.class) {
                    format = gmtFormatHolder.get();
                    // The second check inside the lock repeats the first one. Since the holder is
                    // per thread, each thread reaches this point at most once.
                    if (format == null) {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                        gmtFormatHolder.set(format);
                    }
                }
            }
            return format.parse(isoString);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("TimeFormatUtil", "parseGMTTime error.", e);
        }

        return null;
    }

    /**
     * True when the current time is after 23:59:59.999 of the day that holds timestamp, which
     * means that day is over. Any time earlier today or in the future gives false.
     */
    public static boolean isPastDay(Context context, long timestamp) {
        Calendar calendarMsg = Calendar.getInstance();
        calendarMsg.setTimeInMillis(timestamp);
        Date endDate = TimeFormatUtil.getEndOfDay(calendarMsg.getTime());
        Calendar todayCalendarMsg = Calendar.getInstance();
        todayCalendarMsg.setTime(new Date());
        return todayCalendarMsg.getTime().after(endDate);
    }

    /**
     * Counts the Sunday-to-Saturday weeks between two yyyy-MM-dd dates. Both dates in the same
     * week give 0, and adjacent weeks give 1. If a date cannot be parsed, its calendar stays at
     * the current time.
     */
    public static int getWeekDiff(String beginDate, String endDate) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar beginCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        try {
            Date date = format.parse(beginDate);
            beginCal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            Date date = format.parse(endDate);
            endCal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Moving back by that count lands on the
        // Saturday before the begin date's week, and moving forward by 7 - DAY_OF_WEEK lands on
        // the end date's own Saturday. From Wednesday 2024-03-06 and Wednesday 2024-03-13, this
        // gives 2024-03-02 and 2024-03-16, 14 days apart, so 2 weeks - 1 = 1.
        beginCal.add(Calendar.DATE, -beginCal.get(Calendar.DAY_OF_WEEK));
        endCal.add(Calendar.DATE, 7 - endCal.get(Calendar.DAY_OF_WEEK));
        return (int) ((endCal.getTimeInMillis() - beginCal.getTimeInMillis()) / (7 * 24 * 60 * 60 * 1000)) - 1;
    }

    /**
     * Month difference from the year and month fields alone, ignoring days. From November 2023 to
     * February 2024, this gives (1 - 10) + 12 × 1 = 3. The result is negative when date2 is in an
     * earlier month.
     */
    public static int countMonthsBetween(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        int month1 = c1.get(Calendar.MONTH);
        int year1 = c1.get(Calendar.YEAR);
        c1.setTime(date2);
        int month2 = c1.get(Calendar.MONTH);
        int year2 = c1.get(Calendar.YEAR);
        return (month2 - month1) + 12 * (year2 - year1);
    }

    /**
     * Builds the DutyTime for a whole calendar month, offset months away from the pivot. The title
     * is the month number alone in yearOfCurrentDate, or the year plus the month otherwise.
     */
    public static DutyTime getMonthRange(Context context,
                                         String pivotDate,
                                         int offset,
                                         int yearOfCurrentDate) {
        DutyTime dutyTime = new DutyTime();
        Date pivot = parseDate(context, pivotDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(pivot);
        // Adding months before setting the day to 1 avoids a short month clipping the day. Both
        // the 31st and the 1st of January, with offset 1, land in February.
        calendar.add(Calendar.MONTH, offset);

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dutyTime.setStartDate(calendar.getTime());

        // From the 1st, adding the month length minus one reaches the last day. For February 2024
        // that is 29 - 1 = 28 days, which gives the 29th.
        calendar.add(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(
                Calendar.DAY_OF_MONTH) - 1);

        calendar.set(Calendar.HOUR, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        dutyTime.setEndDate(calendar.getTime());

        String dateString;

        if (yearOfCurrentDate == calendar.get(Calendar.YEAR)) {
            // Calendar.MONTH counts from 0, hence the + 1: February gives "2".
            dateString = context.getString(R.string.month_only_fmt, String.valueOf(calendar.get(Calendar.MONTH) + 1));
        } else {
            dateString = context.getString(R.string.year_month_fmt, String.valueOf(calendar.get(Calendar.YEAR)), String.valueOf(calendar.get(Calendar.MONTH) + 1));
        }

        dutyTime.setTitle(dateString);
        return dutyTime;
    }

    /**
     * 格式化持续时间
     *
     * @param duration 时长(秒)
     */
    public static String formatDurationSeconds(long duration) {
        // The input is already whole seconds, so the ceil leaves it unchanged. 3,725 gives
        // "1:02:05". Here the hour field is not padded.
        int timeMs = (int) Math.ceil(duration);

        int h = timeMs / 60 / 60;
        int m = (timeMs - h * 60 * 60) / 60;
        int s = timeMs - h * 60 * 60 - m * 60;
        // A zero duration shows as one second, "00:01", so it never prints as "00:00".
        if (h == 0 && m == 0 && s == 0) {
            s = 1;
        }
        String str;
        if (h > 0) {
            str = String.format("%d:%02d:%02d", h, m, s);
        } else {
            str = String.format("%02d:%02d", m, s);
        }
        return str;
    }

    /**
     * Get a smart represent string with date and time.<BR>
     *
     * @param timestamp the timestamp we want represent
     * @return return a string like this:
     * <p/>
     * <LI> 2010-05-11 12:42 for other years
     * <LI> today_and_time with HH:mm for today
     * <LI> MM-dd HH:mm else
     */
    public static String formatSmartDateTime(Context context, long timestamp) {
        Calendar currentDate = Calendar.getInstance();
        Calendar targetDate = Calendar.getInstance();
        targetDate.setTimeInMillis(timestamp);

        if (currentDate.get(Calendar.YEAR) != targetDate.get(Calendar.YEAR))
            return dateTimeMinuteFormat.format(targetDate.getTime());

        // Only the month and day are compared, which is enough because a date in another year has
        // already returned above.
        if (currentDate.get(Calendar.MONTH) == targetDate.get(Calendar.MONTH)
                && currentDate.get(Calendar.DAY_OF_MONTH) == targetDate.get(Calendar.DAY_OF_MONTH))
            return context.getString(R.string.today_and_time, hourMinuteFormat.format(targetDate.getTime()));

        return monthDayTimeFormat.format(targetDate.getTime());
    }

    /**
     * Parses the text with parseGmtTime, then prints the time of day as HH:mm:ss in the device
     * zone. Returns null when parsing fails.
     */
    public static String formatTimeString(Context context, String isoDateTimeString) {
        Date date = parseGmtTime(context, isoDateTimeString);

        if (date != null) {
            return timeFormat.format(date);
        }

        return null;
    }

    /**
     * Uses the same pattern as the parser in parseGmtTime, so its output can be read back by that
     * method.
     */
    public static String formatGmtDateTime(Context context, Date date) {
        return gmtDateTimeFormat.format(date);
    }


    /**
     * Null input gives null. Otherwise the result is MM-dd, such as "03-06".
     */
    public static String formatMonthDay(Date date) {
        return date == null ? null : monthDayFormat.format(date);

    }

    /**
     * Passes the current year to getYearEnd, so the result is the last day of this year.
     */
    public static Date getLastYearEnd() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        return getYearEnd(currentYear);
    }

    /**
     * clear() puts the calendar at January 1, 00:00. Rolling the day of the year back by one wraps
     * around within the same year instead of moving into the previous year. For 2024, this gives
     * 2024-12-31 00:00:00.000, the start of the last day, not its end.
     */
    public static Date getYearEnd(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        return calendar.getTime();
    }

    /**
     * Parses yyyy-MM-dd HH:mm with a new formatter on each call. Returns null when the text cannot
     * be parsed.
     */
    public static Date parseDateMinute(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date currentTime_2 = null;
        try {
            currentTime_2 = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentTime_2;
    }

    public static long getTodayStartMillis() {
        Date date = new Date();
        long time = date.getTime();
        // Takes midnight of the current day in the device time zone.
        time = getStartOfDay(date).getTime();
        return time;
    }

    /**
     * Expects the Calendar.DAY_OF_WEEK numbering, where 1 is Sunday and 7 is Saturday. Any other
     * value returns null before a resource is read.
     */
    public static String getWeekdayName(int week) {
        int resId;
        if (week == 1) {
            resId = R.string.sunday;
        } else if (week == 2) {
            resId = R.string.monday;
        } else if (week == 3) {
            resId = R.string.tuesday;
        } else if (week == 4) {
            resId = R.string.wednesday;
        } else if (week == 5) {
            resId = R.string.thursday;
        } else if (week == 6) {
            resId = R.string.friday;
        } else if (week == 7) {
            resId = R.string.saturday;
        } else {
            return null;
        }
        return AppResources.getString(resId);
    }

    /**
     * Null input gives null. Otherwise the result is MM月dd日.
     */
    public static String formatChineseMonthDay(Date date) {
        return date == null ? null : chineseMonthDayFormat.format(date);
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm in the device zone.
     */
    public static String formatDateMinute(long timestamp) {
        return dateTimeMinuteFormat.format(new Date(timestamp));
    }

    /**
     * Picks a short label for a timestamp. A future time shows yyyy-MM-dd for another year, HH:mm
     * for today, and MM-dd otherwise. A past time shows the "day before yesterday" or "yesterday"
     * strings, HH:mm for today, and the year check after that.
     */
    public static String formatRelativeDate(Context context, long timestamp) {
        Calendar currentDate = Calendar.getInstance();
        long currentTimeInMills = currentDate.getTimeInMillis();

        Calendar targetDate = Calendar.getInstance();
        targetDate.setTimeInMillis(timestamp);

        if (timestamp > currentTimeInMills) {
            if (currentDate.get(Calendar.YEAR) != targetDate.get(Calendar.YEAR))
                return dateFormat.format(targetDate.getTime());
            if (currentDate.get(Calendar.MONTH) == targetDate.get(Calendar.MONTH)
                    && currentDate.get(Calendar.DAY_OF_MONTH) == targetDate.get(Calendar.DAY_OF_MONTH)) {
                return hourMinuteFormat.format(targetDate.getTime());
            }
            return monthDayFormat.format(targetDate.getTime());
        }

        // The gap is a difference of day-of-year values, so it does not span year boundaries. On
        // 2025-01-01 (day 1), a timestamp from 2024-12-31 (day 366) gives -365, matches none of
        // the cases below, and falls through to "2024-12-31".
        int day = currentDate.get(Calendar.DAY_OF_YEAR) - targetDate.get(Calendar.DAY_OF_YEAR);

        if (day == 2)
            return context.getString(R.string.day_before_yesterday);
        else if (day == 1)
            return context.getString(R.string.yesterday);
        else if (day == 0)
            return hourMinuteFormat.format(targetDate.getTime());

        if (currentDate.get(Calendar.YEAR) != targetDate.get(Calendar.YEAR))
            return dateFormat.format(targetDate.getTime());

        return monthDayFormat.format(targetDate.getTime());
    }

    public static String formatHourMinuteOfDay(Context context, Date date) {
        return hourMinuteFormat.format(date);
    }

    /**
     * Parses yyyy-MM, giving the first day of that month at 00:00. Returns null on failure.
     */
    public static Date parseYearMonth(Context context, String yearMonth) {
        Date date = null;
        try {
            date = yearMonthFormat.parse(yearMonth);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Parses HH:mm. Since the text carries no date, SimpleDateFormat puts the result on 1970-01-01
     * in the default zone. Returns null on failure.
     */
    public static Date parseHourMinute(String hourMinute) {

        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = formatter.parse(hourMinute);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Null for either end gives false. The gap is counted in whole days and truncated, so it must
     * reach 8 full days. 7 days and 23 hours counts as 7 and gives false.
     */
    public static boolean isMoreThanWeek(Date start, Date end) {
        if (start == null || end == null) {
            return false;
        }
        long diff = (end.getTime() - start.getTime()) / (24 * 60 * 60 * 1000);
        if ( diff > 7 ) {
            return true;
        }
        return false;
    }

    public static String getCurrentChineseDateTime() {
        Calendar cal = Calendar.getInstance();
        // Fields are read in GMT+8, whatever the device zone is. The hour comes from the 24-hour
        // field, and nothing is zero-padded, so 15:05 shows as 15:5.
        cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DATE));
        String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String minute = String.valueOf(cal.get(Calendar.MINUTE));
        String weekDay = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
        // Maps Calendar's Sunday = 1 through Saturday = 7 to the day's character, so a Sunday
        // prints as 周天.
        if ("1".equals(weekDay)) {
            weekDay = "天";
        } else if ("2".equals(weekDay)) {
            weekDay = "一";
        } else if ("3".equals(weekDay)) {
            weekDay = "二";
        } else if ("4".equals(weekDay)) {
            weekDay = "三";
        } else if ("5".equals(weekDay)) {
            weekDay = "四";
        } else if ("6".equals(weekDay)) {
            weekDay = "五";
        } else if ("7".equals(weekDay)) {
            weekDay = "六";
        }
        // Gives text such as "2024-3-6 周三 15:5".
        return year + "-" + month + "-" + day + " 周" + weekDay + " " + hour + ":" + minute;
    }

    /**
     * Formats as MM月dd日 followed by the weekday name in the default locale.
     */
    public static String formatMonthDayWeek(Context context, Date date) {
        return chineseMonthDayWeekFormat.format(date);
    }

    /**
     * Parses yyyy-MM-dd to midnight in the default zone. On failure, the stack trace is printed
     * and null is returned. The range builders and getDayDiff use this result directly.
     */
    public static Date parseDate(Context context, String date) {
        Date startDate = null;
        try {
            startDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return startDate;
    }

    /**
     * Follows the same branches as formatRelativeDate but keeps the time. Future timestamps use
     * the full date-time, "today and time", or MM-dd HH:mm. Past timestamps within two days of the
     * day-of-year count get the matching resource with HH:mm.
     */
    public static String formatRelativeDateTime(Context context, long timestamp) {
        Calendar currentDate = Calendar.getInstance();
        long currentTimeInMills = currentDate.getTimeInMillis();

        Calendar targetDate = Calendar.getInstance();
        targetDate.setTimeInMillis(timestamp);

        if (timestamp > currentTimeInMills) {
            if (currentDate.get(Calendar.YEAR) != targetDate.get(Calendar.YEAR))
                return dateTimeMinuteFormat.format(targetDate.getTime());
            if (currentDate.get(Calendar.MONTH) == targetDate.get(Calendar.MONTH)
                    && currentDate.get(Calendar.DAY_OF_MONTH) == targetDate.get(Calendar.DAY_OF_MONTH)) {
                return context.getString(R.string.today_and_time, hourMinuteFormat.format(targetDate.getTime()));
            }
            return monthDayTimeFormat.format(targetDate.getTime());
        }

        // This is a day-of-year difference, so it goes negative across New Year. That case then
        // falls through to the year check.
        int day = currentDate.get(Calendar.DAY_OF_YEAR) - targetDate.get(Calendar.DAY_OF_YEAR);

        if (day == 2)
            return context.getString(R.string.day_before_yesterday_and_time, hourMinuteFormat.format(targetDate.getTime()));
        else if (day == 1)
            return context.getString(R.string.yesterday_and_time, hourMinuteFormat.format(targetDate.getTime()));
        else if (day == 0)
            return hourMinuteFormat.format(targetDate.getTime());

        if (currentDate.get(Calendar.YEAR) != targetDate.get(Calendar.YEAR))
            return dateTimeMinuteFormat.format(targetDate.getTime());

        return monthDayTimeFormat.format(targetDate.getTime());
    }

    public static String formatCompactDate(Date date) {
        return compactDateShortFormat.format(date);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm" and formats it again in the same pattern. parse reads from the
     * start of the text and ignores the rest, so "2024-03-06 15:05:30" gives "2024-03-06 15:05".
     * Text it cannot parse is returned unchanged, and null gives null.
     */
    public static String formatDateSmart(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        Date date = parseDateMinute(dateTime);
        return date != null ? formatDateTimeMinuteDate(null, date) : dateTime;
    }

    /**
     * Formats epoch milliseconds as yyyy年MM月dd日 HH:mm.
     */
    public static String formatChineseDateTime(long timestamp) {
        return chineseDateTimeFormat.format(new Date(timestamp));
    }

    /**
     * Prints a duration with hundredths of a second. Under an hour the layout is mm:ss.cc: 65,432
     * ms gives minutes 1, a remainder of 5,432, seconds 5, and hundredths (5432 - 5000) / 10 = 43,
     * so "01:05.43". Zero or negative input gives "00:00.00".
     */
    public static String formatPlaybackTime(long ms) {
        if (ms <= 0) return "00:00.00";

        long totalMinutes = ms / 1000 / 60;
        if (totalMinutes < 60) {
            long remainingMs = ms - totalMinutes * 60 * 1000;
            long seconds = (remainingMs / 1000) % 60;
            return new StringBuilder()
                    .append(padTwoDigits(totalMinutes))
                    .append(":")
                    .append(padTwoDigits(seconds))
                    .append(".")
                    .append(formatCentiseconds((remainingMs - seconds * 1000) / 10))
                    .toString();
        } else {
            long hours = totalMinutes / 60;
            if (hours > 99L) {
                return "99:59:59.59";
            }
            long minutes = totalMinutes % 60;
            // 3,723,450 ms gives 62 minutes, so hours is 1 and minutes is 2. The remainder is
            // 3,723,450 - 3,600,000 - 120,000 = 3,450, so seconds is 3 and hundredths is 45,
            // giving "01:02:03.45".
            long remainingMs = ms - hours * 3600 * 1000 - minutes * 60 * 1000;
            long seconds = remainingMs / 1000;
            return new StringBuilder()
                    .append(padTwoDigits(hours))
                    .append(":")
                    .append(padTwoDigits(minutes))
                    .append(":")
                    .append(padTwoDigits(seconds))
                    .append(".")
                    .append(formatCentiseconds((remainingMs - seconds * 1000) / 10))
                    .toString();
        }
    }

    /**
     * Formats epoch milliseconds in the pattern that parseGmtTime reads back.
     */
    public static String formatGmtMillis(Context context, long timestamp) {
        return gmtDateTimeFormat.format(new Date(timestamp));
    }

    /**
     * Parses the zone-stamped text with parseGmtTime, then prints it as yyyy-MM-dd HH:mm in the
     * device zone.
     */
    public static String formatParsedDateTime(Context context, String isoDateTimeString) {
        return formatDateTimeMinuteDate(context, parseGmtTime(context, isoDateTimeString));
    }

    public static String formatChineseDateTimeWeek(Context context, Date date) {
        return chineseDateWeekTimeFormat.format(date);
    }

    public static String formatCompactSecond(Date date) {
        return compactSecondFormat.format(date);
    }

    /**
     * Parses yyyy年MM月, such as "2024年03月", to the first of that month at 00:00. Returns null on
     * failure.
     */
    public static Date parseChineseYearMonth(String yearMonth) {
        try {
            return chineseYearMonthFormat.parse(yearMonth);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prints milliseconds always as three hh:mm:ss fields. Under an hour, the hour field is "00":
     * 125,000 ms gives "00:02:05". Zero or negative input gives "00:00:00". More than 99 hours
     * prints the fixed "99:59:59".
     */
    public static String formatElapsedTime(long elapsedMs) {
        if (elapsedMs <= 0) return "00:00:00";

        long totalMinutes = elapsedMs / 1000 / 60;

        if (totalMinutes < 60) {
            // The remainder is under one minute here, so the % 60 leaves it unchanged.
            long seconds = (elapsedMs - totalMinutes * 60 * 1000) / 1000 % 60;
            return new StringBuilder()
                    .append("00:")
                    .append(padTwoDigits(totalMinutes))
                    .append(":")
                    .append(padTwoDigits(seconds))
                    .toString();
        } else {
            long hours = totalMinutes / 60;
            if (hours > 99L) {
                return "99:59:59";
            }
            long minutes = totalMinutes % 60;
            long seconds = (elapsedMs - hours * 3600 * 1000 - minutes * 60 * 1000) / 1000;
            return new StringBuilder()
                    .append(padTwoDigits(hours))
                    .append(":")
                    .append(padTwoDigits(minutes))
                    .append(":")
                    .append(padTwoDigits(seconds))
                    .toString();
        }
    }

    /**
     * Drops the milliseconds first, so 999 ms counts as zero and gives "00:00". 3,725,000 ms is
     * 3,725 s, or 62 minutes, which splits into 1 hour, 2 minutes and 5 seconds. These reach the
     * hour resource format as "01", "02" and "05".
     */
    public static String formatSportTime(Context context, long elapsedMs) {
        long elapsedSeconds = elapsedMs / 1000;
        if (elapsedSeconds <= 0) {
            return "00:00";
        }

        long totalMinutes = elapsedSeconds / 60;
        String ret;
        if (totalMinutes < 60) {
            long seconds = elapsedSeconds % 60;
            ret = context.getString(R.string.sport_time_fmt_min, padTwoDigits(totalMinutes), padTwoDigits(seconds));
        } else {
            long hours = totalMinutes / 60;
            if (hours > 99L) {
                // Above 99 hours, the fixed text is returned without going through the resource
                // format.
                return "99:59:59";
            }

            long minutes = totalMinutes % 60;
            long seconds = elapsedSeconds - hours * 3600 - minutes * 60;
            ret = context.getString(R.string.sport_time_fmt_hour, padTwoDigits(hours), padTwoDigits(minutes), padTwoDigits(seconds));
        }
        return ret;
    }

    public static String formatMonthDayTime(Context context, Date date) {
        return monthDayTimeFormat.format(date);
    }

    public static String formatCompactYearMonth(Date date) {
        return compactYearMonthFormat.format(date);
    }

    /**
     * Parses yyyyMMdd. Empty input, as judged by StringUtil.isEmpty, and text that cannot be
     * parsed both give null.
     */
    public static Date parseCompactDate(String dateTime) {
        if (StringUtil.isEmpty(dateTime)) {
            return null;
        }
        Date date = null;
        try {
            date = compactDateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * MM月dd日 for a timestamp in the current year, and yyyy年MM月dd日 for any other year.
     */
    public static String formatSmartDate(long timestamp) {
        Calendar currentDate = Calendar.getInstance();
        Calendar targetDate = Calendar.getInstance();
        targetDate.setTimeInMillis(timestamp);
        if (currentDate.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR)) {
            return formatChineseMonthDay(targetDate.getTime());
        } else {
            return formatChineseDate(targetDate.getTime());
        }
    }

    public static String formatChineseMonthDayTime(Context context, Date date) {
        return chineseMonthDayTimeFormat.format(date);
    }

    public static String formatCompactDay(Date date) {
        return compactDateFormat.format(date);
    }

    /**
     * Makes the same choice as formatSmartDate, but for a yyyyMMdd string parsed with
     * parseCompactDate.
     */
    public static String formatSmartDateString(String dateTime) {
        Calendar currentDate = Calendar.getInstance();
        Calendar targetDate = Calendar.getInstance();
        targetDate.setTime(parseCompactDate(dateTime));
        if (currentDate.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR)) {
            return formatChineseMonthDay(targetDate.getTime());
        } else {
            return formatChineseDate(targetDate.getTime());
        }
    }

    /**
     * Takes seconds rather than milliseconds and uses the same layout as formatElapsedTime. The
     * exception is non-positive input, which returns the two-field "00:00".
     */
    public static String formatMinuteSecondShort(long elapsedSeconds) {
        if (elapsedSeconds <= 0) return "00:00";

        long totalMinutes = elapsedSeconds / 60;
        if (totalMinutes < 60) {
            long seconds = elapsedSeconds % 60;
            return new StringBuilder()
                    .append("00:")
                    .append(padTwoDigits(totalMinutes))
                    .append(":")
                    .append(padTwoDigits(seconds))
                    .toString();
        } else {
            long hours = totalMinutes / 60;
            if (hours > 99L) {
                return "99:59:59";
            }
            long minutes = totalMinutes % 60;
            long seconds = elapsedSeconds - hours * 3600 - minutes * 60;
            return new StringBuilder()
                    .append(padTwoDigits(hours))
                    .append(":")
                    .append(padTwoDigits(minutes))
                    .append(":")
                    .append(padTwoDigits(seconds))
                    .toString();
        }
    }

    public static String formatMonthDayDate(Context context, Date date) {
        return monthDayFormat.format(date);
    }

    public static String formatCompactMinute(Date date) {
        return compactMinuteFormat.format(date);
    }


    /**
     * 校验整数(个位数格式补0)
     *
     * @param inputInt 需要处理的整数
     */
    public static String padTwoDigits(long inputInt) {
        // Only 0 to 9 get a leading zero. Larger values are printed as they are (123 gives "123"),
        // and so are negatives (-5 gives "-5").
        return new StringBuilder().append(inputInt >= 0 && inputInt < 10 ? "0" + Long.toString(inputInt) : "" + inputInt).toString();
    }

    public static String formatChineseMonth(Context context, Date date) {
        return chineseMonthFormat.format(date);
    }

    /**
     * Keeps the date and moves the time to 23:59:59.999 in the default zone, using the 24-hour
     * field.
     */
    public static Date getEndOfDay(Date current) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current.getTime());

        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        return c.getTime();
    }


    public static String formatCentiseconds(long inputInt) {
        // Pads 0 to 9 to two digits, as in 7 giving "07". An input of exactly 100 prints as "99",
        // so the field keeps two digits. Other values are printed unchanged.
        return new StringBuilder().append(inputInt >= 0 && inputInt < 10 ? "0" + Long.toString(inputInt) : inputInt == 100 ? "99" : "" + Long.toString(inputInt)).toString();
    }

    public static String formatYearMonthDate(Context context, Date date) {
        return yearMonthFormat.format(date);
    }

    /**
     * The same time cut to the minute (seconds and milliseconds zeroed), as the pickers choose it.
     */
    public static Date normalizeDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Keeps the date and zeroes the time in the default zone, giving midnight at the start of that
     * day.
     */
    public static Date getStartOfDay(Date current) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current.getTime());

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Formats as yyyy-MM-dd. The context is not read, which is why the overload below can pass
     * null.
     */
    public static String formatDate(Context context, Date date) {
        return dateFormat.format(date);
    }

    public static String formatDate(Date date) {
        return formatDate(null, date);
    }

    /**
     * Returns Monday 00:00 of the week that holds current, so weeks run Monday to Sunday in any
     * locale.
     */
    public static Date getStartOfWeek(Date current) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current.getTime());

        // With Sunday as first day of week, a Sunday belongs to the week that began the Monday before
        if (c.getFirstDayOfWeek() == Calendar.SUNDAY && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            c.add(Calendar.DAY_OF_MONTH, -1);
        // In a Sunday-first locale, Sunday 2024-03-10 is first moved back to Saturday 03-09.
        // Setting MONDAY then gives 03-04. Without that step, it would give 03-11, the Monday
        // after.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    public static String formatChineseDateWeekDate(Context context, Date date) {
        return chineseDateWeekFormat.format(date);
    }

    /**
     * A new formatter on each call, printing yyyy-MM-dd.
     */
    public static String formatDateOnly(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatDateTimeMinuteDate(Context context, Date date) {
        return dateTimeMinuteFormat.format(date);
    }

    public static String formatDateTimeMinuteString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /**
     * Null input gives null. MM月dd日 is used for a date in the current year, and yyyy-MM-dd for any
     * other year.
     */
    public static String formatDateAuto(Context context, Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        int yearOfCurrentDate = cal.get(Calendar.YEAR);
        cal.setTime(date);
        int yearOfDate = cal.get(Calendar.YEAR);
        return ((yearOfCurrentDate == yearOfDate) ? chineseMonthDayFormat : dateFormat).format(date);
    }

    public static String formatMonthDayString(Date date) {
        return new SimpleDateFormat("MM-dd").format(date);
    }

    /**
     * Null input gives an empty string rather than null.
     */
    public static String formatChineseYearMonth(Context context, Date date) {
        if (date == null) {
            return "";
        }
        return chineseYearMonthFormat.format(date);
    }

    /**
     * Returns Sunday 23:59:59.999 at the end of the Monday-based week that holds current.
     * getWeekRangeOfDate passes a Monday here.
     */
    public static Date getEndOfWeek(Date current) {
        Calendar c = Calendar.getInstance();
        // The current year and week number are read before setTime, so they describe now rather
        // than the argument.
        int currentYear = c.get(Calendar.YEAR);
        int currentWeekOfYear = c.get(Calendar.WEEK_OF_YEAR);
        c.setTimeInMillis(current.getTime());

        // Sunday-first locales need the date pushed into the following calendar week, whose first
        // day is the Sunday wanted. A Sunday is kept when it lies in the current week and is moved
        // seven days forward otherwise.
        if (c.getFirstDayOfWeek() == Calendar.SUNDAY) {
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                if (!(c.get(Calendar.YEAR) == currentYear && c.get(Calendar.WEEK_OF_YEAR) == currentWeekOfYear)) {
                    c.add(Calendar.DAY_OF_MONTH, 7);
                }
            } else {
                // From a weekday, this adds 8 - DAY_OF_WEEK days and lands on the next Sunday.
                // Monday 2024-03-04 (2) moves 6 days to 2024-03-10, and a Wednesday (4) moves 4
                // days.
                c.add(Calendar.DAY_OF_MONTH, 7 - c.get(Calendar.DAY_OF_WEEK) + 1);
            }
        }

        // In a Monday-first locale, setting SUNDAY directly picks the Sunday that closes the same
        // week.
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        return c.getTime();
    }

    public static String formatCompactDayString(Context context, Date date) {
        return compactDateFormat.format(date);
    }

    /**
     * Moves to day 1 of the same month and zeroes the time, giving the first of the month at
     * 00:00.
     */
    public static Date getStartOfMonth(Date current) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current.getTime());

        c.set(Calendar.DAY_OF_MONTH, 1);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Compares yyyy-MM-dd text from a new formatter, so any time on the same calendar day counts
     * as today.
     */
    public static boolean isToday(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = dateFormat.format(new Date());
        String compareString = dateFormat.format(date);
        return StringUtil.isEqual(compareString, todayString);
    }

    /**
     * Compares the formatted four-digit year with the current year read from Calendar.
     */
    public static boolean isThisYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        String yearString = yearFormat.format(date);
        return StringUtil.isEqual(yearString, String.valueOf(year));
    }

    /**
     * Formats as yyyy年MM月dd日.
     */
    public static String formatChineseDate(Date date) {
        return chineseDateFormat.format(date);
    }
}
