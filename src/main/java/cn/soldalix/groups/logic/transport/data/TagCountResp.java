package cn.soldalix.groups.logic.transport.data;

public class TagCountResp extends BaseResp {
    public static class TagCountReq {
    }
}
