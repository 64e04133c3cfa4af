/*
 * Response that carries a list of groups and a list of message items side by side, both public.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GroupMessagesResp extends BaseResp {
    public List<GroupInfo> groups;
    public List<MessageListData.MessageItem> messages;
}
