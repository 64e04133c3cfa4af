package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class AuditPayload implements Serializable {
    /**
     * isAudit is the review state, 0 while waiting, and describe the reviewer's remark.
     */
    public static class AuditInfo implements Serializable {
        private Integer isAudit;
        private String describe;

        public Integer getIsAudit() {
            return isAudit;
        }

        public void setIsAudit(Integer isAudit) {
            this.isAudit = isAudit;
        }

        public String getDescribe() {
            return describe;
        }
    }
}
