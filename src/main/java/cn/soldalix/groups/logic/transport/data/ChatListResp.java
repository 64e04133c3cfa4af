/*
 * Response carrying a list of chat content items; callers can read only each item's content text.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ChatListResp extends BaseResp {

    private List<ContentItem> datas;

    /**
     * Inner, not static, so each item belongs to an enclosing ChatListResp instance.
     */
    public class ContentItem {
        private Long userId;
        private String groupId;
        private Long teacherId; // 教师用户ID
        private String content;

        public String getContent() {
            return content;
        }

    }

    public List<ContentItem> getDatas() {
        return datas;
    }

}
