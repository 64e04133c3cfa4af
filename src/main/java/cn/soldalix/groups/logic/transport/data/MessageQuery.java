/*
 * Query parameters for fetching messages by name, type, page and message id, set through setters.
 */
package cn.soldalix.groups.logic.transport.data;

public class MessageQuery {

    String name;
    String type;
    /**
     * Primitive int, so an unset page is 0.
     */
    int currentPage;
    String msgId;

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
