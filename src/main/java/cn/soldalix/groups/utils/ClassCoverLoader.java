package cn.soldalix.groups.utils;

import android.content.Context;
import android.widget.ImageView;

import cn.soldalix.groups.R;

/**
 * Class covers and member avatars (see {@link ImageLoader}).
 */
public class ClassCoverLoader {

    public static void loadCover(Context context, ImageView imageView, String cover) {
        ImageLoader.loadCover(context, cover, imageView, R.drawable.bg_default_class_cover_image);
    }

    public static void loadAvatar(Context context, String avatar, ImageView imageView) {
        ImageLoader.loadAvatar(context, avatar, imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        ImageLoader.loadImage(context, url, imageView);
    }
}
