package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A count with minus and plus buttons, from 0 to the max count. A change is applied only when
 * the listener accepts it (returns true), or when there is no listener.
 */
public class ControlCountView extends LinearLayout implements View.OnClickListener {

    public interface CountChangeListener {
        boolean onCountChange(ControlCountView view, int count, boolean increase);
    }

    private final TextView minus;
    private final TextView countText;
    private final TextView plus;
    private int count;
    private int maxCount = Integer.MAX_VALUE;
    private CountChangeListener countChangeListener;

    public ControlCountView(Context context) {
        this(context, null);
    }

    public ControlCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        minus = button("\u2212", pad);
        countText = new TextView(context);
        countText.setPadding(pad, 0, pad, 0);
        plus = button("+", pad);
        addView(minus);
        addView(countText);
        addView(plus);
        update();
    }

    private TextView button(String text, int pad) {
        TextView b = new TextView(getContext());
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setPadding(pad, 0, pad, 0);
        b.setOnClickListener(this);
        return b;
    }

    public void setOnCountChangeListener(CountChangeListener listener) {
        this.countChangeListener = listener;
    }

    public CountChangeListener getCountChangeListener() {
        return countChangeListener;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        update();
    }

    public void setCurrentCount(int count) {
        this.count = Math.max(0, count);
        update();
    }

    public int getCurrentCount() {
        return count;
    }

    private void update() {
        countText.setText(String.valueOf(count));
        minus.setVisibility(count > 0 ? VISIBLE : INVISIBLE);
        countText.setVisibility(count > 0 ? VISIBLE : INVISIBLE);
        plus.setEnabled(count < maxCount);
    }

    @Override
    public void onClick(View v) {
        boolean increase = v == plus;
        int target = increase ? count + 1 : count - 1;
        if (target < 0 || target > maxCount) {
            return;
        }
        if (countChangeListener == null || countChangeListener.onCountChange(this, target, increase)) {
            count = target;
            update();
        }
    }
}
