// Stand-in for handmark Android-PullToRefresh (com.handmark.pulltorefresh.library), written for this project:
// the loading layout whose arrow image flips when a release would refresh, and gives way to a spinner.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class FlipLoadingLayout extends LoadingLayout {

    private final float baseRotation;

    public FlipLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
        baseRotation = mode == PullToRefreshBase.Mode.PULL_FROM_END ? 180f : 0f;
        mHeaderImage.setRotation(baseRotation);
    }

    @Override
    protected int getDefaultDrawableResId() {
        return 0;
    }

    @Override
    protected void onLoadingDrawableSet(Drawable imageDrawable) {
    }

    @Override
    protected void onPullImpl(float scaleOfLayout) {
    }

    @Override
    protected void pullToRefreshImpl() {
        mHeaderImage.animate().rotation(baseRotation).setDuration(150).start();
    }

    @Override
    protected void refreshingImpl() {
        mHeaderImage.clearAnimation();
        mHeaderImage.setVisibility(View.INVISIBLE);
        mHeaderProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void releaseToRefreshImpl() {
        mHeaderImage.animate().rotation(baseRotation + 180f).setDuration(150).start();
    }

    @Override
    protected void resetImpl() {
        mHeaderImage.clearAnimation();
        mHeaderImage.setRotation(baseRotation);
        mHeaderProgress.setVisibility(View.GONE);
    }
}
