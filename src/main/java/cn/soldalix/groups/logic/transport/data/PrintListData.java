/*
 * Response holding a list of print devices. Each PrintDevice exposes only id, name and code, and
 * can be turned into or parsed from JSON on its own.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class PrintListData extends BaseResp {

    private List<PrintDevice> prints;

    public List<PrintDevice> getPrints() {
        return prints;
    }

    public static class PrintDevice {
        private Long id;
        private String name;
        private String code;
        private Long schoolId;
        private Long placeId;
        private String createTime;
        private String modifyTime;
        /**
         * isOnline and status are strings rather than booleans, and neither has a getter here.
         */
        private String isOnline;
        private String status;
        private String bindType;
        private Long bindId;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public Long getId() {
            return id;
        }

        /**
         * Bad JSON or any other exception is printed and swallowed, returning null, so callers
         * must null-check.
         */
        public static PrintDevice fromJson(String jsonStr) {
            try {
                return GsonUtil.getGson().fromJson(jsonStr, PrintDevice.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Same pattern: a failure prints a stack trace and yields null.
         */
        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
