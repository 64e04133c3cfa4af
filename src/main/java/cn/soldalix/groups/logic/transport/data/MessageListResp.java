package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class MessageListResp extends BaseResp {
    private List<Message> messages;
    private Integer moreFlag;
    private Integer newCount;
    private Integer remainCount;

    public List<Message> getMessages() {
        return messages;
    }

    public Integer getMoreFlag() {
        return moreFlag;
    }

    public Integer getNewCount() {
        return newCount;
    }

    public Integer getRemainCount() {
        return remainCount;
    }

}
