package cn.soldalix.groups.utils;

import android.widget.ImageView;

/**
 * Shows a local image (see {@link ImageLoader}).
 */
public class ImageDisplayUtil {

    public static void displayLocal(ImageView imageView, String localUri) {
        ImageLoader.loadImage(imageView, localUri);
    }
}
