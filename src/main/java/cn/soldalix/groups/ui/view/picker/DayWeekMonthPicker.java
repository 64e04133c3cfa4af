/*
 * Shows a two-wheel picker: the first wheel chooses a period kind (0 day, 1 week, 2 month, as
 * TypeAdapter labels them), and the second lists consecutive periods of that kind counted from
 * startDate. Period titles are built lazily: each array slot stays empty until InfoAdapter.getItem
 * asks for it, then TimeFormatUtil builds a DutyTime whose title fills the slot and keys the
 * matching map. Wheel changes go to onWheelChanged, which updates type and the cached selection
 * timeInfo, and getTimeInfo re-reads the value wheel when that cache is null. Callers set the
 * selectEarlyTime and selectAfterTime flags, then call init, which builds views and data once;
 * setTypes and setTimeInfo rely on the wheels, adapters and typeValues that init creates.
 */
package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DayWeekMonthPicker extends DatePickerBase implements OnWheelChangedListener {

    /**
     * typeWheel picks the period kind and valueWheel picks one period of that kind; both are
     * created in setupViews.
     */
    protected WheelNumTextView typeWheel;
    protected WheelNumTextView valueWheel;

    /**
     * Range bounds as strings produced by TimeFormatUtil.formatDate; when startDate is empty at
     * setupData, both are derived from today and the two flags.
     */
    protected String startDate;
    protected String endDate;

    /**
     * Current period kind: 1 is week, 2 is month, and any other value is handled as day by the
     * switches below.
     */
    protected int type;

    /**
     * Title arrays with one slot per period, initially all empty; InfoAdapter writes titles
     * straight into these same arrays.
     */
    private String[] dayInfos;
    private String[] weekInfos;
    private String[] monthInfos;

    /**
     * Title-to-DutyTime lookup for each kind, filled alongside the arrays by InfoAdapter.getItem;
     * two periods with the same title would share one entry.
     */
    private HashMap<String, DutyTime> dayInfoMap;
    private HashMap<String, DutyTime> weekInfoMap;
    private HashMap<String, DutyTime> monthInfoMap;

    private String currentKey;

    private InfoAdapter infoAdapter;

    private String[] typeNames;

    /**
     * Cached selection returned by getTimeInfo; null when the selected slot had no built title at
     * the last lookup.
     */
    private DutyTime timeInfo;

    /**
     * Year captured in setupViews and passed to the day and month range builders.
     */
    private int currentYear;

    /**
     * Last array given to setTypes, compared by reference only, so a repeated call with the same
     * array does nothing.
     */
    private int[] types;
    /**
     * Keeps init from building the views and wheels a second time.
     */
    private boolean initialized;
    /**
     * Read by setupData, the info-array getters and getInitialIndex, so both flags must be set
     * before init to take effect.
     */
    private boolean selectEarlyTime;
    private boolean selectAfterTime;

    /**
     * Maps type wheel positions to type codes; setTypes may shrink it, e.g. to {0, 2}, so that
     * position 1 then means month.
     */
    private int[] typeValues;

    private TypeAdapter typeAdapter;

    public DayWeekMonthPicker(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }


    public DayWeekMonthPicker(Context context) {
        super(context);
    }

    public DayWeekMonthPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DayWeekMonthPicker(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Rebuilds the value wheel for a new kind: a fresh InfoAdapter over that kind's shared array,
     * currentKey and timeInfo taken from slot 0, then the wheel moved to getInitialIndex.
     */
    private void updateValueWheel(int type) {
        switch (type) {
            default: {
                infoAdapter = new InfoAdapter(type, getContext());
                infoAdapter.setItems(dayInfos, type);
                // Slot 0 may not have been built yet, in which case timeInfo becomes null here.
                currentKey = dayInfos[0];
                timeInfo = StringUtils.isEmpty(currentKey) ? null : dayInfoMap.containsKey(currentKey) ?
                        dayInfoMap.get(currentKey) :
                        null;
                break;
            }
            case 1: {
                infoAdapter = new InfoAdapter(type, getContext());
                infoAdapter.setItems(weekInfos, type);
                currentKey = weekInfos[0];
                timeInfo = StringUtils.isEmpty(currentKey) ? null : weekInfoMap.containsKey(currentKey) ?
                        weekInfoMap.get(currentKey) :
                        null;
                break;
            }
            case 2: {
                infoAdapter = new InfoAdapter(type, getContext());
                infoAdapter.setItems(monthInfos, type);
                currentKey = monthInfos[0];
                timeInfo = StringUtils.isEmpty(currentKey) ? null : monthInfoMap.containsKey(currentKey) ?
                        monthInfoMap.get(currentKey) :
                        null;
                break;
            }
        }

        valueWheel.setAdapter(infoAdapter);
        valueWheel.setCurrentItem(getInitialIndex(type));
    }

    /**
     * Chooses where the value wheel opens, matching how setupData anchors a derived range to
     * today. With both flags the range starts six months back, so the index is the day, week or
     * month distance from startDate to today; e.g. a day range starting Jan 1 with today Jan 4
     * gives 3. With only selectEarlyTime the range ends today, so the last item is chosen;
     * otherwise the range starts today and 0 is kept.
     */
    private int getInitialIndex(int type) {
        int i = 0;
        if (selectEarlyTime && selectAfterTime) {
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            String whichDay = TimeFormatUtil.formatDate(getContext(), date);
            switch (type) {
                default : {
                    i = TimeFormatUtil.getDayDiff(getContext(), startDate, whichDay);
                    break;
                }
                case 1 : {
                    i = TimeFormatUtil.getWeekDiff(startDate, whichDay);
                    break;
                }
                case 2: {
                    i = TimeFormatUtil.getMonthDiff(startDate, whichDay);
                    break;
                }
            }
        } else if (selectEarlyTime && !selectAfterTime) {
            // infoAdapter must already point at the array for this type; both callers set it just
            // before calling.
            i = infoAdapter.getItemCount() -1;
        }

        return i;
    }

    /**
     * Allocates one slot per day counting both ends: a range from Jan 1 to Jan 3 has a diff of 2
     * and so 3 slots. Allocation happens once, so later changes to startDate or endDate do not
     * resize it.
     */
    private String[] getDayInfos() {
        if (dayInfos == null) {
            int dayDiff = TimeFormatUtil.getDayDiff(getContext(), startDate, endDate) + 1;
            dayInfos = new String[dayDiff];
            dayInfoMap = new HashMap<String, DutyTime>();
        }
        return dayInfos;
    }

    /**
     * Allocates the month slots once, sized by the flags rather than by endDate.
     */
    private String[] getMonthInfos() {
        if (monthInfos == null) {
            // This matches the range set in setupData: 13 months when the range spans six months
            // on both sides of today, 7 months when it runs back to today, and 6 months otherwise.
            monthInfos = new String[(selectEarlyTime && selectAfterTime) ? 13 : (selectEarlyTime ? 7 : 6)];
            monthInfoMap = new HashMap<String, DutyTime>();
        }

        return monthInfos;
    }

    /**
     * Slot count is the week difference between the bounds, plus one only when the range ends
     * today (selectEarlyTime without selectAfterTime); like the other getters it allocates once
     * and leaves every slot empty for InfoAdapter to fill.
     */
    private String[] getWeekInfos() {
        if (weekInfos == null) {
            weekInfos = new String[TimeFormatUtil.getWeekDiff(startDate, endDate) + ((selectEarlyTime && !selectAfterTime) ? 1 : 0)];
            weekInfoMap = new HashMap<String, DutyTime>();
        }

        return weekInfos;
    }

    /**
     * Type wheel positions go through typeValues to get a code, and choosing the kind already
     * shown leaves the value wheel untouched. A value wheel change looks up the title at the new
     * position, so timeInfo becomes null if InfoAdapter.getItem has not built that slot yet.
     */
    @Override
    public void onWheelChanged(WheelNumTextView wheel, int oldValue, int newValue) {
        if (wheel == typeWheel) {
            int type = typeValues[wheel.getCurrentItem()];
            if (type != this.type) {
                this.type = type;
                updateValueWheel(this.type);
            } else {
                return;
            }
        } else {
            switch (this.type) {
                default: {
                    currentKey = dayInfos[wheel.getCurrentItem()];
                    timeInfo = StringUtils.isEmpty(currentKey) ? null : dayInfoMap.containsKey(currentKey) ?
                            dayInfoMap.get(currentKey) :
                            null;
                    break;
                }
                case 1: {
                    currentKey = weekInfos[wheel.getCurrentItem()];
                    timeInfo = StringUtils.isEmpty(currentKey) ? null : weekInfoMap.containsKey(currentKey) ?
                            weekInfoMap.get(currentKey) :
                            null;
                    break;
                }
                case 2: {
                    currentKey = monthInfos[wheel.getCurrentItem()];
                    timeInfo = StringUtils.isEmpty(currentKey) ? null : monthInfoMap.containsKey(currentKey) ?
                            monthInfoMap.get(currentKey) :
                            null;
                    break;
                }
            }
        }
    }

    /**
     * Call after the flag setters; setupViews must run first because setupData attaches adapters
     * to the wheels it creates.
     */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        setupViews();
        setupData();
    }

    @Override
    public Date getDate() {
        return null;
    }

    @Override
    public void setDate(Date date) {

    }

    /**
     * Returns the cached selection, or retries the lookup at the value wheel's current position
     * when the cache is null, since rendering may have filled that slot since the last change. For
     * weeks the interval text is recomputed with week_interval_fmt on every call, on the stored
     * DutyTime object itself, which is also the map entry. The result can still be null.
     */
    public DutyTime getTimeInfo() {
        int index = valueWheel.getCurrentItem();
        if (timeInfo == null) {
            switch (type) {
                default : {
                    currentKey = dayInfos[index];
                    timeInfo = StringUtils.isEmpty(currentKey) ? null : dayInfoMap.containsKey(currentKey) ?
                                                                      dayInfoMap.get(currentKey) :
                                                                      null;

                    break;
                }

                case 1 : {
                    currentKey = weekInfos[index];
                    timeInfo = StringUtils.isEmpty(currentKey) ? null : weekInfoMap.containsKey(currentKey) ?
                            weekInfoMap.get(currentKey) :
                            null;
                    if (timeInfo != null) {
                        String timeRange = TimeFormatUtil.formatDateRange(getContext(), timeInfo.getStartDate(), timeInfo.getEndDate(), true, R.string.week_interval_fmt);
                        timeInfo.setIntervalText(timeRange);
                    }

                    break;
                }
                case 2 : {
                    currentKey = monthInfos[index];
                    timeInfo = StringUtils.isEmpty(currentKey) ? null : monthInfoMap.containsKey(currentKey) ?
                            monthInfoMap.get(currentKey) :
                            null;

                    break;
                }
            }
        } else {
            if (type == 1) {
                String timeRange = TimeFormatUtil.formatDateRange(getContext(), timeInfo.getStartDate(), timeInfo.getEndDate(), true, R.string.week_interval_fmt);
                timeInfo.setIntervalText(timeRange);
            }

        }

        return timeInfo;
    }

    /**
     * Fills startDate and endDate when none were given, sizes the three info arrays, and starts on
     * the day kind with all three kinds offered.
     */
    protected void setupData() {
        typeValues = new int[] {0, 1, 2};

        if (StringUtils.isEmpty(startDate)) {
            // 起始时间没有给定，按当前日期初始化
            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            calendar.setTime(date);
            calendar.get(Calendar.YEAR);
            Context context = getContext();
            // Both flags: from six months before today to six months after, a twelve-month span.
            if (selectEarlyTime && selectAfterTime) {
                calendar.add(Calendar.MONTH, -6);
                Date start = calendar.getTime();
                startDate = TimeFormatUtil.formatDate(context, start);
                calendar.add(Calendar.MONTH, 12);
                Date end = calendar.getTime();
                endDate = TimeFormatUtil.formatDate(context, end);
            } else if (selectEarlyTime && !selectAfterTime) {
                Date start = calendar.getTime();
                endDate = TimeFormatUtil.formatDate(context, start);
                calendar.add(Calendar.MONTH, -6);
                Date end = calendar.getTime();
                startDate = TimeFormatUtil.formatDate(context, end);
            } else {
                Date start = calendar.getTime();
                startDate = TimeFormatUtil.formatDate(context, start);

                calendar.add(Calendar.MONTH, 6);
                Date end = calendar.getTime();
                endDate = TimeFormatUtil.formatDate(context, end);
            }

        }

        // Loaded only once, the first time setupData runs.
        if (typeNames == null) {
            typeNames = getContext().getResources().getStringArray(R.array.day_week_month);
        }

        getDayInfos();
        getWeekInfos();
        getMonthInfos();

        typeAdapter = new TypeAdapter(getContext());
        typeAdapter.setValues(typeValues);

        typeWheel.setAdapter(typeAdapter);
        typeWheel.setCurrentItem(0);
        // type is set directly here rather than through onWheelChanged, and the value wheel is
        // then built the same way updateValueWheel builds it.
        type = 0;

        infoAdapter = new InfoAdapter(type, getContext());
        infoAdapter.setItems(dayInfos, type);
        valueWheel.setAdapter(infoAdapter);
        valueWheel.setCurrentItem(getInitialIndex(type));
    }

    /**
     * Inflates the layout without a root, then moves its header and wheel group into this
     * LinearLayout. Each view is removed from the inflated parent first, because Android refuses
     * to add a view that already has a parent. The wheels are then created from ids that now sit
     * under this view.
     */
    protected void setupViews() {
        setOrientation(LinearLayout.VERTICAL);
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View parent = layoutInflater.inflate(R.layout.wheel_day_week_month, null);

        View header = parent.findViewById(R.id.header);
        ViewGroup headerParent = (ViewGroup) header.getParent();
        headerParent.removeView(header);
        addView(header);

        View widgetWheelGroup = parent.findViewById(R.id.widget_wheel_group);
        headerParent = (ViewGroup) widgetWheelGroup.getParent();
        headerParent.removeView(widgetWheelGroup);
        addView(widgetWheelGroup);

        // 滚轮放在同一个parent下
        Resources res = getResources();
        typeWheel = PickerBase.createWheel(this, R.id.widget_wheel_1, this, res);
        valueWheel = PickerBase.createWheel(this, R.id.widget_wheel_2, this, res);

        finishInit();
    }

    /**
     * Adapter for the value wheel. It holds the outer array by reference, so titles written into
     * items also fill dayInfos, weekInfos or monthInfos, which the key lookups elsewhere rely on.
     */
    private class InfoAdapter implements WheelAdapter {

        private String[] items;

        private int type;

        private Context context;

        public InfoAdapter(int type, Context context) {
            this.type = type;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length;
        }

        public void setItems(String[] items, int type) {
            this.type = type;
            this.items = items;
        }

        @Override
        public int getMaxLength() {
            return items == null || items.length == 0 ? 0 : items.length;
        }

        /**
         * Builds an entry on first request: the DutyTime for that position, counted from
         * startDate, is tagged with the adapter's type, and its title is stored in the slot and
         * mapped to the DutyTime. Later requests return the stored title without rebuilding it.
         */
        @Override
        public String getItem(int position) {
            if (items == null) {
                return "";
            }
            String item = items[position];
            DutyTime dutyTime;
            if (StringUtils.isEmpty(item)) {
                switch (type) {
                    default: {
                        dutyTime = TimeFormatUtil.getDayRange(context, startDate, position, currentYear);
                        dutyTime.setType(type);
                        item = dutyTime.getTitle();
                        items[position] = item;
                        dayInfoMap.put(item, dutyTime);
                        break;
                    }
                    case 1: {
                        dutyTime = TimeFormatUtil.getWeekRange(context, startDate, position, false);
                        dutyTime.setType(type);
                        item = dutyTime.getTitle();
                        items[position] = item;
                        weekInfoMap.put(item, dutyTime);
                        break;
                    }
                    case 2: {
                        dutyTime = TimeFormatUtil.getMonthRange(context, startDate, position, currentYear);
                        dutyTime.setType(type);
                        item = dutyTime.getTitle();
                        items[position] = item;
                        monthInfoMap.put(item, dutyTime);
                        break;
                    }
                }
            }

            return item;
        }
    }

    /**
     * Labels type wheel positions; setValues must be called before the wheel asks for counts or
     * items. Code 1 shows the week label, 2 the month label, and any other code the day label.
     */
    private static class TypeAdapter implements WheelAdapter {

        private Context context;

        private int[] types;

        protected TypeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return types.length;
        }

        public void setValues(int[] values) {
            this.types = values;
        }

        @Override
        public int getMaxLength() {
            return types.length;
        }

        @Override
        public String getItem(int position) {
            int item = types[position];
            if (1 == item) {
                return context.getString(R.string.day_week_month_week);
            } else if (2 == item) {
                return context.getString(R.string.day_week_month_month);
            } else {
                return context.getString(R.string.day_week_month_day);
            }
        }
    }

    /**
     * Moves both wheels to show the given period: the type wheel goes to the position of its type
     * in typeValues, then the value wheel goes to the day, week or month distance from startDate
     * to the period's start. The given object becomes timeInfo as is, so a later getTimeInfo
     * returns it without a lookup. A null argument is ignored.
     */
    public void setTimeInfo(DutyTime dutyTime) {
        if (dutyTime != null) {
            // 类型的设置
            int turnTo = dutyTime.getType();
            int index = 0;
            for (int type : typeValues) {
                if (type == turnTo) {
                    break;
                }
                index++;
            }
            typeWheel.setCurrentItem(index);
            Context context = getContext();
            Date startTime = dutyTime.getStartDate();
            String turnToDate = TimeFormatUtil.formatDate(context, startTime);
            int afterRoll = 0;
            switch (turnTo) {
                default: {
                    afterRoll = TimeFormatUtil.getDayDiff(context, startDate, turnToDate);
                    break;
                }
                case 1: {
                    afterRoll =  TimeFormatUtil.getWeekDiff(startDate, turnToDate);
                    break;
                }
                case 2: {
                    afterRoll = TimeFormatUtil.getMonthDiff(startDate, turnToDate);
                    break;
                }
            }

            valueWheel.setCurrentItem(afterRoll);
            timeInfo = dutyTime;
        }
    }

    public void setSelectEarlyTime(boolean selectEarlyTime) {
        this.selectEarlyTime = selectEarlyTime;
    }

    public void setSelectAfterTime(boolean selectAfterTime) {
        this.selectAfterTime = selectAfterTime;
    }

    /**
     * Restricts which kinds the type wheel offers and requires init first, since typeWheel and
     * typeAdapter are created there. Any array other than one with exactly one entry keeps the
     * wheel visible and rebuilds typeValues in fixed day, week, month order with duplicates
     * dropped; e.g. {2, 0, 2} gives {0, 2}. A null or empty array restores all three kinds. A
     * single entry hides the wheel and leaves typeValues as it was. Afterwards the first given
     * entry becomes the active kind, e.g. {2, 0} selects month.
     */
    public void setTypes(int[] types) {
        if (this.types == types) {
            return;
        }

        this.types = types;
        if (types == null || types.length != 1) {
            typeWheel.setVisibility(View.VISIBLE);
            if (types != null && types.length > 0) {
                boolean showYear = false;
                boolean showWeek = false;
                boolean showMonth = false;
                for (int type: types) {
                    if (1 == type) {
                        showWeek = true;
                    } else if (2 == type) {
                        showMonth = true;
                    } else  {
                        // Any code other than 1 or 2 sets showYear, which adds code 0.
                        showYear = true;
                    }
                }

                int[] values = new int[types.length];
                int index = 0;
                if (showYear) {
                    values[index++] = 0;
                }

                if (showWeek) {
                    values[index++] = 1;
                }

                if (showMonth) {
                    values[index++] = 2;
                }

                // index counts the distinct kinds found, so the copy trims the unused trailing
                // slots.
                typeValues = new int[index];
                System.arraycopy(values, 0, typeValues, 0, typeValues.length);
            } else {
                typeValues = new int[] {0, 1, 2};
            }

            typeAdapter.setValues(typeValues);
            typeWheel.invalidate();
        } else {
            typeWheel.setVisibility(View.GONE);
        }

        if (types != null && types.length > 0) {
            int i = types[0];
            if (type != i) {
                type = i;
                // 更新显示值
                updateValueWheel(type);
            }
        }

        // If this.type is not in typeValues, the type wheel is left where it was.
        int index = 0;
        for (int type : typeValues) {
            if (type == this.type) {
                typeWheel.setCurrentItem(index);
                break;
            }
            index++;
        }
    }
}
