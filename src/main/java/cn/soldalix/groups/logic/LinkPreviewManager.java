package cn.soldalix.groups.logic;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The previews (title, description, icon) of the links sent in chats. A preview is read from the
 * page once, in the background, and kept; until then getLinkInfo answers null and the link shows
 * as plain text.
 */
public class LinkPreviewManager {

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
    private static final Pattern META = Pattern.compile(
            "<meta[^>]+(?:property|name)=[\"']([^\"']+)[\"'][^>]*content=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    /** How much of a page is read for its head. */
    private static final int MAX_HEAD_BYTES = 64 * 1024;

    private static LinkPreviewManager instance;

    private final HashMap<String, LinkInfo> infos = new HashMap<String, LinkInfo>();
    private final HashSet<String> pending = new HashSet<String>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

    private LinkPreviewManager() {
    }

    public static synchronized LinkPreviewManager getInstance(Context context) {
        if (instance == null) {
            instance = new LinkPreviewManager();
        }
        return instance;
    }

    /** The address with a scheme: "http://" is put before one that has none. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * The preview of the link, or null while it is not known yet; the first call for a link starts
     * reading it. userId is the user the preview is read for.
     */
    public LinkInfo getLinkInfo(final String url, String userId) {
        synchronized (this) {
            LinkInfo info = infos.get(url);
            if (info != null || pending.contains(url)) {
                return info;
            }
            pending.add(url);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LinkInfo info = read(url);
                synchronized (LinkPreviewManager.this) {
                    pending.remove(url);
                    if (info != null) {
                        infos.put(url, info);
                    }
                }
            }
        });
        return null;
    }

    private LinkInfo read(String url) {
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(url).get().build()).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            byte[] bytes = new byte[MAX_HEAD_BYTES];
            java.io.InputStream in = body.byteStream();
            int total = 0;
            int n;
            while (total < bytes.length && (n = in.read(bytes, total, bytes.length - total)) > 0) {
                total += n;
            }
            String head = new String(bytes, 0, total, "UTF-8");
            LinkInfo info = new LinkInfo();
            Matcher meta = META.matcher(head);
            while (meta.find()) {
                String key = meta.group(1).toLowerCase();
                if ("og:title".equals(key)) {
                    info.title = meta.group(2);
                } else if ("og:description".equals(key) || ("description".equals(key) && info.desc == null)) {
                    info.desc = meta.group(2);
                } else if ("og:image".equals(key)) {
                    info.icon = meta.group(2);
                }
            }
            if (info.title == null) {
                Matcher title = TITLE.matcher(head);
                if (title.find()) {
                    info.title = title.group(1).trim();
                }
            }
            return info.title == null || info.title.length() == 0 ? null : info;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /** A link's preview. */
    public static class LinkInfo {
        private String title;
        private String desc;
        private String icon;

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getIcon() {
            return icon;
        }
    }
}
