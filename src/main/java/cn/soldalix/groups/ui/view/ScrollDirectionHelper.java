package cn.soldalix.groups.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Tells which way a list is being scrolled. The touch handler follows the finger: once it has
 * moved the threshold one way, and that way differs from the last one told, the direction
 * listener hears it (scrollUp: the finger went up, the list shows what lies below). Scroll events
 * are passed on to the scroll listener.
 */
public class ScrollDirectionHelper implements AbsListView.OnScrollListener {

    public interface OnDirectionListener {
        void onDirectionChanged(AbsListView view, int firstVisible, int visibleCount, int totalCount, boolean scrollUp);
    }

    private AbsListView.OnScrollListener scrollListener;
    private OnDirectionListener directionListener;
    private int threshold;
    private int firstVisible;
    private int visibleCount;
    private int totalCount;
    private Boolean lastScrollUp;

    public void setScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setDirectionListener(OnDirectionListener listener) {
        this.directionListener = listener;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisible = firstVisibleItem;
        visibleCount = visibleItemCount;
        totalCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /** Follows the finger on the list; never consumes the touch. */
    public class TouchHandler implements View.OnTouchListener {
        private float startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float delta = event.getY() - startY;
                    if (Math.abs(delta) >= threshold) {
                        boolean scrollUp = delta < 0;
                        startY = event.getY();
                        if (lastScrollUp == null || lastScrollUp != scrollUp) {
                            lastScrollUp = scrollUp;
                            if (directionListener != null && v instanceof AbsListView) {
                                directionListener.onDirectionChanged((AbsListView) v, firstVisible, visibleCount,
                                        totalCount, scrollUp);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }
}
