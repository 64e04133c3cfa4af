package cn.soldalix.groups.logic.transport.data;

public class EvroVexResp extends BaseResp {
    public static class AddressItem {
    }
    public static class Device {
    }
    public static class GroupInfo {
    }
    public static class Place {
    }
    public static class ProtocolAccount {
    }
    public static class Recording {
    }
    public static class UserInfo2 {
    }
}
