package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class AppInfos implements Serializable {
    private List<? extends Serializable> items;

    public void setItems(List<? extends Serializable> items) {
        this.items = items;
    }

    public static class AppInfoItem implements Serializable {
        private String number;
        private String parentId;
        private String status;
        private String type;
        private String userId;

        public void setNumber(String number) {
            this.number = number;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }

    public static class AppItem implements Serializable {
        private String action;
        private String groupName;
        private String groupNumber;
        private Long id;
        private String messageType;
        private String status;

        public void setAction(String action) {
            this.action = action;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }

    public static class AppRelation implements Serializable {
        private String messageType;
        private String parentId;
        private String type;
        private String userId;

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }
}
