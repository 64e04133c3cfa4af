package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;

public class ClassUtilData implements Serializable {
    public static class TcpData implements Serializable {
        public Long msgId;
        public Long userId;

        public String toJson4() {
            return GsonUtil.getGson().toJson(this);
        }
    }

    public static class TcpResponse implements Serializable {
        public Integer cmd;
        public TcpData data;
        public String groupId;
        public Integer praxisType;
        public String status;
    }
}
