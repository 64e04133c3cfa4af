package cn.soldalix.groups.logic.transport.data;

public class DutyData {
    public static class DutyCell {
    }
    public static class DutyDay {
    }
}
