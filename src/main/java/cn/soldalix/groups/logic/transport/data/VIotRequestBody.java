package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VIotRequestBody implements Serializable {
    public Long placeId;
    public List<VIotsResp.VIot> vIots;
    public VIotsResp.VIot viot;
    public VIotStyle viotStyle;

    public static class VIotStyle implements Serializable {
        private Long id;
        public List<VIotsResp.VIot> relations;
        private Long schoolId;
        private String status;
        private String styleName;

        public Long getId() {
            return id;
        }

        public String getStyleName() {
            return styleName;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setStyleName(String styleName) {
            this.styleName = styleName;
        }

    }
}
