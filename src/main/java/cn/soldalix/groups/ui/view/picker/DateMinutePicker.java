/*
 * A wheel picker for a day, an hour and a minute in one-minute steps. Constructors run initViews,
 * which moves the inflated header and wheels into this layout, and then initData, which sets a day
 * range held as startDate and endDate strings and attaches the adapters. Day-wheel indices are day
 * offsets from startDate. onWheelChanged copies wheel positions into the year, month, day, hour
 * and minute fields, setDate does the reverse, and getDate builds a Date from those fields. Day
 * labels are cached in weeks, which is sized once from the range.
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
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.NumberWheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateMinutePicker extends DatePickerBase
		implements OnWheelChangedListener {

	/**
	 * startDate is day index 0 of the day wheel. While it is empty, initData and setDate compute a
	 * new range.
	 */
	protected String startDate, endDate;
	protected WheelNumTextView dayWheel;
	protected WheelNumTextView hourWheel;
	protected WheelNumTextView minuteWheel;
	/**
	 * month is 1-based, and minute equals the minute wheel's index.
	 */
	protected int year, month, day, hour, minute;
	/**
	 * Holds one label per day of the range, inclusive, filled on first request.
	 */
	private String[] weeks = null;
	private boolean selectCommingDate = true;

	public DateMinutePicker(Context context) {
		super(context);
		initViews();
		initData();
	}
	public DateMinutePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		initData();
	}
	public DateMinutePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
		initData();
	}
	public DateMinutePicker(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle,defStyleRes);
		initViews();
		initData();
	}
	
	/**
	 * Whole days from sDate to eDate, rounded to the nearest day.
	 */
	private int daysBetween(String sDate, String eDate) {
		Context context = getContext();
		Date date1 = TimeFormatUtil.parseDate(context,sDate);
		Date date2 = TimeFormatUtil.parseDate(context,eDate);
		
		long time1 = date1.getTime();
		long time2 = date2.getTime();
		
		// Rounding absorbs days that are an hour short or long across a daylight-saving change; 25
		// hours is 1.04 days, which rounds to 1.
		int between_days = (int) Math.round((time2 - time1) / (double) DateUtils.DAY_IN_MILLIS);
		
		return between_days;
	}
	private static Calendar addDays(Context context, String date, int offset) {
		Date date2 = TimeFormatUtil.parseDate(context,date);
		Calendar c = Calendar.getInstance();
		c.setTime(date2);
		c.add(Calendar.DATE, offset);
		return c;
	}
	/**
	 * Picks one of three label forms: today with the today string, a day outside currentYear with
	 * the full date and weekday, or any other day with month, day and weekday.
	 */
	private static String formatDay(Context context, String date, int offset, int currentYear) {
		Date date2 = TimeFormatUtil.parseDate(context,date);
		Calendar c = Calendar.getInstance();
		c.setTime(date2);
		c.add(Calendar.DATE, offset);

		Date curDate = new Date();
		String cur = TimeFormatUtil.formatDate(context,curDate);
		String item = TimeFormatUtil.formatDate(context,c.getTime());
		if (item.equals(cur)) {
			return String.format("%1$s %2$s",
					TimeFormatUtil.formatMonthDayDate(context, c.getTime()),
					context.getString(R.string.sort_item_today));
		} else if (currentYear != c.get(Calendar.YEAR)) {
			return TimeFormatUtil.formatChineseDateWeekDate(context, c.getTime());
		} else {
			return TimeFormatUtil.formatMonthDayWeek(context,c.getTime());
		}
	}
	protected void initData() {
		Context context = getContext();
		// This is skipped when a range already exists, so a range set by setDate is kept.
		if (StringUtil.isEmpty(startDate)) {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH)+1;
			day = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			//未来日期可选
			if(isFutureEnabled()){
				//代表获取与当前日期的6个月或12个月之内的日期
				c.add(Calendar.MONTH,selectCommingDate ? -6 : -12);
				// With selectCommingDate, the range is six months back to six months ahead, using
				// the two +6 steps. Without it, the range is twelve months back to today. For
				// example, on 15 March this gives 15 September of last year to 15 September, or 15
				// March of last year to 15 March.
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
				// Without future selection, the range is today to six months ahead.
				startDate = TimeFormatUtil.formatDate(context, c.getTime());
				c.add(Calendar.MONTH, 6);
			}
			endDate = TimeFormatUtil.formatDate(context, c.getTime());
		}

		
		// getWeeks sizes its array from startDate and endDate, so the range must be settled first.
		MinutePickerWeekAdapter dayAdapter = new MinutePickerWeekAdapter(context, getWeeks(), 
				R.layout.wheel_dateslice_item1);
		dayWheel.setAdapter(dayAdapter);
		
		NumberWheelAdapter hourAdapter = new NumberWheelAdapter(0, 23);
		hourWheel.setAdapter(hourAdapter);
		
		// 注意，自己重写的一个类，继承自类似Adapter<>的东西
		MinuteNumberAdapter minutesAdapter = new MinuteNumberAdapter(0, 59);
		// Gives sixty items, and each index equals its minute.
		minuteWheel.setAdapter(minutesAdapter);
	}
	@Override
	public void onWheelChanged(WheelNumTextView wheel, int oldValue, int newValue) {
		if (wheel == dayWheel) {
			// The index is a day offset from startDate, so index 2 is two days after it.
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
			minute = minuteWheel.getCurrentItem();
		}
	}
	@Override
	public Date getDate() {
		Calendar c = Calendar.getInstance();
		// month is stored 1-based, so one is subtracted for Calendar. Seconds and milliseconds are
		// zeroed so the Date lands exactly on the minute.
		c.set(year, month - 1, day, hour, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
	/**
	 * Labels one day per index from startDate and writes each label into the picker's shared weeks
	 * array the first time it is requested.
	 */
	private class MinutePickerWeekAdapter implements WheelAdapter {
		private Context context;
		private String[] weeks;//周几
		private int year;//年份

		protected MinutePickerWeekAdapter(Context context, String[] weeks, int textViewResourceId) {
			this.weeks = weeks;
			this.context = context;
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// This is the current year at construction, and it decides which days get the
			// year-bearing label.
			year = c.get(Calendar.YEAR);
		}

		@Override
		public int getItemCount() {
			return weeks.length;
		}

		@Override
		public String getItem(int index) {
			String item = weeks[index];
			if(StringUtil.isEmpty(item)){
				// The formatted label is stored back into the array, so later calls reuse it.
				weeks[index] = formatDay(context, startDate, index, year);
				item = weeks[index];
			}
			return item;
		}

		@Override
		public int getMaxLength() {
			int maxLen = 0;
			for (int i = 0; i < weeks.length; i++) {
				// Calls getItem on every index, so measuring formats the entire range.
				maxLen = Math.max(maxLen, getItem(i).length());
			}
			return maxLen;
		}
	}
	/**
	 * Builds zero-padded labels from start to end inclusive, so 0 to 59 gives "00" through "59".
	 */
	private class MinuteNumberAdapter implements WheelAdapter {
		private List<String> items = new ArrayList<>();
		private int start, end;
		public MinuteNumberAdapter(int start, int end) {
			this.start = start;
			this.end = end;
			int i = start;
			while (i <= end){
				if(i < 10){
					items.add("0"+i);
				}else{
					items.add(String.valueOf(i));
				}
				i++;
			}
		}
		@Override
		public int getMaxLength() {
			// Returns the character width of the wider bound, plus one for a minus sign when start
			// is negative; for 0 to 59 the width is 2.
			int maxValue = Math.max(Math.abs(end), Math.abs(start));
			int maxLen = Integer.toString(maxValue).length();
			if (start < 0) {
				maxLen++;
			}
			return maxLen;
		}
		@Override
		public int getItemCount() {
			return items.size();
		}
		@Override
		public String getItem(int index) {
			// There is no range check, so an index outside the list throws
			// IndexOutOfBoundsException.
			return items.get(index);
		}
	}
	protected void initViews() {
		setOrientation(VERTICAL);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The layout is inflated without a parent. Each piece is removed from that temporary
		// parent before addView, because a view cannot have two parents.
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
		// The ids are looked up in this layout, so these calls must come after the addView calls
		// above.
		dayWheel = PickerBase.createWheel(this, R.id.widget_wheel_1, this, resources);
		hourWheel = PickerBase.createWheel(this, R.id.widget_wheel_2, this, resources);
		minuteWheel = PickerBase.createWheel(this, R.id.widget_wheel_3, this, resources);

		finishInit();
	}
	@Override
	public void setDate(Date date) {
		Context context = getContext();
		if(date == null){
			date = new Date();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// With no range yet, the range starts at the given day and ends six months later. c is
		// moved back so the fields below read the given date.
		if (StringUtil.isEmpty(startDate)) {
			year = c.get(Calendar.YEAR);
			startDate= TimeFormatUtil.formatDate(context, c.getTime());
			c.add(Calendar.MONTH,6);
			endDate= TimeFormatUtil.formatDate(context, c.getTime());
			c.add(Calendar.MONTH,-6);
		}
		// The minute is taken as it is, with no rounding, since the wheel has one item per minute.
		minute = c.get(Calendar.MINUTE);
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		year = c.get(Calendar.YEAR);
		// The day index is the number of whole days from startDate to the given date.
		int pickerCurently = daysBetween(startDate,
				TimeFormatUtil.formatDate(getContext(), date));
		dayWheel.setCurrentItem(pickerCurently);
		hourWheel.setCurrentItem(hour);
		minuteWheel.setCurrentItem(minute);
	}
	private String[] getWeeks() {//周几
		if (weeks == null) {
			// The size counts days inclusively, so a range of 1 January to 3 January gives 3
			// entries.
			weeks = new String[daysBetween(startDate, endDate) + 1];
		}
		return weeks;
	}

	public void setDayEnabled(boolean enabled) {
		dayWheel.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setSelectCommingDate(boolean selectCommingDate) {
		this.selectCommingDate = selectCommingDate;
	}


	@Override
	public void setSelectFutureEnabled(boolean selectFutureEnabled) {
		super.setSelectFutureEnabled(selectFutureEnabled);
		if((selectFutureEnabled)){
			// Clearing both makes initData compute a new range and a label array of the new
			// length. Passing false leaves the current range untouched.
			startDate = null;
			if(weeks != null){
				weeks = null;
			}
			initData();
		}
	}


}
