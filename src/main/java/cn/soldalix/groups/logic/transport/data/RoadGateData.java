/*
 * Gate response: one gate with its settings and bind list, plus a single bind entry beside it.
 * Both use VRoadGateResp.VRoadGateBindEntry.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 智能闸机
 *
 */
public class RoadGateData extends BaseResp {
    public RoadGateInfo vRoadGate;
    public VRoadGateResp.VRoadGateBindEntry vRoadGateBind;
    public static class RoadGateInfo {
        public Long id;
        public Long schoolId;
        public String name;
        public Long placeId;
        public Long categoryId;
        public String categoryName;
        public String type;
        /**
         * isFaceDetect and attendanceTakePhoto are Strings, not booleans.
         */
        public String isFaceDetect;
        public String attendanceTakePhoto;
        public List<VRoadGateResp.VRoadGateBindEntry> vRoadGateBinds;
    }
}
