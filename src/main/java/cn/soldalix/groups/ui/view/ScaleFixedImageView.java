package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view of a fixed aspect ratio, widthScale : heightScale (widthScale is 1 unless set).
 * Mode 0 takes the measured width and derives the height; mode 1 fits the largest box of that
 * ratio inside the space given.
 */
public class ScaleFixedImageView extends ImageView {

    public static final int MODE_WIDTH = 0;
    public static final int MODE_FIT = 1;

    private float widthScale = 1f;
    private float heightScale;
    private int mode = MODE_WIDTH;

    public ScaleFixedImageView(Context context) {
        super(context);
    }

    public ScaleFixedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleFixedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWidthScale(float widthScale) {
        this.widthScale = widthScale;
        requestLayout();
    }

    public void setHeightScale(float heightScale) {
        this.heightScale = heightScale;
        requestLayout();
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightScale <= 0 || widthScale <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width * heightScale / widthScale);
        if (mode == MODE_FIT && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (height > maxHeight) {
                height = maxHeight;
                width = (int) (height * widthScale / heightScale);
            }
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
