/*
 * A wheel picker for a day, an hour, a minute in five-minute steps and an optional class-hour
 * slot. Constructors run initViews, which moves the inflated header and wheels into this layout,
 * and then initData, which fixes the day range as startDate and endDate strings and attaches the
 * adapters. Each day-wheel index is a day offset from startDate. onWheelChanged and setDate
 * translate between wheel indices and the year, month, day, hour and minute fields, and getDate
 * assembles those fields into a Date. Day labels are cached in the weeks array, which is sized
 * once from the range and filled on demand.
 */
package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.TimeData;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.NumberWheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateHourPicker extends DatePickerBase
		implements OnWheelChangedListener {


	/**
	 * These bounds are strings in TimeFormatUtil.formatDate form, and startDate is the day at
	 * wheel index 0. While startDate is empty, initData and setDate compute a new range.
	 */
	protected String startDate, endDate;
	protected WheelNumTextView dayWheel;
	protected WheelNumTextView hourWheel;
	protected WheelNumTextView minuteWheel;
	protected WheelNumTextView classHourWheel;
	/**
	 * month is 1-based, unlike Calendar.MONTH. The minute wheel only produces multiples of 5, and
	 * setDate rounds to one.
	 */
	protected int year, month, day, hour, minute;
	/**
	 * Holds one label per day of the range, inclusive. It stays null until getWeeks sizes it, and
	 * its entries stay empty until a label is first requested.
	 */
	private String[] weeks = null;
	/**
	 * With future dates enabled, this chooses between a year centred on today and the twelve
	 * months ending today.
	 */
	private boolean selectCommingDate = true;

	public DateHourPicker(Context context) {
		super(context);
		initViews();
		initData();
	}

	public DateHourPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		initData();
	}

	public DateHourPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
		initData();
	}

	public DateHourPicker(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initViews();
		initData();
	}

	/**
	 * Whole days from sDate to eDate, rounded to the nearest day.
	 */
	private int daysBetween(String sDate, String eDate) {
		Context context = getContext();
		Date date1 = TimeFormatUtil.parseDate(context, sDate);
		Date date2 = TimeFormatUtil.parseDate(context, eDate);

		long time1 = date1.getTime();
		long time2 = date2.getTime();

		// Rounding instead of truncating absorbs days that are an hour short or long across a
		// daylight-saving change. For example, a 23-hour gap is 0.96 days, which rounds to 1.
		int between_days = (int) Math.round((time2 - time1) / (double) DateUtils.DAY_IN_MILLIS);

		return between_days;
	}

	/**
	 * Returns the date that lies offset days after the parsed date; a negative offset counts
	 * backwards.
	 */
	private static Calendar addDays(Context context, String date, int offset) {
		Date date2 = TimeFormatUtil.parseDate(context, date);
		Calendar c = Calendar.getInstance();
		c.setTime(date2);
		c.add(Calendar.DATE, offset);
		return c;
	}

	/**
	 * Labels startDate plus offset days in one of three forms. Today gets the month-day form
	 * followed by the today string. A day in a year other than currentYear gets the full date with
	 * weekday. Any other day gets month, day and weekday.
	 */
	private static String formatDay(Context context, String date, int offset, int currentYear) {
		Date date2 = TimeFormatUtil.parseDate(context, date);
		Calendar c = Calendar.getInstance();
		c.setTime(date2);
		c.add(Calendar.DATE, offset);

		Date curDate = new Date();
		String cur = TimeFormatUtil.formatDate(context, curDate);
		String item = TimeFormatUtil.formatDate(context, c.getTime());
		if (item.equals(cur)) {
			return String.format("%1$s %2$s",
					TimeFormatUtil.formatMonthDayDate(context, c.getTime()),
					context.getString(R.string.sort_item_today));
		} else if (currentYear != c.get(Calendar.YEAR)) {
			return TimeFormatUtil.formatChineseDateWeekDate(context, c.getTime());
		} else {
			return TimeFormatUtil.formatMonthDayWeek(context, c.getTime());
		}
	}

	protected void initData() {
		Context context = getContext();
		// A range is only computed when none is set, so a range already set by setDate is kept.
		if (StringUtil.isEmpty(startDate)) {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			//未来日期可选
			if(isFutureEnabled()){
				//代表获取与当前日期的6个月或12个月之内的日期
				c.add(Calendar.MONTH, selectCommingDate ? -6 : -12);
				// With selectCommingDate, the range runs from six months back to six months ahead,
				// using the two +6 steps below. Without it, the range runs from twelve months back
				// to today. For example, on 15 March this gives 15 September of last year to 15
				// September, or 15 March of last year to 15 March. Calendar clamps short months,
				// so 31 August minus six months is the last day of February.
				startDate = TimeFormatUtil.formatDate(context, c.getTime());
				if (selectCommingDate) {
					c.add(Calendar.MONTH, 6);
				} else {
					c.add(Calendar.MONTH, 12);
				}
				if (selectCommingDate) {
					c.add(Calendar.MONTH, 6);
				}
			}else{
				// Without future selection, the range starts today and ends six months later.
				startDate = TimeFormatUtil.formatDate(context, c.getTime());
				c.add(Calendar.MONTH, 6);
			}
			endDate = TimeFormatUtil.formatDate(context, c.getTime());
		}

		// getWeeks sizes the label array from startDate and endDate, so the range must be settled
		// before this call.
		HourPickerWeekAdapter dayAdapter = new HourPickerWeekAdapter(context, getWeeks(), R.layout.wheel_dateslice_item1);
		dayWheel.setAdapter(dayAdapter);

		NumberWheelAdapter hourAdapter = new NumberWheelAdapter(0, 23);
		hourWheel.setAdapter(hourAdapter);

		// 注意，自己重写的一个类，继承自类似Adapter<>的东西
		HourNumberAdapter minutesAdapter = new HourNumberAdapter(0, 55);
		// Gives twelve five-minute steps, 0 to 55; the wheel index times 5 is the minute.
		minuteWheel.setAdapter(minutesAdapter);
	}

	@Override
	public void onWheelChanged(WheelNumTextView wheel, int oldValue, int newValue) {
		if (wheel == dayWheel) {
			// The index is a day offset from startDate, so index 0 is startDate itself and index 1
			// is the next day.
			Calendar c = addDays(getContext(), startDate, dayWheel.getCurrentItem());
			Calendar now = Calendar.getInstance();
			now.setTime(new Date());
			int thisYear = now.get(Calendar.YEAR);
			int year = c.get(Calendar.YEAR);
			if (year != thisYear) {
				this.year = year;
			} else {
				this.year = thisYear;
			}
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
		} else if (wheel == hourWheel) {
			hour = hourWheel.getCurrentItem();
		} else if (wheel == minuteWheel) {
			// For example, index 3 gives minute 15.
			minute = minuteWheel.getCurrentItem() * 5;
		} else if (wheel == classHourWheel) {
			// The index selects from the list given to setClassHoursList, which also attached this
			// wheel's adapter.
			selectData = classHours.get(classHourWheel.getCurrentItem());
		}
	}

	@Override
	public Date getDate() {
		Calendar c = Calendar.getInstance();
		// month is stored 1-based, so one is subtracted for Calendar. Seconds and milliseconds are
		// cleared so the result falls exactly on the chosen minute.
		c.set(year, month - 1, day, hour, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Labels one day per index, counting from startDate. The weeks array it holds is the picker's
	 * own cache, so each label is formatted at most once.
	 */
	private class HourPickerWeekAdapter implements WheelAdapter {
		private Context context;
		private String[] weeks;//周几
		private int year;//年份

		protected HourPickerWeekAdapter(Context context, String[] weeks, int textViewResourceId) {
			this.weeks = weeks;
			this.context = context;
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// This is the current year at the time the adapter is made, and it decides which days
			// get the label that includes the year.
			year = c.get(Calendar.YEAR);
		}

		@Override
		public int getItemCount() {
			return weeks.length;
		}

		@Override
		public String getItem(int index) {
			String item = weeks[index];
			if (StringUtil.isEmpty(item)) {
				// An empty entry is formatted on first request and written back into the shared
				// array.
				weeks[index] = formatDay(context, startDate, index, year);
				item = weeks[index];
			}
			return item;
		}

		@Override
		public int getMaxLength() {
			int maxLen = 0;
			for (int i = 0; i < weeks.length; i++) {
				// getItem is called for every index, so measuring formats the whole range at once.
				maxLen = Math.max(maxLen, getItem(i).length());
			}
			return maxLen;
		}
	}

	/**
	 * Counts up from start in steps of 5 and always has twelve items, whatever end is; end only
	 * affects getMaxLength.
	 */
	private class HourNumberAdapter implements WheelAdapter {
		private int start, end;
		private String format;

		public HourNumberAdapter(int start, int end) {
			this(start, end, null);
		}

		public HourNumberAdapter(int start, int end, String format) {
			this.start = start;
			this.end = end;
			this.format = format;
		}

		@Override
		public int getMaxLength() {
			// Returns the character width of the widest bound, plus one for a minus sign when
			// start is negative; for 0 to 55 the width is 2.
			int maxValue = Math.max(Math.abs(end), Math.abs(start));
			int maxLen = Integer.toString(maxValue).length();
			if (start < 0) {
				maxLen++;
			}
			return maxLen;
		}

		@Override
		public int getItemCount() {
			return 12;
		}

		@Override
		public String getItem(int index) {
			// Any index outside 0 to 11 returns null.
			if (index >= 0 && index < getItemCount()) {
				int value = start + index * 5;
				return format != null ? String.format(format, value) : Integer.toString(value);
			}
			return null;
		}
	}


	@Override
	public void setDate(Date date) {
		Context context = getContext();
		if (date == null) {
			date = new Date();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// With no range yet, the range starts at the given day and ends six months later. c is
		// then moved back so the fields below are read from the given date.
		if (StringUtil.isEmpty(startDate)) {
			year = c.get(Calendar.YEAR);
			startDate = TimeFormatUtil.formatDate(context, c.getTime());
			c.add(Calendar.MONTH, 6);
			endDate = TimeFormatUtil.formatDate(context, c.getTime());
			c.add(Calendar.MONTH, -6);
		}
		minute = c.get(Calendar.MINUTE);
		// The minute is rounded up to the next multiple of 5 to match the minute wheel, so 10:07
		// becomes 10:10. 23:58 becomes 00:00 of the next day, which is why date is replaced and
		// every field below is read after rounding.
		if (minute % 5 != 0) {
			c.add(Calendar.MINUTE, 5 - (minute % 5));
			date = c.getTime();
			minute = c.get(Calendar.MINUTE);
		}
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		year = c.get(Calendar.YEAR);
		// The day index is the number of whole days between startDate and the rounded date.
		int pickerCurently = daysBetween(
				startDate, TimeFormatUtil.formatDate(getContext(), date));
		dayWheel.setCurrentItem(pickerCurently);
		hourWheel.setCurrentItem(hour);
		minuteWheel.setCurrentItem(minute / 5);
		classHourWheel.setCurrentItem(0);
	}

	// 周几
	private String[] getWeeks() {
		if (weeks == null) {
			// The length counts days inclusively, so 1 January to 3 January gives 3 entries. It is
			// kept even if the range changes, unless weeks is cleared first.
			weeks = new String[daysBetween(startDate, endDate) + 1];
		}
		return weeks;
	}

	protected void initViews() {
		setOrientation(VERTICAL);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The layout is inflated without a parent. The header and wheel group are removed from
		// their temporary parent first, because a view that already has a parent cannot be added
		// to another.
		View view = inflater.inflate(R.layout.wheel_hour, null);

		View header = view.findViewById(R.id.header);
		ViewGroup parent = (ViewGroup) header.getParent();
		parent.removeView(header);
		addView(header);

		View group = view.findViewById(R.id.wheel_group);
		parent = (ViewGroup) group.getParent();
		parent.removeView(group);
		addView(group);

		Resources resources = getResources();
		// The wheel ids are looked up in this layout, so these calls must follow the addView calls
		// above.
		dayWheel = PickerBase.createWheel(this, R.id.widget_wheel_1, this, resources);
		hourWheel = PickerBase.createWheel(this, R.id.widget_wheel_2, this, resources);
		minuteWheel = PickerBase.createWheel(this, R.id.widget_wheel_3, this, resources);
		classHourWheel = PickerBase.createWheel(this, R.id.widget_wheel_4, this, resources);

		finishInit();
	}

	private List<TimeData.TimeSlot> classHours;
	private TimeData.TimeSlot selectData;

	public void setClassHoursList(List<TimeData.TimeSlot> list) {
		// A null or empty list is ignored and leaves any earlier list and adapter in place.
		// Otherwise the first slot is selected until the wheel moves.
		if (null != list && !list.isEmpty()) {
			classHours = list;
			ClassHourAdapter classHourAdapter = new ClassHourAdapter(classHours);
			classHourWheel.setAdapter(classHourAdapter);
			selectData = list.get(0);
		}
	}

	public void selectLastClassHour() {
		if (null != classHours && !classHours.isEmpty()) {
			// The last index is size minus one.
			classHourWheel.setCurrentItem(classHours.size() - 1);
		}
	}

	public void setDayEnabled(boolean enabled) {
		dayWheel.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setHourEnabled(boolean enabled) {
		hourWheel.setVisibility(enabled ? View.VISIBLE : View.GONE);
		minuteWheel.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setClassHourEnadle(boolean enabled) {
		classHourWheel.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setSelectCommingDate(boolean selectCommingDate) {
		this.selectCommingDate = selectCommingDate;
	}

	@Override
	public void setSelectFutureEnabled(boolean selectFutureEnabled) {
		super.setSelectFutureEnabled(selectFutureEnabled);
		if ((selectFutureEnabled)) {
			// Clearing startDate and weeks makes initData compute a fresh range and size a new
			// label array; a kept weeks array would keep the old length and labels. Passing false
			// leaves the current range as it is.
			startDate = null;
			if (weeks != null) {
				weeks = null;
			}
			initData();
		}
	}


	private class ClassHourAdapter implements WheelAdapter {
		private List<TimeData.TimeSlot> classHours;

		public ClassHourAdapter(List<TimeData.TimeSlot> classHours) {
			this.classHours = classHours;
		}

		@Override
		public int getItemCount() {
			return classHours.size();
		}

		@Override
		public String getItem(int index) {

			return (null != classHours && !classHours.isEmpty()) ? classHours.get(index).getName() : null;
		}

		@Override
		public int getMaxLength() {
			return classHours.size();
		}
	}

	/**
	 * Returns the slot from the last class-hour wheel change, or the list's first slot, or null if
	 * no list was ever set.
	 */
	public TimeData.TimeSlot getSelectData() {
		return selectData;
	}
}
