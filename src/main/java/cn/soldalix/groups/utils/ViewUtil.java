/*
 * Static helpers for View visibility, click wiring, dialog dismissal, simple rotation and fade
 * animations, and for finding a child's rectangle relative to an ancestor. Most helpers quietly
 * ignore a null view; setClickListeners is an exception and calls every element directly. Hiding
 * through hideIfVisible, hideViews and updateVisibility uses GONE, while setInvisible keeps the
 * view's layout space.
 */
package cn.soldalix.groups.utils;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.lcodecore.tkrefreshlayout.utils.LogUtil;

import cn.soldalix.groups.ui.view.OptionPicker;

/**
 * 通用view的显示、隐藏、动画帮助类
 */

public class ViewUtil {

    /**
     * The target states for animateVisibility.
     */
    public enum AnimationState {
        STATE_SHOW, STATE_HIDDEN
    }

    /**
     * 该View是否处于显示的状态
     *
     * @param v view
     * @return true 显示， false 隐藏
     */
    public static boolean isVisible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public static boolean isNotNull(View v){
        return v != null;
    }

    public static boolean isNull(View v){
        return v == null;
    }

    /**
     * Whether the image view shows a drawable already.
     */
    public static boolean hasImage(ImageView v) {
        return v != null && v.getDrawable() != null;
    }

    /**
     * 设置View为可显示的
     */
    public static void setVisible(View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示（visible 为 true）或隐藏（GONE）View
     */
    public static void setVisible(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置View为可显示的
     */
    public static void setVisibleIfHidden(View v) {
        // Writes only when the view is not already visible, which avoids a redundant setVisibility
        // call.
        if (v != null && v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null entries are skipped because setVisible ignores them.
     */
    public static void showAll(View... views){
        for (View view : views){
            setVisible(view);
        }
    }

    /**
     * Every element must be non-null; a null listener clears the existing listeners.
     */
    public static void setClickListeners(@Nullable View.OnClickListener listener, View... views){
        for (View view : views){
            view.setOnClickListener(listener);
        }
    }

    /**
     * 隐藏控件
     */
    public static void setInvisible(View view) {
        // INVISIBLE keeps the view's layout space, unlike GONE in setGone.
        if (view != null && view.getVisibility() != View.INVISIBLE) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void setGone(View view) {
        if (null != view) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * none activity view click.
     */
    public static void setClickListenerById(View view,
                                            int id,
                                            @Nullable View.OnClickListener listener) {
        // Does nothing when the root is null or no child has that id.
        if (null == view) {
            return;
        }

        View v = view.findViewById(id);
        if (null == v) {
            return;
        }

        v.setOnClickListener(listener);
    }

    /**
     * A click on the view toggles the checkable, which may be a different widget.
     */
    public static void bindToggle(View view, final Checkable checkable) {
        if (null == view || null == checkable) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkable.toggle();
            }
        });
    }

    /**
     * Animate rotation
     */
    public static void animateRotation(View target, int duration, TimeInterpolator intotor) {
        // Always rotates from 90 degrees back to 0, whatever the current rotation is; the duration
        // is in milliseconds.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", 90f, 0f).setDuration(duration);
        animator.setInterpolator(intotor);
        animator.start();
    }

    public static void animateVisibility(final View target, AnimationState state, long duration) {

        if (null == target) {
            return;
        }

        float fromAlpha;
        float toAlpha;

        // Showing sets VISIBLE and fades from 0 to 1. Hiding sets GONE and uses 1 to 0. A null
        // state leaves the visibility unchanged and animates 0 to 0.
        if (state == AnimationState.STATE_SHOW) {

            fromAlpha = 0.0f;
            toAlpha = 1.0f;
            target.setVisibility(View.VISIBLE);
        } else if (state == AnimationState.STATE_HIDDEN) {

            fromAlpha = 1.0f;
            toAlpha = 0.0f;
            target.setVisibility(View.GONE);
        } else {
            fromAlpha = 0.0f;
            toAlpha = 0.0f;
        }
        Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        // Fill-after keeps the final alpha applied until onAnimationEnd clears the animation.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation removes the retained alpha, so from then on only the
                // view's visibility decides what is drawn.
                target.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        target.setAnimation(animation);
        animation.start();
    }

    /**
     * 基于boolean更改View的显示
     *
     * @param target target View
     * @param visbility boolean
     */
    public static void updateVisibility(View target, boolean visbility) {
        // true goes to setVisibleIfHidden and false to hideIfVisible, so hiding here means GONE.
        if (visbility) {
            setVisibleIfHidden(target);
        } else {
            hideIfVisible(target);
        }
    }

    /**
     * 传入多个view的id显示
     */
    public static void showViews(View block, int... view) {

        if (null == block) {

            return;
        }

        // Guards against an explicitly null varargs array.
        if (null == view) {

            return;
        }

        for (int resId : view) {

            // Ids that are not found under the block are skipped.
            View v = block.findViewById(resId);
            if (isNotNull(v)) {
                setVisible(v);
            }
        }
    }

    /**
     * 传入多个view的id隐藏
     */
    public static void hideViews(View block, int... view) {

        if (null == block) {
            return;
        }

        if (null == view) {
            return;
        }

        for (int ids : view) {
            View v = block.findViewById(ids);
            if (isNotNull(v)) {
                hideIfVisible(v);
            }
        }
    }


    /**
     * 当该view可见时, 设置为隐藏
     * @param v view
     */
    public static void hideIfVisible(View v) {
        if (v != null && v.getVisibility() != View.GONE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * 设置View是否显示
     * @param view view view
     * @param showOrHide showOrHide
     */
    public static void setVisibilityIfNotNull(View view, boolean showOrHide) {
        if (isNotNull(view)) {
            view.setVisibility(showOrHide ? View.VISIBLE : View.GONE);
        }
    }

    public static void closeDialog(@Nullable OptionPicker picker){
        if (null == picker){
            return;
        }
        // The picker is released even when it was not showing.
        if (picker.isShowing()){
            picker.dismiss();
        }
        picker.release();
    }

    public static void dismissDialog(@Nullable MessageDialog md){
        if (null == md) {
            return;
        }
        // Only dismisses the dialog; unlike closeDialog it calls no release.
        if (md.isShowing()) {
            md.dismiss();
        }
    }

    /**
     * EditText 内容是否为空
     * @param editText edt
     * @return true 内容为空 / false 内容不为空
     */
    public static boolean isEmptyText(EditText editText){
        // A null EditText counts as empty, and so does text that StringUtils.isBlank rejects.
        return editText == null || StringUtils.isBlank(editText.getText().toString());
    }

    /**
     * Returns the child's rectangle in the parent's coordinates by adding up the hit-rect offsets
     * of each view on the way up. For example, a child at left 10, top 20 inside a container at
     * top 100 under the parent gives left 10, top 120. Right and bottom come from the child's
     * measured size.
     */
    public static Rect getRelativeRect(View parent, View child){

        if (child == null || parent == null){

            throw new IllegalArgumentException("parent and child can not be null .");
        }

        Rect result = new Rect();
        Rect tmpRect = new Rect();

        /**
         * go up one by one.
         */
        View tmp = child;
        View stop = null;

        Context context = child.getContext();
        // With an Activity context the walk stops at the window's decor view; otherwise it stops
        // only at the parent, or throws when the chain runs out.
        if (context instanceof Activity){

            stop = ((Activity)context).getWindow().getDecorView();
        }

        /**
         * if child is also the parent, just use its hit rect.
         */
        if (tmp == parent){

            tmp.getHitRect(result);
            return result;
        }

        while (tmp != stop && tmp != parent){

            LogUtil.i("tmp class:" + tmp.getClass().getSimpleName());
            tmp.getHitRect(tmpRect);
            LogUtil.i("tmp hit Rect:" + tmpRect);
            // Views whose class simple name is NoSaveStateFrameLayout add no offset.
            if (!"NoSaveStateFrameLayout".equals(tmp.getClass().getSimpleName())){

                result.left += tmpRect.left;
                result.top += tmpRect.top;
            }

            tmp = (View) tmp.getParent();

            // Reaching a view with no parent means the parent was never an ancestor.
            if (tmp == null){

                throw new IllegalArgumentException("the view is not showing in the window!");
            }

            /**
             * if parent is ScrollView
             */
            if (tmp.getParent() instanceof ScrollView){

                int scrollY = ((ScrollView)tmp.getParent()).getScrollY();

                LogUtil.i("scrollY:" + scrollY);

                result.top -= scrollY;
            }

            /**
             * if parent is HorizontalScrollView
             */
            if (tmp.getParent() instanceof HorizontalScrollView){

                int scrollX = ((HorizontalScrollView)tmp.getParent()).getScrollX();

                LogUtil.i("scrollX:" + scrollX);

                result.left -= scrollX;
            }

            // A page inside a ViewPager is passed over, so its own offset is not added; the
            // ViewPager's offset is added on the next pass unless it is the parent.
            if (tmp.getParent() != null && tmp.getParent() instanceof ViewPager){

                tmp = (View) tmp.getParent();
            }
        }

        // Width and height come from the measured size, so the child must already have been
        // measured.
        result.right = result.left + child.getMeasuredWidth();
        result.bottom = result.top + child.getMeasuredHeight();

        return result;
    }
}
