package cn.soldalix.groups.logic.transport.data;

public class MessageToUser {
    private String count;
    private String groupId;
    private String name;
    private String toType;
    private String type;

    public String getCount() {
        return count;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getToType() {
        return toType;
    }

    public String getType() {
        return type;
    }

    public void setCount(String count) {
        this.count = count;
    }

}
