/*
 * Drives one zoomable image page: it shows a ViewImage from a drawable resource, a local file or a
 * remote URL through Universal Image Loader, showing a cached thumbnail first when the full image
 * is not on disk. Four static option presets decide how each source is decoded and cached.
 * showImage picks the source and may defer the network load while pages are being swiped;
 * loadDeferredImage starts it later. As the load listener, the class toggles the progress bar only
 * for the URL it last requested and forwards every callback to an optional outer listener.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PinchImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

/**
 * 描述：缩放图片载入类
 *
 */
public class PinchImageLoader implements ImageLoadingListener {
    private static DisplayImageOptions defaultOptions;
    private static DisplayImageOptions noScaleOptions;
    private static DisplayImageOptions previewOptions;
    private static DisplayImageOptions cacheOptions;
    static {
        // Default preset: clears the view before loading, decodes RGB_565 and shows a transparent
        // drawable while loading; used for local files.
        DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true)
               .bitmapConfig(Bitmap.Config.RGB_565)
               .showImageOnLoading(R.drawable.transparent);
        defaultOptions = builder.build();

        DisplayImageOptions.Builder newBuilder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        // Copies the default preset and adds memory caching with NONE_SAFE scaling; used for the
        // immediate full-size remote load.
        newBuilder.cloneFrom(defaultOptions)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.NONE_SAFE);
        noScaleOptions = newBuilder.build();

        DisplayImageOptions.Builder previewBuilder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        // Like the no-scale preset but without a loading placeholder; used by loadDeferredImage.
        previewBuilder
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE_SAFE);
        previewOptions = previewBuilder.build();

        DisplayImageOptions.Builder cacheBuilder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        // Thumbnail preset: no memory caching and no scale type of its own.
        cacheBuilder
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            ; // syncLoading(true) is not public in UIL 1.9.5, so the thumbnail loads asynchronously.
        cacheOptions = cacheBuilder.build();
    }

    /**
     * Taken from the image view's tag; every display and cancel call for this page goes through
     * it.
     */
    private PositionImageViewAware imageAware;
    private PinchImageView pinchImageView;
    private ProgressBar progressBar;
    /**
     * Full URL last requested; callbacks compare against it, and it is null when a drawable is
     * shown or no load was started.
     */
    private String imageUrl;
    private Context context;
    private BaseFragment baseFragment;
    private ImageLoadingListener listener;
    /** 延后加载 */
    private boolean loadPending;

    protected static String toFileUri(String path) {
        if (path.startsWith("/")) {
            return String.format("file://%s", path);
        } else {
            return path;
        }
    }

    /**
     * 构造函数
     *
     * @param base 显示需要图片需要的UI容器
     * @param context 上下文
     * @param fragment 相关联的Fragment
     */
    public PinchImageLoader(View base, Context context, Fragment fragment) {
        pinchImageView = (PinchImageView) base.findViewById(R.id.image);
        // The view's tag must already hold a PositionImageViewAware and the fragment must be a
        // BaseFragment or null, or these casts throw ClassCastException.
        imageAware = (PositionImageViewAware) pinchImageView.getTag();
        progressBar = (ProgressBar) base.findViewById(R.id.progress);

        this.context = context;
        this.baseFragment = (BaseFragment) fragment;
    }

    /**
     * 描述：尝试从缓存中查询是否有指定的图片，有缓存的缩略图时先显示缩略图
     * @return 0 已显示缓存的缩略图，1 没有可用的缓存，2 完整图片可用
     */
    public int tryLoadCached(ViewImage image, boolean includeOriginal, boolean displayThumbnail) {

        // With includeOriginal, a drawable id or an existing local file counts as fully available
        // without consulting the disk cache.
        if (includeOriginal) {
            int resId = image.getDrawableResId();
            String imagePath = image.getLocalUri();
            if (resId != 0 || (!StringUtils.isEmpty(imagePath) && FileUtil.isFileExists(imagePath))) {
                return 2;
            }
        }

        String url = image.getRemoteUri();
        ImageLoader imageLoader = ImageLoaderUtils.getImageLoader();
        DiskCache config = imageLoader.getDiskCache();
        File cachedFile = DiskCacheUtils.findInCache(url, config);
        boolean cached = cachedFile != null && cachedFile.exists();
        if (cached) {
            // 总是判断文件大小
            long size = image.getSize();
            // A cached file smaller than the declared size is taken as incomplete and deleted,
            // e.g. size 50000 with a 30000-byte file; a size of 0 or less skips the check.
            if (size > 0 && size > cachedFile.length()) {
                cachedFile.delete();
                cached = false;
            }
        }

        if (!cached) {
            String thumbnailPath = image.getThumbLocalUri();
            // The thumbnail comes from the model's local path if that file exists, otherwise from
            // the disk cache entry for the thumbnail form of the remote URL.
            if (StringUtils.isEmpty(thumbnailPath) || !FileUtil.isFileExists(thumbnailPath)) {
                thumbnailPath = null;
                File cachedThumbnailFile = DiskCacheUtils.findInCache(ImageLoaderUtils.toThumbnailUrl(url), config);
                if (cachedThumbnailFile != null && cachedThumbnailFile.exists()) {
                    thumbnailPath = cachedThumbnailFile.getPath();
                }
            }

            if (!StringUtils.isEmpty(thumbnailPath)) {
                // displayThumbnail only decides whether the running task is cancelled first; the
                // thumbnail is displayed and 0 returned either way.
                if (displayThumbnail) {
                    imageLoader.cancelDisplayTask(imageAware);
                }
                String thumbnailUri = toFileUri(thumbnailPath);
                imageLoader.displayImage(thumbnailUri, imageAware, cacheOptions);
                return 0;
            }
            // 1 means neither the full image nor any thumbnail is on disk; the final 2 means the
            // full remote image is in the disk cache.
            return 1;
        }
        return 2;
    }

    public void loadDeferredImage() {
        // Does nothing unless showImage deferred a remote load; the full URL it stored is then
        // requested with the preview preset.
        if (!loadPending) {
            return ;
        }
        progressBar.setVisibility(View.VISIBLE);
        ImageLoaderUtils.displayImageWithOptions(context, imageAware, imageUrl, previewOptions, this,
                R.drawable.transparent);
    }

    /**
     * 描述：显示图片 @see cn.soldalix.groups.logic.model.ViewImage
     * @param image 要显示的图片
     */
    public void showImage(ViewImage image, boolean pagingScorlling) {
        // Resets per-request state and cancels any running load for this view before choosing a
        // source, so a stale callback no longer matches imageUrl.
        loadPending = false;
        int resId = image.getDrawableResId();
        String imagePath = image.getLocalUri();
        String imageUrl = image.getRemoteUri();
        ImageLoaderUtils.cancelDisplayTask(imageAware);
        progressBar.setVisibility(View.GONE);
        this.imageUrl = null;

        // Sources are tried in order: drawable id, local file, remote URL; a local file is used
        // only if the declared size is below 1 or the file is at least that large, e.g. size 2048
        // with a 1024-byte file falls through to the remote branch.
        if (resId != 0) {
            Drawable drawable = context.getResources().getDrawable(resId);
            pinchImageView.setImageDrawable(drawable);
        } else if (!StringUtils.isEmpty(imagePath) && new File(imagePath).exists()
                && (image.getSize() < 1 || image.getSize() <= new File(imagePath).length())) {
            this.imageUrl = toFileUri(imagePath);
            ImageLoader imageLoader = ImageLoaderUtils.getImageLoader();
            imageLoader.displayImage(this.imageUrl, imageAware, defaultOptions);
        } else if (!StringUtils.isEmpty(imageUrl)) {
            pinchImageView.setImageResource(R.drawable.transparent);
            String fullUrl = UrlHelper.ApiUrls.getFullUrl(imageUrl);
            this.imageUrl = fullUrl;
            // Displays a thumbnail if one is on disk; a result of 2 means the full image is
            // already cached, so it is loaded at once even mid-swipe.
            int cached = tryLoadCached(image, false, false);
            progressBar.setVisibility(View.VISIBLE);
            if (cached == 2 || !pagingScorlling) {
                ImageLoaderUtils.displayImageWithOptions(context, imageAware,
                    fullUrl, noScaleOptions, this, R.drawable.transparent);
            } else { // 分页滑动时，不预先加载
                // The progress bar stays visible while deferred; loadDeferredImage must be called
                // for this page to start loading.
                loadPending = true;
            }
        } else {
            if (baseFragment != null) {
                // With no drawable, usable file or URL, only a toast is shown, and only when a
                // BaseFragment was supplied.
                baseFragment.showShortToast(R.string.load_image_failed);
            }
        }
    }

    public void setListener(ImageLoadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadingStarted(String s, View view) {
        if (listener != null) {
            listener.onLoadingStarted(s, view);
        }
    }

    @Override
    public void onLoadingComplete(String url, View view, Bitmap bitmap) {
        // Only the load for the URL last requested hides the progress bar and clears the pending
        // flag, so a thumbnail or an earlier request finishing does not.
        if (StringUtils.isEqual(imageUrl, url)) {
            progressBar.setVisibility(View.GONE);
            loadPending = false;
        }

        if (listener != null) {
            listener.onLoadingComplete(url, view, bitmap);
        }
    }

    @Override
    public void onLoadingFailed(String url, View view, FailReason failReason) {
        // The failure toast is likewise limited to the current full-image URL.
        if (StringUtils.isEqual(imageUrl, url)) {
            progressBar.setVisibility(View.GONE);
            if (baseFragment != null) {
                baseFragment.showShortToast(R.string.load_image_failed);
            }
        }

        if (listener != null) {
            listener.onLoadingFailed(url, view, failReason);
        }
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
        if (listener != null) {
            listener.onLoadingCancelled(s, view);
        }
    }

    public static class PositionImageViewAware extends ImageViewAware {
        /** 图片所在的位置 */
        public int position;

        public PositionImageViewAware(ImageView imageView) {
            // false is passed as ImageViewAware's checkActualViewSize flag.
            super(imageView, false);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    public PinchImageView getPinchImageView() {
        return pinchImageView;
    }
}
