package cn.soldalix.groups.logic.transport.data;

public class ForwardMessage {
    private Long categoryId;
    private String categoryName;
    private String content;
    private String contentType;
    private String[] groupIds;
    private String groupNumber;
    private String[] groupNumbers;
    private String messageType;
    private String shareFlag;
    private String title;
    private String type;
    private String url;
    private String version;

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setGroupIds(String[] groupIds) {
        this.groupIds = groupIds;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setGroupNumbers(String[] groupNumbers) {
        this.groupNumbers = groupNumbers;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setShareFlag(String shareFlag) {
        this.shareFlag = shareFlag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
