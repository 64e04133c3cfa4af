/*
 * Holds a group list; the class defines a setter for it but no getter.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GroupListData {

    /**
     * 群列表信息</p>
     *
     * @see GroupInfo
     */
    private List<GroupInfo> groups;

    public void setGroups(List<GroupInfo> groups) {
        this.groups = groups;
    }
}
