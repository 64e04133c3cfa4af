/*
 * Chat message record that also serves as its own response container: messages nests further
 * ChatMessage objects, so one class describes both a list reply and each entry in it. Ids, type
 * and timestamps are public fields, while the content, extension and sender fields are private
 * behind getter and setter pairs. createTime as text and createTimeLong as a number sit side by
 * side, and ts is a separate Long.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 获取会话记录，以tribe分组
 */
@SuppressWarnings("ALL")
public class ChatMessage extends BaseResp {

    public String groupId;
    public String msgType;
    public Long ts;
    public String createTime;
    public String status;
    public String type;
    public Long id;
    public Long createTimeLong;

    /**
     * Each nested entry also carries the BaseResp fields, since it is the same class.
     */
    public List<ChatMessage> messages;



    private String content;

    private String extension;
    private String extensionType;

    private String fromUserAvatar;
    private String fromUserId;
    private String fromUserName;
    private String msgId;
    private String parentId;
    private String title;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the boxed value as is, so callers that unbox it must handle null.
     */
    public Long getCreateTimeLong() {
        return createTimeLong;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
