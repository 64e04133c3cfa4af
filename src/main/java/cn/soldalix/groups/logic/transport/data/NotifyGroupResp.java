package cn.soldalix.groups.logic.transport.data;

public class NotifyGroupResp extends BaseResp {
    public static class Group {
    }
}
