package cn.soldalix.groups.logic.transport.data;

public class ParameterEntity {
    public String groupId;
    public String groupName;
    public String groupNumber;
    public String groupType;
    public Boolean isManager;
    public String mParentId;
    public String mTitle;
    public String messageId;
    public String messageType;
    public boolean type;

    public static class Builder {
    }

    public static class ParameterEntityBuilder {
        private String groupId;
        private String id;
        private boolean manager;

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setManager(boolean manager) {
            this.manager = manager;
        }

    }
}
