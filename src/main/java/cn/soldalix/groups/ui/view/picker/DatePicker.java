package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.NumberWheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

import java.util.Calendar;
import java.util.Date;

/**
 * A year / month / day picker. The header and the three wheels are built in code. Years run
 * from 1900 to 50 years after this one. The future flag does not bound the wheels: as in
 * DateHourPicker, dates after today stay selectable without it (forms such as a borrow's planned
 * return refuse a past date themselves).
 */
public class DatePicker extends DatePickerBase implements OnWheelChangedListener {

    private static final int START_YEAR = 1900;

    private WheelNumTextView yearWheel;
    private WheelNumTextView monthWheel;
    private WheelNumTextView dayWheel;
    private int endYear;

    public DatePicker(Context context) {
        super(context);
        initViews();
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        Context context = getContext();
        addHeader();

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(HORIZONTAL);
        yearWheel = new WheelNumTextView(context);
        monthWheel = new WheelNumTextView(context);
        dayWheel = new WheelNumTextView(context);
        wheels.addView(yearWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        wheels.addView(monthWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        wheels.addView(dayWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(wheels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        endYear = Calendar.getInstance().get(Calendar.YEAR) + 50;
        yearWheel.setAdapter(new NumberWheelAdapter(START_YEAR, endYear));
        monthWheel.setAdapter(new NumberWheelAdapter(1, 12, "%02d"));
        yearWheel.addChangingListener(this);
        monthWheel.addChangingListener(this);
        dayWheel.addChangingListener(this);

        finishInit();
        setDate(new Date());
    }

    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(START_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(dayWheel.getCurrentItem(), days - 1);
        dayWheel.setAdapter(new NumberWheelAdapter(1, days, "%02d"));
        dayWheel.setCurrentItem(day);
    }

    @Override
    public void onWheelChanged(WheelNumTextView wheel, int oldValue, int newValue) {
        if (wheel != dayWheel) {
            updateDays();
        }
    }

    @Override
    public Date getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(START_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1);
        return c.getTime();
    }

    @Override
    public void setDate(Date date) {
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
        }
        int year = Math.max(START_YEAR, Math.min(endYear, c.get(Calendar.YEAR)));
        yearWheel.setCurrentItem(year - START_YEAR);
        monthWheel.setCurrentItem(c.get(Calendar.MONTH));
        updateDays();
        dayWheel.setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
    }
}
