/*
 * Wraps content in a frame that calls its listener when the user flings rightward across it. Touch
 * events reach a gesture detector from dispatch, intercept and touch handling. dispatchTouchEvent
 * tracks whether children have started consuming the moves, and once they have, the release is
 * left to them. Touches that start inside views listed in childRects are ignored.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.soldalix.groups.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class SwipeBackLayout extends FrameLayout implements GestureDetector.OnGestureListener {

    public interface OnSwipeBackListener {

        void onSwipeBack();
    }

    private GestureDetectorCompat gestureDetector;
    private OnSwipeBackListener swipeListener;

    /**
     * Thresholds for onFling: 200dp of rightward travel, converted to pixels, and 600 pixels per
     * second of horizontal speed in either direction.
     */
    private int minFlingDistance;
    private int minFlingVelocity;

    private List<View> childRects = new ArrayList<View>();

    public SwipeBackLayout(Context context, OnSwipeBackListener swipeListener) {
        super(context);
        this.swipeListener = swipeListener;
        gestureDetector = new GestureDetectorCompat(context, this);
        minFlingDistance = KeyboardUtils.dpToPx(context, 200);
        minFlingVelocity = 600;
    }

    /**
     * getHitRect gives each view's bounds in its parent's coordinates, which match this event's x
     * and y when the views are direct children. An empty list means no touch counts as on a child.
     */
    private boolean isTouchOnChild(MotionEvent e) {
        boolean onChild = false;
        Rect itemRect = new Rect();
        for (View v : childRects) {
            v.getHitRect(itemRect);
            if (itemRect.contains((int) e.getX(), (int) e.getY())) {
                onChild = true;
                break;
            }
        }

        return onChild;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Example at density 2: a press at x 50 released at x 500 at a speed of 800 travels 450
        // pixels, over the 400 pixel minimum, so the listener fires and the fling is consumed.
        // Leftward flings give a negative difference and fail the check.
        if (isTouchOnChild(e1)) return false;

        float diff = e2.getX() - e1.getX();
        if ((diff >= minFlingDistance) && (Math.abs(velocityX) >= minFlingVelocity)) {
            swipeListener.onSwipeBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once children are scrolling, the release is not intercepted; otherwise every event feeds
        // the detector, and a detected fling takes the gesture away from the children.
        if ((ev.getAction() == MotionEvent.ACTION_UP) && isScrolling) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return gestureDetector.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isTouchOnChild(event)) return false;

        // The down event must be claimed with true, because onDown returns false; otherwise later
        // events of the gesture would not reach this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            gestureDetector.onTouchEvent(event);
            return true;
        } else {
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Per-gesture state, reset on each down: firstTouchResult is -1 before the first move, then 1
     * or 0 for whether children handled that move.
     */
    private boolean isScrolling;
    private int firstTouchResult;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            isScrolling = false;
            firstTouchResult = -1;
        } else if (action == MotionEvent.ACTION_UP) {
            // Before children see the release, a fling detected here ends the gesture as a swipe
            // back.
            if (!isScrolling && gestureDetector.onTouchEvent(ev)) {
                return true;
            }
        }
        boolean result = super.dispatchTouchEvent(ev);
        // A cancel, or a handled move after a first move that was not handled, marks the children
        // as scrolling for the rest of the gesture.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            isScrolling = true;
        } else if ((action == MotionEvent.ACTION_MOVE) && !isScrolling) {
            if (firstTouchResult == -1) {
                firstTouchResult = result ? 1 : 0;
            } else if ((result ? 1 : 0) > firstTouchResult) {
                isScrolling = true;
            }
        }

        return result;
    }
}
