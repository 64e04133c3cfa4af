package cn.soldalix.groups.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import cn.soldalix.groups.R;

/**
 * Shows images with Glide. A source is a web address, a local path or uri, or a file id on the
 * app's file server (turned into a full or thumbnail address by {@link ImageLoaderUtils#resolveUrl}).
 * A default resource of 0 or less means no placeholder.
 */
public class ImageLoader {

    private static final int TYPE_THUMB = 1;
    private static final int TYPE_FULL = 0;

    /** What Glide loads for a source: a File for a local path, a Uri for a uri, else a URL. */
    static Object toModel(String source, int type) {
        if (StringUtils.isEmpty(source)) {
            return null;
        }
        if (source.startsWith("/")) {
            return new File(source);
        }
        if (source.startsWith("file://") || source.startsWith("content://")
                || source.startsWith("android.resource://")) {
            return Uri.parse(source);
        }
        return ImageLoaderUtils.resolveUrl(source, type);
    }

    private static boolean isDead(Context context) {
        if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return context == null;
    }

    private static void show(Context context, Object model, ImageView imageView, int defResId, boolean circle) {
        if (imageView == null) {
            return;
        }
        if (context == null) {
            context = imageView.getContext();
        }
        if (isDead(context)) {
            return;
        }
        RequestOptions options = new RequestOptions();
        if (defResId > 0) {
            options = options.placeholder(defResId).error(defResId);
        }
        if (circle) {
            options = options.circleCrop();
        }
        if (model == null) {
            Glide.with(context).clear(imageView);
            if (defResId > 0) {
                imageView.setImageResource(defResId);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }
        Glide.with(context).load(model).apply(options).into(imageView);
    }

    // ---- general images ----

    public static void displayImage(Context context, String url, ImageView imageView) {
        show(context, toModel(url, TYPE_FULL), imageView, 0, false);
    }

    public static void displayImage(Context context, String url, ImageView imageView, int defResId) {
        show(context, toModel(url, TYPE_FULL), imageView, defResId, false);
    }

    public static void displayImage(Context context, ImageView imageView, String url) {
        displayImage(context, url, imageView);
    }

    public static void displayImageWithPlaceholder(Context context, String url, ImageView imageView, int defResId) {
        displayImage(context, url, imageView, defResId);
    }

    public static void display(Context context, String url, ImageView imageView) {
        displayImage(context, url, imageView);
    }

    public static void displayLocal(Context context, String path, ImageView imageView) {
        show(context, StringUtils.isEmpty(path) ? null : (Object) new File(path), imageView, 0, false);
    }

    public static void loadFromPath(Context context, String path, ImageView imageView) {
        displayLocal(context, path, imageView);
    }

    public static void displayResource(Context context, int resId, ImageView imageView) {
        show(context, resId > 0 ? (Object) resId : null, imageView, 0, false);
    }

    public static void loadImage(Context context, int resId, ImageView imageView) {
        displayResource(context, resId, imageView);
    }

    public static void loadImage(ImageView imageView, String url) {
        show(null, toModel(url, TYPE_FULL), imageView, 0, false);
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        displayImage(context, url, imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView, int defResId) {
        displayImage(context, url, imageView, defResId);
    }

    public static void loadImage(Context context, ImageView imageView, String url) {
        displayImage(context, url, imageView);
    }

    public static void loadImageWithDefault(Context context, String url, ImageView imageView, int defResId) {
        displayImage(context, url, imageView, defResId);
    }

    public static void load(Context context, String url, ImageView imageView) {
        displayImage(context, url, imageView);
    }

    public static void load(Context context, String url, ImageView imageView, int defResId) {
        displayImage(context, url, imageView, defResId);
    }

    public static void load(Context context, ImageView imageView, String url, int defResId) {
        displayImage(context, url, imageView, defResId);
    }

    /** Decodes a local image file, scaled down to at most about 1280 pixels a side; null if it cannot be read. */
    public static Bitmap load(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1280) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Shows an empty image: the view is cleared. */
    public static void loadEmpty(Context context, String url, ImageView imageView) {
        show(context, null, imageView, 0, false);
    }

    public static void loadById(Context context, String fileId, ImageView imageView, int defResId) {
        displayImage(context, fileId, imageView, defResId);
    }

    public static void loadIcon(ImageView imageView, String url) {
        show(null, toModel(url, TYPE_THUMB), imageView, 0, false);
    }

    public static void displayLogo(Context context, String url, ImageView imageView) {
        show(context, toModel(url, TYPE_THUMB), imageView, 0, false);
    }

    // ---- avatars (thumbnails, round, default avatar) ----

    public static void loadAvatar(Context context, String url, ImageView imageView) {
        show(context, toModel(url, TYPE_THUMB), imageView, R.drawable.ic_avatar_def_2, true);
    }

    public static void loadAvatar(ImageView imageView, String url) {
        loadAvatar(null, url, imageView);
    }

    public static void displayAvatar(Context context, String url, ImageView imageView) {
        loadAvatar(context, url, imageView);
    }

    public static void displayAvatar(ImageView imageView, String url) {
        loadAvatar(null, url, imageView);
    }

    public static void loadAvatarImage(Context context, String url, ImageView imageView) {
        loadAvatar(context, url, imageView);
    }

    public static void loadHeadImage(Context context, String url, ImageView imageView) {
        loadAvatar(context, url, imageView);
    }

    // ---- covers ----

    public static void loadCover(Context context, String url, ImageView imageView, int defResId) {
        show(context, toModel(url, TYPE_THUMB), imageView, defResId, false);
    }

    public static void loadCover(Context context, ImageView imageView, String url) {
        loadCover(context, url, imageView, R.drawable.bg_default_class_cover_image);
    }

    public static void displayCover(Context context, String url, ImageView imageView, int defResId) {
        loadCover(context, url, imageView, defResId);
    }

    public static void loadClassCover(Context context, String url, ImageView imageView, int defResId) {
        loadCover(context, url, imageView, defResId);
    }

    public static void loadClassCoverByUrl(Context context, ImageView imageView, String url) {
        loadCover(context, url, imageView, R.drawable.bg_default_class_cover_image);
    }

    public static void loadClassCoverByRes(Context context, int resId, ImageView imageView) {
        show(context, resId > 0 ? (Object) resId : null, imageView, R.drawable.bg_default_class_cover_image, false);
    }

    // ---- others ----

    /** The map around a place (the static map image of {@link ImageLoaderUtils}). */
    public static void loadMap(ImageView imageView, double longitude, double latitude, Object listener) {
        ImageLoaderUtils.displayMapImage(imageView, latitude, longitude, null);
    }

    public static RequestBuilder<GifDrawable> loadGif(Context context, int resId) {
        return Glide.with(context).asGif().load(resId);
    }

    /** Downloads the image into Glide's disk cache; the future gives the file. */
    public static FutureTarget<File> downloadFile(Context context, String url) {
        return Glide.with(context).downloadOnly().load(toModel(url, TYPE_FULL)).submit();
    }

    /** The address a file id is shown from (type 1: thumbnail). */
    public static String toLocalUri(String fileId, int type) {
        return ImageLoaderUtils.resolveUrl(fileId, type);
    }

    public static void clear(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        cancel(imageView);
        imageView.setImageDrawable(null);
    }

    public static void cancel(ImageView imageView) {
        if (imageView == null || isDead(imageView.getContext())) {
            return;
        }
        Glide.with(imageView.getContext()).clear(imageView);
    }
}
