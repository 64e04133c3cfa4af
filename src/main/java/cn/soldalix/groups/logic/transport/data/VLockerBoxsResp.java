package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VLockerBoxsResp extends BaseResp {
    private List<Box> boxList;
    private List<Box> boxes;
    public List<StorageBoxCategory> storageBoxCategories;

    public void setBoxList(List<Box> boxList) {
        this.boxList = boxList;
    }

    public void setBoxes(List<Box> boxes) {
        this.boxes = boxes;
    }

    public static class Box implements Serializable {
        public String boxType;
        private String boxcode;
        private Long id;
        public String macAddress;
        private String name;
        private String normal;
        private Long placeId;
        public String placeName;
        private Long schoolId;
        private String status;
        private Long totalCount;
        public String typeName;
        public String version;

        public String getBoxcode() {
            return boxcode;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNormal() {
            return normal;
        }

        public Long getPlaceId() {
            return placeId;
        }

        public Long getTotalCount() {
            return totalCount;
        }

        public void setBoxcode(String boxcode) {
            this.boxcode = boxcode;
        }

        public void setId(Long id) {
            this.id = id;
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

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTotalCount(Long totalCount) {
            this.totalCount = totalCount;
        }

    }

    public static class StorageBoxCategory implements Serializable {
        public String name;
        public List<VLockerBoxsResp.Box> storageBoxes;
    }
}
