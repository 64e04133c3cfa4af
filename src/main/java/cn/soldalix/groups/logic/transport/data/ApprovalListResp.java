/*
 * Carries approval data on top of BaseResp: people, approvers, and ordered approval levels that
 * each list their own users, plus a message id and its JSON text.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 审批
 */
public class ApprovalListResp extends BaseResp {

    public List<GroupRelationInfo> persons;
    public List<GroupRelationInfo> approvers;
    public List<ApprovalItem> items;
    public String msgId;
    public String msgJson;

    public static class ApprovalItem {
        public Long id; // 审批层级ID
        public Integer sort; // 排序
        public List<GroupRelationInfo> users; // 审批人
        public String name; // 层级名称
    }

    // 审批目标
    public static class ApprovalTarget {
        public String groupId; // 审批人的groupId
        public String userId;  // 审批人的userId
    }
}
