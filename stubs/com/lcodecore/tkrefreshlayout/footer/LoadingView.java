// Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), written for this project:
// the default bottom view: a spinner that turns while more is loading.
package com.lcodecore.tkrefreshlayout.footer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lcodecore.tkrefreshlayout.IBottomView;

public class LoadingView extends FrameLayout implements IBottomView {
    private final ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
        int size = (int) (34 * context.getResources().getDisplayMetrics().density);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
        reset();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingUp(float fraction, float maxBottomHeight, float bottomHeight) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setAlpha(Math.min(1f, fraction));
    }

    @Override
    public void startAnim(float maxBottomHeight, float bottomHeight) {
        progressBar.setAlpha(1f);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinish() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void reset() {
        progressBar.setVisibility(View.INVISIBLE);
    }
}
