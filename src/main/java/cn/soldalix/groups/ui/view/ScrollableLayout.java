package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A header over a scrolling page (tabs with lists): dragging up first scrolls the header away,
 * then the page's list scrolls; dragging down scrolls the list back to its top (as its
 * {@link ScrollChecker} tells) before the header comes back. The last child is as tall as the
 * layout, so the page fills it once the header is gone.
 */
public class ScrollableLayout extends LinearLayout {

    private final ScrollChecker helper = new ScrollChecker();
    private final int touchSlop;
    private float lastY;
    private float downY;
    private boolean dragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollChecker getHelper() {
        return helper;
    }

    private int getMaxScroll() {
        return getChildCount() > 1 ? getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        if (count > 1) {
            View last = getChildAt(count - 1);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int others = 0;
            for (int i = 1; i < count - 1; i++) {
                others += getChildAt(i).getMeasuredHeight();
            }
            last.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - others), MeasureSpec.EXACTLY));
            setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight() + others + last.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    boolean up = dy < 0;
                    if ((up && getScrollY() < getMaxScroll()) || (!up && getScrollY() > 0 && helper.isAtTop())) {
                        dragging = true;
                        lastY = ev.getY();
                    }
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (lastY - ev.getY());
                lastY = ev.getY();
                int target = Math.max(0, Math.min(getMaxScroll(), getScrollY() + delta));
                scrollTo(0, target);
                return true;
            case MotionEvent.ACTION_DOWN:
                return true;
            default:
                dragging = false;
                return true;
        }
    }
}
