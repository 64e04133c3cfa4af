package cn.soldalix.groups.logic.transport.data;

public class LeaveMessageData {
    public static class LeaveTime {
    }
}
