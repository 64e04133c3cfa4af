package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class MessagePerson implements Serializable {
    private Long id;
    private String role;

    public void setId(Long id) {
        this.id = id;
    }

    public void setRole(String role) {
        this.role = role;
    }

}
