package cn.soldalix.groups.logic.transport.data;

public class VIotsResp extends BaseResp {
    public static class VIot {
        public static class AirConditionSetting {
        }
    }
    public static class VIotSection {
    }
    public static class VIotStyle {
    }
}
