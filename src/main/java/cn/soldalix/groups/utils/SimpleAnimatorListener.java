package cn.soldalix.groups.utils;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener whose callbacks do nothing; subclasses override the ones they need
 * (usually onAnimationEnd).
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
