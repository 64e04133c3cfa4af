package cn.soldalix.groups.logic.transport.http;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.utils.RootDetector;
import cn.soldalix.groups.utils.StringUtil;

/**
 * Image loading from the file server for the image loader: the downloader sends the app's headers,
 * and the cache names files by path so a changed server host keeps the cache.
 */
public class FileServerDownloadUtil {

    /** imageType for small pictures (avatars, group and column icons): the server's thumbnail. */
    public static final int IMAGE_TYPE_THUMB = 1;

    /**
     * Shows an image that may be a file-server id, a full url or a local path.
     *
     * @param imageType {@link #IMAGE_TYPE_THUMB} loads the thumbnail of a file-server id, 0 the file
     */
    public static void displayImage(ImageLoader imageLoader, String uri, ImageView imageView,
                                    DisplayImageOptions options, int imageType, ImageLoadingListener listener) {
        imageLoader.displayImage(toImageUri(uri, imageType), imageView, options, listener);
    }

    /**
     * Loads an image (see {@link #displayImage}) without a view; listener gets the bitmap.
     */
    public static void loadImage(ImageLoader imageLoader, String uri, DisplayImageOptions options,
                                 ImageLoadingListener listener, int imageType) {
        imageLoader.loadImage(toImageUri(uri, imageType), options, listener);
    }

    /**
     * A uri with a scheme (http, file, content, drawable, ...) stays as it is, a local path
     * ("/sdcard/a.jpg") becomes a file uri, anything else is a file-server id.
     */
    public static String toImageUri(String uri, int imageType) {
        if (StringUtil.isEmpty(uri) || uri.contains("://")) {
            return uri;
        }
        if (uri.startsWith("/")) {
            return "file://" + uri;
        }
        return imageType == IMAGE_TYPE_THUMB ? ApiUrls.getThumbUrl(uri) : ApiUrls.getFullUrl(uri);
    }

    /**
     * Downloads over HTTP with the app's user agent and common headers.
     */
    public static class FileServerImageDownloader extends BaseImageDownloader {

        private final String userAgent;

        public FileServerImageDownloader(Context context, String userAgent, int connectTimeout, int readTimeout) {
            super(context, connectTimeout, readTimeout);
            this.userAgent = userAgent;
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection connection = super.createConnection(url, extra);
            Map<String, String> headers = MGApp.buildCommonHeaders(context);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null
                            && !"Content-type".equalsIgnoreCase(entry.getKey())) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            return connection;
        }
    }

    /**
     * Names a cached image by the md5 of its url's path and query (the whole url when it has no
     * host), e.g. ".../commons/file/abc?thumb" and the same path on another host share one file.
     */
    public static class FileServerImageNameGenerator implements FileNameGenerator {

        @Override
        public String generate(String imageUri) {
            if (imageUri == null) {
                return null;
            }
            String key = imageUri;
            Uri uri = Uri.parse(imageUri);
            if (uri.getHost() != null && uri.getEncodedPath() != null) {
                key = uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
            }
            return RootDetector.md5(key.getBytes());
        }
    }
}
