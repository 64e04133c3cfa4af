package cn.soldalix.groups.logic.transport.data;

public class RatingItem {
    public static class RatingItemRule {
    }
}
