package cn.soldalix.groups.logic.transport.data;

public class VIotPlacesResp extends BaseResp {
    public static class VIotPlace {
    }
    public static class VIotPlaceSection {
    }
}
