package cn.soldalix.groups.region.model;

/**
 * Request data of the homework student queries. It rides on the request, so the reply can be
 * cached under the same user and group.
 */
public class HomeworkStudentQuery {
    private String groupId;
    private String groupNumber;
    private String userId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
