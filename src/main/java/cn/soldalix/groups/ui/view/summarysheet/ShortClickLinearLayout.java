package cn.soldalix.groups.ui.view.summarysheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A row that counts a touch as a click only when the finger did not move (a scroll of the sheet
 * is not a click). Its children still get the touches.
 */
public class ShortClickLinearLayout extends LinearLayout {

    public interface CustomClickListener {
        void onCustomClick(ShortClickLinearLayout clickLayout);
    }

    private CustomClickListener customClickListener;
    private float downX;
    private float downY;
    private boolean moved;

    public ShortClickLinearLayout(Context context) {
        super(context);
    }

    public ShortClickLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortClickLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomClickListener(CustomClickListener listener) {
        this.customClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && isClickable() && customClickListener != null) {
                    customClickListener.onCustomClick(this);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
