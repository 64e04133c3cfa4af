package cn.soldalix.groups.logic.transport.data;

public class AuditResp extends BaseResp {
    public static class ExtraDetail {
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
