package cn.soldalix.groups.logic.transport.data;

public class ContactResp extends BaseResp {
    public static class ContactInfo {
    }
}
