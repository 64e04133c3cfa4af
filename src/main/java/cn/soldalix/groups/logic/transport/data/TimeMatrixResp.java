package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class TimeMatrixResp extends BaseResp {
    private TimeMatrixResp.Data data;

    public TimeMatrixResp.Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private List<TimeMatrixResp.Data.Item> items;

        public List<TimeMatrixResp.Data.Item> getItems() {
            return items;
        }

        // A cell of the time matrix, shown by TimeMatrixAdapter as a table item.
        public static class Item extends TableResp.TableData.TableItem implements Serializable {
        }
    }
}
