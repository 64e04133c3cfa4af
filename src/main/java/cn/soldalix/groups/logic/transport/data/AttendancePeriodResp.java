/*
 * Holds a reply listing attendance periods, each with a type, a value and start and end times. A
 * single period converts to and from JSON through the shared Gson instance. Both conversions print
 * any exception's stack trace and return null instead of throwing.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class AttendancePeriodResp extends BaseResp {
    private List<PeriodItem> datas;

    public List<PeriodItem> getDatas() {
        return datas;
    }

    public static class PeriodItem {
        private String type;
        private String value;
        private String startTime;
        private String endTime;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        /**
         * A null result can mean the content failed to parse, so callers must check it before use.
         */
        public static PeriodItem parse(String content) {
            PeriodItem result = null;
            try {
                result = GsonUtil.getGson().fromJson(content, PeriodItem.class);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public String toJsonString() {
            String result = null;
            try {
                result = GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }

}
