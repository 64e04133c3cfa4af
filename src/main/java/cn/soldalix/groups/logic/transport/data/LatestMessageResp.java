package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class LatestMessageResp extends BaseResp {
    public List<Message> messages;
}
