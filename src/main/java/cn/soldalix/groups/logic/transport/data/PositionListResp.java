package cn.soldalix.groups.logic.transport.data;

public class PositionListResp extends BaseResp {
    public static class PositionItem {
    }
}
