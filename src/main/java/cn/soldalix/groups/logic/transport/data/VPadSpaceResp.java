package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VPadSpaceResp extends BaseResp {
    public List<DesktopAppRelation> desktopAppRelations;
    public List<UrlItem> urls;
    public List<VPadSpaceResp.Vpad> vpads;

    public static class DesktopAppRelation implements Serializable {
        private boolean enabled;
        public String isSelect;

        public boolean isEnabled() {
            return enabled;
        }

    }

    public static class UrlItem implements Serializable {
        private String key;
        private String opType;
        private Long schoolId;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setOpType(String opType) {
            this.opType = opType;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    public static class Vpad implements Serializable {
        private String deviceCode;
        private String deviceNumber;
        private String name;
        private String opType;
        private Long schoolId;

        public String getDeviceCode() {
            return deviceCode;
        }

        public String getDeviceNumber() {
            return deviceNumber;
        }

        public String getName() {
            return name;
        }

        public void setDeviceCode(String deviceCode) {
            this.deviceCode = deviceCode;
        }

        public void setDeviceNumber(String deviceNumber) {
            this.deviceNumber = deviceNumber;
        }

        public void setOpType(String opType) {
            this.opType = opType;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

    }
}
