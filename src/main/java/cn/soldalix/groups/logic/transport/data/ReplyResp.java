package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ReplyResp extends BaseResp {
    private Integer hasMore;
    private Message message;
    private int page;
    private List<Reply> replies;

    public Integer getHasMore() {
        return hasMore;
    }

    public Message getMessage() {
        return message;
    }

    public int getPage() {
        return page;
    }

    public List<Reply> getReplies() {
        return replies;
    }

}
