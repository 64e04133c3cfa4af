package cn.soldalix.groups.logic.transport.data;

public class VLockerBoxAllotsResp extends BaseResp {
    public static class Allot {
    }
}
