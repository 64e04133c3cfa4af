package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class ContactResp extends BaseResp {
    public static class ContactInfo implements Serializable {
        public String userAvatar;
        private Long userId;
        private String userName;
        private String userType;

        public Long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserType() {
            return userType;
        }

    }
}
