package cn.soldalix.groups.logic.transport.data;

public class ConsumeSetsResp extends BaseResp {
    public static class ConsumeSets {
    }
}
