/*
 * Lists address book members; each entry gives a member's name and user id and the group they
 * belong to, by id and name.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 通讯录查询引用中
 */
public class RelationResult extends BaseResp {
    private List<RelationMember> relations;

    public List<RelationMember> getRelations() {
        return relations;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing RelationResult, and
     * creating one in code needs that instance.
     */
    public class RelationMember {
        private String groupId;
        private String groupName;
        private String name;
        private Long userId;

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getName() {
            return name;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
