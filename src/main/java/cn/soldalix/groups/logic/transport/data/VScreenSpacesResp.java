package cn.soldalix.groups.logic.transport.data;

public class VScreenSpacesResp extends BaseResp {
    public static class Category {
    }
    public static class Screen {
    }
    public static class ScreenCategoryWrapper {
    }
}
