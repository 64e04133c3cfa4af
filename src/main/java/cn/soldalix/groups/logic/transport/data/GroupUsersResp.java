/*
 * Returns the relation records of a group's users as one list, which is null when absent.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GroupUsersResp extends BaseResp {
    private List<GroupRelationInfo> users;

    public List<GroupRelationInfo> getUsers() {
        return users;
    }
}
