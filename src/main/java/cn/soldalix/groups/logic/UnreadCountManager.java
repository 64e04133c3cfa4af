package cn.soldalix.groups.logic;

public class UnreadCountManager {
    public static class UnreadCounts {}
    public static class UnreadDetail {}
}
