package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VRoadGateResp extends BaseResp {
    public List<VRoadGateResp.VRoadGateCategory> vRoadGateCategoryList;

    public static class VRoadGateBindEntry implements Serializable {
        public String code;
        public Long id;
        public String outOrIn;
    }

    public static class VRoadGateCategory implements Serializable {
        public String categoryName;
        public Integer count;
        public List<VRoadGateResp.VRoadGateEntry> vRoadGates;
    }

    public static class VRoadGateEntry implements Serializable {
        public String attendanceTakePhoto;
        public Long categoryId;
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
