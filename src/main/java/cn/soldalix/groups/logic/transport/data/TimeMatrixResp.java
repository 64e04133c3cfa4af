package cn.soldalix.groups.logic.transport.data;

public class TimeMatrixResp extends BaseResp {
    public static class Data {
        public static class Item {
        }
    }
}
