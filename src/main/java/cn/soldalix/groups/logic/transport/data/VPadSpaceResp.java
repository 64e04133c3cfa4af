package cn.soldalix.groups.logic.transport.data;

public class VPadSpaceResp extends BaseResp {
    public static class DesktopAppRelation {
    }
    public static class UrlItem {
    }
    public static class Vpad {
    }
}
