package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An unread-count badge: a positive number is shown (above 99 as "99+"), -1 shows a dot and
 * 0 hides the badge. The badge is a red circle unless another background is set.
 */
public class NotifyNumberView extends TextView {

    private int number;

    public NotifyNumberView(Context context) {
        super(context);
        init();
    }

    public NotifyNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotifyNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        if (getBackground() == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.RED);
            setBackground(circle);
        }
        setNumber(0);
    }

    public void setNotifyResource(int resId) {
        setBackgroundResource(resId);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
        if (number == 0 || number < -1) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number == -1 ? 8 : 16,
                getResources().getDisplayMetrics());
        setMinWidth(size);
        setMinHeight(size);
        setText(number == -1 ? null : (number > 99 ? "99+" : String.valueOf(number)));
    }
}
