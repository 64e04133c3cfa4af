package cn.soldalix.groups.trtc_live.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the live video. In mode {@link #MODE_EXACT} it takes the size its layout parameters give;
 * in mode {@link #MODE_RATIO} its height follows its width at 16:9, within the height it is given.
 */
public class VideoScaleLayout extends FrameLayout {

    public static final int MODE_EXACT = 0;
    public static final int MODE_RATIO = 1;

    private int measureMode = MODE_EXACT;

    public VideoScaleLayout(Context context) {
        super(context);
    }

    public VideoScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoScaleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMeasureMode(int measureMode) {
        if (this.measureMode != measureMode) {
            this.measureMode = measureMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureMode == MODE_RATIO) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width * 9 / 16;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
