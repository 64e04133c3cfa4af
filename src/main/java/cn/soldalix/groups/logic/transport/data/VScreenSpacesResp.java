package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VScreenSpacesResp extends BaseResp {
    private List<VScreenSpacesResp.ScreenCategoryWrapper> categoryWrappers;
    public VScreenSpacesResp.Screen screen;

    public List<VScreenSpacesResp.ScreenCategoryWrapper> getCategoryWrappers() {
        return categoryWrappers;
    }

    public static class Category implements Serializable {
        private String groupId;
        private Long id;
        private String logo;
        private String name;
        private Long schoolId;
        private String status;

        public String getGroupId() {
            return groupId;
        }

        public Long getId() {
            return id;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public Long getSchoolId() {
            return schoolId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }

    public static class Screen implements Serializable {
        private String categoryId;
        private String categoryName;
        private String extension;
        private Long id;
        private Long placeId;
        private String placeName;
        private String residentPlaceName;
        private String serialNumber;

        public String getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getExtension() {
            return extension;
        }

        public Long getId() {
            return id;
        }

        public Long getPlaceId() {
            return placeId;
        }

        public String getPlaceName() {
            return placeName;
        }

        public String getResidentPlaceName() {
            return residentPlaceName;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

    }

    public static class ScreenCategoryWrapper implements Serializable {
        private VScreenSpacesResp.Category category;
        private List<VScreenSpacesResp.Screen> screens;

        public VScreenSpacesResp.Category getCategory() {
            return category;
        }

        public List<VScreenSpacesResp.Screen> getScreens() {
            return screens;
        }

    }
}
