/*
 * Shows an image from two sources, an app-directory URI and a local URI, and once both bitmaps are
 * available sets a state drawable that combines them. displayImage records the URI pair in a weak
 * map keyed by the view and starts both loads with this singleton as the listener.
 * onLoadingComplete matches the finished URI against every pending pair and fetches the other
 * image of the pair from the loader's memory or disk cache. If it is found, the view gets the
 * combined drawable and the pair is dropped. Methods that touch the map synchronize on the single
 * instance, and a default icon is shown when external storage is not mounted.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.http.FileServerDownloadUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.IoUtil;
import cn.soldalix.groups.utils.StringUtils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * Image loader helper, to support images in app directory
 */
public class ImageLoaderHelper implements ImageLoadingListener {
    private static ImageLoaderHelper instance;

    /**
     * Views still waiting for their second image, each mapped to {appUri, localUri}. Weak keys let
     * a view that is no longer referenced drop out without cancelDisplay. The map is created
     * lazily on the first two-source request.
     */
    private WeakHashMap<ImageView, String[]> pendingImages;

    private Context appContext;

    private ImageLoaderHelper(Context context) {
        // Only the application context is kept, because the singleton outlives any screen.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only removes the pending pair, so a later completion no longer touches this view.
     */
    public synchronized void cancelDisplay(ImageView imageView) {
        if (pendingImages != null) {
            pendingImages.remove(imageView);
        }
    }

    public synchronized void displayImage(ImageView imageView, String appUri, String localUri) {
        // Clears any earlier pair for this view, so a completion from an older request cannot
        // overwrite the new image.
        if (this.pendingImages != null) {
            this.pendingImages.remove(imageView);
        }
        if (!IoUtil.isExternalStorageMounted()) {
            ImageLoaderUtils.cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ic_app_default);
            return;
        }
        // With one URI missing, or both equal, there is nothing to combine and a plain display is
        // used.
        if (StringUtils.isEmpty(appUri) || StringUtils.isEmpty(localUri) || appUri.equals(localUri)) {
            //把图片加载到ImageView中
            ImageLoaderUtils.displayImage(imageView, appUri);
        } else {
            if (this.pendingImages == null) {
                this.pendingImages = new WeakHashMap<ImageView, String[]>();
            }
            // The pair is stored before either load starts, so even an immediate completion
            // callback finds it.
            this.pendingImages.put(imageView, new String[]{appUri, localUri});

            // download app directory image
            ImageLoaderUtils.displayAppImage(imageView, appUri, this);

            ImageLoader imageLoader = ImageLoaderUtils.getImageLoader();
            FileServerDownloadUtil.loadImage(imageLoader, localUri, ImageLoaderUtils.imageDownOptions, this, 0);
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public synchronized void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage == null) {
            return;
        }
        if (pendingImages == null || pendingImages.isEmpty()) {
            return;
        }
        // The completed URI is cut to its last path segment, which must equal a stored appUri or
        // localUri exactly. For example, a full URL ending in /img/b.png becomes b.png. A URI with
        // no slash is ignored.
        int index = imageUri.lastIndexOf('/');
        if (index < 0) {
            return;
        }
        imageUri = imageUri.substring(index + 1);
        if (StringUtils.isEmpty(imageUri)) {
            return;
        }
        ImageLoader imageLoader = ImageLoaderUtils.getImageLoader();
        if (null == imageLoader) {
            return;
        }
        Iterator<Map.Entry<ImageView, String[]>> iterator = this.pendingImages.entrySet().iterator();
        Resources resources = this.appContext.getResources();
        MemoryCache memoryCache = imageLoader.getMemoryCache();
        DiskCache diskCache = imageLoader.getDiskCache();
        while (iterator.hasNext()) {
            Map.Entry<ImageView, String[]> entry = iterator.next();
            String[] uris = entry.getValue();
            String anotherUri = null;
            // eq is true when the app-directory image finished, so the local image is looked up,
            // and false for the reverse.
            boolean eq = imageUri.equals(uris[0]);
            if (eq) {
                anotherUri = uris[1];
            } else if (imageUri.equals(uris[1])) {
                anotherUri = uris[0];
            } else {
                continue;
            }
            String anotherUrl = ApiUrls.getFullUrl(anotherUri);
            ImageView imageView = entry.getKey();
            // The target size is taken once from the view's current width and height and kept on a
            // tag, so later completions build the same cache key for this view.
            ImageSize targetSize = (ImageSize) imageView.getTag(R.id.tag_target_size);
            if (targetSize == null) {
                targetSize = new ImageSize(imageView.getWidth(), imageView.getHeight());
                imageView.setTag(R.id.tag_target_size, targetSize);
            }

            String key = MemoryCacheUtils.generateKey(anotherUrl, targetSize);
            Bitmap cache = memoryCache.get(key);
            // A bitmap missing from memory but present on disk is decoded synchronously here. If
            // it is in neither cache, the entry stays pending until the other image's own
            // completion arrives.
            if (cache == null && diskCache.get(anotherUrl).exists()) {
                imageView = entry.getKey();
                cache = imageLoader.loadImageSync(anotherUrl, targetSize, ImageLoaderUtils.imageDownOptions);
            }

            if (cache == null) {
                continue;
            }
            StateListDrawable d;
            // In both branches the app image becomes the normal state and the local image the
            // pressed and selected states; only which bitmap was just loaded differs.
            if (eq) {
                BitmapDrawable b = new BitmapDrawable(resources, cache);
                BitmapDrawable b1 = new BitmapDrawable(resources, loadedImage);
                d = createStateSelector(b1, b, b, null);
            } else {
                BitmapDrawable b1 = new BitmapDrawable(resources, loadedImage);
                BitmapDrawable b = new BitmapDrawable(resources, cache);
                d = createStateSelector(b, b1, b1, null);
            }
            // Cancels any loader task still bound to the view so it cannot replace the combined
            // drawable afterwards.
            ImageLoaderUtils.cancelDisplayTask(imageView);
            imageView.setImageDrawable(d);
            // Removing through the iterator keeps the scan valid, and a satisfied pair is never
            // matched again.
            iterator.remove();
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    /**
     * The context passed by the first caller supplies the application context for all later use.
     */
    public static ImageLoaderHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoaderHelper.class) {
                if (instance == null) {
                    instance = new ImageLoaderHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 创建一个状态选择器
     *
     * @param normal   默认Drawable
     * @param pressed  按下状态对应Drawable
     * @param selected 选中状态对应Drawable
     * @param focused  获得到的状态对应的Drawable
     *
     * @return 复合所有状态的Drawable
     */
    public static StateListDrawable createStateSelector(Drawable normal, Drawable pressed, Drawable selected, Drawable focused) {
        // StateListDrawable picks the first entry that matches, so the empty state set must be
        // added last as the fallback; added first, it would shadow the pressed and selected
        // entries.
        StateListDrawable result = new StateListDrawable();
        if (pressed != null) {
            result.addState(new int[]{android.R.attr.state_pressed}, pressed);
        }
        if (selected != null) {
            result.addState(new int[]{android.R.attr.state_selected}, selected);
        }
        if (focused != null) {
            result.addState(new int[]{android.R.attr.state_focused}, focused);
        }
        result.addState(new int[0], normal);
        return result;
    }
}
