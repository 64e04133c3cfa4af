/*
 * Holds graduate groups as a two-level list: each GraduateGroup has a name and its own list of
 * GraduateItem, and each item has a group id and a name.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GraduateList extends BaseResp {

    private List<GraduateGroup> groups;

    public List<GraduateGroup> getGroups() {
        return groups;
    }

    /**
     * A non-static inner class, so new needs an enclosing GraduateList. Its field is also named
     * groups but holds GraduateItem, not GraduateGroup.
     */
    public class GraduateGroup {
        private String name;
        private List<GraduateItem> groups;

        public List<GraduateItem> getGroups() {
            return groups;
        }

        public String getName() {
            return name;
        }

    }

    public static class GraduateItem {
        private String groupId;
        private String name;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }


}
