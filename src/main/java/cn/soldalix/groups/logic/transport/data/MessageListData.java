package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class MessageListData extends BaseResp {
    /**
     * Public and with no getter, unlike messages and ts.
     */
    public List<TodoUserCount> todoListUsers;
    private List<MessageItem> messages;
    private Long ts;

    public List<MessageItem> getMessages() {
        return messages;
    }

    public Long getTs() {
        return ts;
    }

    public static class TodoUserCount {
        public String groupId;
        public Long userId;
        /**
         * Boxed, so a missing count is null, not 0.
         */
        public Integer count;
    }

    public static class MessageItem {

        public String groupId;
        public String content;

        public String createTime;

        public String getGroupId() {
            return groupId;
        }
    }
}
