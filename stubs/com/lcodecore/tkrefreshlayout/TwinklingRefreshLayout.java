// Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), written for this project:
// a frame round one scrolling child (its first child from the layout): pulled down at the top it
// calls onRefresh, pulled up at the bottom it shows the bottom view and calls onLoadMore;
// finishRefreshing / finishLoadmore put the content back.
package com.lcodecore.tkrefreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {

    private static final float DAMPING = 2f;
    private final int touchSlop;
    private final float bottomHeight;
    private float overScrollHeight;
    private final FrameLayout bottomContainer;
    private IBottomView bottomView;
    private View childView;
    private RefreshListenerAdapter listener;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private float downY;
    private boolean dragging;
    private boolean busy;
    /** Pull distance: above 0 the content is moved down (refresh), below 0 up (load more). */
    private float offset;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        bottomHeight = 60 * density;
        overScrollHeight = 80 * density;
        bottomContainer = new FrameLayout(context);
        addView(bottomContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != bottomContainer) {
                childView = getChildAt(i);
                break;
            }
        }
        bottomContainer.bringToFront();
    }

    public void setBottomView(IBottomView view) {
        bottomView = view;
        bottomContainer.removeAllViews();
        bottomContainer.addView(view.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    /** How far past the bottom view the content may be pulled, in px. */
    public void setOverScrollHeight(float height) {
        overScrollHeight = height;
    }

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        listener = refreshListener;
    }

    public void finishRefreshing() {
        busy = false;
        animateTo(0);
    }

    public void finishLoadmore() {
        busy = false;
        if (bottomView != null) {
            bottomView.onFinish();
        }
        animateTo(0);
    }

    private boolean canPullDown() {
        return enableRefresh && childView != null && !childView.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        return enableLoadmore && childView != null && !childView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (busy) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > touchSlop && canPullDown() || dy < -touchSlop && canPullUp()) {
                    dragging = true;
                    downY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dy = (event.getY() - downY) / DAMPING;
                float max = bottomHeight + overScrollHeight;
                setOffset(Math.max(-max, Math.min(max, dy)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                release();
                return true;
            default:
                return true;
        }
    }

    private void release() {
        if (offset <= -bottomHeight && listener != null) {
            busy = true;
            animateTo(-bottomHeight);
            if (bottomView != null) {
                bottomView.startAnim(bottomHeight + overScrollHeight, bottomHeight);
            }
            listener.onLoadMore(this);
        } else if (offset >= bottomHeight && listener != null) {
            busy = true;
            animateTo(bottomHeight);
            listener.onRefresh(this);
        } else {
            animateTo(0);
        }
    }

    private void setOffset(float value) {
        offset = value;
        if (childView != null) {
            childView.setTranslationY(value);
        }
        ViewGroup.LayoutParams lp = bottomContainer.getLayoutParams();
        lp.height = value < 0 ? (int) -value : 0;
        bottomContainer.setLayoutParams(lp);
        if (value < 0 && bottomView != null && !busy) {
            bottomView.onPullingUp(-value / bottomHeight, bottomHeight + overScrollHeight, bottomHeight);
        }
        if (value == 0 && bottomView != null && !busy) {
            bottomView.reset();
        }
    }

    private void animateTo(float target) {
        ValueAnimator animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
