package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class MessageRelation implements Serializable {
    private String avatar;
    private String mobile;
    private String name;
    private String type;
    private String userId;

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
