package cn.soldalix.groups.logic.transport.data;

public class VCardResp extends BaseResp {
    public static class VCardEntry {
    }
}
