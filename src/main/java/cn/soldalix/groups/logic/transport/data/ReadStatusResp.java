/*
 * Read-status response for a message: two user lists, readed and root, plus a ts value, where each
 * user carries a name, avatar, joined and readed text.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

public class ReadStatusResp extends BaseResp {

    /**
     * Declared as ArrayList rather than List, so any assigned list must be that concrete type.
     */
    private ArrayList<ReadStatusUser> readed;
    private ArrayList<ReadStatusUser> root;
    /**
     * ts has no getter and is reachable only by reflection.
     */
    private Long ts;

    public ReadStatusResp() {
    }

    public ArrayList<ReadStatusUser> getReaded() {
        return readed;
    }

    public ArrayList<ReadStatusUser> getRoot() {
        return root;
    }

    /**
     * Static, so entries can also be built in code through the userId, avatar and name setters;
     * createTime, id and msgId have no accessors.
     */
    public static class ReadStatusUser {
        private Long userId;
        private String avatar;
        private String joined;
        private String name;
        /**
         * readed is text, not a boolean, so callers must compare its string value.
         */
        private String readed;
        private String createTime;
        private Long id;
        private Long msgId;

        public ReadStatusUser() {
        }

        public String getAvatar() {
            return avatar;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getJoined() {
            return joined;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getReaded() {
            return readed;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
