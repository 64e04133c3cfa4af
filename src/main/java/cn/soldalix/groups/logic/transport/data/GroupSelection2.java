/*
 * Holds a list of selected groups and a select-all flag, built empty or from an existing list.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;
import java.util.List;

public class GroupSelection2 {
    public List<GroupInfo> data;

    public boolean selectAll;

    public GroupSelection2() {
        data = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, not a copy, and accepts null, so a caller may need ensureData
     * before adding.
     */
    public GroupSelection2(List<GroupInfo> groups, boolean selectAll) {
        this.data = groups;
        this.selectAll = selectAll;
    }

    public static GroupSelection2 createEmpty() {
        return new GroupSelection2();
    }

    public static GroupSelection2 of(List<GroupInfo> groups, boolean selectAll) {
        return new GroupSelection2(groups, selectAll);
    }

    /**
     * Replaces a null list with an empty one so callers can add to it; an existing list is left as
     * it is.
     */
    public void ensureData(GroupInfo groupInfo) {
        if(data == null) {
            data = new ArrayList<>();
        }
    }

}
