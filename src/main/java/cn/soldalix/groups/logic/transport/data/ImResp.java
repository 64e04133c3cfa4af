package cn.soldalix.groups.logic.transport.data;

public class ImResp extends BaseResp {
    public static class Faq {
    }
}
