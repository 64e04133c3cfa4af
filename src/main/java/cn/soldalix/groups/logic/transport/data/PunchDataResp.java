/*
 * Punch summary response whose datas list holds name, value and data triples. PunchStatistics is
 * parsed on its own from a JSON string and carries a punch count together with a list of
 * PunchRecord entries.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 打卡小结数据获取 <code>PunchDataResp</code>
 */
public class PunchDataResp extends BaseResp {

    public List<KeyValue> datas;

    public static class PunchStatistics {
        public Integer punchCount;
        public List<PunchRecord> records;

        /**
         * Not guarded: malformed input goes straight to Gson, and its exception reaches the
         * caller.
         */
        public static PunchStatistics fromString(String jsonString) {
            return GsonUtil.getGson().fromJson(jsonString, PunchStatistics.class);
        }
    }

    public static class PunchRecord {
        /**
         * Dates, times and the havePunch and isShow flags are kept as strings exactly as sent;
         * total and count are Integer and may be null.
         */
        private String sdate;
        private String havePunch;
        private String isShow;
        private Integer total;
        private String stime;
        private Integer count;

        public Integer getCount() {
            return count;
        }

        public void setHavePunch(String havePunch) {
            this.havePunch = havePunch;
        }

        public String getHavePunch() {
            return havePunch;
        }

        public String getIsShow() {
            return isShow;
        }

        public String getSdate() {
            return sdate;
        }

        public String getStime() {
            return stime;
        }

        public Integer getTotal() {
            return total;
        }
    }

    public static class KeyValue {
        public String name;
        public String value;
        public String data;
    }
}
