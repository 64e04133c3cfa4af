/*
 * Pages through a list of ViewImage entries using zoomable image views, reusing a ring of at most
 * cacheSize inflated page views indexed by position modulo cacheSize. Each page view keeps a
 * PinchImageLoader as its tag, and each PinchImageView keeps a position-aware wrapper, so a
 * finished load can be mapped back to its page position and its remote URI recorded in imageMap.
 * getImagePath and updateImagePath read and rewrite those records. setPrimaryItem resets the zoom
 * of the page being left and starts the deferred load of the new current page, and recycle cancels
 * pending loads and clears all state.
 */
package app.ui.review;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.view.PinchImageView;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.PinchImageLoader;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinchImagePagerAdapter extends PagerAdapter implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
    private List<ViewImage> images;
    private ArrayList<View> cachedViews;
    private ArrayList<PinchImageView> pinchViews;

    private View primaryView;
    /**
     * Positions that differ by a multiple of this share one view, e.g. positions 3 and 23 both use
     * slot 3.
     */
    private int cacheSize = 20;
    /**
     * -1 means no page has been made primary yet; recycle restores it.
     */
    private int primaryPosition = -1;

    private Context context;
    private LayoutInflater inflater;
    private Map<Integer, ViewImage> imageMap;

    public PinchImagePagerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        imageMap = new HashMap<Integer, ViewImage>();
    }

    private View getOrCreateView(ViewGroup container, int position) {
        // Views are reused in a ring of cacheSize pages
        int index = position % cacheSize;
        if (cachedViews == null) {
            cachedViews = new ArrayList<View>();
        }
        if (pinchViews == null) {
            pinchViews = new ArrayList<PinchImageView>();
        }
        // Every missing slot up to index is inflated, e.g. a first call for position 5 creates
        // slots 0 to 5, so pinchViews and cachedViews stay the same length with matching indices,
        // which updateImagePath relies on.
        if (cachedViews.size() <= index) {
            for (int i = cachedViews.size(); i <= index; ++i) {
                View view = inflater.inflate(R.layout.view_images_pinch_item, container, false);
                PinchImageView imageView = (PinchImageView) view.findViewById(R.id.image);
                imageView.setTag(new PinchImageLoader.PositionImageViewAware(imageView));
                pinchViews.add(imageView);
                cachedViews.add(view);
            }
        }
        return cachedViews.get(index);
    }

    private void bindView(View view, int position) {
        // One loader is created lazily per reused view and kept as its tag, with this adapter as
        // the load listener.
        PinchImageLoader pinchImageLoader = (PinchImageLoader) view.getTag();
        if (pinchImageLoader == null) {
            pinchImageLoader = new PinchImageLoader(view, context, null);
            pinchImageLoader.setListener(this);
            view.setTag(pinchImageLoader);
        }

        Object obj = pinchImageLoader.getPinchImageView().getTag();
        // The wrapper's position is updated before showing the image so the completion callback
        // credits the page now held by this slot.
        if (obj != null && obj instanceof PinchImageLoader.PositionImageViewAware) {
            ((PinchImageLoader.PositionImageViewAware)obj).setPosition(position);
        }

        pinchImageLoader.showImage(images.get(position), true);
    }

    public String getImagePath(int pos) {
        // Only positions whose image finished loading have an entry. A local URI wins; otherwise
        // the image loader's disk cache is searched by remote URI, and null is returned when
        // neither yields an existing file.
        if (imageMap.containsKey(pos)) {
            ViewImage viewImage = imageMap.get(pos);
            if (StringUtil.hasText(viewImage.getLocalUri())) {
                return viewImage.getLocalUri();
            } else {
                com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = ImageLoaderUtils.getImageLoader().getDiskCache();
                File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(viewImage.getRemoteUri(), diskCache);
                if (file != null && file.exists()) {
                    return file.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Loads are cancelled before bitmaps are cleared. images.clear() empties the very list passed
     * to setImages, since only its reference was stored.
     */
    public void recycle() {
        if (pinchViews != null) {
            for (PinchImageView imageView : pinchViews) {
                PinchImageLoader.PositionImageViewAware positionImageViewAware = (PinchImageLoader.PositionImageViewAware) imageView.getTag();
                if (positionImageViewAware != null) {
                    ImageLoaderUtils.cancelDisplayTask(positionImageViewAware);
                }

                imageView.setImageBitmap(null);
            }
            pinchViews.clear();
        }

        if (cachedViews != null) {
            cachedViews.clear();
        }

        if (images != null) {
            images.clear();
        }

        if (imageMap != null) {
            imageMap.clear();
        }
        primaryView = null;
        primaryPosition = -1;
    }

    /**
     * The URI is stored in the imageMap entry that getImagePath reads. The page is rebound only
     * when its slot still shows pos: pos 25 maps to slot 5, and if slot 5 now holds position 45
     * nothing is redrawn.
     */
    public void updateImagePath(String uri, int pos) {
        if (imageMap.containsKey(pos)) {
            ViewImage viewImage = imageMap.get(pos);
            viewImage.setLocalUri(uri);

            int index = pos % cacheSize;
            if (Utility.isNotEmpty(cachedViews) && index < cachedViews.size()) {
                Object tag = pinchViews.get(index).getTag();
                if (tag instanceof PinchImageLoader.PositionImageViewAware
                        && ((PinchImageLoader.PositionImageViewAware) tag).getPosition() == pos) {
                    bindView(cachedViews.get(index), pos);
                }
            }
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // imageMap gains entries only here, keyed by the position taken from the image view's
        // wrapper, so pages whose load never completed are unknown to getImagePath and
        // updateImagePath.
        Object obj = view.getTag();
        if (obj != null && obj instanceof PinchImageLoader.PositionImageViewAware) {
            int position = ((PinchImageLoader.PositionImageViewAware) obj).getPosition();
            ViewImage viewImage = imageMap.get(position);
            if (viewImage == null) {
                viewImage = new ViewImage();
                viewImage.setRemoteUri(imageUri);
                imageMap.put(position, viewImage);
            } else {
                viewImage.setRemoteUri(imageUri);
            }
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    public void setImages(List<ViewImage> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public ViewImage getImage(int pos) {
        // Returns null past the end or before any list has been set.
        if (pos < getCount() && images != null) {
            return images.get(pos);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getOrCreateView(container, position);
        // A slot view may still be attached from an earlier position, so it is added only when it
        // has no parent.
        if (view.getParent() == null) {
            container.addView(view);
        }
        bindView(view, position);
        return view;
    }

    /**
     * Pages stay attached to the container and are reused by slot instead of being removed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Repeated calls for the same position return early, so the zoom is not reset and the
        // deferred load is not started again.
        if (position == primaryPosition) {
            return;
        }

        // The previous page's zoom is reset so it shows unzoomed when the user returns to it.
        if (primaryView != null && primaryView != object) {
            PinchImageLoader lastImageLoader = (PinchImageLoader) primaryView.getTag();
            if (lastImageLoader != null) {
                PinchImageView lastImageView = lastImageLoader.getPinchImageView();
                if (lastImageView != null) {
                    lastImageView.reset();
                }
            }
        }

        primaryPosition = position;
        primaryView = (View) object;
        super.setPrimaryItem(container, position, object);
        // The tag is non-null here because instantiateItem always runs bindView, which sets the
        // loader.
        PinchImageLoader pinchImageLoader = (PinchImageLoader) primaryView.getTag();
        pinchImageLoader.loadDeferredImage();
    }
}
