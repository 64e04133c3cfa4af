package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Date;

/**
 * A picker whose value is a date. Whether dates after today may be picked is a setting the
 * subclasses read when they build their ranges.
 */
public abstract class DatePickerBase extends PickerBase {

    private boolean selectFutureEnabled;

    public DatePickerBase(Context context) {
        super(context);
    }

    public DatePickerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePickerBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DatePickerBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract Date getDate();

    public abstract void setDate(Date date);

    public void setSelectFutureEnabled(boolean selectFutureEnabled) {
        this.selectFutureEnabled = selectFutureEnabled;
    }

    public boolean isFutureEnabled() {
        return selectFutureEnabled;
    }
}
