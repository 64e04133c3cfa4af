/*
 * Query for a page of users within a group; setters only, and page is an int, so an unset page
 * reads 0.
 */
package cn.soldalix.groups.logic.transport.data;

public class UserPageQuery {

    private int page;
    private String groupId;
    private String userId;

    public void setPage(int page) {
        this.page = page;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
