package cn.soldalix.ui.comm_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A relative layout of fixed aspect (width / height). The height follows the width; with
 * checkBothWidthAndHeight the layout instead takes the largest box of that aspect that fits.
 * With checkExactly on (the default) a height given exactly is kept as it is.
 */
public class FixedAspectRelativeLayout extends RelativeLayout {

    private float aspect;
    private boolean checkBothWidthAndHeight;
    private boolean checkExactly = true;

    public FixedAspectRelativeLayout(Context context) {
        super(context);
    }

    public FixedAspectRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAspectRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
        requestLayout();
    }

    public float getAspect() {
        return aspect;
    }

    public void setCheckBothWidthAndHeight(boolean check) {
        this.checkBothWidthAndHeight = check;
    }

    public void setCheckExactly(boolean checkExactly) {
        this.checkExactly = checkExactly;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspect <= 0 || (checkExactly && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / aspect);
        if (checkBothWidthAndHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (height > maxHeight) {
                height = maxHeight;
                width = (int) (height * aspect);
            }
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
