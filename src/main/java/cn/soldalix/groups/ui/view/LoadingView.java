package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lcodecore.tkrefreshlayout.IBottomView;

/**
 * A turning spinner: in the loading dialog it turns all the time; as the bottom view of a
 * refresh layout it shows while the list is pulled up and turns while more is loading.
 */
public class LoadingView extends FrameLayout implements IBottomView {

    private final ProgressBar progressBar;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingUp(float fraction, float maxBottomHeight, float bottomHeight) {
        progressBar.setVisibility(VISIBLE);
        progressBar.setAlpha(Math.min(1f, fraction));
    }

    @Override
    public void startAnim(float maxBottomHeight, float bottomHeight) {
        progressBar.setAlpha(1f);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onFinish() {
        progressBar.setVisibility(INVISIBLE);
    }

    @Override
    public void reset() {
        progressBar.setAlpha(1f);
        progressBar.setVisibility(VISIBLE);
    }
}
