/*
 * Centralises image display: one shared image loader is created on demand, a fixed set of
 * display-option presets is built in static initialisers, and display methods for each kind of
 * picture pick a placeholder and a preset. Most display methods first handle an empty URI or
 * unmounted external storage by cancelling any pending load on the view and showing a placeholder.
 * Otherwise they pass the shared loader, a preset and an image type to FileServerDownloadUtil, or
 * route by URI scheme straight to the loader. Bitmap processors round, circle or pad images before
 * display. The static initialisers read application resources through MGApp.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.http.FileServerDownloadUtil;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * All members are static. The only mutable shared state is the lazily created loader, and every
 * load in this class goes through getImageLoader(), so the loader is configured before its first
 * use.
 */
public class ImageLoaderUtils {

    /**
     * Null until getImageLoader() first succeeds. cancelDisplayTask reads it without that method's
     * lock and skips cancelling while it is null, so cancelling never creates or configures the
     * loader.
     */
    private static com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    /**
     * Lazily creates one shared instance. synchronized ensures that concurrent first calls build
     * and configure only one. The configuration is applied to the library's shared instance.
     */
    public static synchronized com.nostra13.universalimageloader.core.ImageLoader getImageLoader() {
        if (imageLoader != null) {
            return imageLoader;
        }

        // getInstance() is already the one shared instance the library hands out. It is kept only
        // once configured, so a failed setup is tried again instead of leaving a loader without an
        // engine.
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        loader.init(MGApp.getInstance().buildImageLoaderConfig().build());
        imageLoader = loader;
        return imageLoader;
    }

    /**
     * Expands a relative server path: type 1 goes through ApiUrls.getThumbUrl and any other type
     * through ApiUrls.getFullUrl. An empty input returns an empty string without calling either.
     * The generic display paths below always pass 1.
     */
    public static String resolveUrl(String url, int type) {
        return StringUtil.isEmpty(url) ? "" : (type == 1 ? ApiUrls.getThumbUrl(url) : ApiUrls.getFullUrl(url));
    }

    /**
     * Single source of option builders, so every preset in this class starts from the same base
     * before its own settings are added.
     */
    public static class DisplayOptionsFactory {

        public static com.nostra13.universalimageloader.core.DisplayImageOptions.Builder createOptionsBuilder() {
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            // Disk caching is switched on here for every preset. The presets themselves only add
            // memory caching, placeholders, scaling, bitmap config and processors on top.
            builder.cacheOnDisc(true);
            return builder;
        }
    }

    // 透明图
    public final static com.nostra13.universalimageloader.core.DisplayImageOptions transparentOptions;
    static {
        // Static initialisers run in textual order when the class is first loaded. This one
        // assigns the public transparentOptions, which shows the transparent drawable while
        // loading, for an empty URI and on failure, so the view stays see-through instead of
        // showing a default picture.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.showImageOnLoading(R.drawable.transparent);
        builder.showImageForEmptyUri(R.drawable.transparent);
        builder.showImageOnFail(R.drawable.transparent);
        // considerExifParams makes decoding honour the EXIF orientation of JPEGs, so rotated
        // camera photos are shown upright. Every preset below sets it too, except where noted.
        builder.considerExifParams(true);
        // EXACTLY has the loader scale the decoded image down to the target view's size instead of
        // keeping the full-size bitmap.
        builder.imageScaleType(ImageScaleType.EXACTLY);
        transparentOptions = builder.build();
    }

    // 用户头像
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions;

    // 班级封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions classCoverOptions;

    // 阅读封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions readCoverOptions;

    // 应用的封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions appOptions;

    // 视频封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions videoOptions;

    // mp4封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions mp4Options;

    // 课程封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions courseCoverOptions;

    // 习题封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions exerciseCoverOptions;

    // 用户(班级)头像
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions userAvatarOptions;

    // 阅读默认图
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions readDefaultOptions;

    // 用户评价
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions evaluationOptions;

    // 作品排序
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions praxisSortOptions;

    // 作品排序(红色边框)
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions praxisSortBlurOptions;

    // 默认
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions;
    static {
        // Fallback preset for file URIs when no options are given. Unlike imageDownOptions it
        // never turns on memory caching, so each display of such a file decodes it again.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_image_down_default);
        // An empty URI shows the failure icon, while loading and failed loads show the neutral
        // default background. imageDownOptions and roundedCornerOptions use the same split.
        builder.showImageForEmptyUri(R.drawable.ic_image_down_fail);
        builder.showImageOnFail(R.drawable.bg_image_down_default);
        defaultOptions = builder.build();
    }

    // 图片下载
    public final static com.nostra13.universalimageloader.core.DisplayImageOptions imageDownOptions;
    static {
        // Fallback preset for network and bare server paths when no options are given. It is
        // identical to defaultOptions except that decoded bitmaps are also kept in memory.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_image_down_default);
        builder.showImageForEmptyUri(R.drawable.ic_image_down_fail);
        builder.showImageOnFail(R.drawable.bg_image_down_default);
        imageDownOptions = builder.build();
    }

    // 带圆角的
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions roundedCornerOptions;

    // 推荐名片
    public final static com.nostra13.universalimageloader.core.DisplayImageOptions commendCardOptions;

    // 留言
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions leaveWordOptions;

    // 书籍封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions bookOptions;

    // 纯透明
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions transparentAltOptions;

    // 订阅头像
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions subscriberOptions;

    // 链客广场
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions linkSquareOptions;

    // 专栏
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions columnOptions;

    // 白图
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions whiteOptions;

    // 商品店铺封面
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions goodsShopCoverOptions;
    // 商品小图
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions goodsShopSmallOptions;
    static {
        // 头像
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = DisplayOptionsFactory.createOptionsBuilder();
        // Builds the remaining presets in one block with one builder variable. Each preset starts
        // from a fresh factory builder, so no setting carries over from one preset into the next.
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        // The loading, empty and failure placeholders are all the default avatar, so a user
        // without a picture looks the same as one whose picture failed to load.
        builder.showImageOnLoading(R.drawable.ic_avatar_def_2);
        builder.showImageForEmptyUri(R.drawable.ic_avatar_def_2);
        builder.showImageOnFail(R.drawable.ic_avatar_def_2);
        // The loader runs a post-processor after the bitmap is taken from or put into the memory
        // cache and before display. The cache therefore keeps the square image, and the circle is
        // drawn again on each display.
        builder.postProcessor(new CircleBitmapProcessor(true));
        avatarOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.transparent);
        builder.showImageForEmptyUri(R.drawable.transparent);
        builder.showImageOnFail(R.drawable.transparent);
        builder.postProcessor(new CircleBitmapProcessor(true));
        builder.build();

        // 应用的封面
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_app_default);
        builder.showImageForEmptyUri(R.drawable.ic_app_default);
        builder.showImageOnFail(R.drawable.ic_app_default);
        // Used by displayAppImage and, through it, by the two-argument displayImage(ImageView,
        // String) overload.
        appOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_default_group_cover_image);
        builder.showImageForEmptyUri(R.drawable.bg_default_group_cover_image);
        builder.showImageOnFail(R.drawable.bg_default_group_cover_image);
        builder.build();

        // 班级封面图片
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_default_class_cover_image);
        builder.showImageForEmptyUri(R.drawable.bg_default_class_cover_image);
        builder.showImageOnFail(R.drawable.bg_default_class_cover_image);
        // Its placeholders match the drawable that displayClassCover sets itself for an empty URI,
        // so the empty, loading and failed states look alike.
        classCoverOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_default_school_cover_image);
        builder.showImageForEmptyUri(R.drawable.bg_default_school_cover_image);
        builder.showImageOnFail(R.drawable.bg_default_school_cover_image);
        builder.build();

        // 个人空间头像
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_person_space_avatar_default);
        builder.showImageForEmptyUri(R.drawable.ic_person_space_avatar_default);
        builder.showImageOnFail(R.drawable.ic_person_space_avatar_default);
        builder.postProcessor(new CircleBitmapProcessor(true));
        builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_video_default);
        builder.showImageForEmptyUri(R.drawable.bg_video_default);
        builder.showImageOnFail(R.drawable.bg_video_default);
        // Plain preset with no processor and no bitmap config, used by displayVideoCover.
        videoOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_mp4);
        builder.showImageForEmptyUri(R.drawable.bg_mp4);
        builder.showImageOnFail(R.drawable.bg_mp4);
        // Same shape as videoOptions but with bg_mp4 in every state. displayMp4Image sets the same
        // drawable for an empty URI.
        mp4Options = builder.build();

        // 课程封面
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ico_default_course_cover);
        builder.showImageForEmptyUri(R.drawable.ico_default_course_cover);
        builder.showImageOnFail(R.drawable.ico_default_course_cover);
        // Course cover preset with one placeholder for all states, matching the early-return icon
        // in displayCourseCover.
        courseCoverOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_default_course_group_cover_image);
        builder.showImageForEmptyUri(R.drawable.bg_default_course_group_cover_image);
        builder.showImageOnFail(R.drawable.bg_default_course_group_cover_image);
        builder.build();

        // 习题封面
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ico_default_cover_exercise);
        builder.showImageForEmptyUri(R.drawable.ico_default_cover_exercise);
        builder.showImageOnFail(R.drawable.ico_default_cover_exercise);
        exerciseCoverOptions = builder.build();

        // 订阅头像
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ico_subscriber);
        builder.showImageForEmptyUri(R.drawable.ico_subscriber);
        builder.showImageOnFail(R.drawable.ico_subscriber);
        builder.postProcessor(new CircleBitmapProcessor(true));
        // Circled like the avatar presets but with the subscriber icon as every placeholder,
        // matching the icon displaySubscriberAvatar sets for an empty URI.
        subscriberOptions = builder.build();

        // 班级，成员头像
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_avatar_def_2);
        builder.showImageForEmptyUri(R.drawable.ic_avatar_def_2);
        builder.showImageOnFail(R.drawable.ic_avatar_def_2);
        builder.postProcessor(new CircleBitmapProcessor(true));
        // Same settings and placeholders as avatarOptions, kept as a separate instance for
        // displayUserAvatar.
        userAvatarOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_default_subscriber_cover_image);
        builder.showImageForEmptyUri(R.drawable.bg_default_subscriber_cover_image);
        builder.showImageOnFail(R.drawable.bg_default_subscriber_cover_image);
        builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_link_square);
        builder.showImageForEmptyUri(R.drawable.ic_link_square);
        builder.showImageOnFail(R.drawable.ic_link_square);
        // Used by displayLinkSquareImage, which sends the URI to the loader without
        // FileServerDownloadUtil.
        linkSquareOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_evaluation_def);
        builder.showImageForEmptyUri(R.drawable.ic_evaluation_def);
        builder.showImageOnFail(R.drawable.ic_evaluation_def);
        evaluationOptions = builder.build();

        // Reads a pixel dimension through the application instance, so MGApp.getInstance() must
        // already supply resources when this class is first loaded. Otherwise class initialisation
        // fails.
        int mapCornerRadius = MGApp.getInstance().getResources().getDimensionPixelSize(R.dimen.map_view_rounded);
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.showImageOnLoading(R.drawable.bg_image_down_default);
        builder.showImageForEmptyUri(R.drawable.ic_image_down_fail);
        builder.showImageOnFail(R.drawable.bg_image_down_default);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        // Rounds the corners by the dimension read above without squaring, so the result keeps the
        // bitmap's own width and height. Used for the static map images.
        builder.postProcessor(new RoundedBitmapProcessor(mapCornerRadius, false));
        roundedCornerOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ico_column_default);
        builder.showImageForEmptyUri(R.drawable.ico_column_default);
        builder.showImageOnFail(R.drawable.ico_column_default);
        columnOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ico_read_default);
        builder.showImageForEmptyUri(R.drawable.ico_read_default);
        builder.showImageOnFail(R.drawable.ico_read_default);
        // RGB_565 stores two bytes per pixel instead of four and has no alpha channel, so these
        // covers take half the memory and lose any transparency.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        readDefaultOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ico_read_cover);
        builder.showImageForEmptyUri(R.drawable.ico_read_cover);
        builder.showImageOnFail(R.drawable.ico_read_cover);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        // Same RGB_565 setting as readDefaultOptions; only the placeholder drawable differs.
        readCoverOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_goods_shop_covert);
        builder.showImageForEmptyUri(R.drawable.bg_goods_shop_covert);
        builder.showImageOnFail(R.drawable.bg_goods_shop_covert);
        // Shop cover preset with a single placeholder for all states, used by
        // displayGoodsShopCover.
        goodsShopCoverOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_goods_shop_small);
        builder.showImageForEmptyUri(R.drawable.bg_goods_shop_small);
        builder.showImageOnFail(R.drawable.bg_goods_shop_small);
        goodsShopSmallOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.white);
        builder.showImageForEmptyUri(R.drawable.white);
        // Loading and empty URIs show white, but a failed load shows light gray, which sets a
        // failure apart from an empty image.
        builder.showImageOnFail(R.drawable.light_gray);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        whiteOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_card_message_list_item_commend);
        builder.showImageForEmptyUri(R.drawable.bg_card_message_list_item_commend);
        builder.showImageOnFail(R.drawable.bg_card_message_list_item_commend);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        // Public like transparentOptions and imageDownOptions, so callers can pass it to the
        // generic display methods. It also decodes to RGB_565.
        commendCardOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.praxis_sort_default);
        builder.showImageForEmptyUri(R.drawable.praxis_sort_default);
        builder.showImageOnFail(R.drawable.praxis_sort_default);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        // RGB_565 preset shared in every setting except the processor with praxisSortBlurOptions
        // below.
        praxisSortOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.praxis_sort_default);
        builder.showImageForEmptyUri(R.drawable.praxis_sort_default);
        builder.showImageOnFail(R.drawable.praxis_sort_default);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        // Pads every displayed bitmap with a 5-pixel red frame on each side, so a 100×80 image
        // becomes 110×90. As a post-processor it runs on each display, after the memory cache.
        builder.postProcessor(new com.nostra13.universalimageloader.core.process.BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                return padBitmapWithColor(bitmap, 5, 5, Color.RED);
            }
        });
        praxisSortBlurOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.default_leave_word);
        builder.showImageForEmptyUri(R.drawable.default_leave_word);
        builder.showImageOnFail(R.drawable.default_leave_word);
        leaveWordOptions = builder.build();

        // 成长记录 头像
        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.default_grow_record_student);
        builder.showImageForEmptyUri(R.drawable.default_grow_record_student);
        builder.showImageOnFail(R.drawable.default_grow_record_student);
        builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.bg_book_default);
        builder.showImageForEmptyUri(R.drawable.bg_book_default);
        builder.showImageOnFail(R.drawable.bg_book_default);
        // Used only by displayBookImage, through the generic URI router.
        bookOptions = builder.build();

        builder = DisplayOptionsFactory.createOptionsBuilder();
        // Same placeholders as transparentOptions but built with resetViewBeforeLoading(false).
        // Used by displayTransparentImage.
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.showImageOnLoading(R.drawable.transparent);
        builder.showImageForEmptyUri(R.drawable.transparent);
        builder.showImageOnFail(R.drawable.transparent);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        transparentAltOptions = builder.build();
    }

    /**
     * 加载图片
     *
     * @param imageAware 要加载图片的对象
     * @param uri        Image URI
     */
    public static void displayImage(Context context, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, String uri) {
        // Shortcut with no options, no listener and defImageId 0. An empty URI then shows
        // bg_image_down_default, and a network load falls back to imageDownOptions.
        displayImageWithOptions(context, imageAware, uri, null, null, 0);
    }

    /**
     * 加载图片
     *
     * @param imageAware 要加载图片的对象
     * @param uri        Image URI
     * @param options    显示配置
     * @param listener   加载监听器
     * @param defImageId Default ImageView ID
     */
    public static void displayImageWithOptions(Context context, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, String uri, com.nostra13.universalimageloader.core.DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener, int defImageId) {
        // An empty uri or unmounted external storage shows a placeholder and starts no load. With
        // options, the placeholder comes from options.getImageForEmptyUri(resources); otherwise defImageId is used,
        // and 0 means bg_image_down_default.
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            // Cancelling first stops a load started earlier for this target from finishing later
            // and replacing the placeholder set next.
            cancelDisplayTask(imageAware);
            Resources resources = context.getResources();
            // Example: null options and defImageId 0 give bg_image_down_default. Non-null options
            // make defImageId irrelevant, even when it is non-zero.
            imageAware.setImageDrawable(options != null ? options.getImageForEmptyUri(resources) : resources.getDrawable(defImageId == 0 ? R.drawable.bg_image_down_default : defImageId));
            return;
        }

        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = options;
        // Always true here, so the download fallback below picks imageDownOptions whenever options
        // is null.
        boolean download = true;
        if (uri.startsWith("file://")) {
            displayImageWithFallback(imageAware, uri, displayOptions, listener);
        } else if (uri.startsWith("/")) {
            uri = String.format("file://%s", uri);
            displayImageWithFallback(imageAware, uri, displayOptions, listener);
        } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            displayImageWithDownloadFallback(imageAware, uri, download, displayOptions, listener);
        } else {
            // Anything without a recognised scheme or slash, such as a bare server path, is
            // expanded by resolveUrl with type 1 and then loaded like a network URI. resolveUrl
            // cannot see an empty input here, because the empty case already returned.
            uri = resolveUrl(uri, 1);
            displayImageWithDownloadFallback(imageAware, uri, download, displayOptions, listener);
        }
    }

    /**
     * 加载图片
     *
     * @param imageView  要加载图片的{@link ImageView}
     * @param uri        Image URI
     * @param options    显示配置
     * @param listener   加载监听器
     * @param defImageId Default ImageView ID
     */
    public static void displayImageOrPlaceholder(ImageView imageView, String uri, com.nostra13.universalimageloader.core.DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener, int defImageId) {
        // Same routing as the ImageAware overload of displayImageWithOptions, but the placeholder
        // is set on the ImageView itself: a drawable from options, or a resource ID when options
        // is null.
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            if (options != null) {
                imageView.setImageDrawable(options.getImageForEmptyUri(imageView.getContext().getResources()));
            } else {
                // defImageId 0 maps to bg_image_down_default; any other value is used as the
                // resource ID.
                imageView.setImageResource(defImageId == 0 ? R.drawable.bg_image_down_default : defImageId);
            }
            return;
        }

        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = options;
        boolean download = true;
        if (uri.startsWith("file://")) {
            displayImageWithFallback(imageView, uri, displayOptions, listener);
        } else if (uri.startsWith("/")) {
            uri = String.format("file://%s", uri);
            displayImageWithFallback(imageView, uri, displayOptions, listener);
        } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            displayImageWithDownloadFallback(imageView, uri, download, displayOptions, listener);
        } else {
            uri = resolveUrl(uri, 1);
            displayImageWithDownloadFallback(imageView, uri, download, displayOptions, listener);
        }
    }

    /**
     * 显示应用的图标图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     * @param listener  加载监听器
     */
    public static void displayAppImage(final ImageView imageView, String uri, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            // Same drawable that appOptions uses for every placeholder, so an empty URI looks like
            // a failed one.
            imageView.setImageResource(R.drawable.ic_app_default);
            return;
        }
        // Hands the shared loader, appOptions, imageType 0 and the caller's listener to
        // FileServerDownloadUtil.
        displayImageFromServer(imageView, uri, appOptions, 0, listener);
    }

    /**
     * 头像显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayAvatar(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ic_avatar_def_2);
            return;
        }

        // Passes imageType 1, where displayUserAvatar passes 0 with the same circle settings. The
        // value is handed unchanged to FileServerDownloadUtil.
        displayImageFromServer(imageView, uri, avatarOptions, 1, null);
    }

    /**
     * 班级头像显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayClassGroupAvatar(final ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            // The empty-URI icon here is ic_class_group, but avatarOptions supplies
            // ic_avatar_def_2 while loading and on failure, so those states show the avatar
            // default.
            imageView.setImageResource(R.drawable.ic_class_group);
            return;
        }

        displayImageFromServer(imageView, uri, avatarOptions, 1, null);
    }

    /**
     * 用户(班级)头像显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayUserAvatar(final ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ic_avatar_def_2);
            return;
        }
        // Same flow as displayAvatar, but with userAvatarOptions and imageType 0.
        displayImageFromServer(imageView, uri, userAvatarOptions, 0, null);
    }

    /**
     * 订阅头像显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displaySubscriberAvatar(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ico_subscriber);
            return;
        }

        // imageType 1 with the circled subscriber preset.
        displayImageFromServer(imageView, uri, subscriberOptions, 1, null);
    }

    /**
     * mp4封面显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayMp4Image(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.bg_mp4);
            return;
        }

        // An empty URI shows bg_mp4, the same drawable mp4Options uses in every state.
        displayImageFromServer(imageView, uri, mp4Options, 0, null);
    }

    /**
     * 课程封面显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayCourseCover(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ico_default_course_cover);
            return;
        }

        // imageType 0. The early-return drawable equals the preset's placeholders, so all
        // non-image states look the same.
        displayImageFromServer(imageView, uri, courseCoverOptions, 0, null);
    }

    /**
     * 视频封面显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayVideoCover(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.bg_video_default);
            return;
        }
        // Same pattern as the cover methods above, with videoOptions and imageType 0.
        displayImageFromServer(imageView, uri, videoOptions, 0, null);
    }

    /**
     * 阅读封面显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayReadCover(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ico_read_cover);
            return;
        }
        // readCoverOptions decodes to RGB_565, so loaded covers carry no alpha.
        displayImageFromServer(imageView, uri, readCoverOptions, 0, null);
    }

    /**
     * 阅读默认图显示
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayReadDefault(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ico_read_default);
            return;
        }
        // Same flow as displayReadCover, with the ico_read_default preset.
        displayImageFromServer(imageView, uri, readDefaultOptions, 0, null);
    }

    /**
     * 习题封面显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayExerciseCover(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ico_default_cover_exercise);
            return;
        }

        // Exercise covers use imageType 0 and one placeholder for every state.
        displayImageFromServer(imageView, uri, exerciseCoverOptions, 0, null);
    }

    /**
     * 班级封面显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayClassCover(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.bg_default_class_cover_image);
            return;
        }

        // classCoverOptions shares this early-return drawable.
        displayImageFromServer(imageView, uri, classCoverOptions, 0, null);
    }

    /**
     * 图书封面显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayBookImage(ImageView imageView, String uri, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener, int defImageId) {
        // Delegates to the generic router with bookOptions, so file paths, absolute paths and bare
        // server paths are handled there rather than by FileServerDownloadUtil. defImageId has no
        // effect, because bookOptions is never null.
        displayImageOrPlaceholder(imageView, uri, bookOptions, listener, defImageId);
    }

    /**
     * 地图显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param listener  加载监听器
     */
    public static void displayMapImage(final ImageView imageView, double latitude, double longitude, final com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // Uses the measured size when layout has run. Only a zero width triggers the fallback
        // below, so a view with a measured width but zero height keeps that zero height.
        int w = imageView.getMeasuredWidth();
        int h = imageView.getMeasuredHeight();

        if (w == 0) {
            // 图片未测量, 从ImageViewAware获取尺寸
            com.nostra13.universalimageloader.core.imageaware.ImageViewAware viewSize = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView, true);
            w = viewSize.getWidth();
            h = viewSize.getHeight();
        }

        float zoom = 1.2f;
        // The compound assignment multiplies as float and truncates back to int: a 300×200 view
        // asks for a 360×240 map.
        w *= zoom;
        h *= zoom;

        // Widths over 1024 are scaled to about 1024, and the height is scaled by the same rate to
        // keep the aspect ratio. A 1000×500 view becomes 1200×600 after the zoom, then about
        // 1024×512.
        if (w > 1024) {
            float width = w;
            float rate = 1024.0f / width;
            w = (int) (width * rate);
            h = (int) (h * rate);
        }

        // Latitude comes first in both the center and the marker, with five decimals. %% puts a
        // literal percent sign into the URL, and the zoom level is fixed at 17.
        String mapUrl = String.format("http://api.map.baidu.com/staticimage?width=%d&height=%d&center=%.5f,%.5f&zoom=17&markers=%.5f,%.5f&markerStyles=l,%%20,red&dpiType=ph", w, h, latitude, longitude, latitude, longitude);
        com.nostra13.universalimageloader.core.ImageLoader imageLoader = getImageLoader();
        // Map images skip the storage check and FileServerDownloadUtil. They use
        // roundedCornerOptions, so they get rounded corners and the download placeholders.
        if (listener != null) {
            imageLoader.displayImage(mapUrl, imageView, roundedCornerOptions, listener);
        } else {
            imageLoader.displayImage(mapUrl, imageView, roundedCornerOptions);
        }
    }

    /**
     * 地图显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param loc       坐标点数组
     */
    public static void displayMapMarkers(ImageView imageView, double[][] loc, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // Same sizing steps as displayMapImage. loc must hold at least one pair, since loc[0] is
        // read without a check.
        int deviceWidth = imageView.getMeasuredWidth();
        int deviceHeight = imageView.getMeasuredHeight();

        if (deviceWidth == 0) {
            // 图片未测量, 从ImageViewAware获取尺寸
            com.nostra13.universalimageloader.core.imageaware.ImageViewAware viewSize = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView, true);

            deviceWidth = viewSize.getWidth();
            deviceHeight = viewSize.getHeight();
        }

        int w = deviceWidth;
        int h = deviceHeight;

        float zoom = 1.2f;

        w *= zoom;
        h *= zoom;

        if (w > 1024) {
            float width = w;
            float rate = 1024.0f / width;
            w = (int) (width * rate);
            h = (int) (h * rate);
        }

        // The first point both centres the map and is the first marker. It is formatted with six
        // decimals here, against five in displayMapImage.
        String center = String.format("%.6f,%.6f", loc[0][0], loc[0][1]);
        StringBuilder sb = new StringBuilder();
        sb.append(center);
        // Further points are appended with | separators: {{1.5, 2.5}, {3, 4}} gives markers
        // "1.500000,2.500000|3.000000,4.000000".
        for (int i = 1; i < loc.length; i++) {
            sb.append("|").append(String.format("%.6f,%.6f", loc[i][0], loc[i][1]));
        }
        String markers = sb.toString();
        String mapUrl = String.format("http://api.map.baidu.com/staticimage?width=%d&height=%d&center=%s&zoom=17&markers=%s&markerStyles=l,%%20,red&dpiType=ph", w, h, center, markers);
        if (listener != null) {
            getImageLoader().displayImage(mapUrl, imageView, roundedCornerOptions, listener);
        } else {
            getImageLoader().displayImage(mapUrl, imageView, roundedCornerOptions);
        }
    }

    /**
     * 评价图片显示图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayEvaluationImage(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ic_evaluation_def);
            return;
        }
        // Evaluation pictures use imageType 0 and the ic_evaluation_def preset.
        displayImageFromServer(imageView, uri, evaluationOptions, 0, null);
    }

    /**
     * 作品排序
     */
    public static void displayPraxisSortImage(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.praxis_sort_default);
            return;
        }
        // Uses the plain RGB_565 preset. displayPraxisBlurImage is identical except that it uses
        // the red-frame preset.
        displayImageFromServer(imageView, uri, praxisSortOptions, 0, null);
    }

    /**
     * 作品排序图, 加红色边框显示
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayPraxisBlurImage(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.praxis_sort_default);
            return;
        }
        // The red frame makes the displayed bitmap 10 pixels wider and taller than the decoded one
        // before the view scales it.
        displayImageFromServer(imageView, uri, praxisSortBlurOptions, 0, null);
    }

    /**
     * 留言
     */
    public static void displayLeaveWordImage(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.default_leave_word);
            return;
        }
        // imageType 1, with leaveWordOptions supplying default_leave_word in every non-image
        // state.
        displayImageFromServer(imageView, uri, leaveWordOptions, 1, null);
    }

    /**
     * 链客广场
     */
    public static void displayLinkSquareImage(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ic_link_square);
            return;
        }
        // Bypasses both FileServerDownloadUtil and the scheme routing: the URI reaches the loader
        // unchanged, so it must already be a full URI the loader accepts.
        displayImageWithDownloadFallback(imageView, uri, true, linkSquareOptions, null);
    }

    /**
     * 商品店铺封面
     */
    public static void displayGoodsShopCover(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.bg_goods_shop_covert);
            return;
        }
        // Shop images follow the same cancel-or-delegate pattern with imageType 0, here and in
        // displayGoodsShopSmall.
        displayImageFromServer(imageView, uri, goodsShopCoverOptions, 0, null);
    }

    /**
     * 商品小图
     */
    public static void displayGoodsShopSmall(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.bg_goods_shop_small);
            return;
        }
        displayImageFromServer(imageView, uri, goodsShopSmallOptions, 0, null);
    }

    public static void displayColumnImage(ImageView imageView, String uri) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.ico_column_default);
            return;
        }
        // Column images use imageType 1 and a preset with a single placeholder.
        displayImageFromServer(imageView, uri, columnOptions, 1, null);
    }

    public static void displayTransparentImage(ImageView imageView, String uri, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            imageView.setImageResource(R.drawable.transparent);
            return;
        }
        // Passes the caller's listener through, where most cover methods pass null.
        displayImageFromServer(imageView, uri, transparentAltOptions, 0, listener);
    }

    /**
     * 白图
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayWhiteImage(ImageView imageView, String uri, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        if (StringUtil.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            cancelDisplayTask(imageView);
            // Takes the empty-URI drawable from whiteOptions itself rather than a resource ID, so
            // the placeholder always matches the preset.
            imageView.setImageDrawable(whiteOptions.getImageForEmptyUri(imageView.getContext().getResources()));
            return;
        }

        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = whiteOptions;
        boolean download = true;
        if (uri.startsWith("file://")) {
            displayImageWithFallback(imageView, uri, displayOptions, listener);
        } else if (uri.startsWith("/")) {
            uri = String.format("file://%s", uri);
            displayImageWithFallback(imageView, uri, displayOptions, listener);
        } else {
            // Unlike displayImageOrPlaceholder there is no http or bare-path branch: every other
            // URI goes to the loader as it is, without resolveUrl. Since whiteOptions is non-null,
            // the download flag does not change the options.
            displayImageWithDownloadFallback(imageView, uri, download, displayOptions, listener);
        }
    }

    /**
     * 使用默认配置并带加载监听器
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayImageWithListener(ImageView imageView, String uri, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // Generic router with no options and defImageId 0: file and absolute paths use
        // defaultOptions, while network and bare paths use imageDownOptions.
        displayImageOrPlaceholder(imageView, uri, null, listener, 0);
    }

    /**
     * 使用应用图标配置显示图片
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     */
    public static void displayImage(ImageView imageView, String uri) {
        // This shows app icons: it goes through displayAppImage and appOptions, not through the
        // generic router.
        displayAppImage(imageView, uri, (com.nostra13.universalimageloader.core.listener.ImageLoadingListener) null);
    }

    /**
     * 没有加载监听器重载
     *
     * @param imageView  要显示图片的{@link ImageView}
     * @param uri        Image URI
     * @param options    显示配置
     */
    public static void displayImageWithOptions(ImageView imageView, String uri, com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        // An empty URI takes its placeholder from options when they are non-null, and otherwise
        // shows bg_image_down_default.
        displayImageOrPlaceholder(imageView, uri, options, null, 0);
    }

    /**
     * 没有配置项和加载监听器重载
     *
     * @param imageView  要显示图片的{@link ImageView}
     * @param uri        Image URI
     */
    public static void displayImageWithoutOptions(ImageView imageView, String uri) {
        // Same as displayImageWithListener, without a listener.
        displayImageOrPlaceholder(imageView, uri, null, null, 0);
    }

    /**
     * 通过文件服务器加载图片, 使用指定的配置
     *
     * @param imageView 要显示图片的{@link ImageView}
     * @param uri       Image URI
     * @param listener  加载监听器
     */
    public static void displayImageFromServer(ImageView imageView, String uri, com.nostra13.universalimageloader.core.DisplayImageOptions options, int imageType, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // All preset-based cover and avatar methods end here. The loader is fetched, and created
        // on first use, before FileServerDownloadUtil receives it.
        FileServerDownloadUtil.displayImage(getImageLoader(), uri, imageView, options, imageType, listener);
    }

    /**
     * 加载图片
     *
     * @param view      要显示图片的{@link ImageView}
     * @param uri       Image URI
     * @param options   显示配置
     */
    private static void displayImageWithFallback(ImageView view, String uri, com.nostra13.universalimageloader.core.DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // Used for file URIs: null options fall back to defaultOptions, which has no memory cache.
        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = (options == null) ? defaultOptions : options;
        getImageLoader().displayImage(uri, view, displayOptions, listener);
    }

    /**
     * 加载图片
     *
     * @param view      要显示图片的{@link ImageView}
     * @param uri       Image URI
     * @param download  如果未配置, 是否使用默认的"下载图片"图片
     * @param options   显示配置
     * @param listener  加载监听器
     */
    private static void displayImageWithDownloadFallback(ImageView view, String uri,
                                                         boolean download, com.nostra13.universalimageloader.core.DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // Every caller in this class passes download as true, so null options select
        // imageDownOptions. defaultOptions would be chosen only for false.
        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = (options == null) ? (download ? imageDownOptions : defaultOptions) : options;
        getImageLoader().displayImage(uri, view, displayOptions, listener);
    }

    /**
     * 加载图片
     *
     * @param imageAware 要显示图片的对象
     * @param uri        Image URI
     * @param options    显示配置
     */
    private static void displayImageWithFallback(com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, String uri, com.nostra13.universalimageloader.core.DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // Same options choice as the ImageView overload, for any ImageAware target.
        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = (options == null) ? defaultOptions : options;
        getImageLoader().displayImage(uri, imageAware, displayOptions, listener);
    }

    /**
     * 加载图片
     *
     * @param imageAware 要显示图片的对象
     * @param uri        Image URI
     * @param download   如果未配置, 是否使用默认的"下载图片"图片
     * @param options    显示配置
     * @param listener   加载监听器
     */
    private static void displayImageWithDownloadFallback(com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, String uri,
                                                         boolean download, com.nostra13.universalimageloader.core.DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // Same choice as the ImageView download overload, applied to an ImageAware target.
        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = (options == null) ? (download ? imageDownOptions : defaultOptions) : options;
        getImageLoader().displayImage(uri, imageAware, displayOptions, listener);
    }

    /**
     * 取消显示图片
     *
     * @param imageView 要显示图片的{@link ImageView}
     */
    public static void cancelDisplayTask(ImageView imageView) {
        // Does nothing before the loader exists, so cancelling never forces it to be created. No
        // load from this class can be pending then, because every load goes through
        // getImageLoader().
        if (imageLoader != null) {
            imageLoader.cancelDisplayTask(imageView);
        }
    }

    /**
     * 取消显示图片
     *
     * @param imageAware 要显示图片的对象
     */
    public static void cancelDisplayTask(com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware) {
        // Same guard for ImageAware targets.
        if (imageLoader != null) {
            imageLoader.cancelDisplayTask(imageAware);
        }
    }

    public static String toThumbnailUrl(String sourceUrl) {
        // Appends a fixed query: "a.jpg" becomes "a.jpg?thumb". An existing query is not checked
        // for, and a null input gives "null?thumb".
        return String.format("%s?thumb", sourceUrl);
    }

    /**
     * 预加载图片
     */
    public static void preloadImage(final String url) {
        // Returns without loading when external storage is not mounted, matching the display
        // methods' check. An empty URL is not checked here.
        if (!FileUtil.isExternalStorageMounted()) {
            return;
        }
        // Starts a load with no target view and no listener. No options are passed, so the
        // loader's configured defaults decide what is cached.
        getImageLoader().loadImage(url, (com.nostra13.universalimageloader.core.listener.ImageLoadingListener) null);
    }

    /**
     * Adapts roundBitmap to the loader's post-processor interface. Each call returns a new
     * ARGB_8888 bitmap rather than changing the input.
     */
    public static class RoundedBitmapProcessor implements com.nostra13.universalimageloader.core.process.BitmapProcessor {

        /**
         * Corner radius in pixels, used for both the x and y radii.
         */
        private float cornerRadius;

        /**
         * When true, the output is a square whose side is the larger input dimension.
         */
        private boolean square;

        public RoundedBitmapProcessor(float cornerRadius, boolean square) {
            this.cornerRadius = cornerRadius;
            this.square = square;
        }

        @Override
        public Bitmap process(Bitmap bitmap) {
            // filling is always true from here, so the source is drawn scaled to the clip rather
            // than centred.
            return roundBitmap(bitmap, cornerRadius, square, true);
        }
    }

    /**
     * Adapts BitmapUtil.toCircle to the post-processor interface. Every preset in this class
     * constructs it with true.
     */
    public static class CircleBitmapProcessor implements com.nostra13.universalimageloader.core.process.BitmapProcessor {

        private boolean circle;

        public CircleBitmapProcessor(boolean circle) {
            this.circle = circle;
        }

        @Override
        public Bitmap process(Bitmap bitmap) {
            return BitmapUtil.toCircle(bitmap, circle, true);
        }
    }

    /**
     * Draws the source into a new ARGB_8888 bitmap through a rounded-rectangle mask. The output is
     * bw×bh, or d×d with d the larger side when square is true.
     */
    private static Bitmap roundBitmap(Bitmap bitmap, float cornerRadius, boolean square, boolean filling) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int d = Math.max(bw, bh);
        // Example: a 100×60 source gives a 100×60 output, or 100×100 when square is set.
        Bitmap destBitmap = Bitmap.createBitmap(square ? d : bw, square ? d : bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        Paint bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setAntiAlias(true);

        // Clears to fully transparent, so the corners outside the rounded rectangle stay
        // transparent in the result.
        canvas.drawARGB(0, 0, 0, 0);
        Rect destRect = new Rect(0, 0, square ? d : bw, square ? d : bh);
        RectF destRectF = new RectF(destRect);

        // The white rounded rectangle serves only as the mask: its alpha marks where the bitmap
        // may appear.
        canvas.drawRoundRect(destRectF, cornerRadius, cornerRadius, bitmapPaint);
        // SRC_IN keeps the pixels drawn next only where the canvas already has alpha, that is,
        // inside the rounded rectangle.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // filling为true时缩放铺满剪切区域, 否则居中适应
        if (filling) {
            // Scaling is needed only for a square output from a non-square source. With square
            // false, destRect equals the source size and the bitmap is copied 1:1.
            if (square && !(bw == d && bh == d)) {
                Matrix matrix = new Matrix();
                // Scales x by d/bw and y by d/bh: for 100×60, x stays 1.0 and y becomes about
                // 1.667.
                matrix.setScale(d / ((float) bw), d / ((float) bh));
                canvas.concat(matrix);
            }
            // Source and target rects are the same rect. With square false, this copies the whole
            // bitmap at its own size into the masked area.
            canvas.drawBitmap(bitmap, destRect, destRect, bitmapPaint);
        } else { // 图尺寸适应剪切后生成的图片
            Rect srcRect;
            // For a square output from a non-square source, the bitmap is placed at its own size,
            // centred in the d×d square.
            if (square && !(bw == d && bh == d)) {
                destRect.set(0, 0, bw, bh);
                srcRect = new Rect();
                // Example: 100×60 gives d=100, dx=0 and dy=20, so the image lands at
                // (0,20)-(100,80) with empty bands above and below.
                int dx = (d - bw) / 2;
                int dy = (d - bh) / 2;
                srcRect.set(dx, dy, bw + dx, bh + dy);
            } else {
                srcRect = destRect;
            }
            // destRect is passed as the source region (the whole bitmap) and srcRect as the area
            // it is drawn into.
            canvas.drawBitmap(bitmap, destRect, srcRect, bitmapPaint);
        }
        return destBitmap;
    }

    /**
     * Returns a new bitmap with a solid border of the given color around the source. A null source
     * returns null, so the post-processor passes null through.
     */
    private static Bitmap padBitmapWithColor(Bitmap source, int paddingWidth, int paddingHeight, int color) {
        if (source == null) {
            return null;
        }

        int sw = source.getWidth();
        int sh = source.getHeight();
        // Example: a 100×80 source with padding 5 and 5 gives d0=d1=10 and a 110×90 output.
        int d0 = 2 * paddingWidth;
        int dw = sw + d0;
        int d1 = 2 * paddingHeight;
        int dh = sh + d1;

        Bitmap destBitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        // Filling the whole output first creates the border; the source then covers everything
        // except the padding strip.
        canvas.drawRect(new Rect(0, 0, dw, dh), paint);

        // dw - sw - d0 is always zero, so left becomes paddingWidth and top becomes paddingHeight.
        // The 100×80 example draws at (5,5).
        int left = (dw - sw - d0) / 2;
        left += paddingWidth;
        int top = (dh - sh - d1) / 2;
        top += paddingHeight;

        // A null paint draws the source pixels as they are, with no filtering or blending
        // settings.
        canvas.drawBitmap(source, left, top, null);
        canvas.save();
        canvas.restore();

        return destBitmap;
    }

}
