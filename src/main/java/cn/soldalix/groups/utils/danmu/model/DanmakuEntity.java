package cn.soldalix.groups.utils.danmu.model;

/**
 * One comment flying over a live video: who sent it and what it says.
 */
public class DanmakuEntity {

    /** 1: a viewer's comment. */
    private int type;
    private String avatar;
    private String content;
    private String userId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
