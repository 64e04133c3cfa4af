package cn.soldalix.groups.logic.transport.data;

public class PersonGroupUserInfo {
    private String avatar;
    private PersonGroupUserInfo instance;
    private String userId;
    private String userName;

    public String getAvatar() {
        return avatar;
    }

    public PersonGroupUserInfo getInstance() {
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
