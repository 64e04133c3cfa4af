package cn.soldalix.groups.logic.transport.data;

public class DeliveryInfo {
    public static class Item {
    }
}
