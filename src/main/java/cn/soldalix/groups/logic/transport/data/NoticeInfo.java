/*
 * Notice record that is parsed from either a string or an already-parsed JsonElement and
 * serialized back through the shared Gson. Ten of its fourteen fields are private with getters
 * only. Of the public ones, createTime also has a getter, while type, msgType and fromUserId are
 * read directly.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 通知 <code>NoticeInfo</code>
 */
public class NoticeInfo {
    private String content;
    public String createTime;
    private String expireTime;
    private String extension;
    private String groupId;
    private Long id;
    private String internalAction;
    private String modifyTime;
    public String type;
    public String msgType;
    public String fromUserId;
    private String startTime;
    private String status;
    private String title;

    /**
     * Maps a tree that has already been parsed, for example one member of a larger JSON object,
     * without a second pass over text; returns null without logging if Gson throws.
     */
    public static NoticeInfo fromJsonElement(JsonElement jsonString) {
        try {
            return GsonUtil.getGson().fromJson(jsonString, NoticeInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same mapping from text; a malformed string gives null and the exception is dropped silently.
     */
    public static NoticeInfo fromString(String jsonString) {
        try {
            return GsonUtil.getGson().fromJson(jsonString, NoticeInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getExtension() {
        return extension;
    }

    public String getGroupId() {
        return groupId;
    }

    public Long getId() {
        return id;
    }

    public String getInternalAction() {
        return internalAction;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Unlike the two parsers, prints the stack trace before returning null on failure.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
