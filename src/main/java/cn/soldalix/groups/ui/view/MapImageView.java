/*
 * Shows a map image for a latitude and longitude through ImageLoaderUtils.displayMapImage, and
 * waits until the view has a size before loading. If setLocation is called before layout, it
 * stores the coordinates and marks them pending, and onSizeChanged replays the call.
 * LoadListenerAdapter turns the image loader callbacks into the simpler LoadListener calls.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.groups.utils.ImageLoaderUtils;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MapImageView extends ScaleFixedImageView {

    private double latitude;
    private double longitude;

    private ImageLoadingListener loadListener;

    /**
     * True while coordinates are stored but not yet loaded; onSizeChanged clears it.
     */
    private boolean locationPending;

    private static class LoadListenerAdapter implements ImageLoadingListener {

        private LoadListener listener;

        public LoadListenerAdapter(LoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            listener.onLoadStarted();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            listener.onLoadComplete();
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            listener.onLoadFailed();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            listener.onLoadCancelled();
        }
    }

    public interface LoadListener {
        void onLoadStarted();

        void onLoadComplete();

        void onLoadFailed();

        void onLoadCancelled();
    }

    public MapImageView(Context context) {
        super(context);
    }

    public MapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocation(double latitude, double longitude) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // 尚未测量时先保存位置，等尺寸确定后再加载
        if (width >= 1 || height >= 1) {
            ImageLoaderUtils.displayMapImage(this, latitude, longitude, loadListener);
        } else {
            this.latitude = latitude;
            this.longitude = longitude;
            locationPending = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (locationPending) {
            // Cleared before the replay; the replayed call goes through setLocation again, so it
            // loads only if a measured size is non-zero by now.
            locationPending = false;
            setLocation(latitude, longitude);
        }
    }

    /**
     * The listener must be set before setLocation for the load that call starts to report to it.
     */
    public void setLoadListener(LoadListener listener) {
        loadListener = new LoadListenerAdapter(listener);
    }
}
