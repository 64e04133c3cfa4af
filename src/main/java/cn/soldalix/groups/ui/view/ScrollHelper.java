package cn.soldalix.groups.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Follows a list's scrolling for a listener that shows or hides things with it: on every scroll
 * it tells whether the list is moving toward its bottom (the finger went up, as the touch
 * listener saw) or is within the bottom offset of its end. Scroll events are passed on to the
 * scroll listener as well.
 */
public class ScrollHelper implements AbsListView.OnScrollListener {

    public interface ListScrollListener {
        /** toBottom: the list moves toward its end, or has reached it. */
        default void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                                  boolean toBottom) {
            onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount, toBottom);
        }

        /** The same, for listeners that name it so. */
        default void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                               boolean scrolling) {
        }
    }

    private ListScrollListener listScrollListener;
    private AbsListView.OnScrollListener onScrollListener;
    private int bottomOffset;
    private boolean fingerUp;

    public void setListScrollListener(ListScrollListener listener) {
        this.listScrollListener = listener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        if (listScrollListener == null || totalItemCount == 0) {
            return;
        }
        boolean atBottom = false;
        if (firstVisibleItem + visibleItemCount >= totalItemCount && view.getChildCount() > 0) {
            View last = view.getChildAt(view.getChildCount() - 1);
            atBottom = last.getBottom() - view.getHeight() + view.getPaddingBottom() <= bottomOffset;
        }
        listScrollListener.onListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, fingerUp || atBottom);
    }

    /** Notes which way the finger moves on the list; never consumes the touch. */
    public class ScrollTouchListener implements View.OnTouchListener {
        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float y = event.getY();
                    if (y != lastY) {
                        fingerUp = y < lastY;
                        lastY = y;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }
}
