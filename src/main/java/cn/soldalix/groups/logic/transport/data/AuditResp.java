package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class AuditResp extends BaseResp {
    public static class ExtraDetail implements Serializable {
        private String extension;
        private int isAudit;

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public void setIsAudit(int isAudit) {
            this.isAudit = isAudit;
        }

    }
}
