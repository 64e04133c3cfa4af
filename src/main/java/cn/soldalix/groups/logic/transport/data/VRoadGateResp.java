package cn.soldalix.groups.logic.transport.data;

public class VRoadGateResp extends BaseResp {
    public static class VRoadGateBindEntry {
    }
    public static class VRoadGateCategory {
    }
    public static class VRoadGateEntry {
    }
}
