package cn.soldalix.groups.logic.content.entity;

/**
 * One system message shown on top of a group's message list (a row of SysMsg): the message id,
 * its type, and where a click leads, either a page (url) or an in-app action (iAction).
 */
public class SysMessage {

    private String id;
    private String type;
    private String title;
    private String content;
    private String url;
    private String action;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
