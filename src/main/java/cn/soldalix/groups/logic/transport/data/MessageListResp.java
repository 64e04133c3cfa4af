package cn.soldalix.groups.logic.transport.data;

/**
 * A page of the group message list (MessageManager.requestMessageList). It is a MessageResp, so
 * MessageManager's list handler (request 1024) saves its messages like any other message page.
 */
public class MessageListResp extends MessageResp {
    private Integer moreFlag;
    private Integer newCount;
    private Integer remainCount;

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
