package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class TimeMatrixResp extends BaseResp {
    private TimeMatrixResp.Data data;

    public TimeMatrixResp.Data getData() {
        return data;
    }

    public static class Data {
        private List<TimeMatrixResp.Data.Item> items;

        public List<TimeMatrixResp.Data.Item> getItems() {
            return items;
        }

        public static class Item {
        }
    }
}
