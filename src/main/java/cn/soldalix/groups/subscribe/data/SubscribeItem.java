package cn.soldalix.groups.subscribe.data;

/**
 * A subscription of a user to a group (an official account) of a school.
 */
public class SubscribeItem {

    private String groupNumber;
    private String schoolId;
    private String userId;
    /** "2": subscribed. */
    private String status;

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
