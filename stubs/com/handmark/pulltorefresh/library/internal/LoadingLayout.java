// Stand-in for handmark Android-PullToRefresh (com.handmark.pulltorefresh.library), written for this project:
// the header/footer row revealed while pulling: an image, a progress spinner and a label.
// Its views are built in code; the inner frame takes the id "fl_inner" where the app's resources name one.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

    protected final ImageView mHeaderImage;
    protected final ProgressBar mHeaderProgress;
    protected final PullToRefreshBase.Mode mMode;
    protected final PullToRefreshBase.Orientation mScrollDirection;
    private final FrameLayout mInnerLayout;
    private final TextView mHeaderText;

    private CharSequence mPullLabel = "Pull to refresh";
    private CharSequence mRefreshingLabel = "Loading…";
    private CharSequence mReleaseLabel = "Release to refresh";

    public LoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context);
        mMode = mode;
        mScrollDirection = scrollDirection;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (10 * density);

        mInnerLayout = new FrameLayout(context);
        int innerId = context.getResources().getIdentifier("fl_inner", "id", context.getPackageName());
        if (innerId != 0) {
            mInnerLayout.setId(innerId);
        }
        mInnerLayout.setPadding(pad, pad, pad, pad);
        LayoutParams innerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A header shows its content at its bottom edge, a footer at its top edge.
        innerParams.gravity = mode == PullToRefreshBase.Mode.PULL_FROM_END ? Gravity.TOP : Gravity.BOTTOM;
        addView(mInnerLayout, innerParams);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        mInnerLayout.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout imageFrame = new FrameLayout(context);
        mHeaderImage = new ImageView(context);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(View.GONE);
        imageFrame.addView(mHeaderImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        imageFrame.addView(mHeaderProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        row.addView(imageFrame);

        mHeaderText = new TextView(context);
        mHeaderText.setPadding(pad, 0, 0, 0);
        row.addView(mHeaderText);

        int drawableResId = getDefaultDrawableResId();
        Drawable image = drawableResId != 0 ? context.getResources().getDrawable(drawableResId) : null;
        setLoadingDrawable(image);
        reset();
    }

    private void setLoadingDrawable(Drawable imageDrawable) {
        mHeaderImage.setImageDrawable(imageDrawable);
        onLoadingDrawableSet(imageDrawable);
    }

    /** Height (or width) of the content, the distance to pull before a release refreshes. */
    public final int getContentSize() {
        int size = mScrollDirection == PullToRefreshBase.Orientation.HORIZONTAL ? mInnerLayout.getWidth() : mInnerLayout.getHeight();
        if (size == 0) {
            mInnerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            size = mScrollDirection == PullToRefreshBase.Orientation.HORIZONTAL ? mInnerLayout.getMeasuredWidth() : mInnerLayout.getMeasuredHeight();
        }
        return size;
    }

    public final void setHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.height = height;
            requestLayout();
        }
    }

    public final void onPull(float scaleOfLayout) {
        onPullImpl(scaleOfLayout);
    }

    public final void pullToRefresh() {
        mHeaderText.setText(mPullLabel);
        pullToRefreshImpl();
    }

    public final void refreshing() {
        mHeaderText.setText(mRefreshingLabel);
        refreshingImpl();
    }

    public final void releaseToRefresh() {
        mHeaderText.setText(mReleaseLabel);
        releaseToRefreshImpl();
    }

    public final void reset() {
        mHeaderText.setText(mPullLabel);
        mHeaderImage.setVisibility(View.VISIBLE);
        resetImpl();
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
        mHeaderText.setText(pullLabel);
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    protected abstract int getDefaultDrawableResId();

    protected abstract void onLoadingDrawableSet(Drawable imageDrawable);

    protected abstract void onPullImpl(float scaleOfLayout);

    protected abstract void pullToRefreshImpl();

    protected abstract void refreshingImpl();

    protected abstract void releaseToRefreshImpl();

    protected abstract void resetImpl();
}
