package cn.soldalix.groups.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Shows an avatar with the given display options.
 */
public class ImageDisplay {

    public static void displayAvatar(Context context, String url, ImageView imageView, DisplayImageOptions options) {
        ImageLoaderUtils.getImageLoader().displayImage(ImageLoaderUtils.resolveUrl(url, 1), imageView, options);
    }
}
