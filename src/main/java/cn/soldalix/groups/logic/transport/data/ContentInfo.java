package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;

public class ContentInfo implements Serializable {
    private String callId;
    private String groupNumber;
    private Long msgId;
    private String msgType;
    private String title;
    private Long userId;

    public String getGroupNumber() {
        return groupNumber;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getTitle() {
        return title;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public static ContentInfo fromJson(String json) {
        return GsonUtil.getGson().fromJson(json, ContentInfo.class);
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
