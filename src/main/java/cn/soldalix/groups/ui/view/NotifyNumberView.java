package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;

/**
 * An unread-count badge holding its circle (id circle): a positive number is shown (above 99 as
 * "99+"), -1 shows a dot and 0 hides the badge. The circle is red unless another background is set.
 */
public class NotifyNumberView extends FrameLayout {

    private int number;
    private TextView circle;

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
        circle = new TextView(getContext());
        circle.setId(R.id.circle);
        addView(circle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        circle.setGravity(Gravity.CENTER);
        circle.setTextColor(Color.WHITE);
        circle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        if (getBackground() == null) {
            GradientDrawable red = new GradientDrawable();
            red.setShape(GradientDrawable.OVAL);
            red.setColor(Color.RED);
            circle.setBackground(red);
        }
        setNumber(0);
    }

    public void setNotifyResource(int resId) {
        circle.setBackgroundResource(resId);
    }

    /** Places the circle inside the badge. */
    public void setGravity(int gravity) {
        ((LayoutParams) circle.getLayoutParams()).gravity = gravity;
        requestLayout();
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
        circle.setMinWidth(size);
        circle.setMinHeight(size);
        circle.setText(number == -1 ? null : (number > 99 ? "99+" : String.valueOf(number)));
    }
}
