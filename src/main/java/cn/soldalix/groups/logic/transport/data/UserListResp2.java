/*
 * Response listing named user groups, each holding brief user entries with id, name and avatar.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("unused")
public class UserListResp2 extends BaseResp {

    private List<UserGroup> datas;

    public List<UserGroup> getDatas() {
        return datas;
    }

    /**
     * Non-static inner class, unlike the static UserBrief, so each group belongs to an enclosing
     * UserListResp2.
     */
    public class UserGroup {
        private String name; // 分组名称
        private List<UserBrief> datas;

        public List<UserBrief> getDatas() {
            return datas;
        }

        public String getName() {
            return name;
        }
    }

    public static class UserBrief {
        private String userId;
        private String name;
        private String avatar;

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        /**
         * The name is the only writable field, so callers can relabel a user after parsing.
         */
        public void setName(String name) {
            this.name = name;
        }


        public String getUserId() {
            return userId;
        }
    }
}
