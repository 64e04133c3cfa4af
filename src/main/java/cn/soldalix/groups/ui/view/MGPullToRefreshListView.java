/*
 * Customizes the pull-to-refresh list so that its inner list takes part in nested scrolling and
 * its top header shows nothing. The library calls createRefreshableView to get the
 * NestedScrollingListView. It calls createLoadingLayout to build each loading layout: pulling from
 * the start gets HeaderLoadingLayout, and other modes fall back to the flip layout of
 * MGSwipeRefreshListView. NestedScrollingListView follows one active pointer per gesture and
 * offers each vertical move to a nested scrolling parent through NestedScrollingChildHelper. It
 * then hands the original event to the list and forwards overscroll to the enclosing view.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;

/**
 * 自定义 PullToRefreshListview
 * @See PullToRefreshListView
 */
public class MGPullToRefreshListView extends MGSwipeRefreshListView {

    public MGPullToRefreshListView(Context context) {
        super(context);
    }

    public MGPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGPullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    /**
     * The returned list becomes getRefreshableView(), so the footer that MGSwipeRefreshListView
     * adds through getRefreshableView() is attached to this nested-scrolling list.
     */
    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {

        return new NestedScrollingListView(context, attrs);
    }

    @Override
    protected com.handmark.pulltorefresh.library.internal.LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {

        // Only the start (top) header gets the blank layout; for example, PULL_FROM_END goes to
        // the superclass and becomes a FlipLoadingLayout.
        if (mode == Mode.PULL_FROM_START) {
            return new HeaderLoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
        }
        return super.createLoadingLayout(context, mode, attrs);
    }

    @SuppressLint("ViewConstructor")
    private static class HeaderLoadingLayout extends com.handmark.pulltorefresh.library.internal.LoadingLayout {

        public HeaderLoadingLayout(Context context, PullToRefreshBase.Mode mode,
                                   PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
            super(context, mode, scrollDirection, attrs);

            // Hides the inner frame, so nothing it holds is drawn while pulling; the background is
            // set on that same hidden frame.
            findViewById(R.id.fl_inner).setVisibility(View.GONE);
            findViewById(R.id.fl_inner).setBackgroundResource(R.drawable.bg_title_bar);
        }

        /**
         * A transparent default image keeps the base layout from drawing an icon, and the empty
         * callbacks below leave the header unchanged through the pull, release, refreshing and
         * reset states.
         */
        @Override
        protected int getDefaultDrawableResId() {
            return R.drawable.transparent;
        }

        @Override
        protected void onLoadingDrawableSet(Drawable imageDrawable) {
        }

        @Override
        protected void onPullImpl(float scaleOfLayout) {
        }

        @Override
        protected void pullToRefreshImpl() {
        }

        @Override
        protected void refreshingImpl() {
        }

        @Override
        protected void releaseToRefreshImpl() {
        }

        @Override
        protected void resetImpl() {
        }
    }

    /**
     * Non-static so that overScrollBy can pass the enclosing MGPullToRefreshListView to
     * OverscrollHelper.
     */
    class NestedScrollingListView extends PullToRefreshListView.InternalListViewSDK9 implements NestedScrollingChild {

        /**
         * Holds the id, not the index, of the pointer that drives scrolling; indexes can shift as
         * fingers go down and up, so each MOVE looks the index up again.
         */
        private int activePointerId;

        private NestedScrollingChildHelper childHelper;

        /**
         * Anchor position of the active pointer, rounded by adding 0.5 before the cast (12.6
         * becomes 13); each accepted MOVE measures its delta from here.
         */
        private int lastMotionX;
        private int lastMotionY;
        /**
         * Last accepted vertical delta, used to detect a change of direction; it is 0 after touch
         * start, so the first move is never taken as a reversal.
         */
        private int lastScrollDelta;

        /**
         * Total window shift that the nested parent has caused during this gesture; it is cleared
         * on ACTION_DOWN and in onTouchStart.
         */
        private int[] nestedOffset = new int[2];
        private int[] consumed = new int[2];
        private int[] offsetInWindow = new int[2];

        /**
         * True between gestures; the first MOVE clears it and re-anchors instead of scrolling, and
         * ACTION_UP or ACTION_CANCEL sets it again.
         */
        private boolean nestedScrollPending = true;

        public NestedScrollingListView(Context context, AttributeSet attrs) {
            super(context, attrs);

            childHelper = new NestedScrollingChildHelper(this);

            // Below Lollipop the helper keeps its default disabled state, so its start and
            // dispatch calls report that nothing was dispatched.
            if (CommCheck.isLollipopOrLater()) {
                // 开启嵌套滑动
                setNestedScrollingEnabled(true);
            }
        }

        /**
         * Starts a gesture: clears the delta and the parent offset, anchors at pointer 0, and asks
         * for a vertical nested scroll so that later pre-scroll dispatches can reach a parent.
         */
        private void onTouchStart(MotionEvent ev) {
            lastScrollDelta = 0;
            nestedOffset[0] = nestedOffset[1] = 0;

            activePointerId = MotionEventCompat.getPointerId(ev, 0);

            lastMotionX = (int) (ev.getX() + 0.5f);
            lastMotionY = (int) (ev.getY() + 0.5f);

            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        }


        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            //保存原始事件
            MotionEvent vtev = MotionEvent.obtain(ev);
            final int action = MotionEventCompat.getActionMasked(ev);
            final int actionIndex = MotionEventCompat.getActionIndex(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    nestedOffset[0] = nestedOffset[1] = 0;
                    break;
                }
            }

            vtev.offsetLocation(nestedOffset[0], nestedOffset[1]);
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    onTouchStart(ev);
                    break;
                }
                // A new finger takes over, and anchoring at its own position avoids a jump equal
                // to the distance between the two fingers.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    activePointerId = MotionEventCompat.getPointerId(ev, actionIndex);
                    lastMotionX = (int) (MotionEventCompat.getX(ev, actionIndex) + 0.5f);
                    lastMotionY = (int) (MotionEventCompat.getY(ev, actionIndex) + 0.5f);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    // The tracked pointer is missing from this event, so the move is dropped and,
                    // unlike the other paths, the list never receives it.
                    if (activePointerIndex < 0) {
                        return false;
                    }
                    final int x = (int) (MotionEventCompat.getX(ev, activePointerIndex) + 0.5f);
                    final int y = (int) (MotionEventCompat.getY(ev, activePointerIndex) + 0.5f);

                    // Deltas are anchor minus current, so a finger moving up by 10 px gives dy =
                    // 10, the sign convention dispatchNestedPreScroll works with.
                    int dx = lastMotionX - x;
                    int dy = lastMotionY - y;

                    // The first move of each gesture only re-runs onTouchStart with its
                    // coordinates and is consumed without reaching the list, so scrolling is
                    // measured from where the drag began moving.
                    if (nestedScrollPending) {
                        nestedScrollPending = false;
                        onTouchStart(ev);
                        return true;
                    }

                    // A move whose sign opposes the last accepted one (last 5, now -3) is skipped:
                    // neither the parent nor the anchor is updated, so the next move is measured
                    // from the older anchor.
                    if (!isReversingDirection(lastScrollDelta, dy)) {
                        lastScrollDelta = dy;

                        // Dispatch up to the nested parent first
                        if (dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)) {
                            vtev.offsetLocation(offsetInWindow[0], offsetInWindow[1]);
                            nestedOffset[0] += offsetInWindow[0];
                            nestedOffset[1] += offsetInWindow[1];
                        }

                        // Subtracting the window offset adjusts the anchor, so movement of the
                        // view that the parent caused is not counted again as finger movement on
                        // the next event.
                        lastMotionX = x - offsetInWindow[0];
                        lastMotionY = y - offsetInWindow[1];
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // If the tracked pointer lifts, another remaining pointer becomes the tracked
                    // one and its position becomes the new anchor.
                    if (MotionEventCompat.getPointerId(ev, actionIndex) == activePointerId) {
                        // If index 0 lifted, index 1 takes over; any other index hands over to
                        // index 0.
                        final int newPointerIndex = actionIndex == 0 ? 1 : 0;
                        activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                        lastMotionX = (int) (MotionEventCompat.getX(ev, newPointerIndex) + 0.5f);
                        lastMotionY = (int) (MotionEventCompat.getY(ev, newPointerIndex) + 0.5f);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ends the nested scroll and re-arms nestedScrollPending, so the next
                    // gesture's first move re-anchors again.
                    stopNestedScroll();
                    nestedScrollPending = true;
                    break;
            }

            // The list still receives the original, unshifted event, and returning true whatever
            // super returns keeps this view receiving the rest of the gesture.
            super.onTouchEvent(ev);
            return true;
        }

        @Override
        protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY,
                                       final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {

            // The list's own overscroll handling runs first and decides the return value;
            // OverscrollHelper then lets the enclosing pull-to-refresh view respond to the same
            // overscroll.
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
            com.handmark.pulltorefresh.library.OverscrollHelper.overScrollBy(MGPullToRefreshListView.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);

            return returnValue;
        }

        private boolean isReversingDirection(int previousDelta, int delta) {
            // True only when both deltas are non-zero with opposite signs: (4, -2) and (-1, 3)
            // count as reversing, while (0, -2) and (4, 0) do not.
            return previousDelta > 0 && delta < 0 || previousDelta < 0 && delta > 0;
        }

        /**
         * This method and each NestedScrollingChild method below forward to childHelper, which
         * holds the enabled flag and the current nested parent.
         */
        @Override
        public void setNestedScrollingEnabled(boolean enabled) {
            childHelper.setNestedScrollingEnabled(enabled);
        }

        @Override
        public boolean isNestedScrollingEnabled() {
            return childHelper.isNestedScrollingEnabled();
        }

        @Override
        public boolean startNestedScroll(int axes) {
            return childHelper.startNestedScroll(axes);
        }

        @Override
        public void stopNestedScroll() {
            childHelper.stopNestedScroll();
        }

        @Override
        public boolean hasNestedScrollingParent() {
            return childHelper.hasNestedScrollingParent();
        }

        @Override
        public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
            return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
        }

        @Override
        public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
            return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
        }

        @Override
        public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
            return childHelper.dispatchNestedPreFling(velocityX, velocityY);
        }

        @Override
        public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
            return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
        }
    }
}
