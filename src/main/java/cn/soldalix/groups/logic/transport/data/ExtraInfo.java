/*
 * Parses a JSON string into an object that holds one audit detail with its flag, id, description,
 * time and name. If Gson throws, parse prints the stack trace and returns null, so the result
 * needs a null check before getAudit is called.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ExtraInfo {

    private ExtraDetail audit;

    public static ExtraInfo parse(String content) {
        ExtraInfo extraInfo = null;
        try {
            extraInfo = GsonUtil.getGson().fromJson(content, ExtraInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraInfo;
    }

    public ExtraDetail getAudit() {
        return audit;
    }

    public static class ExtraDetail {
        /**
         * isAudit is a boxed Integer that is set and read whole; auditId, auditTime and auditName
         * have no accessors here.
         */
        private Integer isAudit;
        private Long auditId;
        private String describe;
        private String auditTime;
        private String auditName;

        public String getDescribe() {
            return describe;
        }

        public void setIsAudit(Integer isAudit) {
            this.isAudit = isAudit;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public Integer getIsAudit() {
            return isAudit;
        }
    }
}
