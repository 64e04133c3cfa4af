package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VSModeData extends BaseResp {
    private Long categoryId;
    private List<PaymentMode> modes;
    private Long schoolId;

    public List<PaymentMode> getModes() {
        return modes;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setModes(List<PaymentMode> modes) {
        this.modes = modes;
    }

    public void setSchoolId(Long schoolId) {
        this.schoolId = schoolId;
    }

    public static class PaymentMode implements Serializable {
        private String description;
        private Long id;
        private Long modeId;
        private String name;
        private String status;
        private String type;

        public String getDescription() {
            return description;
        }

        public Long getId() {
            return id;
        }

        public Long getModeId() {
            return modeId;
        }

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setModeId(Long modeId) {
            this.modeId = modeId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setType(String type) {
            this.type = type;
        }

    }
}
