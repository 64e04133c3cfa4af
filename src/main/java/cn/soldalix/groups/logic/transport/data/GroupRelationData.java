/*
 * Group relation response with four relation lists and two grid dimensions.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GroupRelationData extends BaseResp {
    /**
     * Primitive ints, so both default to 0 when absent.
     */
    public int maxColumn;
    public int maxRow;

     /**
      * Package-private lists, also read through the getters below. They may be null when the
      * response omits them.
      */
     List<GroupRelationInfo> groups;
     List<GroupRelationInfo> parents;
     List<GroupRelationInfo> students;
     List<GroupRelationInfo> relations;

    public List<GroupRelationInfo> getGroups() {
        return groups;
    }

    public List<GroupRelationInfo> getParents() {
        return parents;
    }

    public List<GroupRelationInfo> getStudents() {
        return students;
    }

    public List<GroupRelationInfo> getRelations() {
        return relations;
    }


}
