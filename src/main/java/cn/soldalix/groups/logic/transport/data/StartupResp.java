package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class StartupResp extends BaseResp {
    private List<StartupResp.Item> items;

    public List<StartupResp.Item> getItems() {
        return items;
    }

    public static class Item implements Serializable {
        private Long time;

        public Long getTime() {
            return time;
        }

    }
}
