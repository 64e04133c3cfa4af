package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cn.soldalix.groups.logic.transport.data.AttendanceResp;

/**
 * The day of an attendance sheet with buttons to the day before and after (not past today),
 * and that day's count of present against all. The day is given as yyyyMMdd.
 */
public class SwitchDayView extends LinearLayout implements View.OnClickListener {

    public interface OnDateChangeListener {
        void onDateChanged(String dateString, Date date);
    }

    private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final SimpleDateFormat display = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final Calendar day = Calendar.getInstance();
    private TextView prev;
    private TextView next;
    private TextView dateText;
    private TextView summaryText;
    private OnDateChangeListener listener;

    public SwitchDayView(Context context) {
        super(context);
        build();
    }

    public SwitchDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        build();
    }

    private void build() {
        if (dateText != null) {
            return;
        }
        setOrientation(VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        prev = new TextView(getContext());
        prev.setText("\u2039");
        prev.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        prev.setPadding(pad, pad, pad, pad);
        prev.setOnClickListener(this);
        dateText = new TextView(getContext());
        dateText.setGravity(Gravity.CENTER);
        next = new TextView(getContext());
        next.setText("\u203a");
        next.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        next.setPadding(pad, pad, pad, pad);
        next.setOnClickListener(this);
        row.addView(prev);
        row.addView(dateText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(next);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        summaryText = new TextView(getContext());
        summaryText.setGravity(Gravity.CENTER);
        summaryText.setPadding(pad, 0, pad, pad);
        addView(summaryText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateDate();
    }

    public void setDateChangeListener(OnDateChangeListener listener) {
        this.listener = listener;
    }

    public String getCurDate() {
        return format.format(day.getTime());
    }

    /**
     * Shows the given day (yyyyMMdd); a text that is not a day is ignored.
     */
    public void setDate(String date) {
        if (date == null) {
            return;
        }
        try {
            day.setTime(format.parse(date));
            updateDate();
        } catch (java.text.ParseException e) {
            // not a day: the shown day stays
        }
    }

    public void setAttendanceData(AttendanceResp.AttendanceSummary summary) {
        if (summary == null) {
            summaryText.setText(null);
            return;
        }
        summaryText.setText(summary.attendedCount + "/" + summary.totalCount);
    }

    private boolean isToday() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    private void updateDate() {
        dateText.setText(display.format(day.getTime()));
        next.setEnabled(!isToday());
        next.setAlpha(isToday() ? 0.3f : 1f);
    }

    @Override
    public void onClick(View v) {
        if (v == next && isToday()) {
            return;
        }
        day.add(Calendar.DAY_OF_MONTH, v == prev ? -1 : 1);
        updateDate();
        summaryText.setText(null);
        if (listener != null) {
            listener.onDateChanged(getCurDate(), day.getTime());
        }
    }
}
