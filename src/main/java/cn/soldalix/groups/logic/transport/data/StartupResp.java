package cn.soldalix.groups.logic.transport.data;

public class StartupResp extends BaseResp {
    public static class Item {
    }
}
