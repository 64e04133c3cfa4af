package cn.soldalix.groups.region.model;

/**
 * Request data of the graduate class queries. It rides on the request, so the reply can be
 * cached under the same user, school and year.
 */
public class GraduateClassQuery {
    private String userId;
    private String parentId;
    private String groupId;
    private String year;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
