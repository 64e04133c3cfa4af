package cn.soldalix.groups.logic.transport.data;

public class ConsumeCategoriesResp extends BaseResp {
    public static class Category {
    }
    public static class MetaData {
    }
}
