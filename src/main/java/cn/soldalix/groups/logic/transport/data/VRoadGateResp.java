package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class VRoadGateResp extends BaseResp {
    public List<VRoadGateResp.VRoadGateCategory> vRoadGateCategoryList;

    public static class VRoadGateBindEntry {
        public String code;
        public Long id;
        public String outOrIn;
    }

    public static class VRoadGateCategory {
        public String categoryName;
        public Integer count;
        public List<VRoadGateResp.VRoadGateEntry> vRoadGates;
    }

    public static class VRoadGateEntry {
        public String attendanceTakePhoto;
        public String categoryId;
        public String categoryName;
        public Integer errCount;
        public Long id;
        public String isFaceDetect;
        public String name;
        private Integer normalCount;
        public Long placeId;
        public String placeName;
        public String type;
        public List<VRoadGateResp.VRoadGateBindEntry> vRoadGateBinds;

        public Integer getNormalCount() {
            return normalCount;
        }

    }
}
