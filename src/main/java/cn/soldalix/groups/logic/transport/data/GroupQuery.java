/*
 * Query body for groups or departments, filled through setters only. id and parentId are boxed
 * Long, so unset filters stay null, and groupIds passes several group ids as strings.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 班级、部门 - <code>GroupQuery</code>
 */
public class GroupQuery {
    private Long id;
    private Long parentId;
    private String status;
    private String type;

    private List<String> groupIds;

    public void setId(Long id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
