package cn.soldalix.groups.utils;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads images without a view (into the caches), telling a listener how it went.
 */
public class ImageLoaderHelper {

    private static ImageLoaderHelper instance;

    public static synchronized ImageLoaderHelper getInstance() {
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }
        return instance;
    }

    /** Loads the image of the address (a file id is resolved to the file server). */
    public void load(String url, ImageLoadingListener listener) {
        ImageLoaderUtils.getImageLoader().loadImage(ImageLoaderUtils.resolveUrl(url, 0), listener);
    }
}
