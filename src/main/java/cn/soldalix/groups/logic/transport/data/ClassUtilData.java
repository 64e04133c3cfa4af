package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ClassUtilData {
    public static class TcpData {
        public Long msgId;
        public String userId;

        public String toJson4() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    public static class TcpResponse {
        public Integer cmd;
        public TcpData data;
        public String groupId;
        public Integer praxisType;
        public String status;
    }
}
