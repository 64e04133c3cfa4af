/*
 * Holds back image loading until the view has been measured once, so the image loader can size its
 * request from the real measured width and height. A URI set before that first measure is only
 * stored and then loaded from onMeasure, while one set later loads at once. Both paths share a
 * single ViewSizeTarget, which is also the handle for cancelling.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.soldalix.groups.utils.ImageLoaderUtils;

public class AdapterOptimizedImageView extends ScaleFixedImageView {

    private String imageUri;
    private ViewSizeTarget sizeTarget;

    /**
     * Set on the first onMeasure and never reset, so later measures do not reload.
     */
    private boolean sizeResolved;

    public AdapterOptimizedImageView(Context context) {
        super(context);
    }

    public AdapterOptimizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
        // After the first measure, each new URI starts a load through the same target.
        if (sizeResolved) {
            if (sizeTarget == null) {
                sizeTarget = new ViewSizeTarget(this, true);
            }
            ImageLoaderUtils.displayImage(getContext(), sizeTarget, imageUri);
        }
    }

    /**
     * 取消加载
     */
    public void cancelLoad() {
        // Does nothing if no load has started, since the target is created only with the first
        // load.
        if (sizeTarget != null) {
            ImageLoaderUtils.cancelDisplayTask(sizeTarget);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A URI stored earlier is loaded here once the size is known; with no URI this only marks
        // the size as resolved.
        if (!sizeResolved) {
            sizeResolved = true;
            if (imageUri != null) {
                if (sizeTarget == null) {
                    sizeTarget = new ViewSizeTarget(this, true);
                }
                ImageLoaderUtils.displayImage(getContext(), sizeTarget, imageUri);
            }
        }
    }

    /**
     * Reports the view's measured size, when known, as the target size for loading.
     */
    public static class ViewSizeTarget extends com.nostra13.universalimageloader.core.imageaware.ImageViewAware {

        public ViewSizeTarget(ImageView imageView, boolean checkActualViewSize) {
            super(imageView, checkActualViewSize);
        }

        @Override
        public int getWidth() {
            // The measured width is used only when checkActualViewSize is set and the width is positive. Otherwise
            // the superclass value is used.
            if (checkActualViewSize) {
                // The library holds the view by reference, and the result may be null once the
                // view is gone, in which case the superclass size is used.
                ImageView imageView = (ImageView) viewRef.get();
                if (imageView != null) {
                    int width = imageView.getMeasuredWidth();
                    if (width > 0) {
                        return width;
                    }
                }
            }
            return super.getWidth();
        }

        @Override
        public int getHeight() {
            // Same rule as getWidth, applied to the measured height.
            if (checkActualViewSize) {
                ImageView imageView = (ImageView) viewRef.get();
                if (imageView != null) {
                    int height = imageView.getMeasuredHeight();
                    if (height > 0) {
                        return height;
                    }
                }
            }
            return super.getHeight();
        }
    }

}
