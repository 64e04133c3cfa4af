package cn.soldalix.groups.utils;

import android.widget.ImageView;

/**
 * Shows an image (see {@link ImageLoader}).
 */
public class ImageHelper {

    public static void showImage(ImageView imageView, String url) {
        ImageLoader.loadImage(imageView, url);
    }
}
