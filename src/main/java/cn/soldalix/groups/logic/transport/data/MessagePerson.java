package cn.soldalix.groups.logic.transport.data;

public class MessagePerson {
    private String role;

    public void setRole(String role) {
        this.role = role;
    }

}
