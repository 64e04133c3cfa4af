/*
 * Follows a single touch on a view and sorts it into a tap, or an upward swipe that may fall back,
 * by comparing the vertical travel from the down point with a threshold of 100 dp converted to
 * pixels. The state flags make onSwipeUp and onSwipeDown fire once per threshold crossing, not
 * once per move event. A release after an upward crossing ends the gesture; any other release
 * reports a tap with its duration.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import cn.soldalix.groups.utils.KeyboardUtils;

public class SwipeGestureDetector implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen Y is used so the travel is measured correctly even if the view moves
                // under the finger.
                downY = event.getRawY();
                // Starts in the down state, so onSwipeDown fires only after the finger has first
                // crossed upward and then come back.
                swipedDown = true;
                swipedUp = false;
                downTime = event.getEventTime();

                listener.onGestureStart(this);

                // Returning true on down keeps the move and up events for this gesture coming to
                // this listener.
                return true;

            case MotionEvent.ACTION_MOVE:
                // Travel is measured upward from the down point; a finger moved downward never
                // passes the threshold.
                if (downY - event.getRawY() > swipeThreshold) {
                    swipedDown = false;
                    if (!swipedUp) {
                        swipedUp = true;
                        listener.onSwipeUp(this);
                    }
                } else {
                    swipedUp = false;
                    if (!swipedDown) {
                        swipedDown = true;
                        listener.onSwipeDown(this);
                    }
                }

                return true;

            case MotionEvent.ACTION_UP:
                // A release while past the threshold ends the gesture. A release below it, even
                // after a swipe up and back, counts as a tap.
                if (swipedUp) {
                    listener.onGestureEnd(this);
                } else {
                    // Tap duration is measured in event time from the down event.
                    long tapTime = event.getEventTime() - downTime;
                    listener.onTap(this, tapTime);
                }

                return true;

            case MotionEvent.ACTION_CANCEL:
                listener.onGestureEnd(this);
                return true;
        }
        return false;
    }

    public interface SwipeListener {
        boolean onGestureStart(SwipeGestureDetector detector);
        void onSwipeUp(SwipeGestureDetector detector);
        void onSwipeDown(SwipeGestureDetector detector);
        void onGestureEnd(SwipeGestureDetector detector);
        void onTap(SwipeGestureDetector detector, long tapTime);
    }

    /**
     * No-op adapter, so callers override only the callbacks they need.
     */
    public static class SwipeListenerAdapter implements SwipeListener {
        @Override public boolean onGestureStart(SwipeGestureDetector detector) { return false; }
        @Override public void onSwipeUp(SwipeGestureDetector detector) {
        }
        @Override public void onSwipeDown(SwipeGestureDetector detector) {
        }
        @Override public void onGestureEnd(SwipeGestureDetector detector) {
        }
        @Override public void onTap(SwipeGestureDetector detector, long tapTime) {
        }
    }

    private SwipeListener listener;
    private float swipeThreshold;
    private float downY;
    private long downTime;
    private boolean swipedUp;
    private boolean swipedDown;

    /**
     * Registers itself as the view's touch listener, so it replaces any listener the view already
     * had.
     */
    public SwipeGestureDetector(Context c, View touchView, SwipeListener listener) {
        this.listener = listener;
        touchView.setOnTouchListener(this);
        swipeThreshold = KeyboardUtils.dpToPx(c, 100.0F);
    }
}
