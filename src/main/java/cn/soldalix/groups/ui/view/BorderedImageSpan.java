/*
 * Turns image tags embedded in text into inline bordered pictures and makes each tag tappable to
 * open an image viewer. applyImageSpans scans for remote tags of the form {/i_name} and local tags
 * of the form {/_l_i_path}. For each tag it attaches one BorderedImageSpan and one
 * ImageTagClickableSpan. The drawable of each span is built lazily, the first time layout asks for
 * its size, from the image loader's memory cache, a local file or the disk cache; it is scaled to
 * the text view's width or to fixed limits and wrapped in a border layer. ImageSpanTextWatcher
 * keeps tags whole while editing by deleting the rest of a tag on a one-character delete and by
 * converting tags in newly inserted text.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 带边框的图片
 */
public class BorderedImageSpan extends ImageSpan implements ImageLoadingListener {

    /**
     * Limits in pixels, computed from 250dp and 88dp once at class load through the application
     * instance; the 88dp value also serves as the minimum edge when small images are scaled up.
     */
    private static final int MAX_IMAGE_WIDTH;
    private static final int MAX_IMAGE_HEIGHT;
    /**
     * Matches remote tags with an alphanumeric name, or local tags whose path has no whitespace;
     * the lazy quantifiers stop at the first closing brace, and case is ignored for both forms.
     */
    private static final Pattern IMAGE_TAG_PATTERN
            = Pattern.compile("(\\{/i_[a-zA-Z0-9]+?\\})|(\\{/_l_i_\\S+?\\})", Pattern.CASE_INSENSITIVE);
    /**
     * Local tags only, used by findImageTags and localTagMatcher.
     */
    private static final Pattern LOCAL_IMAGE_TAG_PATTERN = Pattern.compile("\\{/_l_i_\\S+?\\}", Pattern.CASE_INSENSITIVE);

    static {
        MGApp app = MGApp.getInstance();
        MAX_IMAGE_WIDTH = KeyboardUtils.dpToPx(app, 250f);
        MAX_IMAGE_HEIGHT = KeyboardUtils.dpToPx(app, 88f);
    }

    /**
     * The drawable handed to the superclass is null; getDrawable is overridden to return the
     * layered drawable that loadImage builds.
     */
    public BorderedImageSpan() {
        super((Drawable) null, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    /**
     * Image source settings; applyImageSpans sets each of them before the span is attached, and
     * loadImage reads them on the first layout pass.
     */
    private Context context;
    private String imagePath;
    private String imageUrl;
    private boolean isLocal;

    /**
     * Built by loadImage and returned by getDrawable; null until the first getSize call.
     */
    private Drawable imageDrawable;

    /** 图片缺失时的回调 */
    private WeakReference<OnImageLoadListener> listenerRef;
    /** 提供图片信息 */
    private WeakReference<ImageInfoProvider> infoProviderRef;

    /**
     * Set at the start of loadImage, so lookup and decoding run at most once per span, even when
     * no picture was found.
     */
    private boolean isLoaded;

    /**
     * 上下文
     */
    public void setContext(Context context) {
        // Must be called before the span is laid out, since getSize and loadImage read resources
        // through it; the application context is kept rather than the caller's.
        this.context = context.getApplicationContext();
    }

    /**
     * 图片信息数据提供者
     */
    public void setInfoProvider(ImageInfoProvider infoProvider) {
        // Held weakly, so the span does not keep the provider alive; once it has been collected,
        // loadImage skips the attachment lookup.
        this.infoProviderRef = new WeakReference<ImageInfoProvider>(infoProvider);
    }

    /**
     * 图片加载监听器
     */
    public void setImageLoadListener(OnImageLoadListener listener) {
        // Held weakly; a collected listener just means no missing-image callback.
        this.listenerRef = new WeakReference<OnImageLoadListener>(listener);
    }

    /**
     * Returns null when the text holds no tag at all. Otherwise it returns the same object with
     * spans added in place if it is already Spannable, or a new SpannableStringBuilder copy.
     */
    public static CharSequence applyImageSpans(Context context, CharSequence text
            , ImageInfoProvider infoProvider, OnImageLoadListener listener) {
        Matcher m = IMAGE_TAG_PATTERN.matcher(text);
        boolean has = m.find();
        if (!has) {
            return null;
        }
        // One list is shared by every clickable span made in this call and keeps growing while the
        // loop runs, so after the call each span sees the paths of all tags in the text, in order
        // and with repeats.
        ArrayList<String> imagePaths = new ArrayList<String>();

        Spannable span;
        if (text instanceof Spannable) {
            span = (Spannable) text;
        } else {
            span = new SpannableStringBuilder(text);
        }
        while (has) {
            String imageImg = m.group();
            String imagePath;
            String imageUrl;
            boolean isLocal = false;
            int start = m.start();
            int end = m.end();
            if (imageImg.startsWith("{/_l_i_")) {
                imagePath = imageImg.substring(7, imageImg.lastIndexOf('}'));
                imageUrl = String.format("file://%s", imagePath);
                isLocal = true;
            } else {
                // For a remote tag such as {/i_ab12}, the first underscore is at index 3, so the
                // name is ab12, and the thumbnail URL comes from UrlHelper.
                int i = imageImg.indexOf("_");
                imagePath = imageImg.substring(i + 1, imageImg.lastIndexOf('}'));
                imageUrl = UrlHelper.ApiUrls.getThumbUrl(imagePath);
            }
            imagePaths.add(imagePath);

            BorderedImageSpan borderedImageSpan = new BorderedImageSpan();
            borderedImageSpan.setContext(context);
            borderedImageSpan.setImagePath(imagePath);
            borderedImageSpan.setImageUrl(imageUrl);
            borderedImageSpan.setInfoProvider(infoProvider);
            borderedImageSpan.setLocal(isLocal);
            borderedImageSpan.setImageLoadListener(listener);
            span.setSpan(borderedImageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Both spans cover the same range, so a tap anywhere on the picture reaches the click
            // handler.
            span.setSpan(new ImageTagClickableSpan(context, imagePaths, imagePath), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            has = m.find();
        }

        return span;
    }

    /**
     * Writes one local tag per path, each followed by a newline; with checkExists set, paths whose
     * file is absent are dropped, so the result is empty when none remain.
     */
    public static String buildImageTags(String[] imagePaths, boolean checkExists) {
        StringBuilder sb = new StringBuilder();
        for (String ip : imagePaths) {
            if (checkExists) {
                if (FileUtil.isFileExists(ip)) {
                    sb.append("{/_l_i_").append(ip).append("}").append("\n");
                }
            } else {
                sb.append("{/_l_i_").append(ip).append("}").append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the full local tags, braces included, without duplicates and in first-seen order, or
     * null when there are none.
     */
    public static ArrayList<String> findImageTags(CharSequence text) {
        Matcher m = LOCAL_IMAGE_TAG_PATTERN.matcher(text);
        boolean has = m.find();
        if (!has) {
            return null;
        }
        ArrayList<String> paths = null;
        while (has) {
            String image = m.group();
            if (paths == null) {
                paths = new ArrayList<String>();
            }
            if (!paths.contains(image)) {
                paths.add(image);
            }

            has = m.find();
        }

        return paths;
    }

    public static Matcher localTagMatcher(CharSequence text) {
        return LOCAL_IMAGE_TAG_PATTERN.matcher(text);
    }

    /**
     * Builds a remote tag, the inverse of the remote branch in applyImageSpans.
     */
    public static String wrapImageTag(String image) {
        return String.format("{/i_%s}", image);
    }

    /**
     * Expects a local tag: the seven-character {/_l_i_ prefix and everything from the last closing
     * brace on are cut off.
     */
    public static String extractImageName(String localImageTag) {
        return localImageTag.substring(7, localImageTag.lastIndexOf('}'));
    }

    @Override
    public Drawable getDrawable() {
        return imageDrawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        loadImage();
        int size = super.getSize(paint, text, start, end, fm);
        if (fm != null) {
            int margin = context.getResources().getDimensionPixelOffset(R.dimen.rich_text_image_margin_v);
            fm.ascent -= margin;
            fm.top = fm.ascent;
        }
        return size;

    }

    private void loadImage() {
        if (isLoaded) return;
        isLoaded = true;

        // Thickness of the frame; the picture is inset by this much on every side at the end.
        int border = context.getResources().getDimensionPixelSize(R.dimen.bordered_image_border);

        ImageLoader imageLoader = null;
        MemoryCache memoryCache = null;
        DiskCache diskCache = null;
        // The image loader and its caches are used only when external storage is mounted;
        // otherwise all three stay null, no file is looked up, and the transparent placeholder is
        // used.
        if (FileUtil.isExternalStorageMounted()) {
            imageLoader = ImageLoaderUtils.getImageLoader();
            memoryCache = imageLoader.getMemoryCache();
            diskCache = imageLoader.getDiskCache();
        }

        int w = 0, h = 0;
        Bitmap b = null;
        File file = null;
        // A cached bitmap gives the natural size directly and is reused as the picture.
        if (memoryCache != null) {
            b = memoryCache.get(imageUrl);
            if (b != null && !b.isRecycled()) {
                w = b.getWidth();
                h = b.getHeight();
            }
        }

        String localUri = null;
        ImageInfoProvider ip = infoProviderRef != null ? infoProviderRef.get() : null;
        // The attachment record can supply a local copy and, while the size is still unknown, the
        // thumbnail size. Thumbnails parsed from the remark are stored back as the payload, so
        // later lookups skip the parsing.
        if (ip != null) {
            ContentQueries.Attachment at = ip.queryAttachment(imagePath);
            if (at != null) {
                localUri = at.getLocalUri();
                if (w < 1 || h < 1) {
                    FileResp.FileInfo.FileThumbnails thumbnails = (FileResp.FileInfo.FileThumbnails) at.getPayload();
                    if (thumbnails == null) {
                        String remark = at.getRemark();
                        if (!StringUtils.isEmpty(remark)) {
                            thumbnails = FileResp.FileInfo.FileThumbnails.fromString(remark);
                            at.setPayload(thumbnails);
                        }
                    }
                    if (thumbnails != null) {
                        FileResp.FileInfo.FileThumbnails.ImageSize size = thumbnails.getThumb();
                        if (size != null) {
                            w = size.getWidth();
                            h = size.getHeight();
                        }
                    }
                }
            }
        }

        // With no usable cached bitmap, a file source is chosen in this order: the path itself for
        // local tags, then the attachment's local copy if that file exists, then the disk cache
        // entry for the URL.
        if ((b == null) || b.isRecycled()) {
            if (diskCache != null) {
                if (isLocal) {
                    file = new File(imagePath);
                } else if (!StringUtils.isEmpty(localUri) && FileUtil.isFileExists(localUri)) {
                    file = new File(localUri);
                } else {
                    file = DiskCacheUtils.findInCache(imageUrl, diskCache);
                }

                if (file != null && file.exists()) {
                    // Decoding only the bounds reads the image size without allocating pixels.
                    if (w < 1 || h < 1) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), opts);
                        w = opts.outWidth;
                        h = opts.outHeight;
                    }
                }
            }
        }

        // A width spec of -1 means ExpandTextView has none recorded; otherwise its size becomes
        // the target width.
        int ww = ExpandTextView.getWidthMeasureSpec();
        int ww2 = 0;
        if (ww != -1) ww2 = View.MeasureSpec.getSize(ww);
        int width = w, height = h;
        // With a target width, the image is stretched to it keeping the aspect ratio: 400x200 at a
        // 1000 pixel width becomes 1000x500. Otherwise, wide images at least MAX_IMAGE_WIDTH wide
        // shrink to that width, narrower wide images no taller than MAX_IMAGE_HEIGHT grow to that
        // height, and tall images no wider than MAX_IMAGE_HEIGHT grow to that width. With
        // MAX_IMAGE_HEIGHT at 176, a 100x50 image becomes 352x176. Square images count as wide,
        // and every division rounds down.
        if (w > 0 && h > 0) {
            if (ww2 > 0) {
                width = ww2;
                height = (h*width/w);
            } else {
                if ((w >= h) && (w >= MAX_IMAGE_WIDTH)) {
                    width = MAX_IMAGE_WIDTH;
                    height = (h*width/w);
                } else if (w >= h) {
                    // 横图高度不足时放大到最小高度
                    if (h <= MAX_IMAGE_HEIGHT) {
                        height = MAX_IMAGE_HEIGHT;
                        width = (w*height/h);
                    }
                } else if (w <= MAX_IMAGE_HEIGHT) {
                    // 竖图宽度不足时放大到最小宽度
                    width = MAX_IMAGE_HEIGHT;
                    height = (h*width/w);
                }
            }
        }

        // An unknown size leaves width and height at zero; clamping each to one keeps the bounds
        // non-empty.
        if (width < 1) width = 1;
        if (height < 1) height = 1;

        if ((b == null) || b.isRecycled()) {
            if ((file != null) && file.exists()) {
                // Decodes synchronously on the calling thread, with the display size computed
                // above as the target size.
                b = imageLoader.loadImageSync(String.format("file://%s", file.getPath()), new ImageSize(width, height));
            }
        }

        Drawable d;
        // Without a bitmap, a transparent placeholder takes up the space. For remote images, the
        // listener receives the path and URL; local images produce no callback. The span does not
        // retry, because isLoaded stays set.
        if (b == null || b.isRecycled()) {
            d = context.getResources().getDrawable(R.drawable.transparent);
            if (!isLocal) {
                OnImageLoadListener l = listenerRef != null ? listenerRef.get() : null;
                if (l != null) {
                    l.onImageMissing(imagePath, imageUrl);
                }
            }
        } else {
            d = new BitmapDrawable(context.getResources(), b);
        }

        // The frame drawable fills the whole rect and the picture sits inset by the border: with a
        // width of 500 and a border of 2, the picture spans x from 2 to 498.
        Rect rect = new Rect(0, 0, width, height);
        Rect drawableRect = new Rect(rect);
        drawableRect.set(border, border, drawableRect.right - border, drawableRect.bottom - border);
        d.setBounds(drawableRect);
        imageDrawable = new LayerDrawable(new Drawable[]{
                context.getResources().getDrawable(R.drawable.bg_bordered_image), d});
        imageDrawable.setBounds(rect);
    }

    /**
     * 图片加载信息提供者
     */
    public interface ImageInfoProvider {

        /**
         * Looks up the stored attachment for an image path; a null result skips the local copy and
         * size lookups.
         */
        ContentQueries.Attachment queryAttachment(String imagePath);
    }

    public interface OnImageLoadListener {

        /**
         * Called at most once per span, during layout, when a remote image was found neither in a
         * cache nor as a local copy.
         */
        void onImageMissing(String imagePath, String imageUrl);
    }

    @Override
    public void onLoadingStarted(String s, View view) {

    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
    }

    @Override
    public void onLoadingCancelled(String s, View view) {

    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public static class ImageTagClickableSpan extends ClickableSpan {

        private ImageTagClickableSpan(Context context, ArrayList<String> imagePaths, String currentPath) {
            this.context = context;
            this.imagePaths = imagePaths;
            this.currentPath = currentPath;
        }

        /**
         * Returns the first position whose entry equals the normalized path, or 0 when the list is
         * empty or nothing matches, so the viewer then opens at the first image.
         */
        private int indexOfImage(ArrayList<String> paths, String path) {
            if ((paths == null) || paths.isEmpty()) {
                return 0;
            }
            for (int i = 0; i < paths.size(); i++) {
                String p = paths.get(i);
                if (StringUtils.normalize(path).equals(p)) {
                    return i;
                }
            }
            return 0;
        }

        private Context context;
        private ArrayList<String> imagePaths;
        private String currentPath;

        @Override
        public void onClick(View v) {
            if ((imagePaths == null) || imagePaths.isEmpty()) {
                return;
            }
            // A listener stored in the view's tag can take over the tap by returning true;
            // otherwise the built-in viewer opens.
            OnImageTagClickListener l = (OnImageTagClickListener) v.getTag(R.id.tag_on_tag_click_listener);
            if ((l != null) && l.onImageTagClick(v, currentPath, imagePaths)) {
                return;
            }
            int i = indexOfImage(imagePaths, currentPath);
            // Every path becomes a remote URI for the viewer, local file paths included.
            ArrayList<ViewImage> images = new ArrayList<ViewImage>();
            for (String s : imagePaths) {
                ViewImage viewImage = new ViewImage();
                viewImage.setRemoteUri(s);
                images.add(viewImage);
            }
            // Opens the viewer at the tapped image, with saving enabled.
            Intent intent = ViewImages.newIntentForImages(context, images, i);
            intent = ViewImages.putSaveEnabled(intent, true);
            intent = ViewImages.putTitleBarStrategy(intent, 9);
            context.startActivity(intent);
        }
    }

    public interface OnImageTagClickListener {

        boolean onImageTagClick(View view, String currentPath, ArrayList<String> images);
    }

    /**
     * Attach to an editable field together with the context used for new image spans; one instance
     * carries per-edit state across the three callbacks, so it should serve a single field.
     */
    public static class ImageSpanTextWatcher implements TextWatcher {

        private Context context;

        private int editStart;
        private int editLength;

        private int spanStart;
        private int spanEnd;

        private boolean isReplacing;

        public ImageSpanTextWatcher(Context context) {
            this.context = context;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records where the new text goes and how long it is; afterTextChanged scans exactly
            // that range.
            editStart = start;
            editLength = after;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cleared on every change, so a deletion outside image spans removes nothing more.
            spanStart = 0;
            spanEnd = 0;
            // When a single character inside an image span is removed and nothing is added, the
            // span's remaining range is recorded so afterTextChanged deletes the rest of that tag.
            // Changes made by this watcher itself are skipped.
            if (!isReplacing && (before == 1) && (count == 0) && (s instanceof Spanned)) {
                Spanned spanned = (Spanned) s;
                BorderedImageSpan[] spans = spanned.getSpans(start, start + 1, BorderedImageSpan.class);
                if ((spans != null) && (spans.length > 0)) {
                    spanStart = spanned.getSpanStart(spans[0]);
                    spanEnd = spanned.getSpanEnd(spans[0]);

                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isReplacing) return;

            // The flag stops the delete and replace below from re-entering this logic through the
            // watcher's own callbacks.
            isReplacing = true;
            if (spanStart >= 0 && spanEnd > 0) {
                s.delete(spanStart, spanEnd);
            }

            if (editLength > 0) {
                // Tags in typed or pasted text become image spans: spans are added to the
                // extracted subsequence, or to a copy of it, and replace writes the result back.
                // No info provider or listener is passed.
                CharSequence cs = BorderedImageSpan.applyImageSpans(context,
                        s.subSequence(editStart, editStart + editLength), null, null);
                if (cs != null) {
                    s.replace(editStart, editStart + editLength, cs);
                }
            }
            isReplacing = false;
        }
    }
}
