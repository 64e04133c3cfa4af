package cn.soldalix.groups.logic.transport.data;

public class CategoryResp extends BaseResp {
    public static class CampusInfo {
    }
    public static class Category {
    }
}
