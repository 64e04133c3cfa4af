/*
 * Carries what to share, as text content, a local file path, an image URL and a link URL, and
 * converts itself to and from a JSON string through the Gson instance from GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ShareContent {

    private String content;

    private String filePath;

    private String imageUrl;

    private String url;

    /**
     * Prints the stack trace and returns null on any parse failure, so callers must null-check the
     * result.
     */
    public static ShareContent parse(String jsonStr) {
        try {
            return GsonUtil.getGson().fromJson(jsonStr, ShareContent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns null instead of throwing if serialization fails.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
