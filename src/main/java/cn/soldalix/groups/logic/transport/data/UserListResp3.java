/*
 * Response listing users, each with an avatar, a name and relations that give a group name and a
 * name. UserInfo2 and RelationInfo are inner classes, not static ones, so each instance is tied to
 * an enclosing UserListResp3.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class UserListResp3 extends BaseResp {

    private List<UserInfo2> users;

    public List<UserInfo2> getUsers() {
        return users;
    }

    public class UserInfo2 {
        private String avatar;
        private String name;

        private List<RelationInfo> relations;

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        public List<RelationInfo> getRelations() {
            return relations;
        }
    }

    public class RelationInfo {
        private String groupName;
        private String name;

        public String getGroupName() {
            return groupName;
        }

        public String getName() {
            return name;
        }
    }
}
