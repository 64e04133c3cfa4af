package cn.soldalix.groups.logic.transport.data;

public class AppInfos {
    public static class AppInfoItem {
    }
    public static class AppItem {
    }
    public static class AppRelation {
    }
}
