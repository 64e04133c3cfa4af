/*
 * Shows a panel of app entries as pages of a pager, with an index bar and a mask view beside it.
 * After inflation it finds the pager, index bar, mask and panel. setList forwards the items to the
 * pager and sizes the index bar to the page count, and each page change moves the index bar's
 * current position. hidePanel fades the mask and slides the panel down together, then hides the
 * whole layout and notifies the caller; isAnimating reports whether that animation is still
 * running.
 */
package cn.soldalix.groups.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.AnimatorEndListener;
import cn.soldalix.ui.comm_view.IndexBar;

import java.util.ArrayList;

/**
 * 应用入口(Panel)布局.
 */
public class AppsEntryLayout extends MGRelativeLayout implements ViewPager.OnPageChangeListener {

    private View maskView;

    private IndexBar indexBar;

    private View panelView;

    /** 隐藏监听 */
    public interface OnHiddenListener {
        /**
         * 当Panel隐藏时调用
         *
         * @param layout 布局
         */
        public void onHidden(AppsEntryLayout layout);
    }

    /**
     * @see MGRelativeLayout#MGRelativeLayout(android.content.Context)
     */
    public AppsEntryLayout(Context context) {
        super(context);
    }

    /**
     * @see MGRelativeLayout#MGRelativeLayout(android.content.Context, android.util.AttributeSet)
     */
    public AppsEntryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see MGRelativeLayout#MGRelativeLayout(android.content.Context, android.util.AttributeSet, int)
     */
    public AppsEntryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see MGRelativeLayout#MGRelativeLayout(android.content.Context, android.util.AttributeSet, int)
     */
    public AppsEntryLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
    }

    /**
     * 隐藏Panel
     *
     * @param listener 隐藏监听
     */
    public void hidePanel(final OnHiddenListener listener) {
        // 渐隐动画
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(maskView, "alpha", 1F, 0F);
        animator1.setInterpolator(new AccelerateInterpolator(3.0f));
        // 下移动画
        int height = panelView.getMeasuredHeight();
        if (height < 1) {
            height = getResources().getDimensionPixelSize(R.dimen.apps_entry_panel_height);
        }
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(panelView, "translationY", 0F, height);
        AnimatorSet set = new AnimatorSet();
        // Both animations run together for 250 ms; the layout becomes GONE only in the end
        // listener, so it stays visible until the animation completes.
        set.playTogether(animator1, animator2);
        set.setDuration(250);
        set.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                clearAnimation();
                setVisibility(GONE);
                if (listener != null) {
                    listener.onHidden(AppsEntryLayout.this);
                }
            }
        });
        set.start();
        // Kept only so isAnimating can query it; each call replaces it and nothing clears it.
        currentAnimator = set;
    }

    private AnimatorSet currentAnimator;

    /**
     * 是否在执行动画
     *
     * @return {@code true}表示是, {@code false}表示不是
     */
    public boolean isAnimating() {
        return currentAnimator != null && currentAnimator.isRunning();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 关闭按钮
        findViewById(R.id.close);
        // Pager
        pager = (AppsEntryViewPager) findViewById(R.id.pager);
        if (pager != null) {
            // The layout listens to its own pager so the index bar follows page changes.
            pager.addOnPageChangeListener(this);
        }
        // IndexBar
        indexBar = (IndexBar) findViewById(R.id.index_bar);
        // Mask
        maskView = findViewById(R.id.mask);
        // Panel
        panelView = findViewById(R.id.panel);
        if (panelView != null) {
            // A clickable panel consumes touches on itself instead of letting them pass to what
            // lies beneath it.
            panelView.setClickable(true);
        }

    }

    private AppsEntryViewPager pager;


    // Pager接口
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Skips the update while the index bar has no pages, e.g. before setList has run.
        if (indexBar != null && indexBar.getCount() > 0) {
            indexBar.setCurrent(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Needs onFinishInflate to have found both the pager and the index bar. The page count rounds
     * up, e.g. 23 items with PAGE_SIZE 10 give 3, and a null or empty list gives 0.
     */
    public synchronized void setList(ArrayList list) {
        pager.setList(list);
        int count = 0;
        if (list != null && !list.isEmpty()) {
            count = (int) Math.ceil(list.size() / (float) AppsEntryViewPager.PAGE_SIZE);
        }
        indexBar.setCount(count);
    }

}
