/*
 * Response listing the cloud-screen group chats assigned to a class, with a count and GroupScreen
 * entries pairing a group with a screen id, call id, serial number and type.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 返回参数实体类 -- 班级关联的 分配群聊 云屏消息
 */
public class GroupScreenResp extends BaseResp {
    /**
     * Boxed Integer, so getCount returns null when unset rather than 0.
     */
    private Integer count;
    private List<GroupScreen> groupScreens;

    public Integer getCount() {
        return count;
    }

    public void setGroupScreens(List<GroupScreen> groupScreens) {
        this.groupScreens = groupScreens;
    }

    public List<GroupScreen> getGroupScreens() {
        return groupScreens;
    }

    /**
     * Non-static inner class, so creating one in code needs an enclosing GroupScreenResp; the
     * setters let callers build entries themselves.
     */
    public class GroupScreen {
        private String groupName;
        private Long screenId;
        private String callId;
        private String groupId;
        /**
         * id has no accessor, unlike screenId.
         */
        private Long id;
        private String serialNumber;
        private String type; // 1 班级群 2 年级群 3 校区群

        public String getGroupName() {
            return groupName;
        }

        public void setScreenId(Long screenId) {
            this.screenId = screenId;
        }

        public void setCallId(String callId) {
            this.callId = callId;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public Long getScreenId() {
            return screenId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSerialNumber() {
            return serialNumber;
        }
    }
}
