/*
 * Pairs a category with its GroupRelationInfo members; setters cover only the id and the member
 * list.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CategoryGroupUsers {

    private Long categoryId;
    private String categoryName;

    private List<GroupRelationInfo> users;

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setUsers(List<GroupRelationInfo> users) {
        this.users = users;
    }
}
