package cn.soldalix.groups.logic.transport.data;

public class VSModeData {
    public static class PaymentMode {
    }
}
