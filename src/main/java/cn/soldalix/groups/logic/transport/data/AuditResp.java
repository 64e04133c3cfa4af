package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class AuditResp extends BaseResp {
    public static class ExtraDetail extends AuditPayload.AuditInfo {
        private String extension;

        public void setExtension(String extension) {
            this.extension = extension;
        }

    }
}
