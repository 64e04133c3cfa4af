package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class CommonContactInfo implements Serializable {
    private String avatar;
    private Long id;
    private String mobile;
    private String type;

    public String getAvatar() {
        return avatar;
    }

    public Long getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getType() {
        return type;
    }

}
