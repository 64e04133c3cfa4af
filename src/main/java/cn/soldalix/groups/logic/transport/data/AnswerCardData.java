package cn.soldalix.groups.logic.transport.data;

public class AnswerCardData {
    public static class AnswerCardItem {
    }
}
