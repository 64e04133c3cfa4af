/*
 * Holds a recitation item: title, author, content, a media attachment and its recite type. It is
 * converted to and from JSON with the Gson instance from GsonUtil. Setters let a caller build one
 * locally and turn it into a string through toJson.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class ReciteContent {
    String scorePermission;
    String isHideContent;
    String author;
    /**
     * categoryId is a primitive long, so it reads as 0 when the key is absent.
     */
    long categoryId;
    String title;
    public List<CategoryResp.Category> reciteTypes;
    private Media media;
    private String reciteType;
    public String content;

    /**
     * Does not catch, so a malformed string throws, instead of returning null as the other parse
     * methods in this package do.
     */
    public static ReciteContent parse(String jsonStr) {
        return GsonUtil.getGson().fromJson(jsonStr, ReciteContent.class);
    }

    public String getAuthor() {
        return author;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIsHideContent() {
        return isHideContent;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Media getMedia() {
        return media;
    }

    public void setIsHideContent(String isHideContent) {
        this.isHideContent = isHideContent;
    }

    public String getReciteType() {
        return reciteType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
