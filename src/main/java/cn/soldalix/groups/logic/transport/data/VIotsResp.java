package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VIotsResp extends BaseResp {
    private List<VIotsResp.VIotSection> sections;
    private VIotRequestBody.VIotStyle style;
    private List<VIotsResp.VIotStyle> styles;

    public List<VIotsResp.VIotSection> getSections() {
        return sections;
    }

    public VIotRequestBody.VIotStyle getStyle() {
        return style;
    }

    public List<VIotsResp.VIotStyle> getStyles() {
        return styles;
    }

    public static class VIot implements Serializable {
        private Long categoryId;
        private String categoryType;
        public String closeTime;
        private Long id;
        private String isParent;
        private String isopen;
        private String name;
        private Long placeId;
        private Long schoolId;
        private String serialNumber;
        private String status;
        public String timingCloseHour;
        public VIotsResp.VIot.AirConditionSetting viotAirCoditioningSet;
        public List<VIotsResp.VIot> viots;

        public Long getCategoryId() {
            return categoryId;
        }

        public String getCategoryType() {
            return categoryType;
        }

        public Long getId() {
            return id;
        }

        public String getIsParent() {
            return isParent;
        }

        public String getIsopen() {
            return isopen;
        }

        public String getName() {
            return name;
        }

        public Long getPlaceId() {
            return placeId;
        }

        public Long getSchoolId() {
            return schoolId;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setCategoryType(String categoryType) {
            this.categoryType = categoryType;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setIsopen(String isopen) {
            this.isopen = isopen;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPlaceId(Long placeId) {
            this.placeId = placeId;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public static class AirConditionSetting implements Serializable {
            public String model;
            public String swingWind;
            public String temperature;
        }
    }

    public static class VIotSection implements Serializable {
        private String categoryType;
        private String name;
        private Long subType;
        private String type;
        private List<VIotsResp.VIot> viots;

        public String getCategoryType() {
            return categoryType;
        }

        public List<VIotsResp.VIot> getItems() {
            return viots;
        }

        public String getName() {
            return name;
        }

        public Long getSubType() {
            return subType;
        }

        public String getType() {
            return type;
        }

        public List<VIotsResp.VIot> getVIots() {
            return viots;
        }

        public List<VIotsResp.VIot> getViots() {
            return viots;
        }

    }

    public static class VIotStyle implements Serializable {
        private Long id;
        public boolean isAddItem;
        private String isopen;
        private String styleName;

        public Long getId() {
            return id;
        }

        public String getIsopen() {
            return isopen;
        }

        public String getStyleName() {
            return styleName;
        }

        public void setIsopen(String isopen) {
            this.isopen = isopen;
        }

        public void setStyleName(String styleName) {
            this.styleName = styleName;
        }

    }
}
