package cn.soldalix.groups.logic.transport.data;

public class PraxisAnswer {
    public static class AnswerItem {
    }
}
