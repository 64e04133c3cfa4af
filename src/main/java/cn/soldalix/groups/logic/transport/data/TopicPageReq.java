/*
 * Paged topic request for a group, built through setters only; page is an Integer and stays null
 * unless set.
 */
package cn.soldalix.groups.logic.transport.data;

public class TopicPageReq {
    private Integer page;
    private String groupId;
    private String topic;

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
