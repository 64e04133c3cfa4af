package cn.soldalix.groups.logic.transport.data;

public class DataItemResp extends BaseResp {
    public static class DataItem {
    }
}
