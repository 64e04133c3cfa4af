package cn.soldalix.ui.comm_view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the user guide: dragging on past the last page by more than the exceed distance
 * tells the listener (which closes the guide).
 */
public class GuideViewPager extends ViewPager {

    public interface OnMoveExceedListener {
        /**
         * @return true when the gesture was handled
         */
        boolean onMoveExceed(GuideViewPager pager, MotionEvent event);
    }

    private int count;
    private int moveExceedDistance;
    private OnMoveExceedListener onMoveExceedListener;
    private float downX;
    private boolean exceeded;

    public GuideViewPager(Context context) {
        super(context);
    }

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMoveExceedDistance(int distance) {
        this.moveExceedDistance = distance;
    }

    public void setOnMoveExceedListener(OnMoveExceedListener listener) {
        this.onMoveExceedListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                exceeded = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!exceeded && count > 0 && getCurrentItem() == count - 1
                        && downX - ev.getX() > moveExceedDistance && onMoveExceedListener != null) {
                    exceeded = true;
                    if (onMoveExceedListener.onMoveExceed(this, ev)) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
