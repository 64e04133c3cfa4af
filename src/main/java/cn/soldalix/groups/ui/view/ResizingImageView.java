package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view sized to the image it will show: given the image's size, it keeps the image's
 * aspect ratio at the width it is given. A size of 0 x 0 measures as a plain image view.
 */
public class ResizingImageView extends ImageView {

    private int imageWidth;
    private int imageHeight;

    public ResizingImageView(Context context) {
        super(context);
    }

    public ResizingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? imageWidth : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) ((long) width * imageHeight / imageWidth);
        setMeasuredDimension(width, height);
    }
}
