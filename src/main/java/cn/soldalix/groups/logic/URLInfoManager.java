/*
 * Fetches page metadata for a URL (title, description, icon) and caches it as JSON files under the
 * app's files directory. loadUrlInfo first looks for a cache file named from the URL. If none
 * exists, it sends a pull request and records the URL in pendingUrls, so no duplicate request goes
 * out while one is in flight. onResponse removes the URL from that list and writes the returned
 * JSON with a code field to the cache file. It sends a local broadcast when the result has a title
 * or description.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.URLInfoServer;
import cn.soldalix.groups.logic.transport.data.HtmlContentResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.RootDetector;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

import retrofit2.Call;

/**
 * URL信息管理类
 */
public class URLInfoManager extends BaseLogic implements Response.ResponseListener {

    private static URLInfoManager instance;

    private URLInfoServer urlInfoServer;

    private URLInfoManager(Context context) {
        super(context);
        urlInfoServer = createServer(URLInfoServer.class);
    }

    /**
     * 确保地址 URL格式正确
     *
     * @param url 地址URL
     * @return 地址URL
     */
    public static String ensureHttpScheme(String url) {
        if (!url.startsWith("http")) {
            url = String.format("http://%s", url);
        }
        return url;
    }

    /**
     * The double null check creates the instance once. Only the context from that first call
     * reaches the constructor, and later contexts are ignored.
     */
    public static URLInfoManager getInstance(Context context) {
        if (instance == null) {
            synchronized (URLInfoManager.class) {
                if (instance == null) {
                    instance = new URLInfoManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * On a cache hit, returns a LoadResult with the parsed info. Returns null when a non-empty
     * file fails to parse or has a code other than 1. Returns a LoadResult with null info when a
     * request has just started. Returns null when request is false or the URL is already pending.
     */
    public LoadResult loadUrlInfo(String url, String key, boolean request, Response.ResponseListener listener) {
        url = ensureHttpScheme(url);
        UrlInfo info = null;
        SystemClock.uptimeMillis();
        final File file = cacheFile(getContext(), url, key);
        // A file written with code 0 still exists and is non-empty. Such a URL is answered with
        // null here and never requested again.
        if (file.exists() && file.length() > 0) {
            info = readFromFile(file);
            if (info != null) {
                return new LoadResult(info, false);
            }
            return null;
        } else if (request && (pendingUrls == null || !pendingUrls.contains(url))) {
            requestUrlInfo(file, url, key, listener);
            return new LoadResult(null, true);
        }
        return null;
    }

    public UrlInfo getUrlInfo(String url, String key) {
        LoadResult result = loadUrlInfo(url, key, true, null);
        return result != null ? result.getInfo() : null;
    }

    private static File cacheFile(Context context, String url, String key) {
        // The file name depends only on RootDetector.md5 of the URL bytes. The same URL under
        // different keys therefore maps to one file.
        String md5 = RootDetector.md5(url.getBytes());
        String filename = String.format("URLInfos/%s", md5);
        return new File(context.getFilesDir(), filename);
    }

    /**
     * 从文件中读取URLInfo
     *
     * @param file
     * @return
     */
    private static UrlInfo readFromFile(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Gson fills UrlInfo from the stored JSON. Only code 1 is accepted, so the code-0
            // entries written by onResponse yield null.
            UrlInfo info = GsonUtil.getGson().fromJson(new InputStreamReader(fis), UrlInfo.class);
            if (info != null && info.getCode() == 1) {
                return info;
            }
        } catch (JsonSyntaxException jse) {
            // A malformed file is logged, closed and deleted. The next load then finds no file and
            // may request the URL again.
            FileLogger.errorWithThrowable("URLInfoManager", "fromFile error", jse);
            FileUtil.closeQuietly(fis);
            FileUtil.deleteFile(file);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("URLInfoManager", "fromFile error", e);
        } finally {
            FileUtil.closeQuietly(fis);
        }
        return null;
    }

    /**
     * Holds URLs with a request in flight. They are added in requestUrlInfo and removed when their
     * response arrives.
     */
    private ArrayList<String> pendingUrls;
    private void requestUrlInfo(File file, String url, String key, Response.ResponseListener listener) {
        Request requestInfo = new Request();
        requestInfo.setRequestId(3328);
        // The url and key travel on the Request so onResponse can locate the cache file again.
        UrlRequestData data = new UrlRequestData();
        data.setUrl(url);
        data.setKey(key);
        requestInfo.setData(data);
        Call<HtmlContentResp> call = urlInfoServer.pullURLInfo(Uri.encode(url));
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        File parent = file.getParentFile();
        // Creates the URLInfos directory so the FileWriter in onResponse can create the file
        // inside it.
        if (!parent.exists()) {
            parent.mkdirs();
        }
        if (pendingUrls == null) {
            pendingUrls = new ArrayList<>();
        }
        pendingUrls.add(url);
    }

    @Override
    public synchronized void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        final UrlRequestData data = (UrlRequestData) requestInfo.getData();
        String url = data.getUrl();
        // The URL is removed before the response is checked, so a failed fetch leaves it free for
        // a later request.
        if (pendingUrls != null) {
            pendingUrls.remove(url);
        }
        HtmlContentResp data1 = (HtmlContentResp) response.getData();
        if ((data1 == null) || (1 != data1.getCode())) {
            return;
        }
        JsonObject result = data1.getHtml();
        boolean shouldUpdate = true;
        // With no html object, a stub with code 0 is cached and no broadcast is sent.
        if (result == null) {
            result = new JsonObject();
            result.addProperty("code", 0);
            shouldUpdate = false;
        } else {
            String title = null;
            if (result.has("title")) {
                JsonElement t = result.get("title");
                if (t.isJsonPrimitive()) {
                    title = t.getAsJsonPrimitive().getAsString();
                }
            }

            String description = null;
            // The description is read only as a fallback when the title is missing or empty.
            if (title == null || title.length() < 1) {
                if (result.has("description")) {
                    JsonElement t = result.get("description");
                    if (t.isJsonPrimitive()) {
                        description = t.getAsJsonPrimitive().getAsString();
                    }
                }

            }
            if ((title == null || title.length() < 1) && (description == null || description.length() < 1)) {
                result.addProperty("code", 0);
                shouldUpdate = false;
            } else {
                // data1's code was already checked to be 1, so readFromFile will accept this
                // entry.
                result.addProperty("code", data1.getCode());
            }
        }

        File file = cacheFile(getContext(), url, data.getKey());
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new FileWriter(file, false));
            GsonUtil.getGson().toJson(result, writer);
            if (shouldUpdate) {
                // The broadcast carries only the url extra. The info itself is in the cache file
                // just written.
                Intent intent = new Intent("cn.soldalix.classtree.action.GET_URL_INFO");
                intent.putExtra("url", url);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("URLInfoManager", "toJson error", e);
        } finally {
            FileUtil.closeQuietly(writer);
        }
    }

    /**
     * URL info 请求数据类
     */
    public static class UrlRequestData {
        private String url;
        private String key;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    public static class LoadResult {

        private UrlInfo info;

        public LoadResult(UrlInfo info, boolean s) {
            this.info = info;
        }

        public UrlInfo getInfo() {
            return info;
        }
    }

    public static class UrlInfo {

        private int code;
        private String description;
        private String ico;
        private String title;

        int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        public String getIco() {
            return ico;
        }

        public String getTitle() {
            return title;
        }
    }
}
