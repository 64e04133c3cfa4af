// Stand-in for TouchGallery (ru.truba.touchgallery), written for this project:
// a ViewPager of zoomable images: while the current page's image is zoomed, drags move the image,
// and only a drag past its edge turns the page.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class GalleryViewPager extends ViewPager {
    /** The image of the page shown; the adapter sets it. */
    public TouchImageView mCurrentView;
    private float lastX;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
        }
        if (mCurrentView != null && mCurrentView.isZoomed()) {
            float dx = event.getX() - lastX;
            lastX = event.getX();
            if (event.getAction() == MotionEvent.ACTION_MOVE && mCurrentView.canScrollHorizontally(dx)) {
                return false;
            }
        }
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
