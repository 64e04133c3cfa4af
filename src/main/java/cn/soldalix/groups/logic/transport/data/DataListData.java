/*
 * Response with a list of name/type/value items plus a ts value, each readable through getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class DataListData extends BaseResp {

    private List<DataItem> datas;
    /**
     * Boxed Long. Null when absent.
     */
    private Long ts;

    public List<DataItem> getDatas() {
        return datas;
    }

    public Long getTs() {
        return ts;
    }

    /**
     * Non-static inner class, tied to an enclosing DataListData instance.
     */
    public class DataItem {
        private String name;
        private String type;
        private String value;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
