package cn.soldalix.groups.logic.transport.data;

public class Express {
    public static class DeliveryAddress {
    }
}
