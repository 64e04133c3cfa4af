package cn.soldalix.groups.logic.transport.data;

public class SchoolResp extends BaseResp {
    public static class Item {
    }
}
