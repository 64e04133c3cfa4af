package cn.soldalix.groups.logic.transport.data;

public class VLockerBoxsResp extends BaseResp {
    public static class Box {
    }
    public static class StorageBoxCategory {
    }
}
