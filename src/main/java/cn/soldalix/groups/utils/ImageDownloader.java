package cn.soldalix.groups.utils;

import android.content.Context;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;

/**
 * Downloads an image to a file (see {@link ImageLoader#downloadFile}).
 */
public class ImageDownloader {

    public static FutureTarget<File> download(Context context, String url) {
        return ImageLoader.downloadFile(context, url);
    }
}
