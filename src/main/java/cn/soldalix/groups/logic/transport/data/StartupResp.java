package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class StartupResp extends BaseResp {
    private List<StartupResp.Item> items;

    public List<StartupResp.Item> getItems() {
        return items;
    }

    public static class Item {
        private long time;

        public long getTime() {
            return time;
        }

    }
}
