/*
 * Response pairing a title with a list of users, each holding a name and an avatar read through
 * getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class UserListResp extends BaseResp {
    private String title;

    private List<UserBrief> users;

    public String getTitle() {
        return title;
    }

    public List<UserBrief> getUsers() {
        return users;
    }

    /**
     * A non-static inner class, so each entry is tied to an enclosing UserListResp instance.
     */
    public class UserBrief {

        private String name;

        private String avatar;

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }
    }
}
