package cn.soldalix.groups.ui.view;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells which way a RecyclerView is being scrolled: once the content has moved the threshold one
 * way, and that way differs from the last one told, the listener hears it (scrollUp: the content
 * moved up, showing what lies below). The touch handler starts a new count at each touch.
 */
public class RecyclerScrollHelper extends RecyclerView.OnScrollListener {

    public interface OnDirectionListener {
        void onDirectionChanged(RecyclerView view, int dx, int dy, boolean scrollUp);
    }

    private int threshold;
    private OnDirectionListener listener;
    private int distance;
    private Boolean lastScrollUp;

    public void setup(int threshold, OnDirectionListener listener) {
        this.threshold = threshold;
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy == 0) {
            return;
        }
        if ((distance > 0 && dy < 0) || (distance < 0 && dy > 0)) {
            distance = 0;
        }
        distance += dy;
        if (Math.abs(distance) >= threshold) {
            boolean scrollUp = distance > 0;
            distance = 0;
            if (lastScrollUp == null || lastScrollUp != scrollUp) {
                lastScrollUp = scrollUp;
                if (listener != null) {
                    listener.onDirectionChanged(recyclerView, dx, dy, scrollUp);
                }
            }
        }
    }

    /** Starts a new count at each touch; never consumes the touch. */
    public class TouchHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                distance = 0;
            }
            return false;
        }
    }
}
