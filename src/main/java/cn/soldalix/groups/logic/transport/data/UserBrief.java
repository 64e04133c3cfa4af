/*
 * Brief user record with name, avatar, mobile number and a string userId, each with a getter and a
 * setter and no other logic; any field left unset reads as null.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 用户
 */
public class UserBrief {
    private String name;
    private String avatar;
    private String mobile;
    private String userId;

    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
