/*
 * Holds one page of replies with its page number, a has-next flag, the related message and a
 * count.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ReplyListResp extends BaseResp {
    private Integer currentPage;
    private Integer hasNextPage;
    private Message message;
    public Integer count;

    public List<Reply> replies;

    public Integer getCurrentPage() {
        return currentPage;
    }
    /** The page the reply holds (its currentPage), 0 when it names none. */
    public int getPage() {
        return currentPage == null ? 0 : currentPage;
    }

    public Integer getHasNextPage() {
        return hasNextPage;
    }
    public Message getMessage() {
        return message;
    }
    /**
     * Returns the private replys field, not the public replies field; each is filled from its own
     * JSON key.
     */
    public List<Reply> getReplys() {
        return  replys;
    }
    private List<Reply> replys;
}
