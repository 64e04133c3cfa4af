/*
 * Holds a list of counters, each a type, a key and an int count, under the BaseResp fields; count
 * reads as 0 when the server omits it.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CountListResp extends BaseResp {

    public List<CountItem> datas;


    public List<CountItem> getDatas() {
        return datas;
    }


    public static class CountItem {
        private String type;

        private String key;

        private int count;

        public int getCount() {
            return count;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }
    }
}
