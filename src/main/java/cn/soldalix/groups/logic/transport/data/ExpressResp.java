package cn.soldalix.groups.logic.transport.data;

public class ExpressResp extends BaseResp {
    public static class DeliveryAddress {
    }
}
